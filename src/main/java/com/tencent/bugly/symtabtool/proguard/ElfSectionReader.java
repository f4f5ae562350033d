/*
 * Reads the ELF section header table and returns it as a map from section name to header.
 * readSections opens its own byte reader with the given byte order and seeks to the table. It
 * decodes each entry in the 32- or 64-bit layout, then resolves names through the section-name
 * string table picked by nameIndex. The reader is opened and closed within each readSections call.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 用于解析文件中的section table
 * 
 */
public final class ElfSectionReader
{
    private String filePath = null;
    private long elfClass = 0;
    private long endian = 0;
    /**
     * Open only while readSections runs, and reset to null after a successful close.
     */
    private ByteReader byteReader = null;

    public ElfSectionReader(String filePath, long elfClass, long endian)
    {
        this.setFilePath(filePath);
        this.setElfClass(elfClass);
        this.setEndian(endian);
    }

    /**
     * Every header is read before any name is resolved, because nameIndex may point at any entry,
     * including one after the current position. One failed header read discards the whole table.
     */
    private synchronized HashMap buildSectionMap(long numSections, long nameIndex)
    {
        Vector sectionHeaders = new Vector();
        for (int i = 0; i < numSections; i++)
        {
            SectionHeader sectionHeader = this.readSectionHeader();
            if (null == sectionHeader)
            {
                return null;
            }
            sectionHeaders.add(sectionHeader);
        }
        SectionHeader nameHeader = ((SectionHeader) sectionHeaders.get((int) nameIndex));
        StringTableParser parser = new StringTableParser(this.filePath, nameHeader.getOffset(), nameHeader.getSize());
        HashMap sectionMap = new HashMap();
        java.util.Iterator iterator = sectionHeaders.iterator();
        while (iterator.hasNext())
        {
            SectionHeader header = (SectionHeader) iterator.next();
            // Section names are offsets into the name string table.
            String name = parser.readString(header.getNameOffset());
            SectionHeader entry = new SectionHeader();
            entry.setAddress(header.getAddress());
            entry.setOffset(header.getOffset());
            entry.setSize(header.getSize());
            entry.setEntrySize(header.getEntrySize());
            // A name seen twice keeps only the later header, since put replaces the earlier value.
            // Only address, offset, size and entry size are carried into the map.
            sectionMap.put(name, entry);
        }
        parser.unmap();
        return sectionMap;
    }

    /**
     * If close reports failure the field keeps its reader.
     */
    private synchronized void closeReader()
    {
        if (null == this.byteReader)
        {
            return;
        }
        if (!this.byteReader.close())
        {
            return;
        }
        this.byteReader = null;
    }

    private synchronized void setElfClass(long elfClass)
    {
        this.elfClass = elfClass;
    }

    private synchronized void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    private synchronized void setEndian(long endian)
    {
        this.endian = endian;
    }

    /**
     * Any reader left from an earlier call is closed before a new one is made at the start of the
     * file.
     */
    private synchronized boolean openReader()
    {
        if (null != this.byteReader)
        {
            closeReader();
        }
        try
        {
            this.byteReader = new ByteReader(this.filePath, endian);
        }
        catch (Exception e)
        {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Field order follows the ELF section header layout. With all ten fields at 4 bytes a 32-bit
     * entry is 40 bytes. In 64-bit, flags, address, offset, size, alignment and entry size take 8
     * bytes each, giving 64. Any other class reads two ints and returns null.
     */
    private synchronized SectionHeader readSectionHeader()
    {
        SectionHeader header = new SectionHeader();
        try
        {
            header.setNameOffset(this.byteReader.readUnsignedInt());
            header.setType(this.byteReader.readUnsignedInt());
            if (32 == this.elfClass)
            {
                header.setFlags(this.byteReader.readUnsignedInt());
                header.setAddress(this.byteReader.readUnsignedInt());
                header.setOffset(this.byteReader.readUnsignedInt());
                header.setSize(this.byteReader.readUnsignedInt());
            }
            else if (64 == this.elfClass)
            {
                header.setFlags(this.byteReader.readLong());
                header.setAddress(this.byteReader.readLong());
                header.setOffset(this.byteReader.readLong());
                header.setSize(this.byteReader.readLong());
            }
            else
            {
                Logger.warn("File format error");
                return null;
            }
            // Link and info stay 4 bytes in both classes, which is why the class is checked a
            // second time after them.
            header.setLink(this.byteReader.readUnsignedInt());
            header.setInfo(this.byteReader.readUnsignedInt());
            if (32 == this.elfClass)
            {
                header.setAddrAlign(this.byteReader.readUnsignedInt());
                header.setEntrySize(this.byteReader.readUnsignedInt());
            }
            else if (64 == this.elfClass)
            {
                header.setAddrAlign(this.byteReader.readLong());
                header.setEntrySize(this.byteReader.readLong());
            }
            else
            {
                Logger.warn("File format error");
                return null;
            }
        }
        catch (IOException e)
        {
            Logger.error(e);
            return null;
        }
        return header;
    }

    /**
     * The reader is closed on every path. Null means the file could not be opened, the offset
     * could not be reached or a section header could not be read.
     */
    public final synchronized HashMap readSections(long sectionOffset, long numSections, long nameIndex)
    {
        if (!this.openReader())
        {
            this.closeReader();
            return null;
        }
        if (!this.byteReader.seek(sectionOffset))
        {
            this.closeReader();
            return null;
        }
        try
        {
            return this.buildSectionMap(numSections, nameIndex);
        }
        finally
        {
            this.closeReader();
        }
    }
}
