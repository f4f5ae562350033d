package com.zaldalio.gzk.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.db.NotificationDao;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.UserStatusChangeElement;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles JPush custom messages and connection changes. Every exception in onReceive is swallowed.
 */
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();

			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {

			}
			else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
				// In the background a notification is shown. In the foreground the unread counter
				// is reset to 0.
				if (!SystemUtility.isForeground(App.gContext) && null != bundle) {
					String message = bundle.getString("cn.jpush.android.MESSAGE");
					String extra = bundle.getString("cn.jpush.android.EXTRA");
					// msgId stays 0 when extra is empty, unparsable or has no MSG_ID, and 0 turns
					// off duplicate checking.
					int msgId = 0;
					if (!TextUtils.isEmpty (extra)) {
						try {
							JSONObject json = new JSONObject (extra);
							msgId = json.getInt("MSG_ID");
						} catch (JSONException e) {
						}
					}
					// A push already shown is dropped before getTitle raises the unread counter.
					if (msgId != 0 && NotificationDao.isExist(context, msgId)) return;
					showNotification(context, getTitle(context), message, msgId);
				}
				else {
					Prefutil.setInt(context, "pref.msg.new", 0);
				}
			}
			else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {

			}
			else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

			}
			else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {

			}
			else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
				final boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				LogUtil.dout ("ACTION_CONNECTION_CHANGE MyReceiver :" + connected);
				if (GInfo.getInstance ().hasLogin(context.getApplicationContext ())) {
					// Runs off the main thread, because onReceive runs on it.
					new Thread (new Runnable() {
						@Override
						public void run() {
							if (connected) {
								PBInferface.PostReconnectRequest();
							}
							else {
								PBInferface.PostStopReconnectRequest();
							}
						}
					}).start();
				}
			}
		}
		catch (Exception e){

		}
	}

	/**
	 * Every call increments the stored count. A stored 2 gives "name(3条新消息)", while a stored 0
	 * gives the plain app name.
	 */
	public static synchronized String getTitle (Context context) {
		int cur_new = 1 + Prefutil.getInt(context, "pref.msg.new", 0);
		String title = context.getString(R.string.app_name);
		if (cur_new > 1) {
			title += ("(" + cur_new + "条新消息)");
		}
		Prefutil.setInt(App.gContext, "pref.msg.new", cur_new);
		return title;
	}

	public static synchronized void showNotification (Context context, String title, String tickerText, int msgId) {
		UserStatusChangeElement status = GInfo.getInstance().pc_status;
		if (status != null && status.os_type == 0 && status.user_status == 1) {
			return;
		}
		// An id is recorded only after notify, so each msgId is shown at most once.
		if (msgId != 0 && NotificationDao.isExist (context, msgId)) return;
		boolean canSound = Prefutil.getBoolean(context, "pref.msg.notification", true);
		if (!canSound) return;
		// Example: a message at 0 s rings, one at 30 s is silent, and one at 61 s rings again.
		long tm = System.currentTimeMillis();
		long old_tm = Prefutil.getLong(context, "pref.msg.time", 0);
		boolean canVibrate = false;
		// sound and vibration at most once a minute
		if (tm - old_tm > 60 * 1000) {
			old_tm = tm;
			Prefutil.setLong(context, "pref.msg.time", old_tm);
			canVibrate = true;
		}
		boolean enableVibrate = Prefutil.getBoolean(context, "pref.msg.vibrate", true);
		NotificationChannel notificationChannel = null;
		// Once the channel exists, the system keeps its first settings, so later enableVibration
		// values do not change it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationChannel = new NotificationChannel("com.zaldalio.gzk.message", "消息", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.enableVibration (enableVibrate && canVibrate);
			notificationChannel.setVibrationPattern(new long[]{100, 100, 200});
		}
		Notification notification;
		if (notificationChannel != null && Build.VERSION.SDK_INT >= 26) {
			notification = new NotificationCompat.Builder(context, notificationChannel.getId()).setContentTitle(title)
					.setContentText(tickerText)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setOngoing(true).build();
		} else {
				notification = new NotificationCompat.Builder (context)
				.setContentTitle (title)
				.setContentText (tickerText)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setOngoing(true).build();
		}
		// These defaults only take effect below Android O; from O on, the channel decides sound
		// and vibration.
		notification.icon = R.mipmap.ic_launcher;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (Prefutil.getBoolean(context, "pref.msg.sound", true) && canVibrate) {
			// This assignment replaces defaults; the lines after it add flags with OR.
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		if (enableVibrate && canVibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.tickerText = tickerText;
		notification.number = Prefutil.getInt(context, "pref.msg.new", 0);
		Intent intent = new Intent(context, MainActivity.class);
		notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager noteMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null) {
			noteMgr.createNotificationChannel(notificationChannel);
		}
		// The fixed id 10000 makes each notification replace the last one, and clearNotification
		// cancels the same id.
		noteMgr.notify(10000, notification);
		if (msgId != 0) {
			NotificationDao.add(context, msgId);
		}
		acquireWakeLock(context, 1000);
	}

	/**
	 * The wake lock releases itself after timeoutMillis.
	 */
	public static void acquireWakeLock(Context context, long timeoutMillis) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
		wakeLock.acquire(timeoutMillis);
	}

	/**
	 * Does nothing unless the unread counter is above 0.
	 */
	public static void clearNotification (Context context) {
		if (Prefutil.getInt(context, "pref.msg.new", 0) > 0) {
			NotificationManager noteMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			noteMgr.cancel(10000);
			Prefutil.setInt(App.gContext, "pref.msg.new", 0);
		}
	}
}
