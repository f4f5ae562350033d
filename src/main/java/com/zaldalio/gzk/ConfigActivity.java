/*
 * Debug screen that picks the server host: each button stores a fixed host string under the
 * pref.config preference, logs it, then clears and re-obtains the GInfo instance. Every click,
 * including back, finishes the screen.
 */
package com.zaldalio.gzk;

import android.os.Bundle;
import android.view.View;

import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;

public class ConfigActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		findViewById(R.id.testBtn1).setOnClickListener(this);
		findViewById(R.id.testBtn2).setOnClickListener(this);
		findViewById(R.id.testBtn3).setOnClickListener(this);
		findViewById(R.id.testBtn4).setOnClickListener(this);
		findViewById(R.id.testBtn5).setOnClickListener(this);
		
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.testBtn1:
			Prefutil.setString(ConfigActivity.this, "pref.config", "192.168.1.199");
			LogUtil.doutTrack("设置IP：192.168.1.199");
			// GInfo is cleared and fetched again only after the preference write, so the rebuild
			// happens once the new host is already stored.
			GInfo.clear();
			GInfo.getInstance();
			break;
		case R.id.testBtn2:
			Prefutil.setString(ConfigActivity.this, "pref.config", "192.168.1.253");
			LogUtil.doutTrack("设置IP：192.168.1.253");
			GInfo.clear();
			GInfo.getInstance();
			break;
		case R.id.testBtn3:
			Prefutil.setString(ConfigActivity.this, "pref.config", "www.server.example");
			LogUtil.doutTrack("设置IP：www.server.example");
			GInfo.clear();
			GInfo.getInstance();
			break;
		case R.id.testBtn4:
			Prefutil.setString(ConfigActivity.this, "pref.config", "192.168.2.110");
			LogUtil.doutTrack("设置IP：192.168.2.110");
			GInfo.clear();
			GInfo.getInstance();
			break;
		case R.id.testBtn5:
			Prefutil.setString(ConfigActivity.this, "pref.config", "192.168.1.110");
			LogUtil.doutTrack("设置IP：192.168.1.110");
			GInfo.clear();
			GInfo.getInstance();
			break;
		// The clear button writes the same host as testBtn3 rather than removing the preference.
		case R.id.clear:
			Prefutil.setString(ConfigActivity.this, "pref.config", "www.server.example");
			LogUtil.doutTrack("设置IP：www.server.example");
			GInfo.clear();
			GInfo.getInstance();
			break;
		case R.id.back:
			break;
		}
		// Reached for every id, so the back case needs no work of its own and any tap closes the
		// screen.
		this.finish();
	}
}
