package com.tencent.bugly.symtabtool.proguard;

// 符号信息
public final class SymbolInfo {
    private String name;
    private long firstOffset;
    private long firstSize;
    private long secondOffset;
    private long secondSize;
    private long thirdOffset;
    private long thirdSize;
    private long fourthOffset;
    private long fourthSize;
    private long fifthOffset;
    private long fifthSize;

    /**
     * Offsets start at -1 and sizes at 0, so a pair never set reads as offset -1 with size 0. A
     * negative offset therefore shows the slot was not filled. name stays null until setName.
     */
    public SymbolInfo() {
        this.name = null;
        this.firstOffset = -1;
        this.firstSize = 0;
        this.secondOffset = -1;
        this.secondSize = 0;
        this.thirdOffset = -1;
        this.thirdSize = 0;
        this.fourthOffset = -1;
        this.fourthSize = 0;
        this.fifthOffset = -1;
        this.fifthSize = 0;
    }

    public final String getName() {
        return name;
    }

    public final synchronized void setFirstOffset(long offset) {
        firstOffset = offset;
    }

    public final synchronized void setName(String name2) {
        name = name2;
    }

    public final long getFirstOffset() {
        return firstOffset;
    }

    public final synchronized void setFirstSize(long size) {
        firstSize = size;
    }

    public final long getFirstSize() {
        return firstSize;
    }

    public final synchronized void setSecondOffset(long offset) {
        secondOffset = offset;
    }

    public final long getSecondOffset() {
        return secondOffset;
    }

    public final synchronized void setSecondSize(long size) {
        secondSize = size;
    }

    public final long getSecondSize() {
        return secondSize;
    }

    public final synchronized void setThirdOffset(long offset) {
        thirdOffset = offset;
    }

    public final long getThirdOffset() {
        return thirdOffset;
    }

    public final synchronized void setThirdSize(long size) {
        thirdSize = size;
    }

    public final long getThirdSize() {
        return thirdSize;
    }

    public final synchronized void setFourthOffset(long offset) {
        fourthOffset = offset;
    }

    public final long getFourthOffset() {
        return fourthOffset;
    }

    public final void setFourthSize(long size) {
        fourthSize = size;
    }

    public final long getFourthSize() {
        return fourthSize;
    }

    public final void setFifthOffset(long offset) {
        fifthOffset = offset;
    }

    public final long getFifthOffset() {
        return fifthOffset;
    }

    public final void setFifthSize(long size) {
        fifthSize = size;
    }

    public final long getFifthSize() {
        return fifthSize;
    }
}
