/*
 * Holds one row of a line table: an address, a file name, and a line span from line to endLine.
 * Each number starts at -1 and fileName at null until set.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class LineEntry {
    private long address;
    private long line;
    private long endLine;
    private String fileName;

    public LineEntry() {
        this.address = -1;
        this.line = -1;
        this.endLine = -1;
        this.fileName = null;
    }

    public final synchronized long getAddress() {
        return address;
    }

    public final synchronized void setAddress(long address) {
        this.address = address;
    }

    public final synchronized long getLine() {
        return line;
    }

    public final synchronized void setLine(long line) {
        this.line = line;
    }

    public final synchronized long getEndLine() {
        return endLine;
    }

    public final synchronized void updateEndLine(long line) {
        if (0 == line) {
            return; // ignore zero value
        }
        if (line < this.line) {
            this.endLine = this.line;
            this.line = line;
        } else {
            this.endLine = line;
        }
    }

    public final synchronized String getFileName() {
        return fileName;
    }

    public final synchronized void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
