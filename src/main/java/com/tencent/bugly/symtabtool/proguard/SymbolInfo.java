/*
 * Holds a file path and the offset and size of five regions in that file, named abbrev, info,
 * line, ranges and str. These are plain getters and setters with no checks. Each offset/size pair
 * has the same shape as the (offset, length) arguments taken by the StringTable,
 * AddressRangeReader and DebugLineParser constructors.
 */
package com.tencent.bugly.symtabtool.proguard;

// 符号信息
public final class SymbolInfo {
    /**
     * Path of the file that every offset below points into.
     */
    private String filePath;
    private long abbrevOffset;
    private long abbrevSize;
    private long infoOffset;
    private long infoSize;
    /**
     * Offset and size of the line region; like each pair here, it is set independently of the
     * others.
     */
    private long lineOffset;
    private long lineSize;
    private long rangesOffset;
    private long rangesSize;
    private long strOffset;
    private long strSize;

    /**
     * Offsets start at -1 and sizes at 0, so a pair never set reads as offset -1 with size 0. A
     * negative offset therefore shows the slot was not filled. filePath stays null until setFilePath.
     */
    public SymbolInfo() {
        this.filePath = null;
        this.abbrevOffset = -1;
        this.abbrevSize = 0;
        this.infoOffset = -1;
        this.infoSize = 0;
        this.lineOffset = -1;
        this.lineSize = 0;
        this.rangesOffset = -1;
        this.rangesSize = 0;
        this.strOffset = -1;
        this.strSize = 0;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final synchronized void setAbbrevOffset(long offset) {
        abbrevOffset = offset;
    }

    public final synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final long getAbbrevOffset() {
        return abbrevOffset;
    }

    public final synchronized void setAbbrevSize(long size) {
        abbrevSize = size;
    }

    public final long getAbbrevSize() {
        return abbrevSize;
    }

    public final synchronized void setInfoOffset(long offset) {
        infoOffset = offset;
    }

    public final long getInfoOffset() {
        return infoOffset;
    }

    public final synchronized void setInfoSize(long size) {
        infoSize = size;
    }

    public final long getInfoSize() {
        return infoSize;
    }

    public final synchronized void setLineOffset(long offset) {
        lineOffset = offset;
    }

    public final long getLineOffset() {
        return lineOffset;
    }

    public final synchronized void setLineSize(long size) {
        lineSize = size;
    }

    public final long getLineSize() {
        return lineSize;
    }

    public final synchronized void setRangesOffset(long offset) {
        rangesOffset = offset;
    }

    public final long getRangesOffset() {
        return rangesOffset;
    }

    /**
     * Unlike the setters above, this one and the two str setters are not synchronized, so they
     * take no lock on the object.
     */
    public final void setRangesSize(long size) {
        rangesSize = size;
    }

    public final long getRangesSize() {
        return rangesSize;
    }

    public final void setStrOffset(long offset) {
        strOffset = offset;
    }

    public final long getStrOffset() {
        return strOffset;
    }

    public final void setStrSize(long size) {
        strSize = size;
    }

    public final long getStrSize() {
        return strSize;
    }
}
