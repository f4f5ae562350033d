/*
 * Shows the app-upgrade download notifications and starts installing the downloaded package. All
 * three notify methods share notification id 100. Progress updates therefore replace each other,
 * the pause notice replaces the progress bar, and notifyComplete removes it before handing the
 * package to the system installer. installApk builds the file path from the cache "app_upgrade"
 * folder plus the last segment of UpgradeDialogActivity.downloadUrl. It opens the file only when
 * hasSameSigner approves it. The singleton holds the NotificationManager, fetched once from the
 * application context.
 */
package com.zaldalio.gzk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.UpgradeDialogActivity;
import com.zaldalio.gzk.util.FileUtil;

import java.io.File;
import java.util.Arrays;

public class NotificationService {

	private NotificationManager mNotificationMgr;

	private static NotificationService nService;

	public static NotificationService getInstance () {
		if (nService == null) {
			nService = new NotificationService();
		}
		return nService;
	}

	private NotificationService () {
		mNotificationMgr = (NotificationManager) App.gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notifyDownloadPause () {

		Intent it = new Intent(App.gContext, MainActivity.class);
		// SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a
		// new one.
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Notification.Builder builder = new Notification.Builder(App.gContext);

		builder.setSmallIcon(R.drawable.stat_sys_download_done);
		builder.setTicker(App.gContext.getString(R.string.notify_download_pause_ticket));
		builder.setContentTitle(App.gContext.getString(R.string.notify_download_pause_title));
		builder.setContentText(App.gContext.getString(R.string.notify_download_pause_content));
		builder.setWhen(System.currentTimeMillis());
		// -1 equals Notification.DEFAULT_ALL, turning on the default sound, vibration and lights.
		builder.setDefaults(-1);
		builder.setAutoCancel(true);
		builder.setContentIntent(PendingIntent.getActivity(App.gContext, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT));
		Notification notification = builder.build();
		mNotificationMgr.notify(100, notification);

	}

	public void notifyComplete () {
		mNotificationMgr.cancel(100);
		installApk(App.gContext);
	}

	public void notifyUpdate (long max, long progress) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(App.gContext)
				.setContentTitle(App.gContext.getString(R.string.app_name))
				.setContentText(getDownloadingText(max, progress))
				.setProgress((int)max, (int)progress, false)
				.setSmallIcon(android.R.drawable.stat_sys_download);
		Notification notification = mBuilder.build();
		notification.icon = android.R.drawable.stat_sys_download;
		// The ongoing flag stops the user from swiping the progress notification away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(App.gContext, MainActivity.class);
		PendingIntent contentInent = PendingIntent.getActivity(App.gContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentInent;
		mNotificationMgr.notify(100, notification);
	}

	/**
	 * Integer percentage, rounded down: max 2000 and value 500 give 500*100/2000 = 25, so "25%". A
	 * max of zero or less returns empty text, which also avoids dividing by zero.
	 */
	private static String getDownloadingText(long max, long value) {
		if (max <= 0) {
			return "";
		}

		long per = value * 100/max;
		return per + "%";
	}

	/**
	 * Keeps everything after the last '/'; with no slash, lastIndexOf returns -1 and the whole
	 * string comes back.
	 */
	private static String getFileName (String url) {
		return url.substring(url.lastIndexOf("/")+1);
	}

	private static String getAPPPath () {
		String path = FileUtil.getRootCacheDir() + "/app_upgrade/";
		// The folder is created on each call, so the returned path exists before the file is
		// looked up.
		FileUtil.mkdirs(path);
		return path;
	}

	public static void installApk(Context context) {
		String fileName = getAPPPath() + getFileName(UpgradeDialogActivity.downloadUrl);
		// A package that fails the check is silently skipped, and no installer opens.
		if (!hasSameSigner(context, fileName)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * The archive must parse, carry at least one signature and have the running app's package
	 * name. Its signature array must then equal the installed one element by element, in the same
	 * order.
	 */
	private static boolean hasSameSigner(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
