/*
 * Carries the inputs that SymtabFile.create reads: input path, file type, bit width, arch, module
 * name, uuid, sha1, symbol table, base offset and tool version. The file type selects the naming
 * scheme, header fields and address shift in SymtabFile. Bits must be 32 or 64 to give a valid
 * Format line. The uuid is required only for Mach-O file names, and sha1 appears only in ELF
 * headers.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class SymtabInfo {
    public final String getToolVersion() {
        return toolVersion;
    }
    public final synchronized void setBits(long bits) {
        this.bits = bits;
    }

    public final synchronized void setSymbolTable(SymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    public final synchronized void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public final String getInputPath() {
        return inputPath;
    }

    public final synchronized void setBaseOffset(long baseOffset) {
        this.baseOffset = baseOffset;
    }

    public final synchronized void setArch(String arch) {
        this.arch = arch;
    }

    public final String getModuleName() {
        return moduleName;
    }

    public final synchronized void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public final String getArch() {
        return arch;
    }

    public final synchronized void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public final long getBits() {
        return bits;
    }

    public final synchronized void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public final String getFileType() {
        return fileType;
    }

    public final synchronized void setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
    }

    public final String getSha1() {
        return sha1;
    }

    public final synchronized void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getUuid() {
        return uuid;
    }

    public final SymbolTable getSymbolTable() {
        return symbolTable;
    }

    public final long getBaseOffset() {
        return baseOffset;
    }

    private String                  inputPath   = null;
    private String                  fileType    = null;
    /**
     * This stays zero until set, and SymtabFile.setBits rejects zero.
     */
    private long                    bits        = 0;
    private String                  arch        = null;
    private String                  moduleName  = null;
    private String                  uuid        = null;
    private String                  sha1        = null;
    /**
     * writeSymtab reads this through getSymbolCount and then calls nextSymbol until it returns
     * null.
     */
    private SymbolTable             symbolTable = null;
    /**
     * A zero base offset leaves symbol addresses unchanged for every file type.
     */
    private long                    baseOffset  = 0;
    private String                  toolVersion = null;
}
