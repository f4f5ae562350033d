/*
 * Completes a sign-up by collecting a name, a company name and a password and sending them with
 * the uid, phone and verification code from the launching intent. Three text watchers toggle the
 * clear button beside each field, and each clear button empties its own field. doFinish validates
 * the fields in order and stops at the first bad one with a single toast. It then hashes the
 * password and calls RequestHelper.updateUserRegisterInfo with the flag set to true while a
 * progress dialog shows. On success the trimmed phone becomes the GInfo username and LoginActivity
 * opens; failures are explained by network state, server code or server message.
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

public class FinishRegisterActivity extends BaseActivity implements View.OnClickListener{

	private EditText nameEditText;
	private EditText companyEditText;
	private EditText passwordEditText;
	private View clearNameView;
	private View clearCompanyNameView;
	private View clearPasswordView;
	/**
	 * 0 when the UID extra is absent, and doFinish refuses to send with it.
	 */
	private int uid;
	private String valid_code;
	private String phone;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_register);
		phone = getIntent().getStringExtra("PHONE");
		uid = getIntent().getIntExtra("UID",0);
		valid_code = getIntent().getStringExtra("VALID_CODE");
		initHead();
		initView();
	}
	
	private void initHead(){
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.complete_registration));
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	private void initView() {
		clearNameView = findViewById(R.id.clear_name);
		clearNameView.setOnClickListener(this);
		clearCompanyNameView = findViewById(R.id.clear_company_name);
		clearCompanyNameView.setOnClickListener(this);
		clearPasswordView = findViewById(R.id.clear_password);
		clearPasswordView.setOnClickListener(this);
		nameEditText = (EditText) findViewById(R.id.name);
		nameEditText.addTextChangedListener(mNameWatcher);
		companyEditText = (EditText) findViewById(R.id.company_name);
		companyEditText.addTextChangedListener(mCompanyNameWatcher);
		passwordEditText = (EditText) findViewById(R.id.password);
		passwordEditText.addTextChangedListener(mPasswordWatcher);
		findViewById(R.id.finish_register).setOnClickListener(this);
	}
	
	/**
	 * Each watcher drives only its own clear button: VISIBLE while the field has text, INVISIBLE
	 * with its space kept when the field is empty.
	 */
	private TextWatcher mNameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s)){
				clearNameView.setVisibility(View.VISIBLE);
			}else{
				clearNameView.setVisibility(View.INVISIBLE);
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
	
	private TextWatcher mCompanyNameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s)){
				clearCompanyNameView.setVisibility(View.VISIBLE);
			}else{
				clearCompanyNameView.setVisibility(View.INVISIBLE);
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
	
	private TextWatcher mPasswordWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s)){
				clearPasswordView.setVisibility(View.VISIBLE);
			}else{
				clearPasswordView.setVisibility(View.INVISIBLE);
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
	
	private String getNameText(){
		String name = nameEditText.getText().toString();
		// TextUtils.isEmpty tests only for zero length, so a name made only of spaces passes this
		// check.
		if(TextUtils.isEmpty(name)){
			ToastUtil.showToast(getString(R.string.user_no_empty));
			return null;
		}
		return name;
	}
	
	private String getCompanyNameText(){
		String company = companyEditText.getText().toString();
		if(TextUtils.isEmpty(company)){
			ToastUtil.showToast(getString(R.string.company_no_empty));
			return null;
		}
		return company;
	}
	
	/**
	 * Same rule as the reset screen: an empty password or a length outside 6 to 16 shows a toast
	 * and returns null. For example, 5 characters fail and 16 pass.
	 */
	private String getPasswordText(){
		String password = passwordEditText.getText().toString();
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.clear_name:
			nameEditText.setText("");
			break;
		case R.id.clear_company_name:
			companyEditText.setText("");
			break;
		case R.id.clear_password:
			passwordEditText.setText("");
			break;
		case R.id.finish_register:
			doFinish();
			break;
		}
	}
	
	private void doFinish() {
		// Fields are checked name, then company, then password, so each tap shows only the first
		// failing field's toast.
		String name = getNameText();
		if(name == null){
			return;
		}
		String company = getCompanyNameText();
		if(company == null){
			return;
		}
		String password = getPasswordText();
		if(password == null){
			return;
		}
		String pwd_md5 = FileUtil.getMD5Password(password);
		// The uid and verification code are checked only after every field passes, and both
		// failures show register_error without a request.
		if(uid == 0){
			ToastUtil.showToast(getString(R.string.register_error));
			return;
		}
		if(TextUtils.isEmpty(valid_code)){
			ToastUtil.showToast(getString(R.string.register_error));
			return;
		}
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.register_ing), false);
		dialog.show();
		// Unlike the reset call, name and company are sent and the flag is true.
		RequestHelper.updateUserRegisterInfo(this, uid, phone, valid_code, name, pwd_md5, company,true ,new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object o) {
				dialog.cancel();
				UpdateUserInfoRsp rsp = (UpdateUserInfoRsp) o;
				if(rsp != null && rsp.m_rcode == 0){
					// Success goes straight to login without a toast.
					startLoginActivity(phone);
				}else{
					// Failures are sorted in order: offline first, then code -1010 as expired,
					// which closes the screen, then the server's error_message if it has one, then
					// the generic error. An offline device therefore never sees the server
					// message.
					if(!SystemUtility.isNetWorking(FinishRegisterActivity.this)){
						ToastUtil.showToast(getString(R.string.register_no_network));
					}else{
						if(rsp != null && rsp.m_rcode == -1010){
							ToastUtil.showToast(getString(R.string.register_expire));
							FinishRegisterActivity.this.finish();
						}else if(rsp != null && !TextUtils.isEmpty(rsp.error_message)){
							ToastUtil.showToast(rsp.error_message);
						}else{
							ToastUtil.showToast(getString(R.string.register_error));
						}
					}
				}
			}
			
			@Override
			public void onFailed() {
				dialog.cancel();
				// No reply at all, so only the network check decides between the two toasts.
				if(!SystemUtility.isNetWorking(FinishRegisterActivity.this)){
					ToastUtil.showToast(getString(R.string.register_no_network));
				}else{
					ToastUtil.showToast(getString(R.string.register_error));
				}
			}
		});
	}

	private void startLoginActivity(String phone) {
		// phone must be non-null because it is trimmed. The cleared-top LoginActivity receives the
		// new username through GInfo rather than through the intent.
		GInfo.getInstance().username = phone.trim();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
}
