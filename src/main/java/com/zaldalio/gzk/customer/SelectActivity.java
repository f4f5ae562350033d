/*
 * Shows a fixed list of options for the kind named by the SELECT extra and returns the one the
 * user taps. The options come from Constants.getSelectMap(), and the screen closes at once when
 * the kind has none. The adapter is given the current SELECT_VALUE so it can show the current
 * choice. A tap finishes with RESULT_OK, the kind and the chosen value.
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
import com.zaldalio.gzk.customer.adapter.SelectAdapter;
import com.zaldalio.gzk.global.Constants;

import java.util.List;

public class SelectActivity extends BaseActivity implements View.OnClickListener{
	private String mSelect;
	private SelectAdapter mAdapter;
	private List<String> mList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		mSelect=getIntent().getStringExtra("SELECT");
		initHead();
		ListView listView=(ListView) findViewById(R.id.my_list);
		// A kind with no entry in the map makes the screen close without a result, before the
		// adapter is set up.
		mList=Constants.getSelectMap().get(mSelect);
		if(mList==null){
			finish();
			return ;
		}
		String value=getIntent().getStringExtra("SELECT_VALUE");
		mAdapter=new SelectAdapter(this, mList);
		mAdapter.setValue(value);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				String str=mList.get(position);
				// A null option is ignored, and the screen stays open.
				if(str!=null)
					setResult(str);
			}
		});
	}
	
	private void initHead(){
		((TextView)findViewById(R.id.title)).setText(mSelect);
		findViewById(R.id.back).setOnClickListener(this);
		Button right=(Button) findViewById(R.id.rightBtn);
		right.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		 case R.id.back:
			 finish();
			 break;
		}
	}
	
	
	/**
	 * Sends back both the kind and the chosen value, so a caller can use one handler for several
	 * selectors, then calls the framework's setResult and finishes.
	 */
	private void setResult(String select){
		Intent intent=new Intent();
		intent.putExtra("SELECT", mSelect);
		intent.putExtra("SELECT_VALUE", select);
		setResult(RESULT_OK, intent);
		finish();
	}

}
