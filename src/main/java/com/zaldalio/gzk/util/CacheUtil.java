/*
 * Stores and reads cached objects as files in the app cache directory, one file per user, key and
 * type name, passing serialization to ObjectCacheUtils. The int and String overloads build the
 * same path, so key 6 and key "6" address the same file.
 */
package com.zaldalio.gzk.util;

import android.content.Context;

import com.zaldalio.gzk.global.GInfo;

import java.io.File;

public class CacheUtil {

	public static int TYPE_SORT_STRING = 1;
	public static int TYPE_FILTER_CONDITION = 2;
	public static int TYPE_CUSTOMER_LIST = 3;
	public static int TYPE_DETAIL_LIST = 4;
	public static int TYPE_CUSTOMER = 5;
	public static int TYPE_DAQU = 6;
	public static String TYPE_DAQU_NAME = "daqu";
	public static int TYPE_ZHONGJIDUAN = 7;
	public static String TYPE_ZHONGJIDUAN_NAME = "zhongjiduan";
	public static int TYPE_DUANLUO = 8;
	public static String TYPE_DUANLUO_NAME = "duanluo";
	public static int TYPE_TRACK = 9;
	public static String TYPE_TRACK_NAME = "track";
	public static int TYPE_XUNXIAN_ZANTING = 10;
	public static String TYPE_XUNXIAN_ZANTING_NAME = "zanting";
	public static int TYPE_XUNXIAN_LUXIAN = 11;
	public static String TYPE_XUNXIAN_LUXIAN_NAME = "luxian";
	public static int TYPE_NATIVE_TRACK = 12;
	public static String TYPE_NATIVE_TRACK_NAME = "native_track";
	

	/**
	 * The path is cacheDir/uid_key_type.gzk; uid 42, key 9 and type "track" give 42_9_track.gzk,
	 * so each user reads and writes separate files.
	 */
	private static String getCachePath(Context context, String key, String type) {
		int uid = GInfo.getInstance().uid;
		return context.getCacheDir() + "/" + uid + "_" + key + "_" + type + ".gzk";
	}

	public static Object readCache(Context context, int typeKey, String type) {
		String path = getCachePath(context, typeKey + "", type);
		return ObjectCacheUtils.readObj(path);
	}
	
	public static Object readCache(Context context, String typeKey, String type) {
		String path = getCachePath(context, typeKey + "", type);
		return ObjectCacheUtils.readObj(path);
	}

	/**
	 * Null content is skipped rather than written, so an earlier file stays in place; clear
	 * removes it.
	 */
	public static void save(Context context, int typeKey, String type, Object content) {
		if (content == null) {
			return;
		}
		String path = getCachePath(context, typeKey + "", type);
		ObjectCacheUtils.cacheObject(path, content);
	}
	
	public static void save(Context context, String typeKey, String type, Object content) {
		if (content == null) {
			return;
		}
		String path = getCachePath(context, typeKey + "", type);
		ObjectCacheUtils.cacheObject(path, content);
	}

	/**
	 * Deletes the file if it exists; a missing file is not an error.
	 */
	public static void clear(Context context, int typeKey, String type) {
		File file = new File(getCachePath(context, typeKey + "", type));
		if (file.exists()) {
			file.delete();
		}
	}
}
