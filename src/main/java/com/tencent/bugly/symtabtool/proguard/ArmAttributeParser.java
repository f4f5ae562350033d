package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

/**
 * Reads Tag_CPU_arch from the "aeabi" part of an .ARM.attributes section to tell armeabi-v7a from
 * armeabi.
 */
public final class ArmAttributeParser {
    private static final long TAG_FILE = 1;
    private static final long TAG_CPU_ARCH = 6;
    private static final long CPU_ARCH_V7 = 10;

    private ArmAttributeParser() {
    }

    /**
     * offset is the section's file offset. Null when the section can't be read or has no
     * Tag_CPU_arch.
     */
    public static String parse(String file, long endian, long offset) {
        ByteReader reader = null;
        try {
            reader = new ByteReader(file, endian);
            if (!reader.seek(offset) || 'A' != reader.readByte()) {
                return null;
            }
            long subsectionEnd = reader.getPosition() + reader.readUnsignedInt();
            StringBuilder vendor = new StringBuilder();
            for (byte b = reader.readByte(); 0 != b; b = reader.readByte()) {
                vendor.append((char) b);
            }
            if (!"aeabi".equals(vendor.toString()) || TAG_FILE != reader.readUnsignedByte()) {
                return null;
            }
            long end = Math.min(subsectionEnd, reader.getPosition() - 1 + reader.readUnsignedInt());
            while (reader.getPosition() < end) {
                long tag = SymtabExtractor.readUnsignedVarint(reader);
                if (TAG_CPU_ARCH == tag) {
                    return SymtabExtractor.readUnsignedVarint(reader) >= CPU_ARCH_V7 ? "armeabi-v7a" : "armeabi";
                }
                // Tag_compatibility (32) holds a number and a string; tags 4, 5 and the odd ones
                // above 32 hold a string; the others hold a number.
                if (32 == tag) {
                    SymtabExtractor.readUnsignedVarint(reader);
                }
                if (4 == tag || 5 == tag || 32 == tag || (tag > 32 && 1 == (tag & 1))) {
                    while (0 != reader.readByte()) {
                        continue;
                    }
                } else {
                    SymtabExtractor.readUnsignedVarint(reader);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }
        return null;
    }
}
