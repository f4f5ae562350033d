/*
 * Turns one ELF file into a symbol table of function address ranges, and records its SHA-1,
 * address width and architecture along the way. open builds an instance and runs parseElf, which
 * goes through a fixed order of steps. The header is read first for address width and byte order.
 * Then comes the file hash, then the section map keyed by name, then the architecture. After that,
 * .symtab entries are read with names from .strtab. If .debug_abbrev, .debug_info, .debug_line and
 * .debug_str are all present, the DWARF symbol table is parsed and clipped against the .symtab
 * ranges. Otherwise the .symtab ranges are merged on their own.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

/**
 * 主调类，用于解析Elf表和DwarfTable
 *
 */
public final class ElfParser
{
    private String filePath = null;
    /**
     * Address width taken from the ELF header; the section and symbol readers only accept 32 or 64
     * here.
     */
    private long elfClass = 0;
    private long endian = 0;
    private String sha1 = null;
    private String arch = null;
    /**
     * Section name to SectionHeader, filled by loadSections; every later lookup in parseElf goes
     * through this map by name.
     */
    private HashMap sections = null;
    /**
     * Function ranges built from .symtab, in the order RangeComparator gives.
     */
    private Vector subroutines = null;
    private SymbolTable symbolTable = null;

    /**
     * Only open calls this, so callers never see an instance whose parse has not run.
     */
    private ElfParser(String filePath)
    {
        this.setFilePath(filePath);
    }

    private synchronized void setElfClass(long elfClass)
    {
        this.elfClass = elfClass;
    }

    private synchronized void setSymbolTable(SymbolTable symbolTable)
    {
        this.symbolTable = symbolTable;
    }

    /**
     * Must run after parseHeader, because the section reader decodes entries with the elfClass and
     * endian that the header set.
     */
    private synchronized boolean loadSections(ElfReader elfReader)
    {
        ElfSectionReader sectionReader = new ElfSectionReader(this.filePath, this.elfClass, this.endian);
        this.sections = sectionReader.readSections(elfReader.getSectionHeaderOffset(), elfReader.getSectionCount(), elfReader.getSectionNameIndex());
        return (null != this.sections);
    }

    private synchronized void setEndian(long endian)
    {
        this.endian = endian;
    }

    private synchronized void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * Any architecture other than "armeabi" is kept as the header reports it. For "armeabi" the
     * value is refined from .ARM.attributes. On false, arch stays "armeabi".
     */
    private synchronized boolean parseArch(ElfReader elfReader)
    {
        this.arch = elfReader.getArch();
        if (!"armeabi".equals(this.arch))
        {
            return true;
        }
        SectionHeader entry = ((SectionHeader) this.sections.get(".ARM.attributes"));
        if (null == entry)
        {
            Logger.debug("No .ARM.attributes section in the elf file");
            return false;
        }
        long offset = entry.getOffset();
        String abi = ArmAttributeParser.parse(this.filePath, this.endian, offset);
        if (null == abi)
        {
            return false;
        }
        this.arch = abi;
        return true;
    }

    /**
     * Null when the file cannot be opened as ELF. On success the returned reader still supplies
     * the section table location to loadSections.
     */
    private synchronized ElfReader parseHeader()
    {
        ElfReader elfReader = ElfReader.openElf(this.filePath);
        if (null == elfReader)
        {
            return null;
        }
        this.setElfClass(elfReader.getAddressBits());
        this.setEndian(elfReader.getEndian());
        return elfReader;
    }

    private synchronized boolean computeSha1()
    {
        this.sha1 = Utils.getFileSha1(this.filePath);
        return (null != this.sha1);
    }

    /**
     * Fails hard on header, hash, section table, .strtab, .symtab, a DWARF parse error or a failed
     * merge. A missing architecture or missing DWARF sections only lowers what is extracted.
     */
    private synchronized boolean parseElf()
    {
        Logger.info("Begin to parse file: %s", this.filePath);
        ElfReader elfReader = this.parseHeader();
        if (null == elfReader)
        {
            Logger.warn("Failed to parse elf header");
            return false;
        }
        if (!this.computeSha1())
        {
            Logger.warn("Failed to parse SHA-1");
            return false;
        }
        if (!this.loadSections(elfReader))
        {
            Logger.warn("Failed to parse section table");
            return false;
        }
        // An unresolved architecture is only logged; parsing goes on with whatever arch holds.
        if (!parseArch(elfReader))
        {
            Logger.debug("Failed to parse arch");
        }
        StringTableParser stParser = null;
        SectionHeader nameEntry = ((SectionHeader) this.sections.get(".strtab"));
        if (null == nameEntry)
        {
            Logger.warn("No string section in the elf file");
        }
        else
        {
            stParser = new StringTableParser(this.filePath, nameEntry.getOffset(), nameEntry.getSize());
        }
        // stParser is null exactly when .strtab is absent, so this check is the failure path for
        // that case.
        if (null == stParser)
        {
            Logger.warn("Failed to get string parser");
            return false;
        }
        SymbolTableReader symtabReader = new SymbolTableReader(this.filePath, this.elfClass, this.endian);
        boolean bExtracted = false;
        SectionHeader symtabEntry = ((SectionHeader) this.sections.get(".symtab"));
        if (null == symtabEntry)
        {
            Logger.warn("No symtab section in the elf file");
        }
        else
        {
            // Entry count is section size divided by entry size; for example 0x600 bytes of
            // 24-byte 64-bit entries gives 64 symbols.
            long numSymtabs = (symtabEntry.getSize() / symtabEntry.getEntrySize());
            this.subroutines = symtabReader.extractSubroutines(symtabEntry.getOffset(), numSymtabs, stParser);
            if (null != this.subroutines)
            {
                // The string table is released once every name has been read into the subroutine
                // ranges.
                stParser.unmap();
                bExtracted = true;
            }
        }
        if (!bExtracted)
        {
            Logger.warn("Failed to extract subroutine table");
            return false;
        }
        Logger.info("Successfully parsed the file!");
        Logger.info("Begin to extract symbol table...");
        // Collects the file locations of the DWARF sections. It is set to null as soon as a
        // required section is missing, which skips the remaining lookups and selects the
        // .symtab-only path below.
        SymbolInfo symbolInfo = new SymbolInfo();
        symbolInfo.setFilePath(this.filePath);
        SectionHeader sectionEntry = ((SectionHeader) this.sections.get(".debug_abbrev"));
        if (null == sectionEntry)
        {
            Logger.debug("No debug_abbrev section in the elf file");
            Logger.debug("Please check whether it is a debug so");
            symbolInfo = null;
        }
        else
        {
            symbolInfo.setAbbrevOffset(sectionEntry.getOffset());
            symbolInfo.setAbbrevSize(sectionEntry.getSize());
        }
        if (null != symbolInfo)
        {
            sectionEntry = ((SectionHeader) this.sections.get(".debug_info"));
            if (null == sectionEntry)
            {
                Logger.debug("No debug_info section in the file");
                symbolInfo = null;
            }
            else
            {
                symbolInfo.setInfoOffset(sectionEntry.getOffset());
                symbolInfo.setInfoSize(sectionEntry.getSize());
            }
        }
        if (null != symbolInfo)
        {
            sectionEntry = ((SectionHeader) this.sections.get(".debug_line"));
            if (null == sectionEntry)
            {
                Logger.debug("No debug_line section in the file");
                symbolInfo = null;
            }
            else
            {
                symbolInfo.setLineOffset(sectionEntry.getOffset());
                symbolInfo.setLineSize(sectionEntry.getSize());
            }
        }
        if (null != symbolInfo)
        {
            // .debug_ranges is optional. When it is absent, the ranges offset and size keep the
            // SymbolInfo defaults.
            sectionEntry = ((SectionHeader) this.sections.get(".debug_ranges"));
            if (null != sectionEntry)
            {
                symbolInfo.setRangesOffset(sectionEntry.getOffset());
                symbolInfo.setRangesSize(sectionEntry.getSize());
            }
        }
        if (null != symbolInfo)
        {
            sectionEntry = ((SectionHeader) this.sections.get(".debug_str"));
            if (null == sectionEntry)
            {
                Logger.debug("No debug_str section in the file");
                symbolInfo = null;
            }
            else
            {
                symbolInfo.setStrOffset(sectionEntry.getOffset());
                symbolInfo.setStrSize(sectionEntry.getSize());
            }
        }
        // Without complete DWARF data, the table comes only from the .symtab ranges.
        if (null == symbolInfo)
        {
            Logger.debug("Failed to get DWARF info!");
            this.symbolTable = SymtabExtractor.mergeSegments(this.subroutines);
        }
        else
        {
            SymbolTable symbolTable = SymbolTableParser.parseSymbolTable(symbolInfo);
            // Unlike missing sections, a DWARF parse that fails after every section was found
            // makes the whole open fail.
            if (null == symbolTable)
            {
                Logger.warn("Failed to extract symbol table from DWARF section!");
                return false;
            }
            this.symbolTable = SymtabExtractor.clipSegments(this.subroutines, symbolTable, "ELF");
        }
        if (null == this.symbolTable)
        {
            Logger.warn("Failed to merge symbol table!");
            return false;
        }
        this.setSymbolTable(this.symbolTable);
        Logger.info("Successfully extracted symbol table!");
        return true;
    }

    public final long getElfClass()
    {
        return this.elfClass;
    }

    public final String getSha1()
    {
        return this.sha1;
    }

    public final String getArch()
    {
        return this.arch;
    }

    public final SymbolTable getSymbolTable()
    {
        return this.symbolTable;
    }

    /**
     * Returns null on any fatal parse step, so a non-null result always has its sha1, section map,
     * subroutines and symbol table set.
     */
    public static ElfParser open(String filePath)
    {
        ElfParser elf = new ElfParser(filePath);
        if (!elf.parseElf())
        {
            return null;
        }
        return elf;
    }
}
