package com.zaldalio.gzk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zaldalio.gzk.net.HttpUrlHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * bitmap 相关工具类: the album picker's decodeFile/recycleBitmap (inherited), plus local cache,
 * network and file helpers.
 */
public class BitmapUtils extends android.apps.utils.BitmapUtils {

	/** Decodes the best copy of a cached image (full, HD or small), or null when none is on disk. */
	public static Bitmap decodeLocalImage(Context context, int fileType, String url, int width, int height) {
		String path = FileUtil.getImageCachePath(fileType, url);
		return FileUtil.isInFileCache(path) ? decodeFile(context, path, width, height) : null;
	}

	/** Decodes cacheFile, fetching url into it first when it is not on disk yet. */
	public static Bitmap decodeNetStream(Context context, String url, String cacheFile, int width, int height) {
		if (!FileUtil.isInFileCache(cacheFile) && !download(context, url, cacheFile)) {
			return null;
		}
		return decodeFile(context, cacheFile, width, height);
	}

	/** Fetches an icon into cachePath unless it is there already; returns cachePath, or null on failure. */
	public static String getTrackImageByNetStream(Context context, String url, String cachePath) {
		if (FileUtil.isInFileCache(cachePath) || download(context, url, cachePath)) {
			return cachePath;
		}
		return null;
	}

	/** Writes the whole reply to path (through a ".tmp" file, so a broken download leaves nothing). */
	private static boolean download(Context context, String url, String path) {
		if (url == null || path == null) {
			return false;
		}
		HttpUrlHelper helper = new HttpUrlHelper(context);
		File tmp = new File(path + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = helper.processRequestWithGet(url);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8 * 1024];
			int n;
			long total = 0;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
			}
			out.close();
			in.close();
			return total > 0 && tmp.renameTo(new File(path));
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			tmp.delete();
			helper.closeConnection();
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ignored) {
		}
	}

	/** A copy with corners rounded by an eighth of the shorter side. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float round = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), round, round, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Saves the bitmap as a JPEG at path; false if there is no bitmap or it cannot be written. */
	public static boolean bitmapToFile(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		try {
			new File(path).getAbsoluteFile().getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
