/*
 * Reads the identification bytes and header of an ELF file and keeps its word size, byte order,
 * ABI name and section-header location. openElf opens the file through ByteReader and runs
 * readHeader, which first calls readIdent to check the magic bytes and set the reader's byte
 * order. It then closes the file, so the getters return only values cached from that single pass.
 * Fields that a failed parse never reached keep their defaults of 0 or null.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import java.io.IOException;
import java.util.HashMap;

public final class ElfReader {
    /**
     * Maps ELF e_machine codes to ABI names. readHeader looks up the machine code it reads, and a
     * code missing from this map leaves arch null.
     */
    private static final HashMap machineArchs;

    static {
        machineArchs = new HashMap();
        machineArchs.put(new Long(0x03L), "x86");
        machineArchs.put(new Long(0x07L), "x86");
        machineArchs.put(new Long(0x08L), "mips");
        machineArchs.put(new Long(0x0aL), "mips");
        machineArchs.put(new Long(0x28L), "armeabi");
        machineArchs.put(new Long(0x003EL), "x86_64");
        machineArchs.put(new Long(0x00b7L), "arm64-v8a");
    }

    private String path = null;
    private ByteReader elfFile = null;
    private long addressBits = 0;
    private long endian = 0;
    /**
     * Buffer for e_ident. readIdent fills all 16 bytes in one read.
     */
    private byte identBytes[] = new byte[16];

    private long machine = 0;
    private String arch = null;
    private long sectionHeaderOffset = 0;
    private long sectionCount = 0;
    private long sectionNameIndex = 0;

    private ElfReader(String path) {
        setPath(path);
    }

    /**
     * Returns null only when the file cannot be opened. A header that fails to parse is logged,
     * and the reader is still returned with whatever fields were set before the failure. The file
     * is closed before returning in both cases.
     */
    public static ElfReader openElf(String path) {
        ElfReader elf = new ElfReader(path);
        if (false == elf.openFile()) {
            elf.closeFile();
        } else {
            if (false == elf.readHeader()) {
                Logger.warn("Failed to parse elf header");
            }
            elf.closeFile();
            return elf;
        }
        return null;
    }

    synchronized private void setPath(String path) {
        this.path = path;
    }

    synchronized private void closeFile() {
        if (null == elfFile) {
            return;
        }
        // If close fails, the handle is kept so a later closeFile can retry.
        if (!elfFile.close()) {
            return;
        }
        elfFile = null;
    }

    /**
     * Closes any earlier handle before opening a new ByteReader on path. An exception from the
     * constructor is logged and reported as false.
     */
    synchronized private boolean openFile() {
        if (null != elfFile) {
            closeFile();
        }
        try {
            elfFile = new ByteReader(path);
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    synchronized private boolean readIdent() {
        if (!elfFile.readBytes(identBytes)) {
            Logger.warn("Faile to parse elf indentification");
            return false;
        }
        // Checks for the ELF magic number 0x7f 'E' 'L' 'F' in the first four bytes.
        if ((identBytes.length < 3)
                || (0x7f != identBytes[0])
                || (0x45 != identBytes[1])
                || (0x4c != identBytes[2])
                || (0x46 != identBytes[3])) {
            Logger.warn("Not a elf file: %s", path);
            return false;
        }

        // Get elf address bits
        addressBits
                = (1 == identBytes[4])
                ? 32
                : ((2 == identBytes[4]) ? 64 : 0);

        // EI_CLASS (byte 4): 1 gives 32 and 2 gives 64. Any other value leaves 0, which rejects
        // the file.
        if (0 == addressBits) {
            Logger.warn("File format error: 0x%x", identBytes[4]);
            return false;
        }

        // get elf endian
        endian = ((1 == identBytes[5]) ? ByteReader.LITTLE_ENDIAN
                : ((2 == identBytes[5]) ? 0 : ByteReader.ENDIAN_ERROR));
        // EI_DATA (byte 5): 1 selects ByteReader.LITTLE_ENDIAN, 2 (big-endian in ELF) maps to 0,
        // and anything else stops parsing. The accepted order is applied to the reader before
        // returning, so every multi-byte read in readHeader decodes with it.
        if (ByteReader.ENDIAN_ERROR == endian) {
            Logger.warn("Endian error: 0x%x", identBytes[5]);
            return false;
        }
        // set file to read bytes
        elfFile.setEndian(endian);

        return true;
    }

    synchronized private boolean readHeader() {
        if (!readIdent()) {
            Logger.warn("Faile to parse header indent of elf");
            return false;
        }
        try {
            // Skips e_type so that the next read is e_machine.
            elfFile.readUnsignedShort();
            machine = elfFile.readUnsignedShort();
            // The long machine value is boxed to Long to match the map keys. An unlisted code
            // yields null.
            arch = (String) machineArchs.get(machine);
            // A 64-bit file with a MIPS machine code is reported as mips64; for example, code 0x08
            // in an ELFCLASS64 file.
            if (64 == addressBits && "mips".equals(arch)) {
                arch = "mips64";
            }

            // Skips e_version.
            elfFile.readUnsignedInt();

            // e_entry, e_phoff and e_shoff are 4 bytes each in 32-bit files and 8 bytes each in
            // 64-bit files. Only e_shoff is kept.
            if (32 == addressBits) {
                elfFile.readUnsignedInt();

                elfFile.readUnsignedInt();

                sectionHeaderOffset = elfFile.readUnsignedInt();

            } else if (64 == addressBits) {
                elfFile.readLong();

                elfFile.readLong();

                sectionHeaderOffset = elfFile.readLong();

            } else {
                Logger.warn("File format error");
                return false;
            }

            // Skips e_flags, e_ehsize, e_phentsize, e_phnum and e_shentsize to reach e_shnum and
            // e_shstrndx.
            elfFile.readUnsignedInt();
            elfFile.readUnsignedShort();
            elfFile.readUnsignedShort();
            elfFile.readUnsignedShort();
            elfFile.readUnsignedShort();
            sectionCount = elfFile.readUnsignedShort();

            sectionNameIndex = elfFile.readUnsignedShort();
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    public final long getAddressBits() {
        return addressBits;
    }

    public final long getEndian() {
        return endian;
    }

    public final String getArch() {
        return arch;
    }

    /**
     * This and the following values stay 0 if readHeader failed before reaching them.
     */
    public final long getSectionHeaderOffset() {
        return sectionHeaderOffset;
    }

    public final long getSectionCount() {
        return sectionCount;
    }

    public final long getSectionNameIndex() {
        return sectionNameIndex;
    }
}
