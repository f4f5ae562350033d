package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the .debug_info section (DWARF 2 to 4) one compilation unit at a time. Each unit comes
 * back as a map from the section offset of every entry to its DebugInfoEntry.
 */
public final class DebugInfoSection {
    private final String filePath;
    private final long offset;
    private final long size;
    private ByteReader reader = null;
    private long nextUnit = 0;
    private long currentOffset = 0;
    private long addressSize = 0;

    public DebugInfoSection(String filePath, long offset, long size) {
        this.filePath = filePath;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Reads the unit at unitOff (relative to the section). Null when it can't be read.
     */
    public final synchronized HashMap readFirstUnit(AbbrevReader abbrevReader, long unitOff) {
        close();
        try {
            reader = new ByteReader(filePath);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
        nextUnit = unitOff;
        return readNextUnit(abbrevReader);
    }

    /**
     * Reads the unit after the last one read. Null after the last unit or on a read error. A unit
     * of another DWARF version is skipped and gives an empty map.
     */
    public final synchronized HashMap readNextUnit(AbbrevReader abbrevReader) {
        if (null == reader || nextUnit >= size || !reader.seek(offset + nextUnit - reader.getPosition())) {
            return null;
        }
        long unitOff = nextUnit;
        HashMap entries = new HashMap();
        try {
            long length = reader.readUnsignedInt();
            int offsetSize = 4;
            if (0xffffffffL == length) {
                offsetSize = 8;
                length = reader.readLong();
            }
            nextUnit = reader.getPosition() - offset + length;
            long version = reader.readUnsignedShort();
            if (version < 2 || version > 4) {
                Logger.warn("Skipped a compilation unit of DWARF version %d", version);
                return entries;
            }
            long abbrevOff = readNumber(offsetSize);
            addressSize = reader.readUnsignedByte();
            HashMap abbrevs = abbrevReader.readAbbrevTable(abbrevOff);
            if (null == abbrevs) {
                return null;
            }
            currentOffset = reader.getPosition() - offset;
            int order = 0;
            while (reader.getPosition() - offset < nextUnit) {
                long entryOff = reader.getPosition() - offset;
                long code = SymtabExtractor.readUnsignedVarint(reader);
                if (0 == code) {
                    continue;
                }
                AbbrevEntry abbrev = (AbbrevEntry) abbrevs.get(code);
                if (null == abbrev) {
                    Logger.warn("No abbrev of code %d at 0x%x", code, entryOff);
                    return null;
                }
                DebugInfoEntry entry = new DebugInfoEntry(abbrev.getTag(), order++);
                Iterator it = abbrev.getAttributes().iterator();
                while (it.hasNext()) {
                    AttributeSpec spec = (AttributeSpec) it.next();
                    long form = spec.getForm();
                    if (0x16 == form) { // DW_FORM_indirect
                        form = SymtabExtractor.readUnsignedVarint(reader);
                    }
                    String value = readValue(form, version, offsetSize, unitOff);
                    if (null != value) {
                        entry.putAttribute(spec.getName(), form, value);
                    }
                }
                entries.put(entryOff, entry);
            }
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
        return entries;
    }

    private long readNumber(int bytes) throws IOException {
        return 8 == bytes ? reader.readLong() : reader.readUnsignedInt();
    }

    /**
     * A number comes back as bare hex, a reference as the section offset of its target, an inline
     * string as its text. Blocks are skipped (null).
     */
    private String readValue(long form, long version, int offsetSize, long unitOff) throws IOException {
        long value;
        switch ((int) form) {
            case 0x01: // addr
                value = readNumber((int) addressSize);
                break;
            case 0x0b: // data1
            case 0x0c: // flag
                value = reader.readUnsignedByte();
                break;
            case 0x05: // data2
                value = reader.readUnsignedShort();
                break;
            case 0x06: // data4
                value = reader.readUnsignedInt();
                break;
            case 0x07: // data8
            case 0x20: // ref_sig8
                value = reader.readLong();
                break;
            case 0x0d: // sdata
                value = SymtabExtractor.readSignedVarint(reader);
                break;
            case 0x0f: // udata
                value = SymtabExtractor.readUnsignedVarint(reader);
                break;
            case 0x0e: // strp
            case 0x17: // sec_offset
                value = readNumber(offsetSize);
                break;
            case 0x10: // ref_addr: address sized in version 2
                value = readNumber(2 == version ? (int) addressSize : offsetSize);
                break;
            case 0x11: // ref1
                value = unitOff + reader.readUnsignedByte();
                break;
            case 0x12: // ref2
                value = unitOff + reader.readUnsignedShort();
                break;
            case 0x13: // ref4
                value = unitOff + reader.readUnsignedInt();
                break;
            case 0x14: // ref8
                value = unitOff + reader.readLong();
                break;
            case 0x15: // ref_udata
                value = unitOff + SymtabExtractor.readUnsignedVarint(reader);
                break;
            case 0x19: // flag_present
                value = 1;
                break;
            case 0x08: { // string
                StringBuilder text = new StringBuilder();
                for (byte b = reader.readByte(); 0 != b; b = reader.readByte()) {
                    text.append((char) b);
                }
                return text.toString();
            }
            case 0x0a: // block1
                reader.seek(reader.readUnsignedByte());
                return null;
            case 0x03: // block2
                reader.seek(reader.readUnsignedShort());
                return null;
            case 0x04: // block4
                reader.seek(reader.readUnsignedInt());
                return null;
            case 0x09: // block
            case 0x18: // exprloc
                reader.seek(SymtabExtractor.readUnsignedVarint(reader));
                return null;
            default:
                throw new IOException("Unknown attribute form 0x" + Long.toHexString(form));
        }
        return Long.toHexString(value);
    }

    /**
     * Section offset of the compilation unit entry of the last unit read.
     */
    public final long getCurrentOffset() {
        return currentOffset;
    }

    public final long getAddressSize() {
        return addressSize;
    }

    public final synchronized void close() {
        if (null != reader && reader.close()) {
            reader = null;
        }
    }
}
