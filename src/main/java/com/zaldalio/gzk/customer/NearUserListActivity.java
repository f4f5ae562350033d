/*
 * Shows a list of colleagues handed in through the intent and returns the one the user picks. The
 * list is read once in onCreate into mList, and both NearUserAdapter and the row click listener
 * use that object, so a row position indexes mList directly. Picking a row sets RESULT_OK with the
 * chosen bean and finishes. Back sets a custom result code before finishing, while the right
 * button only finishes.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.adapter.NearUserAdapter;
import com.zaldalio.gzk.customer.bean.CUserBean;

import java.util.List;

/**
 * The nearby colleagues of NearUserActivity ("CUSER_LIST") as a list. A row returns RESULT_OK
 * with "CUSER_BEAN"; "地图" goes back to the map; "返回" returns -100, which closes the map
 * screen too.
 */
public class NearUserListActivity extends BaseActivity implements View.OnClickListener {

	private List<CUserBean> mList;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_list);
		((TextView) findViewById(R.id.title)).setText("附近同事");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.rightBtn).setOnClickListener(this);

		// The caller must put the list under "CUSER_LIST"; the cast is unchecked, so a wrong
		// element type only shows when a row reads an item.
		mList = (List<CUserBean>) getIntent().getSerializableExtra("CUSER_LIST");
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new NearUserAdapter(this, mList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The chosen bean goes back in the result intent under "CUSER_BEAN".
				intent.putExtra("CUSER_BEAN", mList.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back) {
			// -100 differs from RESULT_OK (-1) and RESULT_CANCELED (0); the right button sets no
			// result, so the caller receives RESULT_CANCELED.
			setResult(-100);
		}
		finish();
	}
}
