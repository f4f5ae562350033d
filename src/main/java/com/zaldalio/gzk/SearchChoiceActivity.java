/*
 * Filters the options of a choice list by a typed query and lets the user pick from the matches.
 * The options come from the static ChoiceActivity.mChoiceBean, and the screen closes at once if it
 * is null. In single-value mode, a tap broadcasts a new ChoiceBean holding only the tapped item,
 * then closes. In multi-value mode, a tap toggles the selected flag on the shared item objects,
 * and the confirm button shows the selection count and returns RESULT_OK.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ChoiceAdapter;
import com.zaldalio.gzk.bean.ChoiceBean;

import java.util.ArrayList;
import java.util.List;

public class SearchChoiceActivity extends BaseActivity implements View.OnClickListener {
	private EditText mSearchEditText;
	private TextView mActionBtn;
	private ChoiceAdapter mAdapter;
	private ListView mListView;
	/**
	 * Holds the current matches as references to the items of mBean.itemList, so toggling
	 * selection here changes the shared bean directly.
	 */
	private List<ChoiceBean.ChoiceItemBean> mKeyList = new ArrayList<ChoiceBean.ChoiceItemBean>();
	private ChoiceBean mBean;
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The trimmed query must appear in an item's display or detail text. An empty or
			// whitespace-only query matches nothing, so the list is hidden until something is
			// typed.
			mKeyList.clear();
			for (ChoiceBean.ChoiceItemBean bean : mBean.itemList) {
				if (!TextUtils.isEmpty(s.toString().trim())) {
					if (bean != null && (bean.display.contains(s.toString().trim()) || bean.detail.contains(s.toString().trim()))) {
						mKeyList.add(bean);
					}
				}
			}
			if (mKeyList.size() == 0) {
				mListView.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_member);
		mBean = ChoiceActivity.mChoiceBean;
		if (mBean == null) {
			finish();
			return;
		}
		mSearchEditText = (EditText) findViewById(R.id.search_edit);
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.requestFocus();
		mActionBtn = (TextView) findViewById(R.id.action_btn);
		mActionBtn.setOnClickListener(this);
		mAdapter = new ChoiceAdapter(this, mBean, mKeyList);
		mListView = (ListView) findViewById(R.id.my_list);
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.GONE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mKeyList because the adapter shows only the filtered matches.
				ChoiceBean.ChoiceItemBean tmp = mKeyList.get(position);
				if (mBean.singleValue) {
					// A fresh bean is sent rather than mBean, so the receiver gets only the tapped
					// item, with the same singleValue and onOkFunc.
					ChoiceBean bean = new ChoiceBean();
					bean.itemList = new ArrayList<ChoiceBean.ChoiceItemBean>();
					bean.singleValue = mBean.singleValue;
					bean.onOkFunc = mBean.onOkFunc;
					bean.itemList.add(tmp);
					Intent intent = new Intent();
					intent.setAction("com.zaldalio.gzk.ChoiceActivity");
					intent.putExtra("CHOICE_BEAN", bean);
					sendBroadcast(intent);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					});
				} else {
					tmp.selected = !tmp.selected;
					mAdapter.notifyDataSetChanged();
					setCheckedNum();
				}
			}
		});
		if (!mBean.singleValue) {
			setCheckedNum();
		}
	}

	/**
	 * Counts selections across every item, not just visible matches; with three items selected
	 * overall the button reads the confirm string followed by "(3)".
	 */
	private void setCheckedNum() {
		int num = 0;
		for (ChoiceBean.ChoiceItemBean bean : mBean.itemList) {
			if (bean.selected) {
				num = num + 1;
			}
		}
		if (num > 0) {
			mActionBtn.setText(getString(R.string.confirm) + "(" + num + ")");
		} else {
			mActionBtn.setText(getString(R.string.confirm));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_btn:
			// Only multi-value mode returns RESULT_OK, since selections were already made on the
			// shared items; in single-value mode this button simply closes without a result.
			if (!mBean.singleValue) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}
}
