/*
 * Shows the members of the department being edited in a grid, taken from the shared department
 * state; tapping a member opens their user info. Members returned from another screen under
 * request code 0 are recorded in the shared add/delete lists and appended to the grid. Leaving
 * through either back path always reports RESULT_OK.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.DepartmentMemberAdapter;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.List;

public class DepartmentMemberActivity extends BaseActivity implements View.OnClickListener{
	
	private DepartmentMemberAdapter mAdapter;
	private List<NodeBean> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_member);
		
		initHead();
		
		GridView mGridView = (GridView)findViewById(R.id.member_list);
		
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mList = GDepartmentList.getInstance().getDepartBean().beanList;
		mAdapter = new DepartmentMemberAdapter(this, mList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores positions at or past the list size, e.g. position 3 when there are 3
				// members.
				if(position >= mList.size()){
					return;
				}
				
				NodeBean bean = mList.get(position);
				
				Intent intent = new Intent(DepartmentMemberActivity.this, UserInfoActivity.class);
				intent.putExtra("NODE_BEAN", bean);
				startActivity(intent);
			}
		});
	}
	
	private void initHead(){
		((TextView) findViewById(R.id.title)).setText(getString(R.string.set_department_member));
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult();
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK){
			return;
		}
		
		switch (requestCode) {
		case 0:
			//添加成员
			List<NodeBean> beans = (List<NodeBean>) data.getSerializableExtra("NODE_BEAN_LIST");
			// Each returned bean first goes through addList to update the pending add/delete
			// lists, then the whole batch is appended to the grid.
			if(beans != null){
				for (NodeBean nodeBean : beans) {
					addList(nodeBean);
				}
				
				mList.addAll(beans);
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	
	private void addList(NodeBean bean){
		List<NodeBean> addList = GDepartmentList.getInstance().addList;
		List<NodeBean> deleteList = GDepartmentList.getInstance().deleteList;
		
		// A member still pending deletion is taken off the delete list instead of being added, so
		// a delete followed by a re-add cancels out; beans match by getId.
		for (NodeBean nodeBean : deleteList) {
			if(nodeBean.getId() == bean.getId()){
				deleteList.remove(nodeBean);
				// Returning right after the remove stops the loop before it iterates the modified
				// list.
				return;
			}
		}
		
		addList.add(bean);
	}
	
	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}
	
	/**
	 * Both back paths send RESULT_OK with no data, so the caller gets no sign of whether anything
	 * changed.
	 */
	private void setResult(){
		setResult(RESULT_OK);
	}
}
