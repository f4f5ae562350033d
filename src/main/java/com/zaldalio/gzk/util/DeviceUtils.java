/*
 * Reads the phone's maker, model and Android release straight from the platform's Build constants.
 */
package com.zaldalio.gzk.util;

import android.os.Build;

public class DeviceUtils {

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/** The Android version, e.g. "14". */
	public static String getSDKVersionName() {
		return Build.VERSION.RELEASE;
	}
}
