/*
 * Reads bytes and numbers from a file at a moving position, through an 8192-byte window that is
 * refilled whenever the position leaves it. seek only moves the position, and the next readByte
 * reloads the window from there. Multi-byte numbers are built one byte at a time in the chosen
 * order. The mark lets callers measure how far they have read since resetMark.
 */
package com.tencent.bugly.symtabtool.common.file;

import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffered reader of a file at a moving position, reading numbers in the file's byte order. The
 * byte order is LITTLE_ENDIAN unless set; 0 means big endian.
 */
public final class ByteReader {
    public static final long LITTLE_ENDIAN = 1;
    public static final long ENDIAN_ERROR = -1;

    private final RandomAccessFile file;
    private final byte[] buffer = new byte[8192];
    private long bufferStart = 0;
    private int bufferLength = 0;
    private long position = 0;
    private long mark = 0;
    private long endian;

    public ByteReader(String path) throws IOException {
        this(path, LITTLE_ENDIAN);
    }

    public ByteReader(String path, long endian) throws IOException {
        this.file = new RandomAccessFile(path, "r");
        this.endian = endian;
    }

    public final synchronized void setEndian(long endian) {
        this.endian = endian;
    }

    /**
     * Moves n bytes forward from the current position. False when that passes the end of the file.
     */
    public final synchronized boolean seek(long n) {
        try {
            // Compares against the file length, so seeking to exactly the end succeeds; a negative
            // n moves backward.
            if (position + n > file.length()) {
                return false;
            }
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        position += n;
        return true;
    }

    public final long getPosition() {
        return position;
    }

    public final synchronized void resetMark() {
        mark = position;
    }

    public final long getOffsetFromMark() {
        return position - mark;
    }

    public final synchronized byte readByte() throws IOException {
        // The window covers bufferStart up to bufferStart + bufferLength, end excluded; any
        // position outside it, such as after a backward seek, reloads the window at that position.
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            file.seek(position);
            bufferStart = position;
            // read gives -1 at end of file; clamping it to 0 makes that case end in EOFException
            // too.
            bufferLength = Math.max(0, file.read(buffer));
            if (0 == bufferLength) {
                throw new EOFException("End of file at " + position);
            }
        }
        return buffer[(int) (position++ - bufferStart)];
    }

    /**
     * Stops at the first byte that fails; bytes already read stay in the array, and the position
     * has moved past them.
     */
    public final synchronized boolean readBytes(byte[] bytes) {
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = readByte();
            }
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    private long readNumber(int size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = readByte() & 0xffL;
            // Example: bytes 0x34 then 0x12 give 0x1234 little endian, with the second byte
            // shifted by 8, and 0x3412 otherwise; any endian value but LITTLE_ENDIAN, ENDIAN_ERROR
            // included, reads big endian.
            value = (LITTLE_ENDIAN == endian) ? (value | (b << (8 * i))) : ((value << 8) | b);
        }
        return value;
    }

    public final synchronized long readUnsignedByte() throws IOException {
        return readNumber(1);
    }

    public final synchronized long readUnsignedShort() throws IOException {
        return readNumber(2);
    }

    public final synchronized long readUnsignedInt() throws IOException {
        return readNumber(4);
    }

    /**
     * Eight bytes fill the whole long, so a value with the top bit set comes back negative.
     */
    public final synchronized long readLong() throws IOException {
        return readNumber(8);
    }

    public final synchronized boolean close() {
        try {
            file.close();
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}
