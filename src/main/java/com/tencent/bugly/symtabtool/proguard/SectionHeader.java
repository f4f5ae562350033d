/*
 * Holds the fields of one ELF section header that this package reads back later: name offset,
 * address, file offset, size and entry size. The type, flags, link, info and alignment setters
 * accept a value and keep nothing.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * 用于保存ELF中的section table的每条记录，包括section name offset,section start address, section file offset, section size和entry size
 * 
 */
public final class SectionHeader
{
    /**
     * Minus one means not yet set; size and entry size start at zero.
     */
    private long nameOffset = -1;
    private long address = -1;
    private long offset = -1;
    private long size = 0;
    private long entrySize = 0;

    public final long getNameOffset()
    {
        return this.nameOffset;
    }

    public final synchronized void setNameOffset(long nameOffset)
    {
        this.nameOffset = nameOffset;
    }

    public final long getAddress()
    {
        return this.address;
    }

    /**
     * Keeps nothing; getters exist only for the five stored fields.
     */
    public final synchronized void setType(long type)
    {
        return;
    }

    public final long getOffset()
    {
        return this.offset;
    }

    public final synchronized void setFlags(long flags)
    {
        return;
    }

    public final long getSize()
    {
        return this.size;
    }

    public final synchronized void setOffset(long offset)
    {
        this.offset = offset;
    }

    public final long getEntrySize()
    {
        return this.entrySize;
    }

    public final synchronized void setAddress(long address)
    {
        this.address = address;
    }

    public final synchronized void setSize(long size)
    {
        this.size = size;
    }

    public final synchronized void setLink(long link)
    {
        return;
    }

    public final synchronized void setInfo(long info)
    {
        return;
    }

    public final synchronized void setAddrAlign(long addrAlign)
    {
        return;
    }

    public final synchronized void setEntrySize(long entrySize)
    {
        this.entrySize = entrySize;
    }
}
