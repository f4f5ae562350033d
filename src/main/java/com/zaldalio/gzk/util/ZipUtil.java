/*
 * Writes a folder tree into a zip file by walking it recursively with add, naming each entry by
 * its path below the folder. It returns false when src is not a folder or any write fails, and in
 * that case deletes the partial zip.
 */
package com.zaldalio.gzk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/** Packs the folder's content (entries relative to it) into the zip file. */
	public static boolean zipFolder(String src, String zip) {
		File folder = new File(src);
		if (!folder.isDirectory()) {
			return false;
		}
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				add(out, folder, "");
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			new File(zip).delete();
			return false;
		}
	}

	private static void add(ZipOutputStream out, File dir, String prefix) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		byte[] buffer = new byte[8 * 1024];
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// A name ending in "/" is a directory entry, so empty folders are kept; e.g.
				// src/a/b.txt gives the entries "a/" and then "a/b.txt".
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				add(out, file, name + "/");
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(file);
			try {
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}
}
