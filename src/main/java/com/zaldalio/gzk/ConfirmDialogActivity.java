/*
 * Dialog-style screen without a title bar that shows a title, scrollable text and up to four
 * buttons described by the ConfirmBean extra, and keeps the Barcode extra for the print actions.
 * Each button's tag holds its item's onClick string; onClick maps -1, -2 and -3 to printing,
 * closing and a progress screen, and passes any other value to BrowserWindow as funcIndex. Every
 * tap closes the screen, and so does an ACTIVITY_FINISH broadcast, whose receiver is registered
 * from onCreate to onDestroy.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ConfirmBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDialogActivity extends Activity implements View.OnClickListener {

	private TextView mTitleView, mDescView;

	private Button mBtn1, mBtn2, mBtn3, mBtn4;

	private Barcode barcode;

	/**
	 * Broadcast action that makes mFinishReceiver close this screen.
	 */
	public static final String ACTIVITY_FINISH = "com.zaldalio.gzk.ConfirmDialogActivity.finish";

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);

		// The barcode may be absent; it is only read again when a print action is chosen.
		barcode = (Barcode) getIntent().getSerializableExtra("BARCODE");
		ConfirmBean confirmBean = (ConfirmBean) getIntent().getSerializableExtra("CONFIRM_BEAN");
		mTitleView = (TextView) findViewById(R.id.title);
		mDescView = (TextView) findViewById(R.id.content);
		mDescView.setMovementMethod(new ScrollingMovementMethod());
		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);
		mBtn3 = (Button) findViewById(R.id.btn3);
		mBtn4 = (Button) findViewById(R.id.btn4);
		show(confirmBean);
		// Registered here and removed in onDestroy, so the two calls must stay paired in these
		// callbacks.
		registerReceiver(mFinishReceiver, new IntentFilter(ACTIVITY_FINISH));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	/**
	 * A null bean returns before the buttons are hidden, so they keep their layout defaults.
	 */
	public void show(ConfirmBean confirmBean) {
		if (confirmBean == null) {
			return;
		}
		if (confirmBean.title != null) {
			mTitleView.setText(confirmBean.title);
		}
		if (confirmBean.content != null) {
			mDescView.setText(confirmBean.content);
		}

		// All buttons start hidden so only those matched to items show; items after the fourth are
		// ignored.
		mBtn1.setVisibility(View.GONE);
		mBtn2.setVisibility(View.GONE);
		mBtn3.setVisibility(View.GONE);
		mBtn4.setVisibility(View.GONE);

		if (confirmBean.itemList != null) {
			for (int i = 0; i < confirmBean.itemList.size(); i++) {
				String btnText = confirmBean.itemList.get(i).buttonText;
				String onclickURL = confirmBean.itemList.get(i).onClick;
				if (i == 0) {
					mBtn1.setVisibility(View.VISIBLE);
					mBtn1.setText(btnText);
					// The tag carries the item's action for onClick to read back.
					mBtn1.setTag(onclickURL);
					mBtn1.setOnClickListener(this);
				}
				if (i == 1) {
					mBtn2.setVisibility(View.VISIBLE);
					mBtn2.setText(btnText);
					mBtn2.setTag(onclickURL);
					mBtn2.setOnClickListener(this);
				}
				if (i == 2) {
					mBtn3.setVisibility(View.VISIBLE);
					mBtn3.setText(btnText);
					mBtn3.setTag(onclickURL);
					mBtn3.setOnClickListener(this);
				}
				if (i == 3) {
					mBtn4.setVisibility(View.VISIBLE);
					mBtn4.setText(btnText);
					mBtn4.setTag(onclickURL);
					mBtn4.setOnClickListener(this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A button whose item had a null onClick string has a null tag and just closes the screen.
		String tag = (String) v.getTag();
		if (tag != null) {
			if (tag.equals("-1")) {
				// 直接打印
				Intent intent = new Intent(this, PrinterActivity.class);
				intent.putExtra("BARCODE", barcode);
				this.startActivity(intent);

				this.finish();
				return;
			}
			if (tag.equals("-2")) {
				// 关闭确认框
				this.finish();
				return;
			}
			if (tag.equals("-3")) {

				PInterface.startProgressDialogActivity(this, barcode);
				this.finish();
				return;
			}
			// Example: a tag of "2" sends {"funcIndex":"2"} to the browser callback; the value
			// stays a string.
			JSONObject json = new JSONObject();
			try {
				json.put("funcIndex", tag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BrowserWindow.getInstance().runCallbackFunc(json);
			this.finish();
		} else {
			this.finish();
		}
	}

}
