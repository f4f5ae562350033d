/*
 * Stores a gesture pattern as a digest file in the app's private files directory and checks later
 * drawings against it. saveLockPattern and checkPattern both turn a pattern into bytes through
 * patternToHash, so they encode cells the same way. The file's length decides whether a pattern
 * exists.
 */
package com.zaldalio.gzk.lock.view;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the gesture password as the SHA-256 hash of its cells (one byte each, row * 3 + column) in
 * a private file; the pattern itself is never stored.
 */
public class LockPatternUtils {
    private static final String LOCK_PATTERN_FILE = "gesture.key";
    private final File mFile;

    public LockPatternUtils(Context context) {
        // getFilesDir is the app's private internal directory.
        mFile = new File(context.getFilesDir(), LOCK_PATTERN_FILE);
    }

    public boolean savedPatternExists() {
        // length() is 0 for a missing file as well as an empty one, so both count as no saved
        // pattern.
        return mFile.length() > 0;
    }

    /**
     * Saves the pattern's hash; a null or empty pattern removes the saved one.
     */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        if (pattern == null || pattern.isEmpty()) {
            // Deleting the file makes savedPatternExists false.
            mFile.delete();
            return;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the new hash replaces the old one.
            out = new FileOutputStream(mFile);
            out.write(patternToHash(pattern));
        } catch (IOException e) {
            // A write failure is only printed; the caller is not told.
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Whether the pattern matches the saved one; false when none is saved.
     */
    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        if (pattern == null || !savedPatternExists()) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(mFile);
            // Sized from the file, so a SHA-256 file of 32 bytes reads into 32 bytes.
            byte[] stored = new byte[(int) mFile.length()];
            int n = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full.
            while (n < stored.length) {
                int r = in.read(stored, n, stored.length - n);
                // A stream ending before the expected length counts as a mismatch.
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            // MessageDigest.isEqual checks length and every byte, so a stored file of another
            // length never matches.
            return MessageDigest.isEqual(stored, patternToHash(pattern));
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
        }
    }

    private static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
        byte[] res = new byte[pattern.size()];
        for (int i = 0; i < res.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Cells map to 0 through 8; for example (row 2, column 1) gives 7. Order is kept, so
            // the same cells in another order hash differently.
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(res);
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // A failure while closing is ignored, since the read or write result is already
                // settled.
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
