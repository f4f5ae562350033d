/*
 * Holds one key/value line of a symtab header, which SymtabHeader renders through format.
 */
package com.tencent.bugly.symtabtool.proguard;

final class HeaderEntry {
    public HeaderEntry(String key, String value) {
        setKey(key);
        setValue(value);
    }

    private synchronized void setKey(String key) {
        this.key = key;
    }

    private synchronized void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds the key plus ":", then the separator and value only when the value is non-null. For
     * example, key "Arch", value "arm64" and a tab give "Arch:\tarm64". A null key yields null.
     */
    public final String format(String separator) {
        StringBuilder builder = new StringBuilder();

        if (null == this.key) {
            return null;
        }

        String keyString = this.key + ":";
        builder.append(keyString);

        if (null != this.value) {
            builder.append(separator);
            builder.append(this.value);
        }

        return builder.toString();
    }

    private String key   = null;
    private String value = null;
}
