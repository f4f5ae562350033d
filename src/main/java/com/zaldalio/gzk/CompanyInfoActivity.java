/*
 * Shows the company details carried in the NodeBean passed under the NODE_BEAN extra as a
 * read-only list, and closes at once when that extra is missing. onCreate turns eleven fields of
 * the bean into rows of icon, label and value in a fixed order and hands them to
 * CompanyInfoAdapter for the ListView. The only interaction is the back button, which finishes the
 * screen.
 */
package com.zaldalio.gzk;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.CompanyInfoAdapter;
import com.zaldalio.gzk.bean.CompanyInfoBean;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业信息
 */
public class CompanyInfoActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_info);
		NodeBean nodeBean = (NodeBean) getIntent().getSerializableExtra(
				"NODE_BEAN");
		// Returning before initHead means a missing bean leaves nothing wired up; the screen just
		// closes.
		if (nodeBean == null) {
			finish();
			return;
		}
		initHead();
		// Rows appear in the order they are added here, so reordering the blocks below reorders
		// the screen.
		List<CompanyInfoBean> infoList = new ArrayList<CompanyInfoBean>();

		CompanyInfoBean companyInfoBean1 = new CompanyInfoBean();
		companyInfoBean1.iconId = R.drawable.company;
		companyInfoBean1.subject = getString(R.string.full_name);
		// Bean values are passed on as they are, so a null field reaches the adapter as null
		// content.
		companyInfoBean1.content = nodeBean.full_name;
		infoList.add(companyInfoBean1);
		
		CompanyInfoBean companyInfoBean2 = new CompanyInfoBean();
		// The full name and short name rows share one icon; only the label tells them apart.
		companyInfoBean2.iconId = R.drawable.company;
		companyInfoBean2.subject = getString(R.string.short_name);
		companyInfoBean2.content = nodeBean.short_name;
		infoList.add(companyInfoBean2);
		
		CompanyInfoBean companyInfoBean3 = new CompanyInfoBean();
		companyInfoBean3.iconId = R.drawable.country;
		companyInfoBean3.subject = getString(R.string.country);
		companyInfoBean3.content = nodeBean.country;
		infoList.add(companyInfoBean3);
		
		CompanyInfoBean companyInfoBean4 = new CompanyInfoBean();
		companyInfoBean4.iconId = R.drawable.province;
		companyInfoBean4.subject = getString(R.string.province);
		companyInfoBean4.content = nodeBean.province;
		infoList.add(companyInfoBean4);
		
		CompanyInfoBean companyInfoBean5 = new CompanyInfoBean();
		companyInfoBean5.iconId = R.drawable.city;
		companyInfoBean5.subject = getString(R.string.city);
		companyInfoBean5.content = nodeBean.city;
		infoList.add(companyInfoBean5);
		
		CompanyInfoBean companyInfoBean6 = new CompanyInfoBean();
		companyInfoBean6.iconId = R.drawable.cphone;
		companyInfoBean6.subject = getString(R.string.phone);
		companyInfoBean6.content = nodeBean.phone;
		infoList.add(companyInfoBean6);
		
		CompanyInfoBean companyInfoBean7 = new CompanyInfoBean();
		companyInfoBean7.iconId = R.drawable.fax;
		companyInfoBean7.subject = getString(R.string.fax);
		companyInfoBean7.content = nodeBean.fax;
		infoList.add(companyInfoBean7);
		
		CompanyInfoBean companyInfoBean8 = new CompanyInfoBean();
		companyInfoBean8.iconId = R.drawable.cemail;
		companyInfoBean8.subject = getString(R.string.email);
		companyInfoBean8.content = nodeBean.company_email;
		infoList.add(companyInfoBean8);
		
		CompanyInfoBean companyInfoBean9 = new CompanyInfoBean();
		companyInfoBean9.iconId = R.drawable.postcode;
		companyInfoBean9.subject = getString(R.string.postcode);
		companyInfoBean9.content = nodeBean.postcode;
		infoList.add(companyInfoBean9);
		
		CompanyInfoBean companyInfoBean10 = new CompanyInfoBean();
		companyInfoBean10.iconId = R.drawable.address;
		companyInfoBean10.subject = getString(R.string.address);
		companyInfoBean10.content = nodeBean.address;
		infoList.add(companyInfoBean10);
		
		CompanyInfoBean companyInfoBean11 = new CompanyInfoBean();
		companyInfoBean11.iconId = R.drawable.web;
		companyInfoBean11.subject = getString(R.string.url);
		companyInfoBean11.content = nodeBean.url;
		infoList.add(companyInfoBean11);
		
		// The list is built once in onCreate and is not refreshed afterwards.
		CompanyInfoAdapter mAdapter = new CompanyInfoAdapter(this, infoList);
		ListView mListView = (ListView) findViewById(R.id.my_list);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Sets the screen title and routes the back button to onClick.
	 */
	private void initHead() {
		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.enterprise_information));
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * Only the back button is registered here, so any other id falls to the empty default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
