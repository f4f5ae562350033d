/*
 * Renames a session: the current name arrives in the "value" extra and the id in "SESSION_ID", and
 * saving sends the trimmed text to the server. A text watcher enables save only while the text is
 * non-empty and differs from the starting value. On result code 0 the new name goes back to the
 * caller under "value" with RESULT_OK and the screen closes; any failure leaves it open and shows
 * a toast.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.SessionNameChgRsp;
import com.zaldalio.gzk.util.ToastUtil;

public class EditActivity extends BaseActivity implements View.OnClickListener {

	private EditText mEdittext;
	private View mClearView;
	private Button rightBtn;

	private int session_id;
	private String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		initHead();

		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		session_id = intent.getIntExtra("SESSION_ID", 0);

		mEdittext = (EditText) findViewById(R.id.embedded_text_editor);
		mClearView = findViewById(R.id.clear_name);
		value = getIntent().getStringExtra("value");
		if (!TextUtils.isEmpty(value)) {
			mEdittext.setText(value);
			mClearView.setVisibility(View.VISIBLE);
		} else {
			mEdittext.setText("");
			mClearView.setVisibility(View.GONE);
		}
		mClearView.setOnClickListener(this);

		// Attached after the initial setText, so filling in the starting value does not enable
		// save, which initHead already disabled.
		mEdittext.addTextChangedListener(mTextWatcher);

	}

	private void initHead() {
		((TextView) findViewById(R.id.title)).setText(getString(R.string.session_name));
		findViewById(R.id.back).setOnClickListener(this);
		rightBtn = ((Button) findViewById(R.id.rightBtn));
		rightBtn.setText(getString(R.string.save));
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		rightBtn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightBtn:
			// Checks the trimmed text, so a name made only of spaces is rejected here even though
			// the watcher enabled save for it.
			if (!TextUtils.isEmpty(mEdittext.getText().toString().trim())) {
				changeSessionName(GInfo.getInstance().uid, session_id, mEdittext.getText().toString().trim());
			} else {
				ToastUtil.showToast(getString(R.string.session_no_empty));
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.clear_name:
			mEdittext.setText("");
			break;
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				// Compares the untrimmed text: "Team " against a starting "Team" enables save, yet
				// the server then receives "Team".
				if (s.toString().equals(value)) {
					rightBtn.setEnabled(false);
				} else {
					rightBtn.setEnabled(true);
				}
				mClearView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE here but GONE in onCreate, so after clearing, the icon keeps its space
				// in the layout.
				mClearView.setVisibility(View.INVISIBLE);
				rightBtn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void changeSessionName(int user_id, final int session_id, final String session_name) {
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
				getString(R.string.session_change), false);
		dialog.show();

		RequestHelper.changeSessionName(this, user_id, session_id, session_name, new ServerClient.ExcuteFinish() {

			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast(getString(R.string.session_change_error));
			}

			@Override
			public void onFinished(Object respond) {
				dialog.cancel();

				SessionNameChgRsp rep = (SessionNameChgRsp) respond;
				// A null response or any non-zero m_rcode counts as failure and keeps the screen
				// open.
				if (rep != null && (rep.m_rcode == 0)) {
					Intent intent = new Intent();
					// Returns the trimmed name actually sent to the server, not the raw field
					// text.
					intent.putExtra("value", session_name);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					ToastUtil.showToast(getString(R.string.session_change_error));
				}
			}
		});
	}

}
