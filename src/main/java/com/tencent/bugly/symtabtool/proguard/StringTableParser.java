/*
 * Reads NUL-terminated names out of one string table region of a file, addressed by offsets from
 * the start of that region. The region is mapped into memory on the first readString call and
 * reused until unmap drops it.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;

import java.nio.MappedByteBuffer;

/**
 * 解析string table,用于读取相应的name
 * 
 */
public final class StringTableParser
{
    private String filePath = null;
    private long offset = 0;
    private long size = 0;
    private MappedByteBuffer mappedBuffer = null;

    public StringTableParser(String filePath, long offset, long size)
    {
        this.setFilePath(filePath);
        this.setOffset(offset);
        this.setSize(size);
    }

    private synchronized void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    private synchronized void setSize(long size)
    {
        this.size = size;
    }

    private synchronized boolean mapIndexFile()
    {
        // A zero offset or zero size is treated as no table, so every readString then returns
        // null.
        if (0 == this.offset || 0 == this.size)
        {
            return false;
        }
        if (null == this.mappedBuffer)
        {
            this.mappedBuffer = FileHelper.mapSymtabIndexFile(this.filePath, this.offset, this.size);
            if (null == this.mappedBuffer)
            {
                return false;
            }
        }
        return true;
    }

    private synchronized void setOffset(long offset)
    {
        this.offset = offset;
    }

    public final String readString(long start)
    {
        // Offsets outside [0, size) return null without mapping; for size 0x20, start 0x20 is
        // already rejected.
        if (start < 0 || start >= this.size)
        {
            return null;
        }
        if (null == this.mappedBuffer)
        {
            if (!mapIndexFile())
            {
                return null;
            }
        }
        // Each byte is appended as one char, with no multibyte decoding, until the first zero
        // byte.
        StringBuffer stringBuffer = new StringBuffer();
        long offset = 0;
        while (true)
        {
            byte oneB = mappedBuffer.get((int) (start + offset));
            if (oneB == 0)
            {
                break;
            }
            stringBuffer.append((char) oneB);
            offset++;
        }
        return stringBuffer.toString();
    }

    /**
     * Only drops the reference; a later readString maps the region again.
     */
    public final synchronized void unmap()
    {
        if (null == this.mappedBuffer)
        {
            return;
        }
        this.mappedBuffer = null;
    }
}
