/*
 * Collects HeaderEntry objects in insertion order and renders them one per line, with each key
 * followed by a tab and its value.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Iterator;
import java.util.Vector;

public final class SymtabHeader {
    public SymtabHeader() {
        this.entries = new Vector();
    }

    public final synchronized void addEntry(String key, String value) {
        HeaderEntry entry = new HeaderEntry(key, value);

        this.entries.add(entry);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        Iterator it = entries.iterator();
        while (it.hasNext()) {
            HeaderEntry entry = (HeaderEntry) it.next();

            String entryString = entry.format("\t");
            // A single null entry string makes the whole header null, and writeSymtab treats that
            // as a failure.
            if (null == entryString) {
                return null;
            }

            builder.append(entryString);
            builder.append("\n");
        }

        return builder.toString();
    }

    private Vector entries  = null;
}
