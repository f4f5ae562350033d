package com.tencent.bugly.symtabtool.proguard;

// 地址范围
public final class AddressRange {
    private long start;
    private long end;
    private String functionName;
    private int order;

    /**
     * -1 marks start and end not yet set. readRanges always sets both.
     */
    public AddressRange() {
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

    public final String getFunctionName() {
        return functionName;
    }

    public final void setFunctionName(String name) {
        functionName = name;
    }

    /**
     * Position of the debug entry the range came from; breaks ties between equal starts.
     */
    public final int getOrder() {
        return order;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    /**
     * True when the address lies before the range.
     */
    public final boolean isAfter(long address) {
        return address < start;
    }

    /**
     * True when the whole range lies before the address.
     */
    public final boolean isBefore(long address) {
        return end <= address;
    }

    /**
     * True when the address lies inside the half-open range.
     */
    public final boolean containsAddress(long address) {
        return start <= address && address < end;
    }

    /**
     * True when the other range starts inside this one (nested or overlapping ranges).
     */
    public final boolean isSameGroup(AddressRange other) {
        return start <= other.start && other.start < end;
    }
}
