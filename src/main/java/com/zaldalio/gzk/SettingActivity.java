/*
 * Settings screen in which each tappable row toggles its check box and writes the matching boolean
 * preference. The call-mode row also switches the device audio mode and notifies ContactList
 * listeners, which makes SessionFragment refresh its title icon. The remaining rows open the
 * printer or assistant screens, close the screen or log out.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Each box mirrors one preference: notification, sound and vibrate default to on, call mode
	 * defaults to off.
	 */
	private CheckBox mMsgCheckBox, mVoiceCheckBox, mVibrateCheckBox, mCallModeBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		initHead();

		initView();
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.setting_title));

		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	private void initView() {
		// Listeners go on the whole row layouts rather than the boxes, and onClick flips each box
		// by hand.
		findViewById(R.id.msg_layout).setOnClickListener(this);
		mMsgCheckBox = (CheckBox) findViewById(R.id.msg_check);
		mMsgCheckBox.setChecked(Prefutil.getBoolean(this, "pref.msg.notification", true));

		findViewById(R.id.voice_layout).setOnClickListener(this);
		mVoiceCheckBox = (CheckBox) findViewById(R.id.voice_check);
		mVoiceCheckBox.setChecked(Prefutil.getBoolean(this, "pref.msg.sound", true));

		findViewById(R.id.vibration_layout).setOnClickListener(this);
		mVibrateCheckBox = (CheckBox) findViewById(R.id.vibration_check);
		mVibrateCheckBox.setChecked(Prefutil.getBoolean(this, "pref.msg.vibrate", true));

		findViewById(R.id.call_mode_layout).setOnClickListener(this);
		mCallModeBox = (CheckBox) findViewById(R.id.call_mode_check);
		mCallModeBox.setChecked(Prefutil.getBoolean(this, "pref.msg.call.mode", false));

		findViewById(R.id.print_layout).setOnClickListener(this);
		findViewById(R.id.assistant_layout).setOnClickListener(this);
		findViewById(R.id.logout_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_layout:
			MobclickAgent.onEvent(this, "设置_消息推送");
			// The old state is read once, then the same negated value is written to both the box
			// and the preference so they cannot drift apart.
			boolean wasChecked = mMsgCheckBox.isChecked();
			mMsgCheckBox.setChecked(!wasChecked);
			Prefutil.setBoolean(this, "pref.msg.notification", !wasChecked);
			break;
		case R.id.voice_layout:
			// 声音提示
			MobclickAgent.onEvent(this, "设置_声音提示");
			wasChecked = mVoiceCheckBox.isChecked();
			mVoiceCheckBox.setChecked(!wasChecked);
			Prefutil.setBoolean(this, "pref.msg.sound", !wasChecked);
			break;
		case R.id.vibration_layout:
			// 震动提示
			MobclickAgent.onEvent(this, "设置_震动提示");
			wasChecked = mVibrateCheckBox.isChecked();
			mVibrateCheckBox.setChecked(!wasChecked);
			Prefutil.setBoolean(this, "pref.msg.vibrate", !wasChecked);
			break;
		case R.id.call_mode_layout:
			MobclickAgent.onEvent(this, "设置_听筒模式");
			wasChecked = mCallModeBox.isChecked();
			mCallModeBox.setChecked(!wasChecked);
			// Turning call mode on selects MODE_IN_CALL; turning it off goes back to MODE_NORMAL.
			if (!wasChecked) {
				setAudioMode(SettingActivity.this, AudioManager.MODE_IN_CALL);
			} else {
				setAudioMode(SettingActivity.this, AudioManager.MODE_NORMAL);
			}
			Prefutil.setBoolean(this, "pref.msg.call.mode", !wasChecked);
			// The preference is saved before listeners are notified, so a listener's setCallMode
			// reads the new value.
			ContactList.getInstance().notifyAllListeners(false);
			break;
		case R.id.print_layout:
		    MobclickAgent.onEvent(this, "设置-连接打印机");
			startPrintActivity();
			break;
		case R.id.assistant_layout:
			MobclickAgent.onEvent(this, "设置_辅助功能");
			startAssistantctivity();
			break;
		case R.id.back:
			this.finish();
			break;
		case R.id.logout_layout:
			MobclickAgent.onEvent(this, "设置_退出登录");
			LogoutUtil.logout(this, 1);
			break;
		default:
			break;
		}
	}

	private void startAssistantctivity() {
		Intent a = new Intent(this, AssistantActivity.class);
		startActivity(a);
	}

	/*
	 * 功能：设置android声音模式 AudioManager.MODE_RINGTONE 铃音模式 AudioManager.MODE_NORMAL 普通模式
	 * AudioManager.MODE_IN_CALL 通话模式 AudioManager.MODE_IN_COMMUNICATION 通讯模式
	 * AudioManager.MODE_INVALID
	 */
	public static void setAudioMode(Context ctx, int mode) {
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getMode() != mode){
			audioManager.setMode(mode);
		}
	}

	private void startPrintActivity() {
		Intent a = new Intent(this, PrinterActivity.class);
		startActivity(a);
	}

}
