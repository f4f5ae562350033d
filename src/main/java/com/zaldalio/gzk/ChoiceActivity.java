/*
 * Picker screen for a ChoiceBean passed as "CHOICE_BEAN" and kept in the static mChoiceBean until
 * onDestroy clears it. In single-value mode a tap reports that item at once. In multi mode, taps
 * toggle selection and update the confirm button's count, and confirm reports every selected item.
 * Both paths build a JSON object with funcIndex and a selectList of value/display pairs. They pass
 * it to BrowserWindow.runCallbackFunc and then finish. A receiver for this class's action can also
 * trigger a single-value pick.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ChoiceAdapter;
import com.zaldalio.gzk.bean.ChoiceBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceActivity extends BaseActivity implements View.OnClickListener {

	private ChoiceAdapter mAdapter;
	private ImageView mRightView;
	private Button mRightBtn;
	private MyReceiver myReceiver = new MyReceiver();
	public static ChoiceBean mChoiceBean;

	protected void initHead() {
		TextView mTitle = (TextView) findViewById(R.id.title);
		if (mChoiceBean.title != null) {
			mTitle.setText(mChoiceBean.title);
		}
		findViewById(R.id.back).setOnClickListener(this);
		// mRightBtn is assigned only in this multi-select branch, so setCheckedNum depends on it
		// being non-null.
		if (mChoiceBean.singleValue) {
			findViewById(R.id.rightBtn).setVisibility(View.GONE);
		} else {
			mRightBtn = (Button) findViewById(R.id.rightBtn);
			mRightBtn.setVisibility(View.VISIBLE);
			mRightBtn.setOnClickListener(this);
			setCheckedNum();
		}

		mRightView = (ImageView) findViewById(R.id.right);
		mRightView.setImageResource(R.drawable.search_btn);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_choice);
		mChoiceBean = (ChoiceBean) getIntent().getSerializableExtra(
				"CHOICE_BEAN");
		if (mChoiceBean == null) {
			finish();
			return;
		}
		initHead();
		mAdapter = new ChoiceAdapter(this, mChoiceBean);
		ListView mListView = (ListView) findViewById(R.id.my_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				if (mChoiceBean == null)
					return;
				if (mChoiceBean.singleValue) {
					onSingleCheck(mChoiceBean, position);
				} else {
					// Flips the tapped item's flag in the shared bean, so the adapter and
					// setCheckedNum both see the change.
					boolean mIsSelect = mChoiceBean.itemList.get(position).selected;
					mChoiceBean.itemList.get(position).selected = !mIsSelect;
					mAdapter.notifyDataSetChanged();
					setCheckedNum();
				}
			}
		});
		// From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out. Older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, new IntentFilter(
					"com.zaldalio.gzk.ChoiceActivity"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, new IntentFilter(
					"com.zaldalio.gzk.ChoiceActivity"));
		}
	}

	/**
	 * Counts selected items: two selected give the confirm string followed by "(2)", and none give
	 * the bare string.
	 */
	private void setCheckedNum() {
		int mNum = 0;
		for (ChoiceBean.ChoiceItemBean mItem : mChoiceBean.itemList) {
			if (mItem.selected) {
				mNum++;
			}
		}
		if (mNum > 0) {
			mRightBtn
					.setText(getString(R.string.confirm) + "(" + mNum + ")");

		} else {
			mRightBtn.setText(getString(R.string.confirm));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.right:
			startSearchChoiceActivity();
			break;
		case R.id.rightBtn:
			onMutiCheck(mChoiceBean);
			break;
		}
	}

	private void startSearchChoiceActivity() {
		Intent intent = new Intent(this, SearchChoiceActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Only items with selected true go into selectList, so confirming with nothing selected sends
	 * an empty array. A JSONException is only printed, and the callback still runs with whatever
	 * was built.
	 */
	private void onMutiCheck(ChoiceBean bean) {
		JSONObject result = new JSONObject();
		try {
			result.put("funcIndex", bean.onOkFunc);
			JSONArray mList = new JSONArray();
			for (ChoiceBean.ChoiceItemBean mBean : bean.itemList) {
				if (mBean.selected) {
					JSONObject mObj = new JSONObject();
					mObj.put("value", mBean.value);
					mObj.put("display", mBean.display);
					mList.put(mObj);
				}
			}
			result.put("selectList", mList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(result);
		finish();
	}

	/**
	 * Always sends a one-element selectList holding the item at position.
	 */
	private void onSingleCheck(ChoiceBean bean, int position) {
		JSONObject result = new JSONObject();
		try {
			result.put("funcIndex", bean.onOkFunc);
			JSONArray mList = new JSONArray();
			JSONObject mObj = new JSONObject();
			mObj.put("value", bean.itemList.get(position).value);
			mObj.put("display", bean.itemList.get(position).display);
			mList.put(mObj);
			result.put("selectList", mList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.doutTrack("====选择选项,开始runCallbackFunc调用JSONObject="+result.toString());
		BrowserWindow.getInstance().runCallbackFunc(result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result from the search screen redraws the list and recounts selections. That
		// assumes the search has already changed the items in the shared bean.
		if (resultCode == Activity.RESULT_OK) {
			mAdapter.notifyDataSetChanged();
			setCheckedNum();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is only registered once onCreate got a bean
		if (mAdapter != null)
			unregisterReceiver(myReceiver);
		// Clears the static so a stale bean does not outlive this screen.
		mChoiceBean = null;
		LogUtil.doutTrack("===ChoiceActivity=onDestroy");
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChoiceBean bean = (ChoiceBean) intent
					.getSerializableExtra("CHOICE_BEAN");
			// Only single-value beans are handled: item 0 is reported and this activity finishes.
			// Multi-value beans are ignored.
			if (bean.singleValue)
				onSingleCheck(bean, 0);
		}
	}
}
