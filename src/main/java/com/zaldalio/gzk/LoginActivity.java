/*
 * Runs the sign-in screen. onCreate first checks whether a stored session can skip straight to
 * MainActivity; otherwise it builds the form, the hidden debug toggle and the optional register
 * link. On the login tap, login() hashes the password and sends it through RequestHelper.login. On
 * success it fills the shared GInfo singleton and registers the user id with push and crash
 * reporting. It then routes either to ValidActivity for SMS verification or to MainActivity.
 * Startup and the login result both read the per-user "<uid>:IS_SMS_VALIDATE" preference, so the
 * two routes agree on who still needs phone verification.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.LoginRsp;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText userEditText, passwordEditText;
	private View clearNameView, clearPasswordView;
	private ScrollView mScrollView;
	private View mConfigView;
	/**
	 * FROM extra from the launching intent, forwarded unchanged to ValidActivity or MainActivity.
	 */
	private String mFrom;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFrom = getIntent().getStringExtra("FROM");

		// A remembered session skips the form only when the account is already SMS-verified or its
		// name is not a phone number; an unverified phone account falls through and must log in
		// again.
		if (GInfo.getInstance().hasLogin(getApplicationContext())) {
			boolean isSmsValidate = Prefutil.getBoolean(this, GInfo
					.getInstance().uid
					+ ":IS_SMS_VALIDATE", false);
			String userName = GInfo.getInstance().username;
			if (isSmsValidate || !PhoneUtil.isPhone(userName)) {
				// islogin=true marks this as an automatic session restore for MainActivity;
				// returning here skips setContentView, so none of the view fields are initialised
				// on this path.
				startMainActivity(true, false, mFrom);
				return;
			}
		}

		setContentView(R.layout.activity_login);

		mScrollView = (ScrollView) findViewById(R.id.scroll);

		userEditText = (EditText) findViewById(R.id.user_name);
		// clearNameView is assigned further down, which works because this listener cannot fire
		// before onCreate reaches that point; its first call comes from setText(username) or from
		// typing.
		userEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (!TextUtils.isEmpty(s)) {
					clearNameView.setVisibility(View.VISIBLE);
				} else {
					clearNameView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordEditText = (EditText) findViewById(R.id.password);
		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (!TextUtils.isEmpty(s)) {
					clearPasswordView.setVisibility(View.VISIBLE);
				} else {
					clearPasswordView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Both clear buttons start hidden because the fields start empty; the watchers above
		// toggle them from then on.
		clearNameView = findViewById(R.id.clear_name);
		clearNameView.setVisibility(View.INVISIBLE);

		clearPasswordView = findViewById(R.id.clear_password);
		clearPasswordView.setVisibility(View.INVISIBLE);

		findViewById(R.id.login).setOnClickListener(this);
		clearNameView.setOnClickListener(this);
		clearPasswordView.setOnClickListener(this);

		mConfigView = findViewById(R.id.ipconfig);
		mConfigView.setOnClickListener(this);
		// The server-config entry is reachable only while debug mode is on, which logoClick()
		// toggles.
		if (Prefutil.getBoolean(this, "pref.debug", false)) {
			mConfigView.setVisibility(View.VISIBLE);
		} else {
			mConfigView.setVisibility(View.GONE);
		}

		showLogoutToast();

		findViewById(R.id.logo).setOnClickListener(this);

		String username = GInfo.getInstance().username;
		if (!TextUtils.isEmpty(username)) {
			// Prefilling the last user name fires the watcher above, so the clear button appears
			// with it.
			userEditText.setText(username);
		}

		// The manifest meta-data flag SHOW_REFGISTER decides whether the register link is shown;
		// if the package lookup fails, the flag stays false and the link is hidden.
		boolean isShowRegister = false;
		try {
			ApplicationInfo info = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			isShowRegister = info.metaData.getBoolean("SHOW_REFGISTER");

			LogUtil.doutTrack("===app SHOW_REFGISTER : " + isShowRegister);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView registerView = (TextView) findViewById(R.id.register);
		if (isShowRegister) {
			registerView.setVisibility(View.VISIBLE);
			registerView.setOnClickListener(this);
		} else {
			registerView.setVisibility(View.INVISIBLE);
		}

		findViewById(R.id.find_password).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume() so the inherited flag is already false when the base class
		// resumes.
		isShowLock = false;
		super.onResume();
	}

	/**
	 * One-shot notice: pref.notify.logout defaults to true, and only while it is false is the
	 * stored reason (or the default text) toasted; the flag is then reset to true so later visits
	 * stay silent.
	 */
	private void showLogoutToast() {
		boolean isLogout = Prefutil.getBoolean(this, "pref.notify.logout",
				true);
		if (!isLogout) {
			ToastUtil.showToast(Prefutil.getString(this,
					"pref.logout.reason", getString(R.string.logout_reason)));
			Prefutil.setBoolean(this, "pref.notify.logout", true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_name:
			userEditText.setText("");
			break;
		case R.id.clear_password:
			passwordEditText.setText("");
			break;
		case R.id.find_password:
			// TYPE values for ValidActivity: 2 for password recovery, 1 for registration, and 3
			// for the post-login verification started from login().
			startValidActivity(2, 0, mFrom);
			break;
		case R.id.register:
			startValidActivity(1, 0, mFrom);
			break;
		case R.id.ipconfig:
			startConfigActivity();
			break;
		case R.id.login:
			MobclickAgent.onEvent(this, "登录页面_登录");
			login();
			break;
		case R.id.logo:
			logoClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Normalises the typed name with PhoneUtil and returns it only if the result is a phone
	 * number, otherwise null, so callers can tell phone accounts from other user names.
	 */
	private String getValidPhone() {
		String userName = userEditText.getText().toString();
		userName = PhoneUtil.processPhoneNumber(userName);

		if (PhoneUtil.isPhone(userName)) {
			return userName;
		}

		return null;
	}

	/**
	 * loginResult carries the server return code (0 or -1004 after login, 0 from the links); PHONE
	 * is attached only when the typed name is a valid phone.
	 */
	private void startValidActivity(int tpye, int loginResult, String from) {
		Intent intent = new Intent(LoginActivity.this, ValidActivity.class);

		String phone = getValidPhone();
		if (phone != null) {
			intent.putExtra("PHONE", phone);
		}
		intent.putExtra("TYPE", tpye);
		intent.putExtra("RET_CODE", loginResult);
		intent.putExtra("FROM", from);

		startActivity(intent);

		// Only post-login verification (type 3) closes this screen, so Back from registration or
		// password recovery returns to the form.
		if (tpye == 3) {
			finish();
		}
	}

	private int mLogoClickCount = 0;

	/**
	 * Every tap counts, and the tenth flips pref.debug. For example, with debug off, tap 10 calls
	 * openLog(), shows the config entry, stores true and resets the count to 0; ten more taps undo
	 * it.
	 */
	private synchronized void logoClick() {
		mLogoClickCount++;

		if (mLogoClickCount >= 10) {
			boolean isDebug = Prefutil.getBoolean(this, "pref.debug", false);

			if (isDebug) {
				closeLog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtil.showToast("关闭调试模式");
						mConfigView.setVisibility(View.GONE);
					}
				});

			} else {
				openLog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtil.showToast("打开调试模式");
						mConfigView.setVisibility(View.VISIBLE);
					}
				});
			}

			Prefutil.setBoolean(this, "pref.debug", !isDebug);

			mLogoClickCount = 0;
		}
	}

	// 设置ip
	private void startConfigActivity() {
		Intent intent = new Intent(this, ConfigActivity.class);
		startActivity(intent);
	}

	private void login() {
		// Only the user name is trimmed; the password is hashed exactly as typed, so leading or
		// trailing spaces change the hash sent.
		final String userName = userEditText.getText().toString().trim();
		final String pw = FileUtil
				.getMD5Password(passwordEditText.getText().toString());

		// Both callbacks cancel this dialog first, so every finish or failure path removes it.
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(
				this, getString(R.string.logining), false);
		dialog.show();

		RequestHelper.login(this, userName, pw, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object object) {
				dialog.cancel();

				LoginRsp rsp = (LoginRsp) object;

				if (rsp != null) {
					// Return codes 0 and -1004 both count as success; -1004 additionally sends
					// MainActivity into the change-password flow below.
					if (rsp.m_rcode == 0 || rsp.m_rcode == -1004) {
						// Session state goes into the shared GInfo singleton, which keeps the MD5
						// hash rather than the typed password.
						GInfo.getInstance().uid = rsp.m_uid;
						GInfo.getInstance().setCompanyList(
								rsp.m_login_company_user_info_list);
						GInfo.getInstance().username = userName;
						GInfo.getInstance().password = pw;

						// The numeric uid is turned into a string to serve as the push alias and
						// as crash-report user data.
						JPushInterface.setAliasAndTags(LoginActivity.this, ""
								+ rsp.m_uid, null, null);

						CrashReport.setUserId(userName);
						CrashReport.putUserData(LoginActivity.this, "UID", ""
								+ rsp.m_uid);
						CrashReport.putUserData(LoginActivity.this, "UserName",
								userName);

						Prefutil.setBoolean(LoginActivity.this,
								"pref.auto.login.new145", true);

						if (GInfo.getInstance().isInGZKCompany()) {
							AssistantActivity.setLogUitilityState(
									LoginActivity.this, true);
						}

						// Verification is required only when the typed name is a phone number and
						// this uid has no stored SMS-validated flag; that route finishes this
						// screen via type 3 and passes the return code on.
						String phone = getValidPhone();
						boolean isSmsValidate = Prefutil
								.getBoolean(LoginActivity.this, rsp.m_uid
										+ ":IS_SMS_VALIDATE", false);

						if (phone != null && !isSmsValidate) {
							startValidActivity(3, rsp.m_rcode, mFrom);
						} else {
							if (rsp.m_rcode == -1004) {
								// 前台改密码检测
								startMainActivity(false, true, mFrom);
							} else {
								startMainActivity(false, false, mFrom);
							}
						}
					} else if (rsp.m_rcode == -1001 || rsp.m_rcode == -1003) {
						// -1001 and -1003 are both reported as a wrong password, -1002 as an
						// unknown user, and any other code as a generic login error.
						ToastUtil.showToast(getString(R.string.password_error));
					} else if (rsp.m_rcode == -1002) {
						ToastUtil.showToast(getString(R.string.user_not_exist));
					} else {
						ToastUtil.showToast(getString(R.string.login_error));
					}
				} else {

					// A null response shows a message only when the device is offline; with a
					// network it returns silently and leaves the form as it was.
					if (!SystemUtility.isNetWorking(LoginActivity.this)) {
						ToastUtil
								.showToast(getString(R.string.login_no_network));
					}

					return;
				}
			}

			@Override
			public void onFailed() {
				dialog.cancel();

				// Failures are split the same way: offline gets the no-network message, anything
				// else the generic error.
				if (!SystemUtility.isNetWorking(LoginActivity.this)) {
					ToastUtil.showToast(getString(R.string.login_no_network));
				} else {
					ToastUtil.showToast(getString(R.string.login_error));
				}
			}

		});
	}

	/**
	 * Clears the two cached record sets before opening MainActivity, then finishes so Back does
	 * not return to login. islogin marks an automatic restore from onCreate, isGoToCode a -1004
	 * result, and FROM is added only when present.
	 */
	private void startMainActivity(boolean islogin, boolean isGoToCode,
			String from) {
		LogUtil.doutTrack("===登录成功...");

		CacheUtil.clear(this, CacheUtil.TYPE_XUNXIAN_ZANTING,
				CacheUtil.TYPE_XUNXIAN_ZANTING_NAME);
		CacheUtil.clear(this, CacheUtil.TYPE_TRACK,
				CacheUtil.TYPE_TRACK_NAME);

		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra("IS_CHANGE_PASSWORD", isGoToCode);
		mainIntent.putExtra("IS_AUTO_LOGIN", islogin);
		if (from != null) {
			mainIntent.putExtra("FROM", from);
		}
		startActivity(mainIntent);

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes the log preference, then drops and recreates the shared GInfo instance so it is
	 * rebuilt after the change; closeLog() mirrors this with false.
	 */
	public void openLog() {
		Prefutil.setBoolean(this, "pref.app.log", true);
		GInfo.clear();
		GInfo.getInstance();
	}

	public void closeLog() {
		Prefutil.setBoolean(this, "pref.app.log", false);
		GInfo.clear();
		GInfo.getInstance();
	}
}
