/*
 * Holds four long values (name offset, info, value and size), each starting at zero. Every setter
 * is synchronized, while the getters read the fields without taking the lock.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class SymbolStats {

    private long nameOffset = 0;

    private long info = 0;

    private long value = 0;

    private long size = 0;

    public SymbolStats() {

        super();

    }

    public final long getNameOffset() {

        return nameOffset;

    }

    public final synchronized void setNameOffset(final long v) {

        nameOffset = v;

    }

    public final long getInfo() {

        return info;

    }

    public final synchronized void setInfo(final long v) {

        info = v;

    }

    public final long getValue() {

        return value;

    }

	public final synchronized void setOther(final long v) {

    }

    public final long getSize() {

        return size;

    }

	public final synchronized void setSectionIndex(final long v) {

    }

    public final synchronized void setValue(final long v) {

        value = v;

    }

    public final synchronized void setSize(final long v) {

        size = v;

    }
}
