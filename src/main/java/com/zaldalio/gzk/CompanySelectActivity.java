/*
 * Reads the list of companies the user administers from GInfo once and shows each short name in a
 * ListView. A row's position indexes mList directly, so a tap takes the company id from the same
 * index. That id is stored as activeCid before the Class passed in SCREEN is launched, and the
 * picker then closes.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the companies the user administers; the one tapped becomes the active company and the
 * screen named in the SCREEN extra (add employee, department management) opens for it.
 */
public class CompanySelectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept as a field so the click handler indexes the same list the names were built from; the
	 * rows follow its order.
	 */
	private List<LoginCompanyUserInfo> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_select);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("选择公司");
		findViewById(R.id.back).setOnClickListener(this);

		mList = GInfo.getInstance().getCompanyListIsAdmin();
		List<String> names = new ArrayList<String>();
		for (LoginCompanyUserInfo info : mList) {
			names.add(info.m_short_name);
		}
		ListView listView = (ListView) findViewById(R.id.company_list);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_company, R.id.company_text, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GInfo.getInstance().activeCid = mList.get(position).m_cid;
				// The caller must put a Class in the SCREEN extra. activeCid is set first, so the
				// opened screen already sees the chosen company.
				startActivity(new Intent(CompanySelectActivity.this, (Class<?>) getIntent().getSerializableExtra("SCREEN")));
				// Finishing here means Back from the opened screen skips the picker.
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
}
