/*
 * Shows a title-less two-button confirmation using the exit-session title and tip strings; the
 * caller learns the choice only from the result code, RESULT_OK for confirm.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity implements View.OnClickListener {

	private TextView mTitleView;
	private TextView mDescView;
	private Button mBtn1;
	private Button mBtn2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);

		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(getString(R.string.exit_session));

		mDescView = (TextView) findViewById(R.id.content);
		mDescView.setText(getString(R.string.exit_session_tip));

		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn1.setVisibility(View.VISIBLE);
		mBtn1.setOnClickListener(this);

		mBtn2 = (Button) findViewById(R.id.btn2);
		mBtn2.setVisibility(View.VISIBLE);
		mBtn2.setOnClickListener(this);

		// Only two of the layout's four buttons are used; the other two are hidden.
		findViewById(R.id.btn3).setVisibility(View.GONE);
		findViewById(R.id.btn4).setVisibility(View.GONE);

		mBtn1.setText(getString(R.string.cancel));
		mBtn2.setText(getString(R.string.confirm));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			// Finishing without setResult leaves the default RESULT_CANCELED.
			finish();
			break;
		case R.id.btn2:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}
}
