/*
 * Reads the entries of an ELF symbol table and keeps function symbols of nonzero size as named
 * address ranges. extractSubroutines opens a byte reader in the given byte order and seeks to the
 * table. It reads the requested number of entries in the 32- or 64-bit layout and closes the
 * reader, then sorts the ranges. Names come from a caller-supplied StringTableParser, which must
 * cover the string table the entries point into.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * 解析elf中的symtab表，提取段信息，该段信息仅包括段的名字与范围，主要用于后续
 * 配合DWARF表对函数表进一步处理。
 * 
 */
public final class SymbolTableReader
{
    private String filePath = null;
    private long elfClass = 0;
    private long endian = 0;
    private ByteReader byteReader = null;

    public SymbolTableReader(String filePath, long elfClass, long endian)
    {
        this.setFilePath(filePath);
        this.setElfClass(elfClass);
        this.setEndian(endian);
    }

    /**
     * All entries are read before filtering, so the reader advances over every entry, including
     * skipped ones. Entries that failed to read come back as null and are dropped. For example,
     * info 0x12 has low nibble 2 and is kept. A size of zero is dropped whatever its type.
     */
    private synchronized Vector buildSubroutines(long numSymbols, StringTableParser parser)
    {
        Vector rawSubroutines = new Vector();
        for (int i = 0; i < numSymbols; i++)
        {
            SymbolStats symbolEntry = this.readSymbolEntry();
            rawSubroutines.add(symbolEntry);
        }
        Vector subroutines = new Vector();
        java.util.Iterator iterator = rawSubroutines.iterator();
        while (iterator.hasNext())
        {
            SymbolStats symbol = (SymbolStats) iterator.next();
            // 仅保留大小非零的函数符号（类型为2）
            if (null == symbol || 2 != (0xf & symbol.getInfo()) || 0 == symbol.getSize())
            {
                continue;
            }
            AddressRange subroutine = new AddressRange();
            // Name is null when the offset lies outside the string table, and the range is still
            // added.
            String methodName = parser.readString(symbol.getNameOffset());
            subroutine.setFunctionName(methodName);
            subroutine.setStart(symbol.getValue());
            // End is exclusive of nothing extra: value 0x1000 with size 0x40 gives the range
            // 0x1000 to 0x1040.
            subroutine.setEnd(subroutine.getStart() + symbol.getSize());
            subroutines.add(subroutine);
        }
        return subroutines;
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

    private synchronized void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    private synchronized void setElfClass(long elfClass)
    {
        this.elfClass = elfClass;
    }

    private synchronized void setEndian(long endian)
    {
        this.endian = endian;
    }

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
     * Field order depends on the class: 64-bit entries read the 8- and 16-bit fields before the
     * two 64-bit ones. An unknown class only logs and returns an entry holding just the name
     * offset.
     */
    private synchronized SymbolStats readSymbolEntry()
    {
        try
        {
            SymbolStats symbolEntry = new SymbolStats();
            symbolEntry.setNameOffset(byteReader.readUnsignedInt());
            // A 32-bit entry is 16 bytes (three ints, two bytes and a short); a 64-bit one is 24
            // bytes.
            if (32 == this.elfClass)
            {
                symbolEntry.setValue(byteReader.readUnsignedInt());
                symbolEntry.setSize(byteReader.readUnsignedInt());
                symbolEntry.setInfo(byteReader.readUnsignedByte());
                symbolEntry.setOther(byteReader.readUnsignedByte());
                symbolEntry.setSectionIndex(byteReader.readUnsignedShort());
            }
            else if (64 == this.elfClass)
            {
                symbolEntry.setInfo(byteReader.readUnsignedByte());
                symbolEntry.setOther(byteReader.readUnsignedByte());
                symbolEntry.setSectionIndex(byteReader.readUnsignedShort());
                symbolEntry.setValue(byteReader.readLong());
                symbolEntry.setSize(byteReader.readLong());
            }
            else
            {
                Logger.warn("File format error");
            }
            return symbolEntry;
        }
        catch (IOException e)
        {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Null only when the file cannot be opened or the offset cannot be reached. Otherwise a
     * possibly empty vector is returned, sorted after the reader is closed.
     */
    public final synchronized Vector extractSubroutines(long symTabOffset, long numSymbolEntries, StringTableParser stParser)
    {
        if (!this.openReader())
        {
            this.closeReader();
            return null;
        }
        if (!this.byteReader.seek(symTabOffset))
        {
            this.closeReader();
            return null;
        }
        Vector subroutines = this.buildSubroutines(numSymbolEntries, stParser);
        this.closeReader();
        // Ranges are ordered by RangeComparator before being handed back.
        Collections.sort(subroutines, new RangeComparator());
        return subroutines;
    }
}
