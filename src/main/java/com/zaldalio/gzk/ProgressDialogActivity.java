/*
 * Shows a modal waiting screen while one background job runs, chosen by the "TYPE" extra:
 * uploading an image, printing a Barcode, or uploading a file. Each job's callbacks show a toast
 * where relevant and finish the activity. Any sender can also close it by broadcasting
 * ACTIVITY_FINISH. A missing type finishes at once. A type that matches no branch leaves the
 * screen open until that broadcast arrives, because touches and the back key are consumed.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressDialogActivity extends Activity {
	/**
	 * Broadcast action that closes this screen from elsewhere; the receiver is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	public static final String ACTIVITY_FINISH = "com.zaldalio.gzk.ProgressDialogActivity.finish";
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTIVITY_FINISH)) {
				ProgressDialogActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_waiting_layout);
		// The "HINT" extra replaces the layout's default text only when it is non-empty.
		String hint = getIntent().getStringExtra("HINT");
		TextView text = (TextView) findViewById(R.id.tv_hint);
		if (!TextUtils.isEmpty(hint)) {
			text.setText(hint);
		}
		registerReceiver(mFinishReceiver, new IntentFilter(ACTIVITY_FINISH));
		String type = getIntent().getStringExtra("TYPE");
		if (type != null) {
			handleType(type);
		} else {
			finish();
		}
	}

	private void handleType(String type) {
		// Each branch matches an exact literal type string, so callers must send the same text.
		if (type.equals("上传图片")) {
			RequestHelper.sendImage(getApplicationContext(), new ServerClient.ExcuteFinish() {

				@Override
				public void onFinished(Object data) {
					// The image upload callback's data is cast to Boolean, so it must report one;
					// success and failure both end the screen.
					boolean result = (Boolean) data;
					if (result) {
						ToastUtil.showToast(getString(R.string.download_photo_success));
					} else {
						ToastUtil.showToast(getString(R.string.download_photo_error));
					}
					ProgressDialogActivity.this.finish();

				}

				@Override
				public void onFailed() {
					ToastUtil.showToast(getString(R.string.download_photo_error));
					ProgressDialogActivity.this.finish();
				}
			});
		} else if (type.equals("打印")) {
			// The barcode is read under the lowercase "barcode" key. Both print callbacks only
			// finish, so any result message comes from the print code itself.
			Barcode tag = (Barcode) getIntent().getSerializableExtra("barcode");
			RequestHelper.print(getApplicationContext(), tag, new ServerClient.ExcuteFinish() {

				@Override
				public void onFinished(Object data) {
					ProgressDialogActivity.this.finish();
				}

				@Override
				public void onFailed() {
					ProgressDialogActivity.this.finish();
				}
			});
		} else if ("上传文件".equals(type)) {
			final String url = getIntent().getStringExtra("URL");
			RequestHelper.sendFile(getApplicationContext(), url, new ServerClient.ExcuteFinish() {

				@Override
				public void onFinished(Object data) {
					// Any non-null data counts as success and is stored as the fileId. It is sent
					// to the browser callback as JSON along with the funcIndex and fileExt extras.
					// The local file at url is deleted only after success, so a failed upload
					// keeps it.
					boolean suc = data != null;
					if (suc) {
						ToastUtil.showToast("上传成功");
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("funcIndex", getIntent().getStringExtra("funcIndex"));
							jsonObject.put("fileExt", getIntent().getStringExtra("fileExt"));
							jsonObject.put("fileId", data);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						BrowserWindow.getInstance().runCallbackFunc(jsonObject);
						FileUtil.deleteFile(url);
					} else {
						ToastUtil.showToast("上传失败");
					}
					ProgressDialogActivity.this.finish();
				}

				@Override
				public void onFailed() {
					ToastUtil.showToast("上传失败");
					ProgressDialogActivity.this.finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps taps outside the dialog-style window from closing it.
		return true;// 不能点击外面关掉对话框
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed by returning true, so the wait can only end through a callback or the
		// finish broadcast; other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

}
