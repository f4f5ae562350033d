/*
 * Reads NUL-terminated strings from one region of a file, mapped into memory on first use. The
 * first readString maps the region given by offset and length through FileHelper. Later calls
 * reuse that buffer until unmap drops it, and the next read maps it again.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;

import java.nio.MappedByteBuffer;

// 字符串表
public final class StringTable {
    private String filePath; // data member
    private long offset; // data member
    private long length; // data member
    private MappedByteBuffer buffer; // data member

    public StringTable(String filePath, long offset, long length) {
        this.filePath = null;
        this.offset = 0;
        this.length = 0;
        this.buffer = null;
        setFilePath(filePath);
        setOffset(offset);
        setLength(length);
    }

    private synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private synchronized void setLength(long length) {
        this.length = length;
    }

    /**
     * Rejects a negative offset or a non-positive length, and maps only when no buffer is held.
     */
    private synchronized boolean mapFile() {
        if (offset < 0 || length <= 0) {
            return false;
        }
        if (null == buffer) {
            // no map, map it
            buffer = FileHelper.mapSymtabIndexFile(filePath, offset, length);
            if (null == buffer) {
                return false;
            }
        }
        return true;
    }

    private synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * ofs is relative to the mapped region and must be below length. Bytes are taken one per char
     * up to the first 0. E.g. bytes "main\0" at ofs give "main". Returns null if ofs is out of
     * range or mapping fails.
     */
    public final String readString(long ofs) {
        do {
            if (ofs < 0 || ofs >= length) {
                break; // FALSE
            }
            if (buffer == null && !mapFile()) {
                break; // FALSE
            }
            StringBuffer str = new StringBuffer();
            byte b;
            long index = 0;
            do {
                b = buffer.get((int) (ofs + index));
                if (b == 0) {
                    break; // end loop, SUCCESS return
                }
                str.append((char) b);
                index++;
            } while (true);
            return str.toString();
        } while (false);
        return null; // FALSE
    }

    /**
     * Only drops the reference to the buffer.
     */
    public final synchronized void unmap() {
        if (null == buffer) { // it is closed
            return; // TRUE
        }
        buffer = null; // force set to null
    }
}
