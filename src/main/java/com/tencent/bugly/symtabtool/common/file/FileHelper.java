package com.tencent.bugly.symtabtool.common.file;

import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the symbol table tool. Text files are read and written as UTF-8. Failures are
 * logged and give null or false.
 */
public final class FileHelper {
    private FileHelper() {
    }

    /**
     * Maps size bytes of the file from offset, read-only.
     */
    public static MappedByteBuffer mapSymtabIndexFile(String path, long offset, long size) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static File createTempFile(String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    public static BufferedWriter openFileWriter(File file) {
        try {
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    public static BufferedReader openFileReader(File file) {
        try {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    public static boolean closeFile(Closeable file) {
        try {
            file.close();
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * One reader per file, in order. If any file fails to open, the ones opened are closed and the
     * result is null.
     */
    public static Vector openFiles(Vector<File> files) {
        Vector readers = new Vector();
        for (File file : files) {
            BufferedReader reader = openFileReader(file);
            if (null == reader) {
                closeFiles(readers);
                return null;
            }
            readers.add(reader);
        }
        return readers;
    }

    public static void closeFiles(Vector readers) {
        Iterator iterator = readers.iterator();
        while (iterator.hasNext()) {
            closeFile((Closeable) iterator.next());
        }
    }

    /**
     * Writes a zip at zipPath holding srcFile as one entry named after the file.
     */
    public static boolean zipFile(String srcFile, String zipPath) {
        File src = new File(srcFile);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zip.putNextEntry(new ZipEntry(src.getName()));
            Files.copy(src.toPath(), zip);
            zip.closeEntry();
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }
}
