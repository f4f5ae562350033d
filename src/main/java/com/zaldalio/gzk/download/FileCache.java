package com.zaldalio.gzk.download;

import java.io.File;

public class FileCache {

    /** Moves from onto to, replacing a file already at to. */
    public static boolean renameFile(String from, String to) {
        File dest = new File(to);
        if (dest.exists()) {
            dest.delete();
        }
        return new File(from).renameTo(dest);
    }
}
