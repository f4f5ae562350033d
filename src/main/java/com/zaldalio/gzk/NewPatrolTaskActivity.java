/*
 * Shows the "new patrol task" screen with a titled header whose back button finishes the activity,
 * and writes a tracking log line on create and on stop.
 */
package com.zaldalio.gzk;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.util.LogUtil;

public class NewPatrolTaskActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// The entry log is written before super.onCreate, so it comes before any base-class setup.
		LogUtil.doutTrack("===进入新建巡线任务界面");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_patrol_task);

		initHead();
	}

	private void initHead() {
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText("新建巡线任务");
		View view = findViewById(R.id.back);
		view.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		LogUtil.doutTrack("===退出新建巡线任务界面");
	}

}
