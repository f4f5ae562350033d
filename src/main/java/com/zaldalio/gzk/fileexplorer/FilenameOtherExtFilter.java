/*
 * Matches file names whose extensions are matched by none of the given filters.
 */
package com.zaldalio.gzk.fileexplorer;

import java.util.Arrays;
import java.util.HashSet;

public class FilenameOtherExtFilter extends FilenameExtFilter {
    private HashSet<FilenameExtFilter> mExts = new HashSet<FilenameExtFilter>();

    public FilenameOtherExtFilter(FilenameExtFilter[] exts) {
        super(null);
        mExts.addAll(Arrays.asList(exts));
    }

    /**
     * Inverts the wrapped filters: returns true only if no filter matches, and true for an empty
     * array.
     */
    public boolean contains(String string) {
        for (FilenameExtFilter f : mExts) {
            if (f.contains(string)) {
                return false;
            }

        }
        return true;
    }
}
