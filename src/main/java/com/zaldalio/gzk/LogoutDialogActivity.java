/*
 * Shows a modal logout notice styled as a dialog with one button and the stored logout reason (or
 * a default text) as its body. Back presses and touches not handled by a view are swallowed, so
 * the user can leave only through that button. Opening it sets pref.notify.logout to true, the
 * flag LoginActivity checks before showing its own logout toast.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.Prefutil;

public class LogoutDialogActivity extends Activity implements View.OnClickListener {

	private String mFrom;
	private TextView mTitleView, mDescView;
	private Button mBtn1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);

		mFrom = getIntent().getStringExtra("from");

		Prefutil.setBoolean(App.gContext, "pref.notify.logout", true);

		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(getString(R.string.logout_tip));

		mDescView = (TextView) findViewById(R.id.content);

		String logoutDesc = Prefutil.getString(this, "pref.logout.reason",
				getString(R.string.logout_reason));
		mDescView.setText(logoutDesc);

		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn1.setVisibility(View.VISIBLE);
		mBtn1.setOnClickListener(this);

		findViewById(R.id.btn2).setVisibility(View.GONE);
		findViewById(R.id.btn3).setVisibility(View.GONE);
		findViewById(R.id.btn4).setVisibility(View.GONE);

		mBtn1.setText(getString(R.string.logout));
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			boolean isLogin = false;
			// A null or any other origin performs the full logout through LogoutUtil; only when
			// opened from LoginActivity does the button just close the dialog.
			if (mFrom == null) {
				isLogin = true;
			} else if (mFrom.equals("LoginActivity")) {
				isLogin = false;
			} else {
				isLogin = true;
			}
			if (isLogin) {
				LogoutUtil.logout(this, 0);
			} else {
				finish();
			}

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
