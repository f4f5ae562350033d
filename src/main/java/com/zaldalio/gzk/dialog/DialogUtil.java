package com.zaldalio.gzk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.R;

/**
 * The app's standard dialogs, all built by BaseDialog.Builder. Each call makes a new dialog; the
 * caller shows and closes it.
 */
public class DialogUtil {

	/** A spinner with a message. When not cancelable, Back and Search are swallowed too. */
	public static Dialog createIndeterminateProgressDialog(Context context, String msg, boolean cancelable) {
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setLayoutID(R.layout.dialog_waiting_layout);
		builder.setCancelable(cancelable);
		builder.setType(BaseDialog.ProgressDialog);
		Dialog dialog = builder.create();
		TextView hint = (TextView) dialog.findViewById(R.id.tv_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(msg);
		if (!cancelable) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
							&& event.getRepeatCount() == 0;
				}
			});
		}
		return dialog;
	}

	/** A message with one confirm button, which closes the dialog and then calls listener. */
	public static Dialog createInfoDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		return new BaseDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.confirm, listener).create();
	}

	/** A question with a negative and a positive button. */
	public static Dialog createYesOrNoDialog(Context context, String title, String msg, String negative,
			String positive, boolean cancelable, DialogInterface.OnClickListener negativeListener,
			DialogInterface.OnClickListener positiveListener) {
		return new BaseDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(cancelable)
				.setNegativeButton(negative, negativeListener).setPositiveButton(positive, positiveListener)
				.create();
	}
}
