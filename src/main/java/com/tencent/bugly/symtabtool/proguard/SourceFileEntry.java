package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

// 源文件入口
final class SourceFileEntry {
    /**
     * Package-visible so readFileNames can prepend the first byte it has already consumed.
     */
    StringBuffer name;
    private long dirIndex;

    public SourceFileEntry(StringBuffer fileName) {
        name = new StringBuffer();
        dirIndex = 0;
        name = fileName;
    }

    public SourceFileEntry(ByteReader reader) {
        name = new StringBuffer();
        dirIndex = 0;
        readName(reader);
    }

    /**
     * Reads a NUL-terminated name with each byte taken as one char, then three unsigned LEB128
     * values, keeping the first as dirIndex. Errors are logged and not thrown. The constructor
     * ignores the result, so a partly read entry can still be built.
     */
    private boolean readName(ByteReader reader) {
        boolean ok = true;
        do {
            try {
                char c = 0;
                while ((c = (char) reader.readByte()) != '\0') {
                    name.append(c);
                }
                dirIndex = SymtabExtractor.readUnsignedVarint(reader);

                SymtabExtractor.readUnsignedVarint(reader);

                SymtabExtractor.readUnsignedVarint(reader);
            } catch (Exception e) {
                Logger.error(e);
                ok = false;
            }

        } while (false);
        return ok;
    }

    public final String getName() {
        return name.toString();
    }

    public final long getDirIndex() {
        return dirIndex;
    }
}
