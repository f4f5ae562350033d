/*
 * Accepts a file name when the text after its last dot is one of the given extensions. The
 * extensions are lowercased once with Locale.ROOT when the filter is built, and each name's
 * extension is lowercased the same way, so "JPG" and "jpg" match each other in any locale.
 */
package com.zaldalio.gzk.fileexplorer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Locale;

/**
 * Accepts the files whose extension is one of the given ones (case-insensitive).
 */
public class FilenameExtFilter implements FilenameFilter {
    private HashSet<String> mExts = new HashSet<String>();

    /**
     * A null array gives an empty set, and the filter then accepts nothing.
     */
    public FilenameExtFilter(String[] exts) {
        if (exts != null) {
            for (String ext : exts) {
                mExts.add(ext.toLowerCase(Locale.ROOT));
            }
        }
    }

    public boolean contains(String ext) {
        return mExts.contains(ext.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Only the last dot counts: "a.tar.gz" yields "gz", and a name with no dot is rejected.
        int dot = filename.lastIndexOf('.');
        return dot >= 0 && contains(filename.substring(dot + 1));
    }
}
