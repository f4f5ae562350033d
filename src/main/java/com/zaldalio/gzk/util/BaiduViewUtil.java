/*
 * Map-screen helpers: a distance converted to kilometres, and a toast that can be requested from
 * any thread.
 */
package com.zaldalio.gzk.util;

import android.app.Activity;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * 百度地图界面工具
 */
public class BaiduViewUtil {

	/**
	 * 两点间距离，单位为千米
	 */
	public static double getDistance(LatLng start, LatLng end) {
		// The library gives metres; 2500 m becomes 2.5 km.
		return DistanceUtil.getDistance(start, end) / 1000;
	}

	/**
	 * 在界面线程上显示提示
	 */
	public void showToast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
