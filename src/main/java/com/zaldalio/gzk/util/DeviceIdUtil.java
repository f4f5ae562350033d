package com.zaldalio.gzk.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdUtil {

	/**
	 * The phone's ANDROID_ID; where the system has none, an id made once and kept in the settings.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!StringUtil.isEmpty(id)) {
			return id;
		}
		id = Prefutil.getString(context, "pref.device.id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			Prefutil.setString(context, "pref.device.id", id);
		}
		return id;
	}
}
