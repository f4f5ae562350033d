/*
 * Parses the header of a DWARF line number program from a ByteReader already positioned at the
 * header's start. parseHeader reads the fields in fixed file order, and the read and skip steps
 * each consume exactly their field. On success the reader sits at the first opcode, and the
 * getters supply the values used to run the program. readUnitLength resets the reader's mark so
 * callers can compare getOffsetFromMark with getUnitLength to find the program's end. Index 0 of
 * both includeDirs and fileNames holds a "." default, so indices read from the file can be used
 * directly.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.Vector;

// 行程序头
public final class LineProgramHeader {
    // line program header fields
    private ByteReader reader; // data member
    /**
     * Byte count of the unit after the length field itself, measured from the mark set in
     * readUnitLength.
     */
    private long unitLength;
    /**
     * 32 or 64 after readUnitLength, 0 before; it decides the width of the header length field.
     */
    private long offsetSize;
    /**
     * Starts at 2 until read; only the value 4 changes parsing, by adding
     * skipMaxOpsPerInstruction.
     */
    private long version;
    private long minInstLength;
    /**
     * Signed, so a stored 0xFB reads as -5 and lets special opcodes move the line backwards.
     */
    private byte lineBase;
    private long lineRange;
    /**
     * First special opcode value; readOpcodeBase rejects 0.
     */
    private long opcodeBase;
    /**
     * One byte per standard opcode 1 to opcodeBase - 1.
     */
    private byte[] opcodeLengths;
    /**
     * StringBuffer entries; index 0 is ".", and entries read from the file follow.
     */
    private Vector includeDirs;
    /**
     * SourceFileEntry entries; index 0 is a "." default, and entries read from the file follow.
     */
    private Vector fileNames;

    /**
     * Reads nothing; parseHeader must be called before any getter returns parsed values.
     */
    public LineProgramHeader(ByteReader reader) {
        this.reader = null;
        this.unitLength = 0;
        this.offsetSize = 0;
        this.version = 2;
        this.minInstLength = 0;
        this.lineBase = 0;
        this.lineRange = 0;
        this.opcodeBase = 0;
        this.opcodeLengths = null;
        this.includeDirs = new Vector();
        this.fileNames = new Vector();
        setReader(reader);
    }

    /**
     * Looks up the file entry at fileIndex, then the directory at its dirIndex, and joins them
     * with "/". E.g. entry "a.c" with dirIndex 1 and includeDirs [".", "src"] gives "src/a.c".
     * dirIndex 0 gives "./a.c". An index past either Vector's end throws
     * ArrayIndexOutOfBoundsException from Vector.get.
     */
    public final String getFilePath(long fileIndex) {
        SourceFileEntry sourceFileEntry = (SourceFileEntry) fileNames.get((int) fileIndex);
        // file name without path info
        String sourcePath = sourceFileEntry.getName();
        long dirIndex = sourceFileEntry.getDirIndex();
        String pathPrefix = includeDirs.get((int) dirIndex).toString();
        return pathPrefix + "/" + sourcePath; // append dir
    }

    public final long getUnitLength() {
        return unitLength;
    }

    public final long getMinInstLength() {
        return minInstLength;
    }

    public final byte getLineBase() {
        return lineBase;
    }

    public final long getLineRange() {
        return lineRange;
    }

    public final long getOpcodeBase() {
        return opcodeBase;
    }

    public final Vector getFileNameEntries() {
        return fileNames;
    }

    private synchronized void setReader(ByteReader reader) {
        this.reader = reader;
    }

    /**
     * A value of 0xffffffff from readUnsignedInt selects 64-bit offsets, and the length is then read
     * from the next 8 bytes.
     */
    private synchronized boolean readUnitLength() {
        boolean set = false;
        do {
            try {
                unitLength = reader.readUnsignedInt();
                if (0xffffffffL == unitLength) {
                    offsetSize = 64;
                    unitLength = reader.readLong();
                } else {
                    offsetSize = 32;
                }
                // Marks the position just after the length field, because unitLength counts from
                // there. Moving this reset earlier or later would shift where the program is taken
                // to end.
                reader.resetMark();
                set = true;
            } catch (IOException e) {
                Logger.error(e);
                set = false;
                break;
            }
        } while (false);
        return set;
    }

    private synchronized boolean readVersion() {
        boolean set = false;
        do {
            try {
                version = reader.readUnsignedShort();
                set = true;
            } catch (IOException e) {
                Logger.error(e);
                set = false;
                break;
            }
        } while (false);
        return set;
    }

    /**
     * The width follows offsetSize; the value is discarded because each header field is read in
     * turn instead.
     */
    private synchronized boolean skipHeaderLength() {
        boolean done = false;
        do {
            try {
                if (32 == offsetSize) {
                    reader.readUnsignedInt();
                } else if (64 == offsetSize) {
                    reader.readLong();
                }
                done = true;
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }
        } while (false);
        return done;
    }

    private synchronized boolean readMinInstLength() {
        boolean set = false;
        do {
            try {
                minInstLength = reader.readUnsignedByte();
                set = true;
            } catch (IOException e) {
                Logger.error(e);
                set = false;
                break;
            }
        } while (false);
        return set;
    }

    /**
     * parseHeader calls this only when version is 4, where the header has this extra byte after
     * minInstLength.
     */
    private synchronized boolean skipMaxOpsPerInstruction() {
        boolean done = false;
        do {
            try {
                reader.readUnsignedByte();
                done = true;
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }
        } while (false);
        return done;
    }

    private synchronized boolean skipDefaultIsStmt() {
        boolean done = false;
        do {
            try {
                reader.readUnsignedByte();
                done = true;
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }
        } while (false);
        return done;
    }


    /**
     * readByte keeps the sign, unlike the unsigned reads used for the other one-byte fields.
     */
    private synchronized boolean readLineBase() {
        boolean set = false;
        do {
            try {
                lineBase = reader.readByte();
                set = true;
            } catch (IOException e) {
                Logger.error(e);
                set = false;
                break;
            }
        } while (false);
        return set;
    }

    private synchronized boolean readLineRange() {
        boolean set = false;
        do {
            try {
                lineRange = reader.readUnsignedByte();
                set = true;
            } catch (IOException e) {
                Logger.error(e);
                set = false;
                break;
            }
        } while (false);
        return set;
    }

    /**
     * A zero base is refused because readStandardOpcodeLengths sizes its array as opcodeBase - 1,
     * which would then be negative.
     */
    private synchronized boolean readOpcodeBase() {
        boolean done = false;
        do {
            try {
                opcodeBase = reader.readUnsignedByte();
                done = true;
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }

            if (opcodeBase <= 0) {
                Logger.warn("Failed to parse opcode base: opcodeBase is less than 1");
                done = false;
                break;
            }
        } while (false);
        return done;
    }

    private synchronized boolean readStandardOpcodeLengths() {
        // E.g. opcodeBase 13 gives 12 bytes; the result of readBytes is returned as the step's
        // outcome.
        opcodeLengths = new byte[(int) (opcodeBase - 1)];
        return reader.readBytes(opcodeLengths);
    }

    /**
     * The list is NUL-terminated strings ended by an empty one, with each byte taken as a char.
     * E.g. bytes "src\0lib\0\0" give [".", "src", "lib"]. On an IO error false is returned, and
     * directories added so far remain.
     */
    private synchronized boolean readIncludeDirectories() {
        boolean done = true;
        StringBuffer tmp = new StringBuffer(".");
        includeDirs.add(tmp); // default
        do {
            try {
                char c = (char) reader.readByte(); // read first byte
                do {
                    if (c == '\0') {
                        break;
                    }
                    StringBuffer str = new StringBuffer();
                    str.setLength(0);
                    while (c != '\0') {
                        str.append(c);
                        c = (char) reader.readByte(); // loop to end
                    }

                    includeDirs.add(str);
                    c = (char) reader.readByte(); // read next directory start
                } while (true);
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }
        } while (false);
        return done;
    }

    private synchronized boolean readFileNames() {
        boolean done = true;
        SourceFileEntry fileEntry = new SourceFileEntry(new StringBuffer(".")); // default
        fileNames.add(fileEntry);
        do {
            try {
                char c = (char) reader.readByte();
                do {
                    if (c == '\0') {
                        break;
                    }

                    // The first character was consumed to test for the list's terminating NUL. The
                    // entry reads the rest of the name, so the character is inserted back at
                    // position 0. E.g. for "a.c", c is 'a', the entry reads ".c", and the insert
                    // restores "a.c".
                    fileEntry = new SourceFileEntry(reader); // first byte already read
                    fileEntry.name.insert(0, c); // prepend first byte
                    fileNames.add(fileEntry);
                    c = (char) reader.readByte();
                } while (true);
            } catch (IOException e) {
                Logger.error(e);
                done = false;
                break;
            }
        } while (false);
        return done;
    }

    /**
     * Stops at the first failing step and returns false; fields read before it keep their values.
     * A null reader fails at once.
     */
    public final boolean parseHeader() {
        boolean ok = true;
        do {
            if (reader == null) {
                ok = false;
                break;
            }
            if (!readUnitLength()) {
                ok = false;
                break;
            }
            if (!readVersion()) {
                ok = false;
                break;
            }
            if (!skipHeaderLength()) {
                ok = false;
                break;
            }
            if (!readMinInstLength()) {
                ok = false;
                break;
            }
            // version 4 need special operation
            if (4 == version && !skipMaxOpsPerInstruction()) {
                ok = false;
                break;
            }
            if (!skipDefaultIsStmt()) {
                ok = false;
                break;
            }
            if (!readLineBase()) {
                ok = false;
                break;
            }
            if (!readLineRange()) {
                ok = false;
                break;
            }
            if (!readOpcodeBase()) {
                ok = false;
                break;
            }
            if (!readStandardOpcodeLengths()) {
                ok = false;
                break;
            }
            if (!readIncludeDirectories()) {
                ok = false;
                break;
            }
            if (!readFileNames()) {
                ok = false;
                break;
            }
        } while (false);
        return ok;
    }
}
