/*
 * Starts driving directions in one of three installed map apps. Each open method builds that app's
 * URI-scheme link from the destination point and an encoded name, and open sends it as a VIEW
 * intent tied to that app's package. Two of the apps get the point through bd09ToGcj02 first.
 * Callers can check the have methods first; otherwise a missing app only shows a toast.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

/**
 * 调用已安装的百度、高德、腾讯地图导航到目的地。目的地为百度坐标(bd09ll)，高德和腾讯使用国测局坐标(gcj02)。
 */
public class MapNavigationUtil {
	private static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";
	private static final String GAODE_PACKAGE = "com.autonavi.minimap";
	private static final String TENCENT_PACKAGE = "com.tencent.map";

	public static boolean haveBaiduMap(Context context) {
		return isInstalled(context, BAIDU_PACKAGE);
	}

	public static boolean haveGaodeMap(Context context) {
		return isInstalled(context, GAODE_PACKAGE);
	}

	public static boolean haveTencentMap(Context context) {
		return isInstalled(context, TENCENT_PACKAGE);
	}

	public static void openBaiduMap(Context context, LatLng to, String address) {
		// The name is encoded so that '|', '&' or spaces in it cannot split the query. coord_type
		// tells the app the point is already bd09ll, so this app gets no conversion.
		String uri = "baidumap://map/direction?destination=latlng:" + to.latitude + "," + to.longitude
				+ "|name:" + encode(address) + "&coord_type=bd09ll&mode=driving";
		open(context, uri, BAIDU_PACKAGE);
	}

	public static void openGaodeMap(Context context, LatLng to, String address) {
		LatLng gcj = bd09ToGcj02(to);
		String uri = "androidamap://route?sourceApplication=" + encode(context.getPackageName())
				+ "&dlat=" + gcj.latitude + "&dlon=" + gcj.longitude + "&dname=" + encode(address) + "&dev=0&t=0";
		open(context, uri, GAODE_PACKAGE);
	}

	public static void openTentcentMap(Context context, LatLng to, String address) {
		LatLng gcj = bd09ToGcj02(to);
		String uri = "qqmap://map/routeplan?type=drive&to=" + encode(address) + "&tocoord=" + gcj.latitude + ","
				+ gcj.longitude + "&referer=" + encode(context.getPackageName());
		open(context, uri, TENCENT_PACKAGE);
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// flags 0 asks for no extra details.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void open(Context context, String uri, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// setPackage stops any other app that handles the scheme from opening the link. If the
		// package is missing, startActivity throws and the toast is shown.
		intent.setPackage(packageName);
		// NEW_TASK lets a context that is not an activity start the map.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showToast("未找到相应地图应用");
		}
	}

	private static String encode(String s) {
		// Null becomes an empty string, so a missing address gives an empty name instead of a
		// crash.
		return Uri.encode(s == null ? "" : s);
	}

	private static LatLng bd09ToGcj02(LatLng bd) {
		double pi = Math.PI * 3000.0 / 180.0;
		double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pi);
		// LatLng takes latitude first, so z·sin θ is the latitude and z·cos θ the longitude.
		return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
	}
}
