package com.tencent.bugly.symtabtool.proguard;

import java.util.HashMap;

/**
 * One debugging information entry: its tag, its index within the unit, and its attribute values
 * as DebugInfoSection renders them (hex numbers, or the text of an inline string).
 */
public final class DebugInfoEntry {
    private final long tag;
    private final int order;
    private final HashMap<Long, String> values = new HashMap<Long, String>();
    private final HashMap<Long, Long> forms = new HashMap<Long, Long>();

    DebugInfoEntry(long tag, int order) {
        this.tag = tag;
        this.order = order;
    }

    final void putAttribute(long name, long form, String value) {
        values.put(name, value);
        forms.put(name, form);
    }

    public final long getTag() {
        return tag;
    }

    public final int getOrder() {
        return order;
    }

    /**
     * Null when the entry lacks the attribute.
     */
    public final String getAttribute(long name) {
        return values.get(name);
    }

    /**
     * The DW_FORM code the attribute was read with, or -1 when the entry lacks it.
     */
    public final long getForm(long name) {
        Long form = forms.get(name);
        return null == form ? -1 : form;
    }
}
