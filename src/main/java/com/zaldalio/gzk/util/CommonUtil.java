package com.zaldalio.gzk.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommonUtil {

	/** Now, in seconds. */
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}

	/** A fix of (0, 0) means no position. */
	public static boolean isZeroPoint(double latitude, double longitude) {
		return Math.abs(latitude) < 1e-6 && Math.abs(longitude) < 1e-6;
	}

	/** "yyyy-MM-dd HH:mm:ss" to seconds; 0 if it cannot be read. */
	public static long toTimeStamp(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}
}
