package com.zaldalio.gzk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zaldalio.gzk.util.LogUtil;

/**
 * Screen and GPS-state broadcasts for the track service: while the screen is off the wake lock is held,
 * so that track points keep being gathered and uploaded.
 */
public class TrackReceiver extends BroadcastReceiver {

	private PowerManager.WakeLock wakeLock;

	public TrackReceiver(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} else if ("com.baidu.trace.action.GPS_STATUS".equals(action)) {
			LogUtil.doutTrack("====GPS状态变化=" + intent.getExtras());
		}
	}
}
