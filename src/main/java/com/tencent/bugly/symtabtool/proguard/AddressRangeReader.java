/*
 * Reads lists of address ranges from a region of a file given by an offset and length. Each
 * parseRanges call opens a new ByteReader on the file, seeks to the requested offset, reads
 * start/end pairs until a zero pair, then closes the reader. The entry width comes from
 * addressBits. setAddressBits must therefore be called before parseRanges; otherwise addressBits
 * stays 0 and readRanges returns null. All state is held in fields and guarded by the object's
 * lock.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.Vector;

// 地址范围阅读器
public final class AddressRangeReader {
    private String filePath; // data member
    private long offset; // data member
    private long length; // data member
    private ByteReader reader; // data member
    /**
     * 0 until setAddressBits is called, then always 32 or 64; it picks the width of each start and
     * end value.
     */
    private long addressBits; // data member

    /**
     * Only stores the values; the file is not opened and the offset and length are not checked
     * until openFile runs.
     */
    public AddressRangeReader(String filePath, long offset, long length) {
        this.filePath = null;
        this.offset = 0;
        this.length = 0;
        this.reader = null;
        this.addressBits = 0;
        setFilePath(filePath);
        setOffset(offset);
        setLength(length);
    }

    /**
     * If close reports failure the reader is kept, so a later openFile will try to close it again.
     */
    private synchronized void closeFile() {
        if (null == reader) {
            return; // reader not open, return TRUE
        }
        if (!reader.close()) {
            return; // FALSE
        }
        reader = null; // force set to null, close other reference
    }

    private synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Rejects a negative offset or a non-positive length. Any reader already open is closed first,
     * so at most one is held. The result is whatever the seek to offset reports.
     */
    private synchronized boolean openFile() {
        boolean ok = false;
        do {
            if (offset < 0 || length <= 0) {
                break; // FALSE
            }
            if (reader != null) { // if opened, close it firstly
                closeFile(); // close it
            }

            try {
                reader = new ByteReader(filePath);
            } catch (Exception e) {
                Logger.error(e);
                break; // FALSE
            }
            ok = reader.seek(offset);
        } while (false);
        return ok;
    }

    /**
     * Each entry is two unsigned ints for 32 bits or two longs for 64 bits, and the loop stops at
     * a (0, 0) pair, which is not added. E.g. pairs (0x1000, 0x1200) then (0, 0) give one range.
     * An IO error or an addressBits other than 32 or 64 returns null and drops any ranges already
     * read.
     */
    private synchronized Vector readRanges() {
        Vector ranges = new Vector();
        do {
            try {
                do {
                    long start;
                    long end;
                    if (32 == addressBits) {
                        start = reader.readUnsignedInt();
                        end = reader.readUnsignedInt();
                    } else if (64 == addressBits) {
                        start = reader.readLong();
                        end = reader.readLong();
                    } else {
                        Logger.debug("Address bits error");
                        return null; // FALSE
                    }
                    if (0 == start && 0 == end) {
                        break; // end loop, TRUE
                    }
                    AddressRange addressRange = new AddressRange();
                    addressRange.setStart(start);
                    addressRange.setEnd(end);
                    ranges.add(addressRange);
                } while (true);
            } catch (IOException e) {
                Logger.error(e);
                return null; // FALSE
            }
        } while (false);
        return ranges;
    }

    private synchronized void setLength(long length) {
        this.length = length;
    }

    private synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Accepts the width in bytes (4, 8) or bits (32, 64), so 8 and 64 both give 64. Any other
     * value falls back to 32.
     */
    public final synchronized void setAddressBits(long bits) {
        switch ((int) bits) {
            case 4:
            case 32:
                addressBits = 32;
                break;
            case 8:
            case 64:
                addressBits = 64;
                break;
            default:
                addressBits = 32; // default is 32 bits
                Logger.debug("Address bits error, default to 32");
                break;
        }
    }

    /**
     * Returns null if ofs is outside [0, length) or if opening or seeking fails. The reader is
     * closed on each path after an open attempt, including after readRanges, whose null on error
     * is passed straight through.
     */
    public final synchronized Vector parseRanges(long ofs) {
        do {
            if (ofs < 0 || ofs >= length) {
                break; // FALSE
            }
            if (!openFile()) {
                closeFile(); // close it
                break; // FALSE
            }
            if (!reader.seek(ofs)) {
                closeFile(); // close it
                break; // FALSE
            }
            Vector ranges = readRanges();
            closeFile();
            return ranges;
        } while (false);
        return null;
    }
}
