/*
 * cacheObject writes an object to a file; readObj reads one back from a file and readObjForAssets
 * from the app's assets. All reads go through the private read helper, and the streams are closed
 * in finally blocks. Every failure is swallowed and returned as false or null.
 */
package com.zaldalio.gzk.util;

import com.zaldalio.gzk.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a Serializable object in a file by Java serialization. A failed read gives null.
 */
public class ObjectCacheUtils {

	public static boolean cacheObject(String path, Object object) {
		ObjectOutputStream out = null;
		try {
			// getAbsoluteFile is called first so that a bare file name still has a parent folder
			// to create.
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(object);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(out);
		}
	}

	public static Object readObj(String path) {
		try {
			return new File(path).isFile() ? read(new FileInputStream(path)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads an object shipped in the app's assets. */
	public static Object readObjForAssets(String asset) {
		try {
			return read(App.gContext.getAssets().open(asset));
		} catch (Exception e) {
			return null;
		}
	}

	private static Object read(InputStream in) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(in);
			return ois.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			// Closing the object stream also closes the stream under it. If its constructor
			// failed, the raw stream is closed instead.
			close(ois != null ? ois : in);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}
}
