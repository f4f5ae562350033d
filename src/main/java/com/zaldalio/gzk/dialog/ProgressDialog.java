/*
 * Process-wide singleton loading dialog. getInstance builds it once, non-cancelable, from
 * dialog_waiting_layout using the first Context passed in; later contexts are ignored. show sets
 * the hint text and shows the dialog, and cancel closes it only while it is showing. clearAll
 * cancels the dialog and drops the instance, so the next getInstance rebuilds it with a fresh
 * context.
 */
package com.zaldalio.gzk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.R;

public class ProgressDialog {
	private static ProgressDialog progressDialog;
	private Dialog mDialog;
	private TextView mTextView;
	private BaseWindow.OnCancelListener mListener;

	public static ProgressDialog getInstance(Context context) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog();
			// It is built with a null hint and as non-cancelable, which also installs the key
			// filter below.
			progressDialog.mDialog = progressDialog.createIndeterminateProgressDialog(context, null, 
					false);
		}
		return progressDialog;
	}
	
	public  Dialog createIndeterminateProgressDialog(Context context, String msg, boolean isCancelable) {
		// *_* 创建自定义对话框
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setLayoutID(R.layout.dialog_waiting_layout);
		builder.setCancelable(isCancelable);
		builder.setType(1);
		Dialog loadingDialog = builder.create();
		mTextView = (TextView)loadingDialog.findViewById(R.id.tv_hint);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(msg);

		if (!isCancelable) {
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
						// Back and search events with a repeat count of 0 are consumed, while
						// auto-repeated ones are passed on.
						return event.getRepeatCount() == 0;
					} else {
						return false;
					}
				}
			});
		}

		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		return loadingDialog;
	}
	
	public void show(String text, BaseWindow.OnCancelListener l){
		mListener = l;
		mTextView.setText(text);
		mDialog.show();
	}
	
	public void show(String text){
		// Unlike the listener variant, this overload swallows any exception thrown while showing.
		try {
			mTextView.setText(text);
			mDialog.show();
		} catch (Exception e) {
		}
	}
	
	public void cancel() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}
		} catch (Exception e) {}
	}
	
	public static void clearAll() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = null;
	}
}
