/*
 * Turns the gesture lock on or off and, while it is on, offers a row for redrawing the gesture.
 * The checkbox and that row's visibility are set from the pref.lock preference on open, and each
 * tap updates them and the preference together.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldalio.gzk.lock.CreateGesturePasswordActivity;
import com.zaldalio.gzk.util.Prefutil;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {

	private View passwordLayout;
	private CheckBox lockCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		initHead();
		findViewById(R.id.lock_layout).setOnClickListener(this);
		lockCheck = (CheckBox) findViewById(R.id.lock_check);
		passwordLayout = findViewById(R.id.password_change_layout);
		passwordLayout.setOnClickListener(this);
		
		// lock mode: 0 = closed, 1 = open, 2 = not set
		int mode = Prefutil.getInt(this, "pref.lock", 2);
		// Only mode 1 shows as checked. Mode 0 and the not-set mode 2 both open unchecked, with
		// the change row hidden.
		if(mode == 1){
			lockCheck.setChecked(true);
			passwordLayout.setVisibility(View.VISIBLE);
		}else{
			lockCheck.setChecked(false);
			passwordLayout.setVisibility(View.GONE);
		}

	}
	
	private void initHead() {
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(getString(R.string.gesture_password_lock));
		View view = findViewById(R.id.back);
		view.setOnClickListener(this);
	}
	
	private void setCheck() {
		// Each tap flips the box and stores 1 or 0, so the not-set value 2 is replaced after the
		// first tap here.
		if (!lockCheck.isChecked()) {
			lockCheck.setChecked(true);
			passwordLayout.setVisibility(View.VISIBLE);
			Prefutil.setInt(this, "pref.lock", 1);
		} else {
			lockCheck.setChecked(false);
			passwordLayout.setVisibility(View.GONE);
			Prefutil.setInt(this, "pref.lock", 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.lock_layout:
			setCheck();
			break;
		case R.id.password_change_layout:
			startCreateGesturePasswordActivity();
			break;

		default:
			break;
		}
		
	}
	
	private void startCreateGesturePasswordActivity(){
		Intent intent = new Intent(this,CreateGesturePasswordActivity.class);
		startActivity(intent);
	}
}
