/*
 * Checks on a low-priority background thread whether the app is still active and, when the
 * "pref.lock" setting is 1, may clear BaseActivity.isActive. Callers post a check with sendMessage
 * and withdraw a pending one with removeMessage. getInstance creates the instance and its thread
 * lazily. clear quits the thread and drops the instance, so the next getInstance starts over.
 */
package com.zaldalio.gzk.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;

import java.util.List;

public class BackgroundTask {

	protected ServiceHandler mServiceHandler;
	protected Looper mServiceLooper;

	private static BackgroundTask backgroundTask;

	/**
	 * init runs inside getInstance, so the handler exists before any caller can post to it.
	 */
	public static BackgroundTask getInstance () {
		if (backgroundTask == null) {
			backgroundTask = new BackgroundTask();
			backgroundTask.init();
		}
		return backgroundTask;
	}

	private void init () {
		HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_LOWEST);
		thread.setDaemon(true);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	public void sendMessage () {
		mServiceHandler.sendEmptyMessage(0);
	}

	public void removeMessage () {
		mServiceHandler.removeMessages(0);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// A missing preference reads as 2, and only the value 1 enables the check.
			int lockSetting = Prefutil.getInt(App.gContext, "pref.lock", 2);
			if (lockSetting == 1) {

				// isActive is cleared unless isAppOnForeground returns true, which takes both a
				// foreground process and a locked screen.
				if (!isAppOnForeground()) {
					BaseActivity.isActive = false;
				}
			}
		}
	}

	/**
	 * Returns true only when this app's process is listed with foreground importance and, after a
	 * 100 ms pause, SystemUtility reports the screen locked. A null process list, no matching
	 * process or an unlocked screen all return false.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager)App.gContext.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = App.gContext.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses =
				activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				
				try {
					// The pause blocks the calling thread; when reached through sendMessage, that
					// is the worker thread.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        
				if (SystemUtility.isScreenLocked(App.gContext)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public static void clear () {
		if (backgroundTask != null) {
			// Pending checks are removed before the looper quits.
			backgroundTask.mServiceHandler.removeCallbacksAndMessages(null);
			backgroundTask.mServiceLooper.quit();
			backgroundTask = null;
		}
	}
}
