/*
 * Logs the user out in three variants. Each variant first clears local session state: it turns
 * auto-login off, clears global caches and task queues, and resets the push alias and tags. It
 * then sends the server logout request. On success and on failure alike, each variant stops
 * location tracking and its notification, then finishes the tracked activities. Both Activity
 * variants show a progress dialog that cannot be dismissed and open the login screen, optionally
 * passing a FROM extra, while the Context variant does neither.
 */
package com.zaldalio.gzk.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.LoginActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.service.TraceServiceImpl;

/**
 * 登出
 */
public class LogoutUtil {

	/**
	 * 退出
	 * @param from	传给登录界面的FROM参数，可为null
	 */
	public static void logout(final Activity activity, int type, final String from) {

		// Local state is cleared before the request, so the session ends on the device even if the
		// server call fails.
		logoutWithClearAll(activity);

		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(activity,
				activity.getString(R.string.exiting), false);
		dialog.show();
		RequestHelper.logout(activity, type, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object result) {
				// Tracking is stopped first, outside the try, so it runs before any step that
				// might throw.
				finishTrack(activity);
				try {
					dialog.cancel();
					// Only this success path clears "pref.lock"; the failure path and the other
					// overloads leave it set.
					Prefutil.clearString(activity, "pref.lock");
					// The login screen is started before the other activities are finished, so the
					// app never has zero screens.
					startLoginActivity(activity, from);
					LogoutUtil.finishAllActivities();

					// The calling activity is finished explicitly as well, in case it is not in
					// BaseActivity.listA.
					activity.finish();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed() {
				finishTrack(activity);
				try {
					dialog.cancel();
					startLoginActivity(activity, from);
					LogoutUtil.finishAllActivities();

					activity.finish();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 退出
	 */
	public static void logout(final Activity activity, int type) {

		logoutWithClearAll(activity);
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(activity,
				activity.getString(R.string.exiting), false);
		dialog.show();
		RequestHelper.logout(activity, type, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object result) {
				finishTrack(activity);
				try {
					dialog.cancel();

					startLoginActivity(activity, null);
					LogoutUtil.finishAllActivities();

					activity.finish();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed() {
				finishTrack(activity);
				try {
					dialog.cancel();
					startLoginActivity(activity, null);
					LogoutUtil.finishAllActivities();

					activity.finish();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 退出(不显示进度框，不打开登录界面)
	 */
	public static void logout(final Context context, int type) {

		// Used where no activity is available, so there is no dialog and no login screen is
		// opened.
		logoutWithClearAll(context);

		RequestHelper.logout(context, type, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object result) {
				finishTrack(context);
				try {

					// Both Exception and Error are swallowed here, so a failure while finishing
					// activities never reaches the request callback.
					finishAllActivities();

				} catch (Exception e) {
				} catch (Error e) {
				}
			}

			@Override
			public void onFailed() {
				finishTrack(context);
				try {
					finishAllActivities();

				} catch (Exception e) {
				} catch (Error e) {
				}
			}
		});
	}

	private static void startLoginActivity(Context context, String from) {
		Intent intent = new Intent(context, LoginActivity.class);
		// When from is null, no FROM extra is added.
		if (from != null) {
			intent.putExtra("FROM", from);
		}
		context.startActivity(intent);
	}

	/** 退出时，清除全局变量 */
	private static void logoutWithClearAll(Context context) {
		// Turning auto-login off makes the next launch show the login screen.
		Prefutil.setBoolean(context, "pref.auto.login.new145", false);

		GInfo.clear();
		ContactList.clear();
		
		SendTask.clear();
		AddUserTask.clear();
		BrowserWindow.clear();
		ImageDownloader.clearSoftCache();
		ALoader.clear();
		
		JPushInterface.setAliasAndTags(context.getApplicationContext(), "", null, null);
	}

	public static void finishAllActivities() {
		// Finishes every activity currently registered in BaseActivity.listA.
		for (Activity activity : BaseActivity.listA) {
			activity.finish();
		}
	}

	private static void finishTrack(Context context) {
		LogUtil.doutTrack("===退出登录");
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under id 10086.
		manager.cancel(10086);
		
		// Stops the trace service and resets the App's curXunxianStatus, xunxianList and
		// xunxianPlanList.
		TraceServiceImpl.stopService();

		((App) (context.getApplicationContext())).curXunxianStatus = 0;
		((App) (context.getApplicationContext())).xunxianList.clear();
		((App) (context.getApplicationContext())).xunxianPlanList.clear();
		
		// stopTrace is called only when isTraceStarted is set, using the App's stored mTrace and
		// the service's shared listener.
		if (((App) (context.getApplicationContext())).isTraceStarted) {
			((App) (context.getApplicationContext())).mTraceClient.stopTrace(
					((App) (context.getApplicationContext())).mTrace,
					TraceServiceImpl.traceListener);
		}
	}
}
