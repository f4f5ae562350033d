package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.io.IOException;
import java.util.Vector;

// 从.debug_line段解析代码行
public final class DebugLineParser {
    // line program invokes state member
    private long address;
    private long fileIndex;
    private long line;
    private boolean isStmt;

    /**
     * offset and length bound the section inside filePath. open() refuses offset < 0 or length <=
     * 0.
     */
    private String filePath; // data member
    private long offset; // data member
    private long length; // data member
    /**
     * Stays 0 until setAddressBits is called, and parseLineTable returns null while it is 0.
     * Extended opcode 0x02 reads 4 or 8 bytes by this value.
     */
    private long addressBits; // data member
    private ByteReader reader; // data member
    private LineProgramHeader header; // data member
    /**
     * A new Vector is made on every parseLines call, so a Vector already returned is not changed
     * by later calls.
     */
    private Vector lines; // data member

    public DebugLineParser(String filePath, long offset, long length) {
        this.address = 0;
        this.fileIndex = 1;
        this.line = 1;
        this.isStmt = false;
        this.filePath = null;
        this.offset = 0;
        this.length = 0;
        this.addressBits = 0;
        this.reader = null;
        this.header = null;
        this.lines = null;
        setFilePath(filePath);
        setOffset(offset);
        setLength(length);
    }

    public final long getAddressBits() {
        return addressBits;
    }

    /**
     * Accepts a byte count (4, 8) or a bit count (32, 64). Any other value, including 0, falls
     * back to 32, so after any call addressBits is never 0.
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
     * Handles values at or above opcodeBase. The adjusted opcode is split by lineRange: the
     * remainder plus lineBase moves the line, and the quotient times minInstLength moves the
     * address. E.g. opcodeBase 10, opcode 32, lineRange 14, lineBase -5, minInstLength 4: tmp
     * 22, line += -5 + 8 = 3, address += 1 * 4 = 4. A lineRange of 0 makes the long division throw
     * ArithmeticException, which is not caught here.
     */
    private synchronized boolean applySpecialOpcode(byte opcode) {
        long tmp = Utils.unsignedToLong(opcode);
        if (tmp < header.getOpcodeBase()) { // opcode invalid
            Logger.warn("Faile to special opcode of debug line");
            return false;
        }

        tmp -= header.getOpcodeBase();
        long lineIncrement = header.getLineBase() + (tmp % header.getLineRange());
        long addressIncrement = (tmp / header.getLineRange()) * header.getMinInstLength();
        line += lineIncrement;
        address += addressIncrement;

        // Every special opcode adds a row or merges into the last one.
        emitRow(); // append line entries
        return true;
    }

    /**
     * The switch is on the signed byte. A code below opcodeBase that is not listed returns false,
     * and that stops runProgram.
     */
    private synchronized boolean applyStandardOpcode(byte opcode) {
        if (Utils.unsignedToLong(opcode) >= header.getOpcodeBase()) {
            Logger.warn("Faile to standard opcode of debug line");
            return false; // opcode invalid
        }
        try {
            boolean done = false;
            switch (opcode) {
                case 0x04: {
                    // Selects an entry in the header file list. Index 0 is the "." placeholder
                    // added by readFileNames.
                    fileIndex = SymtabExtractor.readUnsignedVarint(reader);
                    done = true;
                    break;
                }
                case 0x05: {
                    SymtabExtractor.readUnsignedVarint(reader);
                    done = true;
                    break;
                }
                case 0x01: {
                    emitRow();
                    done = true;
                    break;
                }
                case 0x09: {
                    // The operand is a 2-byte unsigned value added to address as is, not scaled.
                    address += reader.readUnsignedShort();
                    done = true;
                    break;
                }
                case 0x03: {
                    long tmp = SymtabExtractor.readSignedVarint(reader);
                    line += tmp;
                    done = true;
                    break;
                }
                case 0x08: {
                    // Moves the address by the step a special opcode 255 would give, with no line
                    // change and no row. E.g. opcodeBase 13, lineRange 14: (242 / 14) = 17, times
                    // minInstLength.
                    long tmp = ((255 - header.getOpcodeBase()) / header.getLineRange()) * header.getMinInstLength();
                    address += tmp;
                    done = true;
                    break;
                }
                case 0x0c: {
                    SymtabExtractor.readUnsignedVarint(reader);
                    done = true;
                    break;
                }
                // These codes consume no operand bytes.
                case 0x0a:
                case 0x0b:
                case 0x07: { // ignore
                    done = true;
                    break;
                }
                case 0x02: {
                    long tmp = SymtabExtractor.readUnsignedVarint(reader);
                    address += tmp * header.getMinInstLength();
                    done = true;
                    break;
                }
                case 0x06: {
                    isStmt = !isStmt;
                    done = true;
                    break;
                }
            }

            if (!done) {
                Logger.warn("Faile to standard opcode of debug line for code: %x", opcode);
                return false;
            }
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        return true; // success in handling
    }

    private synchronized void resetState() {
        address = 0;
        fileIndex = 1;
        line = 1;
        isStmt = false;
    }

    private synchronized void setLength(long length) {
        this.length = length;
    }

    private synchronized void clear() {
        header = null;
        lines = null;
        reader.resetMark();
        resetState();
    }

    private synchronized void setFilePath(String path) {
        filePath = path;
    }

    private synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Opens a fresh reader on every call, closing any earlier one first, and seeks to the section
     * start. If the seek fails it returns false, but the reader stays set.
     */
    private synchronized boolean open() {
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
     * Reached after a 0 byte. The length value is read but not used to skip, so only codes 0x01 to
     * 0x04 can be handled. Any other code returns false, because its operands cannot be passed
     * over.
     */
    private synchronized boolean applyExtendedOpcode() {
        boolean done = false;
        try {
            SymtabExtractor.readUnsignedVarint(reader); // read extendedOpLength
            long extendedOpCode = reader.readUnsignedByte();
            switch ((int) extendedOpCode) {
                case 0x01: {
                    // Resets the registers only. No row is emitted here.
                    resetState();
                    done = true;
                    break;
                }
                case 0x03: {
                    SourceFileEntry entry = new SourceFileEntry(reader);
                    // Appends to the header's file list, so later fileIndex values can refer to
                    // this entry.
                    header.getFileNameEntries().add(entry);
                    done = true;
                    break;
                }
                case 0x04: {
                    SymtabExtractor.readUnsignedVarint(reader);
                    done = true;
                    break;
                }
                case 0x02: {// set address
                    long addr = 0;
                    if (32 == addressBits) {
                        addr = reader.readUnsignedInt();
                    } else if (64 == addressBits) {
                        addr = reader.readLong();
                    } else {
                        Logger.debug("Address bits error");
                        return false;
                    }
                    address = addr;
                    done = true;
                    break;
                }
            }
            if (!done) {
                Logger.warn("Faile to extended opcode of debug line for code: %x", extendedOpCode);
                return false;
            }
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        return true; // success in handling
    }

    /**
     * Runs until the bytes read since the mark reach unitLength. readUnitLength sets the mark
     * right after the length field, so unitLength counts from there. Stops at the first opcode
     * that fails and returns false.
     */
    private synchronized boolean runProgram() {
        boolean ok = true;
        do {// must exist next opcode
            long used = (header.getUnitLength() - reader.getOffsetFromMark());
            if (used <= 0) {
                break; // end loop, TRUE
            }

            try {
                byte opcode = reader.readByte(); // read a byte to determine opcode type by compare
                int opcodeType;
                // opcode is a signed byte. Values 0x80 to 0xFF are negative and always take the
                // special branch, whatever opcodeBase is.
                if (opcode == 0) {
                    opcodeType = 2; // Extended Opcode
                } else if (opcode > 0 && opcode < header.getOpcodeBase()) {
                    opcodeType = 1;// Standard Opcode
                } else {
                    opcodeType = 0; // Special Opcode
                }
                switch (opcodeType) {
                    case 2: { // Extended Opcode
                        ok = applyExtendedOpcode();
                        break;
                    }
                    case 1: { // Standard Opcode
                        ok = applyStandardOpcode(opcode);
                        break;
                    }
                    default: { // Special Opcode
                        ok = applySpecialOpcode(opcode);
                        break;
                    }
                }
            } catch (IOException e) {
                Logger.error(e);
                return false;
            }
        } while (ok);

        // loop exit from ok in false so warning
        if (!ok) {
            Logger.warn("Faile to parse opcode of debug line");
            return false; // FALSE
        }
        return ok;
    }


    /**
     * Parses one unit from the reader's current position. Returns null when no bytes remain before
     * offset + length, or when the header or program fails. On failure, rows already added are not
     * returned.
     */
    private synchronized Vector parseLines() {
        if (reader == null) { // if not open, open it firstly
            if (!open()) {
                return null;
            }
        }

        long used = reader.getPosition() - offset;
        // no more data left in the section
        if (length - used <= 0) {
            return null; // FALSE
        }
        clear(); // clear state, reader is excluded
        // emitRow appends to lines, so lines must exist before runProgram.
        lines = new Vector();
        header = new LineProgramHeader(reader);
        if (!header.parseHeader()) {
            return null; // FALSE
        }
        if (!runProgram()) {
            return null; // FALSE
        }
        return lines; // SUCCESS
    }


    private synchronized void emitRow() {
        LineEntry entry = new LineEntry();
        String fileName = header.getFilePath(fileIndex);
        LineEntry lastElement = null;
        if (!lines.isEmpty()) {
            lastElement = (LineEntry) lines.lastElement();
        }
        do {
            if (lastElement != null) {
                if (lastElement.getFileName().equals(fileName)) { // file name equal
                    if (lastElement.getAddress() == address) { // addresses equal
                        if (lastElement.getLine() == line) { // line equal
                            break; // after emit, we don't store it and do nothing
                        } else {
                            if (0 == lastElement.getLine()) {
                                lastElement.setLine(line);
                            } else {
                                // update the line range of the last entry
                                lastElement.updateEndLine(line);
                            }
                            break; // after update, we store it where it is
                        }
                    }
                } else {
                    if (lastElement.getAddress() == address) {
                        // same address in another file: overwrite the last entry
                        lastElement.setAddress(address);
                        lastElement.setLine(line);
                        lastElement.setFileName(fileName);
                        break; // after update, we store it where it is
                    }
                }
            }
            entry.setAddress(address);
            entry.setLine(line);
            entry.setFileName(fileName);
            lines.add(entry);
        } while (false);
    }


    /**
     * ofs must lie in [0, length). It is passed to seek directly, not added to offset. On success
     * the reader stays open for later calls; closeFile releases it.
     */
    public final synchronized Vector parseLineTable(long ofs) {
        if (0 == addressBits) {
            return null; // FALSE, address bits error
        }
        do {
            if (ofs < 0 || ofs >= length) {
                break; // FALSE
            }
            if (!open()) {
                closeFile(); // close it
                break; // FALSE
            }

            if (!reader.seek(ofs)) {
                closeFile(); // close it
                break; // FALSE
            }
            return parseLines();
        } while (false);
        return null; // FALSE
    }

    /**
     * If close() reports failure, the reader field is kept.
     */
    public final synchronized void closeFile() {
        if (null == reader) {
            return; // reader not open, return TRUE
        }
        if (!reader.close()) {
            return; // FALSE
        }
        reader = null; // force set to null, close other reference
    }
}
