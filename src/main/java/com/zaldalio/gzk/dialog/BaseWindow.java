/*
 * Full-screen transparent dialog windows are built on this base. A subclass assigns mContentView
 * in setContentView(). initfill() registers a receiver for mAction when it is set, then init()
 * creates the Dialog, sizes its window and counts it in refCount. A back press runs onBack(),
 * which decrements the count, reopens ChatActivity or reshows the BrowserWindow singleton, and
 * posts to mMainHandler. The handler runs the cancel listener and then clear(), which dismisses
 * the dialog, drops pending messages and unregisters the receiver.
 */
package com.zaldalio.gzk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseWindow {
	protected Context mContext;
	protected Dialog mDialog;
	protected View mContentView;
	protected boolean mIsShowDialog;
	protected OnCancelListener mOnCancelListener;
	protected String mAction;
	// 当前打开的窗口数，init时+1，返回时-1
	public static AtomicInteger refCount = new AtomicInteger(0);

	public interface OnCancelListener {
		public void onCancel();
	}

	/**
	 * Every matching broadcast goes to onNewReceive, which does nothing unless a subclass
	 * overrides it.
	 */
	private MyReceiver myReceiver = new MyReceiver();

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onNewReceive(intent);
		}
	}

	/**
	 * 加载布局
	 */
	public abstract void setContentView();

	/**
	 * 处理广播结果
	 * 
	 * @param newIntent
	 */
	public void onNewReceive(Intent newIntent) {

	};

	public BaseWindow(Context context) {
		super();
		mContext = context;
	}

	/**
	 * 显示全屏
	 */
	protected void initfill() {
		// mAction must be set before initfill() to get a receiver, and clear() unregisters under
		// the same mAction check, so registration and removal stay paired. From API 33 the
		// receiver is registered as not exported.
		if (mAction != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(myReceiver, new IntentFilter(mAction),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(myReceiver, new IntentFilter(mAction));
			}
		}
		init(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	protected void init(int width, int height) {
		mDialog = new Dialog(mContext, R.style.Dialog_Transparent);
		// setContentView() must fill mContentView here, before it is handed to the dialog.
		setContentView();
		mDialog.setContentView(mContentView);
		WindowManager.LayoutParams mWMPs = mDialog.getWindow().getAttributes();
		mWMPs.gravity = Gravity.CENTER;
		mWMPs.format = PixelFormat.TRANSLUCENT;
		mWMPs.x = 0;
		mWMPs.y = 0;
		mWMPs.width = width;
		mWMPs.height = height;
		mDialog.getWindow().setAttributes(mWMPs);

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only non-up back events are consumed, and a repeat count of 0 means a held key
				// calls onBack() once. Up events and other keys are not consumed here.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() != KeyEvent.ACTION_UP) {
					if (event.getRepeatCount() == 0) {
						onBack();
					}
					return true;
				} else {
					return false;
				}
			}
		});

		mDialog.setCanceledOnTouchOutside(false);
		refCount.incrementAndGet();
		finishChatActivity(mContext);
	}

	protected void onBack() {
		refCount.decrementAndGet();
		// The last window closing after a visit from ChatActivity reopens it. The 500 ms delay
		// lets that screen or the browser window appear before this one is cleared.
		if (MainActivity.fromChatActivity && refCount.get() == 0) {
			startChatActivity(mContext);
			mMainHandler.sendEmptyMessageDelayed(0, 500);
		} else if (mIsShowDialog) {
			BrowserWindow.getInstance().show();
			mMainHandler.sendEmptyMessageDelayed(0, 500);
		} else {
			mMainHandler.sendEmptyMessage(0);
		}
	}

	public static void startChatActivity(Context context) {
		Activity activity = (Activity) context;
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("CHAT_BEAN", MainActivity.mBean);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}
	
	public static void finishChatActivity(Context context) {
		if (MainActivity.fromChatActivity) {
			// The broadcast is sent only when MainActivity.fromChatActivity is set, and it is
			// addressed by this action string.
			context.sendBroadcast(new Intent("com.zaldalio.gzk.ChatActivity"));
		}
	}

	public synchronized void show() {
		try {
			if (mDialog != null) {
				mDialog.show();
			}
		} catch (Exception e) {

		}
	}

	public synchronized void cancel() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	public synchronized void clear() {
		try {
			// 清理数据
			cancel();
			if (mMainHandler != null) {
				mMainHandler.removeCallbacksAndMessages(null);
			}
			if (mAction != null && mContext != null && myReceiver != null) {
				mContext.unregisterReceiver(myReceiver);
			}
			mDialog = null;
		} catch (Exception e) {
		}
	}

	/**
	 * The no-argument Handler uses the looper of the thread that constructs the window. Any
	 * message, whatever its what value, fires the cancel listener and then clear().
	 */
	protected Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mOnCancelListener != null) {
				mOnCancelListener.onCancel();
			}
			clear();
		}
	};
}
