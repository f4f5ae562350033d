/*
 * Keeps one location in static fields shared across the process and persists it as a single
 * comma-joined string under key yingyan_location in the xunxian preferences. save writes the
 * current statics out, and read parses that string back into them. read leaves the fields
 * untouched when nothing is stored or the string has fewer than five parts.
 */
package com.zaldalio.gzk.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.util.LogUtil;

import java.io.Serializable;
import java.util.Arrays;

public class CurYinyanLocation implements Serializable{
	public static long locTime;
	public static double latitude;
	public static double longitude;
	public static double radius;
	public static String describe;
	
	public static String toStr() {
		return "CurYinyanLocation{" +
				"locTime=" + locTime +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", radius=" + radius +
				", describe='" + describe + '\'' +
				'}';
	}
	
	public static void save(Context context) {
		String locTime_str = String.valueOf(CurYinyanLocation.locTime);
		String latitude_str = String.valueOf(CurYinyanLocation.latitude);
		String longitude_str = String.valueOf(CurYinyanLocation.longitude);
		String describe_str = CurYinyanLocation.describe;
		String radius_str = String.valueOf(CurYinyanLocation.radius);
		SharedPreferences pref = context.getSharedPreferences("xunxian", 0);
		// The order is time, latitude, longitude, describe, radius, and read relies on radius
		// being last. For example, time 1000, 30.5, 120.1, describe A,B and radius 25.0 give
		// 1000,30.5,120.1,A,B,25.0, which splits into six parts. A null describe is written as the
		// text null.
		String locStr = locTime_str + "," + latitude_str + "," + longitude_str + "," + describe_str + "," + radius_str;
		// commit writes synchronously and returns only after the value is stored.
		pref.edit().putString("yingyan_location", locStr).commit(); 
	}
	
	public static void read() {
		// Reads through App.gContext, unlike save, which takes a Context argument.
		SharedPreferences pref = App.gContext.getSharedPreferences("xunxian", 0);
		String locStr1 = pref.getString("yingyan_location", "");
		LogUtil.doutTrack("获取上次最近鹰眼位置locStr1=" + locStr1);
		if (!TextUtils.isEmpty(locStr1)){ 
			String[] locStrs = locStr1.split(",");
			// A describe containing a comma splits into more than five parts, and the middle
			// parts are joined back into it. Non-numeric parts throw NumberFormatException.
			if (locStrs != null && locStrs.length >= 5) {
				CurYinyanLocation.locTime = Long.parseLong(locStrs[0]);
				CurYinyanLocation.latitude = Double.parseDouble(locStrs[1]);
				CurYinyanLocation.longitude = Double.parseDouble(locStrs[2]);
				// For the six-part example, the parts at indexes 3 and 4 rejoin as A,B. An empty
				// describe such as 1,2,3,,4 still splits into five parts and restores an empty
				// string.
				CurYinyanLocation.describe = TextUtils.join(",", Arrays.copyOfRange(locStrs, 3, locStrs.length - 1));
				CurYinyanLocation.radius = Double.parseDouble(locStrs[locStrs.length - 1]);				
			}
		}
	}
}
