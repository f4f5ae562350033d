package com.zaldalio.gzk.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.zaldalio.gzk.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * 文件工具类. Every directory lives under getRootCacheDir() (the app's external files dir, or its
 * files dir when there is no external storage) and is created when asked for. Image cache paths
 * depend only on the key: the full image in getImageFolder(), the HD and small (thumbnail)
 * downloads in its "hd" and "small" sub folders.
 */
public class FileUtil {

	public static String getRootCacheDir() {
		File base = App.gContext.getExternalFilesDir(null);
		if (base == null) {
			base = App.gContext.getFilesDir();
		}
		return mkdirs(base.getAbsolutePath() + "/gzk");
	}

	public static String getFileDir() {
		return mkdirs(getRootCacheDir() + "/file");
	}

	public static String getDownloadDir() {
		return mkdirs(getRootCacheDir() + "/download");
	}

	public static String getLogDir() {
		return mkdirs(getRootCacheDir() + "/log");
	}

	public static String getTempDir() {
		return mkdirs(getRootCacheDir() + "/temp");
	}

	public static String getAudioRecordDir() {
		return mkdirs(getRootCacheDir() + "/audio");
	}

	/** Ends with a separator: callers append a file name. */
	public static String getImageFolder() {
		return mkdirs(getRootCacheDir() + "/image") + "/";
	}

	/** Creates the folder and its parents, and returns the path. */
	public static String mkdirs(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/** Local cache file for a URL (or any key used like one). */
	public static String getHttpCachePath(String url) {
		return mkdirs(getRootCacheDir() + "/http") + "/" + hashKeyForDisk(url);
	}

	public static String getCachePath(int type, String url) {
		return getImageFolder() + toFileName(url);
	}

	public static String getHdCachePath(int type, String url) {
		return mkdirs(getImageFolder() + "hd") + "/" + toFileName(url);
	}

	public static String getSmallCachePath(int type, String url) {
		return mkdirs(getImageFolder() + "small") + "/" + toFileName(url);
	}

	/** The best copy on disk (full, then HD, then small); the full path when there is none. */
	public static String getImageCachePath(int type, String url) {
		String path = getCachePath(type, url);
		if (isInFileCache(path)) {
			return path;
		}
		String hd = getHdCachePath(type, url);
		if (isInFileCache(hd)) {
			return hd;
		}
		String small = getSmallCachePath(type, url);
		return isInFileCache(small) ? small : path;
	}

	/** A key made of file-name characters is used as it is (so compressFile's names map to themselves); others are hashed. */
	private static String toFileName(String key) {
		if (key != null && key.matches("[A-Za-z0-9._-]+")) {
			return key;
		}
		return hashKeyForDisk(key);
	}

	public static boolean isInFileCache(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	/** Deletes the folder with all it holds. */
	public static boolean deleteDirectory(String path) {
		return path != null && deleteAll(new File(path));
	}

	private static boolean deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return file.delete();
	}

	/**
	 * Shrinks an image to at most 1280 pixels a side (480 for an avatar, type 6), turned upright,
	 * into a new JPEG in getImageFolder(). Returns the new file's name, or null if src is no image.
	 */
	public static String compressFile(String src, int type) {
		if (!isInFileCache(src)) {
			return null;
		}
		int max = type == 6 ? 480 : 1280;
		Bitmap bitmap = BitmapUtils.decodeFixedBitmap(src, max, max);
		if (bitmap == null) {
			return null;
		}
		String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
		boolean ok = BitmapUtils.bitmapToFile(bitmap, getImageFolder() + name);
		BitmapUtils.recycleBitmap(bitmap);
		return ok ? name : null;
	}

	/** Copies a picked image into getImageFolder() (compressed as compressFile does) and returns its name. */
	public static String saveFile(Context context, Uri uri, int type, boolean isCompress) {
		if (context == null || uri == null) {
			return null;
		}
		String tmp = getTempDir() + "/" + UUID.randomUUID().toString();
		try {
			if (!copyStream(context.getContentResolver().openInputStream(uri), tmp)) {
				return null;
			}
			if (isCompress) {
				return compressFile(tmp, type);
			}
			String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
			return copyAFile(tmp, getImageFolder() + name) ? name : null;
		} catch (Exception e) {
			return null;
		} finally {
			deleteFile(tmp);
		}
	}

	/**
	 * The file behind a picked URI: its own path for a file URI or a media store entry, else a copy
	 * of its content in getFileDir(). Null if it cannot be read.
	 */
	public static String getRealPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String name = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (data >= 0 && isInFileCache(cursor.getString(data))) {
					return cursor.getString(data);
				}
				int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (display >= 0) {
					name = cursor.getString(display);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		String path = getFileDir() + "/" + toFileName(name);
		try {
			return copyStream(context.getContentResolver().openInputStream(uri), path) ? path : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean copyAFile(String from, String to) {
		try {
			return from != null && to != null && new File(from).isFile()
					&& copyStream(new FileInputStream(from), to);
		} catch (Exception e) {
			return false;
		}
	}

	/** Copies a file into a folder, under its own name. */
	public static boolean copyFile(String file, String dir) {
		return copyAFile(file, mkdirs(dir) + "/" + new File(file).getName());
	}

	public static boolean copyFolder(String from, String to) {
		File[] children = new File(from).listFiles();
		if (children == null) {
			return false;
		}
		mkdirs(to);
		for (File child : children) {
			String dest = to + "/" + child.getName();
			if (!(child.isDirectory() ? copyFolder(child.getPath(), dest) : copyAFile(child.getPath(), dest))) {
				return false;
			}
		}
		return true;
	}

	private static boolean copyStream(InputStream in, String to) throws Exception {
		if (in == null) {
			return false;
		}
		File parent = new File(to).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} finally {
			in.close();
			out.close();
		}
	}

	/** E.g. 512 gives "512B", 1536 gives "1.5KB". */
	public static String convertFileSize(long size) {
		long kb = 1024, mb = kb * 1024, gb = mb * 1024;
		if (size >= gb) {
			return String.format(Locale.US, "%.1fGB", (float) size / gb);
		} else if (size >= mb) {
			return String.format(Locale.US, "%.1fMB", (float) size / mb);
		} else if (size >= kb) {
			return String.format(Locale.US, "%.1fKB", (float) size / kb);
		}
		return size + "B";
	}

	/** "NN %": callers read the number before the space, and "0 ..." means no progress yet. */
	public static String getProgress(long current, long total) {
		int percent = total <= 0 ? 0 : (int) Math.max(0, Math.min(100, current * 100 / total));
		return percent + " %";
	}

	public static String getFileName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** A new key under which a file is stored in the cloud storage. */
	public static String getOssUrl() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getMD5Password(String password) {
		return hashKeyForDisk(password);
	}

	/** MD5 of the key as 32 lower-case hex digits. */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(String.valueOf(key).hashCode());
		}
	}
}
