/*
 * Shows a checkable list of extra items and returns the ones the user newly checks. onCreate picks
 * the item set from the "FROM" extra, marks entries named in "CHECK_LIST" as checked and locked,
 * and binds the list to an adapter whose item taps toggle unlocked entries. The confirm button
 * collects entries that are checked and still enabled into "MORE_LIST" and finishes with
 * RESULT_OK, while back finishes with no result. mList is shared by the adapter, the tap listener
 * and setResult, so each toggle is read straight from it.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.adapter.MoreAdapter;
import com.zaldalio.gzk.customer.bean.CheckBean;
import com.zaldalio.gzk.global.Constants;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
	
	private List<CheckBean> mList;
	private MoreAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initHead();
		ListView myList = (ListView)findViewById(R.id.my_list);
		
		// The item set depends on the caller passing "ContactActivity" or "CustomerActivity" as
		// the "FROM" extra.
		String value = getIntent().getStringExtra("FROM");
		if (value != null && value.equals("ContactActivity")) {
			mList = Constants.getContactMoreItems();
		}else if (value != null && value.equals("CustomerActivity")) {
			mList = Constants.getCustomerMoreItems();
		}
		List<String> checkItems = getIntent().getStringArrayListExtra("CHECK_LIST");
		if (checkItems != null) {
			// Each preselected string locks only the first item whose content equals it, so the
			// user can't uncheck it and it stays out of the result. Example: CHECK_LIST ["A"] with
			// items A and B leaves A checked and disabled and B free.
			for (String checkString : checkItems) {
				for (CheckBean checkBean : mList) {
					if (checkString.equals(checkBean.content)) {
						checkBean.isChecked = true;
						checkBean.isEnable = false;
						break;
					}
				}
			}
		}
		
		mAdapter = new MoreAdapter(this, mList);
		myList.setAdapter(mAdapter);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				CheckBean bean = mList.get(position);
				if (bean != null) {
					// Locked items ignore taps; any other tap flips the check and redraws the
					// list.
					if (!bean.isEnable) {
						return;
					}
					bean.isChecked = !bean.isChecked;
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initHead() {
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.add_more_item));
		findViewById(R.id.back).setOnClickListener(this);
		Button rightBtn = (Button)findViewById(R.id.rightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(getString(R.string.confirm));
		rightBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			setResult();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only items checked on this screen count, because preselected ones were disabled in onCreate.
	 */
	private void setResult() {
		List<String> list = new ArrayList<>();
		for (CheckBean bean : mList) {
			if (bean.isChecked && bean.isEnable) {
				list.add(bean.content);
			}
		}
		
		// With nothing newly checked, no result is set, so the caller gets the default canceled
		// result.
		if (list.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("MORE_LIST", (ArrayList<String>)list);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}
