package com.tencent.bugly.symtabtool.proguard;

/**
 * Holder for four longs, all zero until set. Every setter is synchronized; the getters are not.
 */
public final class SymbolStats {

    private long start = 0;

    private long end = 0;

    private long lowBound = 0;

    private long highBound = 0;

    public SymbolStats() {

        super();

    }

    public final long getStart() {

        return start;

    }

    public final synchronized void setStart(final long v) {

        start = v;

    }

    public final long getEnd() {

        return end;

    }

    public final synchronized void setEnd(final long v) {

        end = v;

    }

    public final long getLowBound() {

        return lowBound;

    }

	public final synchronized void setLowBoundNoop(final long v) {

    }

    public final long getHighBound() {

        return highBound;

    }

	public final synchronized void setHighBoundNoop(final long v) {

    }

    public final synchronized void setLowBound(final long v) {

        lowBound = v;

    }

    public final synchronized void setHighBound(final long v) {

        highBound = v;

    }
}
