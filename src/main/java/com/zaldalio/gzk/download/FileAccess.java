package com.zaldalio.gzk.download;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a download into its file from a given offset on, so an interrupted download resumes
 * where it stopped. The file is opened for each write, so nothing stays open between chunks.
 */
public class FileAccess {

    private final String mPath;
    private long mPosition;

    public FileAccess(String path, long startPos) {
        mPath = path;
        mPosition = startPos;
    }

    /** Returns the number of bytes written. */
    public synchronized int write(byte[] buffer, int offset, int length) throws IOException {
        RandomAccessFile file = new RandomAccessFile(mPath, "rw");
        try {
            file.seek(mPosition);
            file.write(buffer, offset, length);
            mPosition += length;
            return length;
        } finally {
            file.close();
        }
    }
}
