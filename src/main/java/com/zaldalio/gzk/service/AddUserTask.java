/*
 * Queues user-add requests onto one low-priority background thread, sends each to the server
 * through PBInferface.UpdateUserInfo, and reports a status per phone number back on the main
 * thread. addUser posts status 1 and then queues the bean. ServiceHandler runs the request and
 * posts 0 or 2. mMainHandler stores the latest status in statusMap and calls every listener with
 * no arguments, so listeners read statusMap themselves. The listener list is static; clear stops
 * the thread and empties both collections, and the next getInstance builds a fresh instance with
 * its own thread.
 */
package com.zaldalio.gzk.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddUserTask {

	/**
	 * Created eagerly when the class loads; getInstance only rebuilds it after clear has set it to
	 * null.
	 */
	private static AddUserTask addUserTask = new AddUserTask();

	public interface OnStatusListener {
		void onStatusChanged();
	}

	// 监听器集合
	private static List<OnStatusListener> listeners = new ArrayList<>();

	protected ServiceHandler mServiceHandler;
	protected Looper mServiceLooper;

	public Map<String, Integer> statusMap = new HashMap<>();

	private AddUserTask() {
		// A single worker thread runs the queued requests one at a time, in the order addUser
		// queued them.
		HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_LOWEST);
		thread.setDaemon(true);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	public static AddUserTask getInstance() {
		if (addUserTask == null) {
			addUserTask = new AddUserTask();
		}
		return addUserTask;
	}

	/**
	 * data must not be null. The "ready" status (1) is posted from the calling thread before the
	 * request is queued, so the request's own result cannot be overtaken by it.
	 */
	public void addUser (UserBean data) {
		// 发送一个准备状态
		sendStatus(data.user_phone, 1);

		Message message = Message.obtain();
		message.obj = data;
		mServiceHandler.sendMessage(message);
	}

	public void addSendListener (OnStatusListener listener) {
		listeners.add(listener);
	}

	public void removeSendListener (OnStatusListener listener) {
		listeners.remove(listener);
	}

	// 0:成功 , 1:准备 , 2:失败
	private void sendStatus (String phone, int status) {
		Message message = Message.obtain();
		message.obj = phone;
		message.what = status;
		mMainHandler.sendMessage(message);
	}

	protected Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.what;
			String phone = (String)msg.obj;

			// Only the latest status per phone is kept, so adding the same phone twice overwrites
			// a 0 or 2 with a new 1.
			statusMap.put(phone, status);

			for (Iterator<OnStatusListener> iterator = listeners.iterator(); iterator.hasNext();) {
				OnStatusListener listener = iterator.next();
				// Listeners get no payload; the changed entry is only visible through statusMap.
				listener.onStatusChanged();
			}
		}
	};

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			UserBean user = (UserBean)msg.obj;
			// A message without a bean is dropped and posts no status.
			if (user == null) {
				return;
			}

			// The call runs on the worker thread, so its result arrives before the next queued
			// request starts.
			UpdateUserInfoRsp updateUserInfoRsp = PBInferface.UpdateUserInfo(0, GInfo.getInstance().activeCid,
					null, user.user_name, user.user_phone, null,
					null, null, null, null, null, null);

			// 请求成功
			if (updateUserInfoRsp != null && updateUserInfoRsp.m_rcode == 0) {
				sendStatus(user.user_phone, 0);
			} else {
				sendStatus(user.user_phone, 2);
			}
		}
	}

	private void clearSelf () {
		// Queued requests are discarded before the looper quits, so they never post a 0 or 2.
		mServiceHandler.removeCallbacksAndMessages(null);
		mServiceLooper.quit();

		listeners.clear();
		statusMap.clear();
	}

	public static void clear() {
		if (addUserTask != null) {
			addUserTask.clearSelf();
			addUserTask = null;
		}
	}

}
