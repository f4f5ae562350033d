/*
 * Three map marker icons are kept in shared static fields; init loads only those still null, so
 * calling it twice loads nothing new.
 */
package com.zaldalio.gzk.util;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.zaldalio.gzk.R;

/**
 * 地图标注图标，进入地图界面时预加载，退出时释放
 */
public class BaiduBitmapUtil {
	public static BitmapDescriptor bmStart = null;
	public static BitmapDescriptor bmEnd = null;
	public static BitmapDescriptor bmGcoding = null;

	public static void init() {
		if (bmStart == null) {
			bmStart = BitmapDescriptorFactory.fromResource(R.drawable.icon_start);
		}
		if (bmEnd == null) {
			bmEnd = BitmapDescriptorFactory.fromResource(R.drawable.icon_end);
		}
		if (bmGcoding == null) {
			bmGcoding = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		}
	}

	public static void clear() {
		if (bmStart != null) {
			// Each field goes back to null after recycling, so a later init loads a fresh icon.
			bmStart.recycle();
			bmStart = null;
		}
		if (bmEnd != null) {
			bmEnd.recycle();
			bmEnd = null;
		}
		if (bmGcoding != null) {
			bmGcoding.recycle();
			bmGcoding = null;
		}
	}
}
