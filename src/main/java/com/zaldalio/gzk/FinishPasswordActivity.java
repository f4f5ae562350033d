/*
 * Sets a new account password, either for a signed-in user or at the end of a reset flow, as
 * chosen by the FROM extra. When FROM is "MainActivity", submit calls changePassword, which uses
 * the uid and cid held in GInfo. Otherwise doFinish uses the uid, phone and verification code
 * passed in the intent. Both paths check the password length, hash it with
 * FileUtil.getMD5Password, show a progress dialog while the request runs and report the outcome by
 * toast. A successful reset stores the phone as the username and returns to LoginActivity.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;

public class FinishPasswordActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Defaults to 0 when the UID extra is missing, and doFinish refuses to send in that case.
	 */
	private int uid;
	private String valid_code;
	private String phone;
	private EditText mPasswordEditText;
	private View mClearPasswordView;
	/**
	 * Only the exact value "MainActivity" selects changePassword; null or any other value selects
	 * doFinish.
	 */
	private String from;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_password);
		phone = getIntent().getStringExtra("PHONE");
		uid = getIntent().getIntExtra("UID",0);
		valid_code = getIntent().getStringExtra("VALID_CODE");
		from = getIntent().getStringExtra("FROM");
		initHead();
		initView();
	}

	private void initView() {
		mClearPasswordView = findViewById(R.id.clear_password);
		mClearPasswordView.setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		mPasswordEditText = (EditText) findViewById(R.id.password);
		mPasswordEditText.addTextChangedListener(mPasswordWatcher);
	}
	
	private void initHead(){
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.set_new_password));
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.clear_password:
			mPasswordEditText.setText("");
			break;
		case R.id.submit:
			if(from != null && from.equals("MainActivity")){
				changePassword();
			}else{
				doFinish();
			}
			break;
		}
	}
	
	/**
	 * Shows the clear button only while the field has text; INVISIBLE keeps its space in the
	 * layout.
	 */
	private TextWatcher mPasswordWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s)){
				mClearPasswordView.setVisibility(View.VISIBLE);
			}else{
				mClearPasswordView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Returns null after a toast when the password is empty or outside 6 to 16 characters: 5
	 * characters fail, 6 and 16 pass, 17 fail. Callers stop on null.
	 */
	private String getPasswordText(){
		String password = mPasswordEditText.getText().toString();
		if(TextUtils.isEmpty(password)){
			ToastUtil.showToast(getString(R.string.password_no_empty));
			return null;
		}
		if(password.length() < 6 || password.length() > 16){
			ToastUtil.showToast(getString(R.string.password_limit));
			return null;
		}
		return password;
	}
	
	private void changePassword(){
		// Uses the signed-in ids from GInfo; this local uid hides the field filled from the
		// intent.
		int uid = GInfo.getInstance().uid;
		int cid = GInfo.getInstance().getCid();
		String password = getPasswordText();
		if(password == null){
			return;
		}
		String pwd_md5 = FileUtil.getMD5Password(password);
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.password_change), false);
		dialog.show();
		RequestHelper.UpdateUserInfo(this, uid, cid, null, null, pwd_md5, null,new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object o) {
				// The dialog is cancelled first on every outcome, so it never stays up after a
				// reply.
				dialog.cancel();
				UpdateUserInfoRsp rsp = (UpdateUserInfoRsp) o;
				if(rsp != null && rsp.m_rcode == 0){
					ToastUtil.showToast(getString(R.string.password_change_success));
					FinishPasswordActivity.this.finish();
				}else if(rsp != null && rsp.m_rcode == -1010){
					ToastUtil.showToast(getString(R.string.verification_expired));
					FinishPasswordActivity.this.finish();
				} else {
					ToastUtil.showToast(getString(R.string.password_change_fail));
				}
			}
			
			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast(getString(R.string.password_change_fail));
			}
		});
	}
	
	private void doFinish() {
		String password = getPasswordText();
		if(password == null){
			return;
		}
		String pwd_md5 = FileUtil.getMD5Password(password);
		// These checks run after validation and hashing. A missing uid or verification code shows
		// the generic failure toast and sends no request.
		if(uid == 0){
			ToastUtil.showToast(getString(R.string.password_change_fail));
			return;
		}
		if(TextUtils.isEmpty(valid_code)){
			ToastUtil.showToast(getString(R.string.password_change_fail));
			return;
		}
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.password_change), false);
		dialog.show();
		RequestHelper.updateUserRegisterInfo(this, uid, phone, valid_code, null, pwd_md5, null,false ,new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object o) {
				dialog.cancel();
				UpdateUserInfoRsp rsp = (UpdateUserInfoRsp) o;
				if(rsp != null && rsp.m_rcode == 0){
					ToastUtil.showToast(getString(R.string.password_change_success));
					startLoginActivity(phone);
				}else{
					// A failed reply is put down to the network when the device is offline and
					// shown as a generic failure otherwise; onFailed makes the same choice.
					if(!SystemUtility.isNetWorking(FinishPasswordActivity.this)){
						ToastUtil.showToast(getString(R.string.password_no_network));
					}else{
						ToastUtil.showToast(getString(R.string.password_change_fail));
					}
				}
			}
			
			@Override
			public void onFailed() {
				dialog.cancel();
				if(!SystemUtility.isNetWorking(FinishPasswordActivity.this)){
					ToastUtil.showToast(getString(R.string.password_no_network));
				}else{
					ToastUtil.showToast(getString(R.string.password_change_fail));
				}
			}
		});
	}
	
	private void startLoginActivity(String phone) {
		// phone must be non-null here because it is trimmed. CLEAR_TOP removes any activities
		// above an existing LoginActivity in the task, and this screen then finishes itself.
		GInfo.getInstance().username = phone.trim();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
}
