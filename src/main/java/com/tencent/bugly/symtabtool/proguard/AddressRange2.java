package com.tencent.bugly.symtabtool.proguard;

// 地址范围
public final class AddressRange2 {
    private long start;
    private long end;

    /**
     * -1 marks start and end not yet set. readRanges always sets both.
     */
    public AddressRange2() {
        super();
        this.start = -1;
        this.end = -1;
    }

    public final long getStart() {
        return start;
    }

    public final void setStart(long address) {
        start = address;
    }

    public final long getEnd() {
        return end;
    }

    public final void setEnd(long address) {
        end = address;
    }
}
