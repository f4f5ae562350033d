/*
 * Reads and writes typed values in the package's default SharedPreferences, looking the store up
 * again through pref on each call. Setters write with apply, which updates the in-memory values at
 * once and saves to disk in the background. The last location is kept as two string keys so the
 * doubles round-trip in full.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.mapapi.model.LatLng;

/**
 * The app's settings, in the default shared preferences of the package.
 */
public class Prefutil {

	/**
	 * Goes through the application context, so the same store is used whatever context the caller
	 * passes.
	 */
	private static SharedPreferences pref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return pref(context).getBoolean(key, def);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		pref(context).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context context, String key, String def) {
		return pref(context).getString(key, def);
	}

	public static void setString(Context context, String key, String value) {
		pref(context).edit().putString(key, value).apply();
	}

	public static int getInt(Context context, String key, int def) {
		return pref(context).getInt(key, def);
	}

	public static void setInt(Context context, String key, int value) {
		pref(context).edit().putInt(key, value).apply();
	}

	public static long getLong(Context context, String key, long def) {
		return pref(context).getLong(key, def);
	}

	public static void setLong(Context context, String key, long value) {
		pref(context).edit().putLong(key, value).apply();
	}

	/** Removes the key, whatever its type. */
	public static void clearString(Context context, String key) {
		pref(context).edit().remove(key).apply();
	}

	/** The last position fixed by the phone. */
	public static void setlatlng(Context context, LatLng latLng) {
		// Both coordinates go into one editor and one apply, so they are written together; e.g.
		// latitude 31.2304 is stored as "31.2304".
		pref(context).edit().putString("pref.latitude", String.valueOf(latLng.latitude))
				.putString("pref.longitude", String.valueOf(latLng.longitude)).apply();
	}

	/** The last saved position; (0, 0) before the first fix. */
	public static LatLng getlatlng(Context context) {
		// Each key defaults to "0", giving (0, 0) before setlatlng runs; a stored value that is
		// not a number makes parseDouble throw.
		return new LatLng(Double.parseDouble(getString(context, "pref.latitude", "0")),
				Double.parseDouble(getString(context, "pref.longitude", "0")));
	}
}
