/*
 * Writes a symbol table to a text file. create copies its fields from a SymtabInfo, then
 * writeSymtab builds an output path in the input file's directory from the type, arch, module name
 * and, for Mach-O, the uuid. It then writes the header from buildHeader, followed by one string
 * per symbol from SymbolTable.nextSymbol, with addresses shifted by the base offset. create
 * returns null when writing fails; otherwise getSymtabPath on the returned object names the
 * written file.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public final class SymtabFile {
    private String            inputPath  = null;
    private String            outputDir  = null;
    private String            symtabPath = null;
    private String            moduleName = null;
    private String            arch       = null;
    private String            uuid       = null;
    private String            sha1       = null;
    private String            fileType   = null;
    private String            bits       = null;
    private String            toolVersion = null;
    private SymtabHeader      header     = null;

    private SymtabFile() {

    }

    /**
     * Deletion is only scheduled for JVM exit through deleteOnExit. The method returns true in
     * every case, including a null path.
     */
    public final synchronized boolean deleteSymtab() {
        if (null == this.symtabPath) {
            return true;
        }

        File symtabFile = new File(this.symtabPath);

        if (symtabFile.exists()) {
            symtabFile.deleteOnExit();
        }

        return true;
    }

    /**
     * Entries are added in a fixed order and end with the valueless key "Symbol table", which
     * prints as "Symbol table:" alone. The symbol count is read before writeSymtab consumes any
     * symbols.
     */
    private synchronized String buildHeader(SymbolTable symTab) {
        this.header = new SymtabHeader();

        this.header.addEntry("File", inputPath);

        // The Format value combines type and bits: ELF and 64 give "ELF/64-Bit", and a null field
        // prints as "null".
        String value = this.fileType + "/" + this.bits;
        this.header.addEntry("Format", value);

        this.header.addEntry("Arch", this.arch);

        value = Long.toString(symTab.getSymbolCount());
        this.header.addEntry("Symbols", value);

        this.header.addEntry("Tool Version", this.toolVersion);
        
        this.header.addEntry("File Version", "1.4");
        this.header.addEntry("Built Time", Utils.getDateTime());

        // ELF headers get SHA-1 and Mach-O headers get UUID; any other type gets neither.
        if ("ELF" == this.fileType) {
            this.header.addEntry("SHA-1", this.sha1);
        } else if ("Mach-O" == this.fileType) {
            this.header.addEntry("UUID", this.uuid);
        }

        this.header.addEntry("Symbol table", null);

        return this.header.toString();
    }

    /**
     * Only 32 and 64 are accepted. For any other value bits stays null, so the suffix step yields
     * "null-Bit".
     */
    private synchronized void setBits(long bits) {
        if (32 == bits) {
            this.bits = Long.toString(bits);
        } else if (64 == bits) {
            this.bits = Long.toString(bits);
        } else {
            Logger.warn("SymtabFile: The file-format is not acceptable!");
        }

        this.bits += "-Bit";
    }

    private synchronized void setInputPath(String inputPath) {
        this.inputPath = inputPath;

        // The output directory is the input's parent plus the separator, so /a/b/lib.so gives
        // /a/b/. A path with no parent makes getParent return null, giving "null" followed by the
        // separator.
        File file = new File(this.inputPath);
        String dirPath = file.getParent();

        this.outputDir = dirPath + File.separator;
    }

    private synchronized boolean writeSymtab(SymbolTable symTab,
            long baseOffset) {
        // ELF names take the form outputDir + "buglySymbol&" + arch + "&" + encoded module +
        // ".symbol". For example, arch arm64 and module libfoo.so give
        // /a/b/buglySymbol&arm64&libfoo.so.symbol if URL encoding leaves that name unchanged.
        if ("ELF" == this.fileType) {
            if ((null == this.outputDir) || (null == this.arch)
                    || (null == this.moduleName)) {
                this.symtabPath = null;
            } else {
                this.symtabPath = this.outputDir;
                this.symtabPath += "buglySymbol";
                this.symtabPath += "&";
                this.symtabPath += this.arch;
                this.symtabPath += "&";
                this.symtabPath += Utils.urlEncodeString(this.moduleName);
                this.symtabPath += ".symbol";
            }
        } else if ("Mach-O" == this.fileType) {
            // Mach-O names put the module before the arch and append the uuid, so a missing uuid
            // also leaves the path null.
            if ((null == this.outputDir) || (null == this.arch)
                    || (null == this.moduleName) || (null == this.uuid)) {
                this.symtabPath = null;
            } else {
                this.symtabPath = this.outputDir;
                this.symtabPath += "buglySymbol";
                this.symtabPath += "&";
                this.symtabPath += Utils.urlEncodeString(this.moduleName);
                this.symtabPath += "&";
                this.symtabPath += this.arch;
                this.symtabPath += "&";
                this.symtabPath += this.uuid;
                this.symtabPath += ".symbol";
            }
        } else {
            Logger.warn("SymtabFile: Type of the file is unknown!");
            return false;
        }

        if (null == this.symtabPath) {
            Logger.warn("SymtabFile: The info to construct name of the symtab file is not enough!");
            return false;
        }
        Logger.info("Begin to create symtab file: %s", this.symtabPath);
        File symtabFile = new File(this.symtabPath);
        BufferedWriter symtabWriter = FileHelper.openFileWriter(symtabFile);
        if (null == symtabWriter) {
            Logger.warn("SymtabFile: Failed to open symtab file!");
            return false;
        }

        try {
            String head = this.buildHeader(symTab);
            if (null == head) {
                Logger.warn("SymtabFile: Failed to construct header of symtab file!");
                return false;
            }

            // Each pass writes the text left pending by the previous pass: first the header, then
            // each symbol's string. The last symbol is written on the pass where nextSymbol
            // returns null, just before the loop stops.
            for (;;) {
                symtabWriter.write(head);

                Symbol symbol = symTab.nextSymbol();
                if (null == symbol) {
                    break;
                }

                // Shift the symbol's address range by the base offset.
                if (this.fileType.equals("ELF")) {
                    long startAddress = symbol.getStartAddress();
                    symbol.setStartAddress(startAddress + baseOffset);

                    long endAddress = symbol.getEndAddress();
                    symbol.setEndAddress(endAddress + baseOffset);
                } else {
                    long startAddress = symbol.getStartAddress();
                    symbol.setStartAddress(startAddress - baseOffset);

                    long endAddress = symbol.getEndAddress();
                    symbol.setEndAddress(endAddress - baseOffset);
                }
                
                // For Mach-O, only the part after the last "/" is kept, so src/a.c becomes a.c. A
                // name whose only "/" is its first character stays as it is, because pos must be
                // above 0.
                if ("Mach-O" == this.fileType) {
                    String name = symbol.getFileName();
                    if ((null != name)) {
                        int pos = name.lastIndexOf("/");
                        if (pos > 0) {
                            name = name.substring(pos + 1);
                            symbol.setFileName(name);
                        }
                    }
                }

                head = symbol.toString();
            }

        } catch (final IOException e) {

            Logger.error(e);
            return false;
        } finally {

            // The writer is closed on every exit from the try, including the early return when the
            // header is null.
            FileHelper.closeFile(symtabWriter);
        }

        Logger.info("Successfully created symtab file!");
        return true;
    }

    private synchronized void setFileType(String fileType) {
        this.fileType = fileType;
    }

    private synchronized void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    private synchronized void setArch(String arch) {
        this.arch = arch;
    }

    private synchronized void setUuid(String uuid) {
        this.uuid = uuid;
    }

    private synchronized void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    private synchronized void setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
    }

    /**
     * Every field is set before writeSymtab runs, because it reads them to name the file and build
     * the header.
     */
    public static SymtabFile create(SymtabInfo symtabInfo) {
        SymtabFile symtabFile = new SymtabFile();

        symtabFile.setFileType(symtabInfo.getFileType());
        symtabFile.setBits(symtabInfo.getBits());
        symtabFile.setArch(symtabInfo.getArch());
        symtabFile.setInputPath(symtabInfo.getInputPath());
        symtabFile.setModuleName(symtabInfo.getModuleName());

        symtabFile.setSha1(symtabInfo.getSha1());
        symtabFile.setUuid(symtabInfo.getUuid());
        symtabFile.setToolVersion(symtabInfo.getToolVersion());

        if (false == symtabFile.writeSymtab(symtabInfo.getSymbolTable(),
                symtabInfo.getBaseOffset())) {
            return null;
        }

        return symtabFile;
    }

    public final String getSymtabPath() {
        return this.symtabPath;
    }
}
