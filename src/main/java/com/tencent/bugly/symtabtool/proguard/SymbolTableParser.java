/*
 * Builds a SymbolTable from the DWARF sections of one file, which a SymbolInfo locates by offset
 * and size. parseSymbolTable opens the abbrev, info, line and str sections, plus an optional
 * ranges section, and then reads compilation units one at a time. For each unit, collectSymbols
 * turns the entries into sorted address ranges using readRanges or readSymbol, with resolveName
 * supplying names. mergeLineRanges then combines those ranges with the unit's sorted line table. A
 * set shared across units drops start addresses already emitted, finishWriting sorts the whole
 * table, and release closes the section readers last.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.utils.Logger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public final class SymbolTableParser {
    // DWARF tag and attribute codes
    private static final long DW_TAG_compile_unit = 0x11;
    private static final long DW_AT_name = 0x03;
    private static final long DW_AT_stmt_list = 0x10;
    private static final long DW_AT_low_pc = 0x11;
    private static final long DW_AT_high_pc = 0x12;
    private static final long DW_AT_abstract_origin = 0x31;
    private static final long DW_AT_specification = 0x47;
    private static final long DW_AT_entry_pc = 0x52;
    private static final long DW_AT_ranges = 0x55;
    private static final long DW_AT_MIPS_linkage_name = 0x2007;
    /**
     * Form code checked in resolveName. A name stored with this form is an offset into .debug_str
     * rather than the text itself.
     */
    private static final long DW_FORM_strp = 0x0e;

    /**
     * Section readers created by the open methods and dropped by release. All of them are required
     * except rangesSection.
     */
    private AbbrevReader abbrevSection;
    /**
     * Set to 32 or 64 from the info section's address size, then passed on to the line and ranges
     * readers.
     */
    private long addressBits;
    private String filePath;
    private DebugLineParser lineSection;
    private DebugInfoSection infoSection;
    private StringTable strSection;
    private AddressRangeReader rangesSection;

    private SymbolTableParser() {
        filePath = null;
        addressBits = 0;
        abbrevSection = null;
        infoSection = null;
        strSection = null;
        lineSection = null;
        rangesSection = null;
    }

    /**
     * Returns null when the path is null, a required section is missing, the address size is not
     * 4, 8, 32 or 64, or the final sort fails.
     */
    public static SymbolTable parseSymbolTable(SymbolInfo symbolInfo) {
        // isFileReady becomes true only when all four required sections opened.
        boolean isFileReady = false;
        HashMap CUMap = null;
        Vector lineEntries = null;
        long stmtListOffset = 0;

        // parse DWARF
        SymbolTableParser stParser = new SymbolTableParser();

        boolean bFullData = false;
        // The && chain stops at the first section that fails to open, so later sections are never
        // created. The ranges section is attempted only after all four succeed, and its failure
        // does not stop parsing.
        if (stParser.setFilePath(symbolInfo.getFilePath())) {
            if (stParser.openAbbrevSection(symbolInfo.getAbbrevOffset(), symbolInfo.getAbbrevSize())
                    && stParser.openInfoSection(symbolInfo.getInfoOffset(), symbolInfo.getInfoSize())
                    && stParser.openLineSection(symbolInfo.getLineOffset(), symbolInfo.getLineSize())
                    && stParser.openStrSection(symbolInfo.getStrOffset(), symbolInfo.getStrSize())) {
                bFullData = true;
                stParser.openRangesSection(symbolInfo.getRangesOffset(), symbolInfo.getRangesSize());
            }

            if (bFullData && null != stParser.filePath && null != stParser.abbrevSection
                    && null != stParser.infoSection && null != stParser.strSection
                    && null != stParser.lineSection) {
                isFileReady = true;

                if (32 == stParser.lineSection.getAddressBits() || 64 != stParser.lineSection.getAddressBits()) {
                } else {
                    Logger.warn("File format no setting");
                    isFileReady = false;
                }
            }
        }
        SymbolTable symTable = null;
        try {
        // Parsing starts with the unit at offset 0 of .debug_info. Each unit map holds that unit's
        // entries keyed by offset, which the lookups below depend on.
        if (isFileReady) {
            // Get all compilation unit
            CUMap = stParser.infoSection.readFirstUnit(stParser.abbrevSection, 0);
            if (null == CUMap) {
                Logger.warn("Failed to get debug info table");
            } else {
                // Set address bits
                boolean isSetOk = false;
                // setAddressBits accepts byte counts as well as bit counts; for example, an
                // address size of 8 becomes 64.
                isSetOk = stParser.setAddressBits(stParser.infoSection.getAddressSize());
                if (!isSetOk) {
                    Logger.warn("Failed to set file format");
                } else {
                    // Set address_bits for lineSection section
                    if (32 == stParser.addressBits) {
                        isSetOk = true;
                        stParser.lineSection.setAddressBits(32);
                    } else if (64 == stParser.addressBits) {
                        isSetOk = true;
                        stParser.lineSection.setAddressBits(64);
                    } else {
                        Logger.warn("File format error");
                        isSetOk = false;
                    }

                    if (!isSetOk) {
                        Logger.warn("Failed to set address bits of debug line");
                    } else {
                        // Set address bits for ranges section
                        if (null != stParser.rangesSection) {
                            if (32 == stParser.addressBits) {
                                isSetOk = true;
                                stParser.rangesSection.setAddressBits(32);
                            } else if (64 == stParser.addressBits) {
                                isSetOk = true;
                                stParser.rangesSection.setAddressBits(64);
                            } else {
                                Logger.warn("File format error");
                                isSetOk = false;
                            }
                        }

                        // When there is no ranges reader, isSetOk keeps its true value from the
                        // line step, so parsing continues.
                        if (!isSetOk) {
                            Logger.warn("Failed to set address bits of debug rages");
                        } else {
                            Vector symbolTable = null;
                            // addrSet lives across all units, so removeDuplicates can drop a start
                            // address that an earlier unit already emitted.
                            symTable = new SymbolTable();
                            HashSet addrSet = new HashSet();

                            // readNextUnit ends the loop by returning null. An empty map skips
                            // that unit, but the loop still advances to the next one.
                            while (null != CUMap) {
                                if (!CUMap.isEmpty()) {
                                    stmtListOffset = 0;
                                    // Get symbols in compilation unit
                                    DebugInfoEntry CUNode = (DebugInfoEntry) CUMap.get(stParser.infoSection
                                            .getCurrentOffset());
                                    // The unit's own entry sits at the info section's current
                                    // offset. If it is missing, or has no DW_AT_stmt_list,
                                    // stmtListOffset stays 0 and the line table is parsed from
                                    // offset 0.
                                    if (null == CUNode) {
                                        Logger.warn("Failed to get debug info " + "table");
                                    } else {
                                        String value = CUNode.getAttribute(DW_AT_stmt_list);
                                        if (null != value) {
                                            // Attribute values are hex strings; for example, "1f4"
                                            // gives offset 500 into .debug_line.
                                            stmtListOffset = Long.parseLong(value, 16);
                                        } else {
                                            Logger.warn("Compilation unit has not" + " DW_AT_stmt_list");
                                        }
                                    }

                                    // Get symbols with lines
                                    if (0 == stParser.addressBits) {
                                        lineEntries = null;
                                    } else {
                                        lineEntries = stParser.lineSection.parseLineTable(stmtListOffset);
                                        // mergeLineRanges walks lines and ranges in step, so both
                                        // lists must be in ascending address order. collectSymbols
                                        // sorts the ranges.
                                        Collections.sort(lineEntries, new LineRecordComparator());
                                    }

                                    // Get symbols with addresses ranges
                                    symbolTable = stParser.collectSymbols(CUMap);
                                    symbolTable = stParser.mergeLineRanges(lineEntries, symbolTable);
                                    // Deduplication runs after merging, so it sees the final start
                                    // addresses, including starts that were moved to a line
                                    // entry's address.
                                    symbolTable = removeDuplicates(addrSet, symbolTable);
                                    symTable.addSymbols(symbolTable);
                                }
                                CUMap = stParser.infoSection.readNextUnit(stParser.abbrevSection);
                            }

                            // Sort and merge adjacent symbols
                            if (!symTable.finishWriting()) {
                                // A failed final sort discards the whole table, so the caller gets
                                // null rather than a partial result.
                                Logger.warn("Failed to sort symbol table");
                                symTable = null;
                            }
                        }
                    }
                }

            }
        }

        } finally {
            // Runs even when parsing throws: it closes the line and info readers and unmaps the
            // string table.
            stParser.release();
        }
        return symTable;

    }

    /**
     * Keeps the first symbol for each start address, in input order, and records each kept address
     * in the shared set. For example, of two symbols starting at 0x400, only the first survives.
     */
    private static Vector removeDuplicates(HashSet addrSet, Vector symbolTable) {
        Vector newSymTable = new Vector();
        for (Iterator it = symbolTable.iterator(); it.hasNext(); ) {
            Symbol sym = (Symbol) it.next();
            if (!addrSet.contains(sym.getStartAddress())) {
                addrSet.add(sym.getStartAddress());
                newSymTable.add(sym);
            }
        }

        return newSymTable;
    }

    /**
     * Takes the start address and line fields from the line entry. The end address and function
     * name are left for the caller to set.
     */
    private static void copyLineInfo(Symbol sym, LineEntry lineInfo) {
        sym.setStartAddress(lineInfo.getAddress());
        sym.setFileName(lineInfo.getFileName());
        sym.setLine(lineInfo.getLine());
        sym.setEndLine(lineInfo.getEndLine());
    }

    /**
     * Walks the line entries (j) and ranges (i) together, both ascending, producing symbols that
     * carry a range's name and the line info of entries inside it. Example: one range 0x100–0x200
     * named f, and lines at 0x100, 0x150 and 0x250, where the range contains the first two. The
     * first line yields 0x100–0x150. The second yields 0x150–0x200 and moves i to 1. The third
     * becomes a line-only symbol because the ranges are used up.
     */
    private Vector mergeLineRanges(Vector line_addrs, Vector ranges_addr_vec) {
        int i = 0;
        int j = 0;
        // Index of the first range outside the current group, found by the group walk and used to
        // jump past that group.
        int syncMax = 0;

        Vector symbolTable = new Vector();
        for (; j < line_addrs.size(); ++j) {
            LineEntry line_entry = (LineEntry) line_addrs.elementAt(j);
            LineEntry next_line_entry = null;

            Symbol sym = null;
            // The next line entry, when there is one, can cap the current symbol's end address.
            if ((j + 1) < line_addrs.size()) {
                next_line_entry = (LineEntry) line_addrs.elementAt(j + 1);
            }

            sym = new Symbol();
            if (i < ranges_addr_vec.size()) {
                AddressRange rangeSym = (AddressRange) ranges_addr_vec.elementAt(i);
                // An address before the range falls through and yields a line-only symbol. A
                // range matching neither isBefore nor containsAddress leaves this line entry without a
                // symbol.
                if (!rangeSym.isAfter(line_entry.getAddress())) {
                    if (rangeSym.isBefore(line_entry.getAddress())) {
                        // Emit the range itself and move to next range
                        sym.setStartAddress(rangeSym.getStart());
                        sym.setEndAddress((rangeSym.getEnd()));
                        sym.setFunctionName(rangeSym.getFunctionName());
                        symbolTable.add(sym);
                        ++i;
                        // Decrementing j before continue makes the loop revisit the same line
                        // entry against the next range.
                        --j;
                        continue;
                    }
                    if (rangeSym.containsAddress(line_entry.getAddress())) {
                        copyLineInfo(sym, line_entry);
                        sym.setFunctionName(rangeSym.getFunctionName());
                        sym.setEndAddress(rangeSym.getEnd());
                        // If next line entry's address is in current address range,
                        // end the symbol at next_line_entry's address
                        if (null != next_line_entry && rangeSym.containsAddress(next_line_entry.getAddress())) {
                            sym.setEndAddress((next_line_entry.getAddress()));
                        }

                        // Walk the following ranges of the same group; the last one
                        // covering the line entry gives the function name
                        int groupIndex = i;
                        // 0 serves as "no later match": groupIndex always starts above i, so a
                        // real match is never index 0.
                        int lastMatch = 0;
                        while (true) {
                            groupIndex++;
                            if (groupIndex >= ranges_addr_vec.size()) {
                                break;
                            }
                            AddressRange temp = (AddressRange) ranges_addr_vec.elementAt(groupIndex);
                            if (!rangeSym.isSameGroup(temp)) {
                                // The walk stops at the first range of another group. If it runs
                                // off the end instead, syncMax keeps its earlier value.
                                syncMax = groupIndex;
                                break;
                            }
                            if (temp.containsAddress(line_entry.getAddress())) {
                                sym.setFunctionName(temp.getFunctionName());
                                // When a later range in the group holds this line but not the next
                                // one, the symbol ends at that range's end.
                                if (null != next_line_entry && !temp.containsAddress(next_line_entry.getAddress())) {
                                    sym.setEndAddress(temp.getEnd());
                                }
                                lastMatch = groupIndex;
                            }
                        }

                        symbolTable.add(sym);
                        // A single line entry may span several contiguous address ranges
                        if (lastMatch != 0 && null != next_line_entry) {
                            while (true) {
                                lastMatch++;
                                if (lastMatch >= ranges_addr_vec.size()) {
                                    break;
                                }
                                AddressRange temp1 = (AddressRange) ranges_addr_vec.elementAt(lastMatch);
                                // Chaining stops at a gap, where the range does not start at the
                                // last symbol's end, or when isBefore fails for the next line's
                                // address. Each chained symbol repeats the line info with its own
                                // bounds and name.
                                if (temp1.getStart() != sym.getEndAddress()
                                        || !temp1.isBefore(next_line_entry.getAddress())) {
                                    break;
                                }
                                sym = new Symbol();
                                copyLineInfo(sym, line_entry);
                                sym.setStartAddress(temp1.getStart());
                                sym.setEndAddress(temp1.getEnd());
                                sym.setFunctionName(temp1.getFunctionName());
                                symbolTable.add(sym);
                            }
                        }

                        // Ranges advance only once the next line entry no longer satisfies
                        // containsAddress. The index steps by one if no other group was found, otherwise
                        // it jumps to syncMax.
                        if (null != next_line_entry && !rangeSym.containsAddress(next_line_entry.getAddress())) {
                            if (syncMax == i) {
                                ++i;
                                continue;
                            }
                            i = syncMax;
                        }
                    }
                    // After the contained case, or when the range matched neither predicate, this
                    // line entry is finished and the line-only fallback below is skipped.
                    continue;
                }
            }
            // Reached when the ranges are exhausted or the address lies before the current range. The
            // symbol has line info but no function name or end address.
            copyLineInfo(sym, line_entry);
            symbolTable.add(sym);
        }
        return symbolTable;
    }

    /**
     * Closes or unmaps the three readers that hold file resources and drops every section
     * reference, so the parser cannot parse again afterwards.
     */
    synchronized private void release() {
        if (null != strSection) {
            strSection.unmap();
        }
        if (null != lineSection) {
            lineSection.closeFile();
        }
        if (null != infoSection) {
            infoSection.close();
        }

        strSection = null;
        abbrevSection = null;
        lineSection = null;
        infoSection = null;
        rangesSection = null;
    }

    /**
     * Accepts either a byte count (4, 8) or a bit count (32, 64) and stores bits. Any other size,
     * such as 2, fails.
     */
    synchronized private boolean setAddressBits(long bits) {
        // Set address bits
        switch ((int) bits) {
            case 32:
            case 4: {
                addressBits = 32;
                return true;
            }
            case 8:
            case 64: {
                addressBits = 64;
                return true;
            }
            default: {
                Logger.debug("Address bits error");
                return false;
            }
        }
    }

    /**
     * Each open method rejects a negative offset or an empty section before creating its reader on
     * filePath, so setFilePath must run first.
     */
    synchronized private boolean openAbbrevSection(long offset, long size) {
        // Read abbrev section
        if (offset < 0 || size <= 0) {
            Logger.warn("Not a valid debug_abbrev section");
            return false;
        }
        abbrevSection = new AbbrevReader(filePath, offset, size);
        return true;
    }

    synchronized private boolean openInfoSection(long offset, long size) {
        // Read info section
        if (offset < 0 || size <= 0) {
            Logger.warn("Not a valid debug_info section");
            return false;
        }
        infoSection = new DebugInfoSection(filePath, offset, size);
        return true;
    }

    synchronized private boolean openStrSection(long offset, long size) {
        if (offset < 0 || size <= 0) {
            Logger.warn("Not a valid debug_str section");
            return false;
        }
        strSection = new StringTable(filePath, offset, size);
        return true;
    }

    synchronized private boolean openLineSection(long offset, long size) {
        if (offset < 0 || size <= 0) {
            Logger.warn("Not a valid debug_line section");
            return false;
        }
        lineSection = new DebugLineParser(filePath, offset, size);
        return true;
    }

    /**
     * Unlike the required sections, a missing ranges section is not logged.
     */
    synchronized private boolean openRangesSection(long offset, long size) {
        if (offset < 0 || size <= 0) {
            return false;
        }
        rangesSection = new AddressRangeReader(filePath, offset, size);
        return true;
    }

    synchronized private boolean setFilePath(String fn) {
        if (null == fn) {
            return false;
        }
        filePath = fn;
        return true;
    }

    /**
     * Builds one range from the hex strings in low_pc and high_pc; for example, low_pc 0x1000 with
     * high_pc 0x40 gives 0x1000–0x1040. A missing bound or an unresolved name yields null.
     */
    synchronized private AddressRange readSymbol(HashMap CUMap, DebugInfoEntry func) {
        AddressRange sym = new AddressRange();
        long lowAddr = 0;
        long highAddr = 0;

        // Get address range
        String value = func.getAttribute(DW_AT_low_pc);
        if (null == value) {
            return null;
        } else {
            // Get start address
            lowAddr = Long.parseLong(value, 16);
        }

        value = func.getAttribute(DW_AT_high_pc);
        if (null == value) {
            return null;
        } else {
            highAddr = Long.parseLong(value, 16);
        }
        // A high_pc below low_pc is taken as an offset from low_pc
        long endAddr = highAddr < lowAddr ? highAddr + lowAddr : highAddr;

        sym.setStart(lowAddr);
        sym.setEnd(endAddr);

        // Get function name
        value = resolveName(CUMap, func);
        if (null != value) {
            sym.setFunctionName(value);
            // The entry's order is copied so that RangeOrderComparator can break ties between
            // ranges with equal starts.
            sym.setOrder(func.getOrder());
            return sym;
        } else {
            return null;
        }
    }

    /**
     * Expands a DW_AT_ranges list into one named range per list item. It needs a nonzero
     * DW_AT_entry_pc and the ranges reader; any missing piece returns null, so collectSymbols
     * falls back to readSymbol.
     */
    synchronized private Vector readRanges(HashMap CUMap, DebugInfoEntry func) {
        String value = func.getAttribute(DW_AT_entry_pc);
        if (null == value || value.equals("0")) {
            return null;
        }

        if (null == rangesSection) {
            Logger.warn("DebugRangesParser uninitialized");
            return null;
        }
        // Get range list offset
        value = func.getAttribute(DW_AT_ranges);

        if (null == value) {
            return null;
        }
        // The range list offset is a hex string like the other attribute values.
        long rangeListOffset = Long.parseLong(value, 16);
        // Parse range list
        Vector ranges = rangesSection.parseRanges(rangeListOffset);
        if (null == ranges) {
            Logger.debug("Faile to get ranges table");
            return null;
        }
        // Get function name
        value = resolveName(CUMap, func);
        if (null == value) {
            return null;
        }
        Vector symbols = new Vector();
        int i = 0;
        while (i < ranges.size()) {
            AddressRange range = (AddressRange) ranges.elementAt(i);
            AddressRange sym = new AddressRange();
            sym.setStart(range.getStart());
            sym.setEnd(range.getEnd());
            sym.setFunctionName(value);
            sym.setOrder(func.getOrder());
            symbols.add(sym);
            ++i;
        }
        return symbols;
    }

    /**
     * Starts at the given entry and follows DW_AT_specification, or else DW_AT_abstract_origin, to
     * the first entry that has DW_AT_name. A reference not found in CUMap ends with null.
     */
    private String resolveName(HashMap CUMap, DebugInfoEntry func) {
        String funcName = null;
        do {
            String name = func.getAttribute(DW_AT_name);
            if (null != name) {
                // Prefer the linkage name when present
                long nameAttribute = DW_AT_MIPS_linkage_name;
                // When a linkage name exists, the form check below uses that attribute's form, not
                // the form of DW_AT_name.
                funcName = func.getAttribute(nameAttribute);
                if (null == funcName) {
                    nameAttribute = DW_AT_name;
                    funcName = name;
                }
                // Only a DW_FORM_strp value is an offset into .debug_str
                if (DW_FORM_strp == func.getForm(nameAttribute)) {
                    // If the string table returns null, the raw hex offset text is kept as the
                    // name.
                    String strName = strSection.readString(Long.parseLong(funcName, 16));
                    if (null != strName) {
                        funcName = strName;
                    }
                }
                return funcName;
            }

            // Follow specification or abstract origin
            funcName = func.getAttribute(DW_AT_specification);
            if (null == funcName) {
                funcName = func.getAttribute(DW_AT_abstract_origin);
                if (null == funcName) {
                    return null;
                }
            }
            // References are hex offsets used as keys into the current unit's map, so an entry
            // from another unit is not found.
            func = (DebugInfoEntry) CUMap.get(Long.parseLong(funcName, 16));
        }
        while (null != func);
        return null;
    }

    // Get address ranges of all entries except the compilation unit itself
    private Vector collectSymbols(HashMap CUMap) {
        Vector symbolTable = new Vector();
        Collection debugEntryCol = CUMap.values();
        Iterator debugEntryIt = debugEntryCol.iterator();
        DebugInfoEntry debugInfoEntry = null;
        while (debugEntryIt.hasNext()) {
            debugInfoEntry = (DebugInfoEntry) debugEntryIt.next();
            // The unit entry itself is skipped. Every other entry tries a range list first and
            // falls back to low_pc/high_pc.
            if (DW_TAG_compile_unit != debugInfoEntry.getTag()) {
                // Get ranges
                Vector range_vec = readRanges(CUMap, debugInfoEntry);
                // Get address range
                if (null != range_vec) {
                    // An empty list from readRanges is still non-null, so nothing is added and
                    // readSymbol is not tried.
                    symbolTable.addAll(range_vec);
                } else {
                    AddressRange sym = readSymbol(CUMap, debugInfoEntry);
                    if ((null != sym)) {
                        if (!symbolTable.isEmpty()) {
                            // A range with the same name as the last element, starting where that
                            // element ends, is merged into it; for example, f 0x10–0x20 followed
                            // by f 0x20–0x30 becomes f 0x10–0x30. Values arrive in HashMap
                            // iteration order, so only neighbours in that order can merge.
                            if ((((AddressRange) symbolTable.lastElement()).getFunctionName().equals(sym.getFunctionName())) && (((AddressRange) symbolTable.lastElement()).getEnd() == sym.getStart())) {
                                ((AddressRange) symbolTable.lastElement()).setEnd(sym.getEnd());
                            } else {
                                symbolTable.add(sym);
                            }
                        } else {
                            symbolTable.add(sym);
                        }
                    }
                }
            }
        }
        // Sorts by start address, then by entry order, as mergeLineRanges requires.
        Collections.sort(symbolTable, new RangeOrderComparator());
        return symbolTable;
    }
}
