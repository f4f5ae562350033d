package com.zaldalio.gzk.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zaldalio.gzk.R;

import java.util.List;
import java.util.Locale;

/**
 * Network state, app and phone information, and the call/SMS/copy actions on a number.
 */
public class SystemUtility {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isNetWorking(Context context) {
		return getActiveNetwork(context) != null;
	}

	public static boolean isWifiWorking(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The APN of a connected mobile network in lower case, or null. */
	private static String getMobileApn(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null) {
			return null;
		}
		return info.getExtraInfo().toLowerCase(Locale.US);
	}

	/** On China Mobile's WAP APN, which reaches the web only through its gateway 10.0.0.172. */
	public static boolean isChinaMobileWap(Context context) {
		return "cmwap".equals(getMobileApn(context));
	}

	/** On another operator's WAP APN other than China Unicom's: the system proxy must be used. */
	public static boolean isMobileNotChinaUniocomWap(Context context) {
		String apn = getMobileApn(context);
		return apn != null && apn.endsWith("wap") && !apn.equals("cmwap") && !apn.equals("uniwap") && !apn.equals("3gwap");
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The company this build is made for: the CLIENT_CID meta-data of the manifest, 0 if none. */
	public static int getClientCid(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData == null ? 0 : Integer.parseInt(String.valueOf(info.metaData.get("CLIENT_CID")));
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getSystemVersion() {
		return DeviceUtils.getSDKVersionName();
	}

	public static String getPhoneModel() {
		return DeviceUtils.getModel();
	}

	/** True while one of this package's processes is in the foreground. */
	public static boolean isForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/** True while the screen is free to use (no keyguard): BackgroundTask counts the app as in front only then. */
	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km == null || !km.isKeyguardLocked();
	}

	/** The attendance check-in needs a position, so it is offered only where the phone can locate itself. */
	public static boolean needKaoqinqiandao(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && !lm.getAllProviders().isEmpty();
	}

	/** Opens the dialer with the number filled in. */
	public static void doCall(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void doSendSMSTo(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void doCopy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("simple text", text));
		ToastUtil.showToast(context.getString(R.string.copy_text));
	}
}
