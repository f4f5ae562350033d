/*
 * Checks that ByteReader decodes numbers in the byte order it was opened with, and that
 * SymtabExtractor's LEB128 readers build values from 7-bit groups. Each case writes its bytes to a
 * new temporary file and reads them back.
 */
package com.tencent.bugly.symtabtool.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Narrows each int to its low 8 bits, writes them to a new temporary file and opens a reader
     * on it with the given byte order. The TemporaryFolder rule deletes the file after the test.
     */
    private ByteReader open(long endian, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Values 0x80 to 0xff become negative bytes, but they keep their bit pattern, so 0xff
            // is still read back as 0xff.
            data[i] = (byte) bytes[i];
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return new ByteReader(file.getPath(), endian);
    }

    @Test
    public void readsNumbersInTheFileByteOrder() throws Exception {
        // One byte, then a short, an int and a long: 15 bytes in all. The last byte is never read.
        int[] bytes = {0xff, 0x12, 0x34, 0x56, 0x78, 0x9a, 0xbc, 0xde, 0xf0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
        ByteReader le = open(ByteReader.LITTLE_ENDIAN, bytes);
        assertEquals(0xff, le.readUnsignedByte());
        assertEquals(0x3412, le.readUnsignedShort());
        assertEquals(0xbc9a7856L, le.readUnsignedInt());
        assertEquals(0x060504030201f0deL, le.readLong());
        // With endian 0, the asserts show the most significant byte is read first. The seek to
        // offset 1 skips the 0xff byte, so the short is 0x12,0x34 giving 0x1234.
        ByteReader be = open(0, bytes);
        assertTrue(be.seek(1));
        assertEquals(0x1234, be.readUnsignedShort());
        assertEquals(0x56789abcL, be.readUnsignedInt());
        assertEquals(0xdef0010203040506L, be.readLong());
        assertEquals(15, be.getPosition());
        // At position 15, a seek back to offset 2 is asserted to return false.
        assertFalse(be.seek(2));
    }

    @Test
    public void readsLeb128() throws Exception {
        // The groups are 0x65 + (0x0e << 7) + (0x26 << 14) = 101 + 1792 + 622592 = 624485. The
        // high bit of each byte marks that another byte follows.
        assertEquals(624485, SymtabExtractor.readUnsignedVarint(open(ByteReader.LITTLE_ENDIAN, 0xe5, 0x8e, 0x26)));
        // A single group 0x7f has its sign bit 0x40 set, so the bits above bit 6 are filled with
        // ones, giving -1.
        assertEquals(-1, SymtabExtractor.readSignedVarint(open(ByteReader.LITTLE_ENDIAN, 0x7f)));
        // 0 + (0x7f << 7) = 16256 in 14 bits with bit 13 set. The sign fill gives 16256 - 16384 =
        // -128.
        assertEquals(-128, SymtabExtractor.readSignedVarint(open(ByteReader.LITTLE_ENDIAN, 0x80, 0x7f)));
        // five 7-bit groups: the sign fill starts at bit 35
        assertEquals(-(1L << 34), SymtabExtractor.readSignedVarint(open(ByteReader.LITTLE_ENDIAN, 0x80, 0x80, 0x80, 0x80, 0x40)));
    }
}
