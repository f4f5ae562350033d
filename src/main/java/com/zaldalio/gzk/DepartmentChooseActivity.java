/*
 * Lets the user pick departments for the member passed as the NODE_BEAN extra and saves the choice
 * on the server. initData seeds the checked state from the member's current department ids,
 * setAdapter shows that company's department tree, and taps on department nodes toggle entries
 * through addCheckedItem and removeCheckedItem, which keep mCheckMap, mCheckList and the confirm
 * label in step. Confirm sends the ids via RequestHelper.UpdateUserInfo behind a progress dialog;
 * only a response with m_rcode 0 hands the ids and a comma-joined name text back through setResult
 * and closes the screen.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.DepartmentAdapter;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.EmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DepartmentChooseActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listView;
	private NodeBean mBean;
	private Button mRightBtn;
	private DepartmentAdapter mAdapter;
	/**
	 * Keeps the order in which departments were checked; it supplies the count in the label, the
	 * ids sent and the result text.
	 */
	private ArrayList<NodeBean> mCheckList = new ArrayList<NodeBean>();
	/**
	 * Keyed by department id; true means checked, and a missing key or false means unchecked.
	 */
	private Map<Integer, Boolean> mCheckMap = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_choose);
		// initData must come first, since setAdapter reads mBean and the seeded check state.
		initData();
		initHead();
		initView();
	}

	private void initData() {
		mBean = (NodeBean) getIntent().getSerializableExtra("NODE_BEAN");
		if (mBean == null) {
			finish();
			return;
		}
		ArrayList<Integer> d_ids = mBean.user_belongs_deparmentids;
		if (d_ids == null) {
			return;
		}
		for (Integer id : d_ids) {
			// Id 0 is skipped; it is the value updateUserInfo sends when nothing is checked.
			if (id == 0) {
				continue;
			}
			// Ids that ContactList cannot resolve are dropped from both the map and the list.
			NodeBean bean = ContactList.getInstance().getNodeBeanByPid(id);
			if (bean != null) {
				mCheckMap.put(id, true);
				mCheckList.add(bean);
			}
		}
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.select_department));

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);

		mRightBtn = (Button) findViewById(R.id.rightBtn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(getString(R.string.confirm));
		// Stays disabled until the first toggle.
		mRightBtn.setEnabled(false);
		mRightBtn.setOnClickListener(this);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.my_list);
		setAdapter();
	}

	private void setAdapter() {
		try {
			List<NodeBean> list = ContactList.getInstance().getDepartmentList(
					mBean.user_cid);
			mAdapter = new DepartmentAdapter(listView, this, list);
			// The map is handed to the adapter, and each toggle updates it and then calls
			// notifyDataSetChanged to redraw the checks.
			mAdapter.setCheckMap(mCheckMap);
			mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {

				@Override
				public void onClick(Node node, int position) {
					NodeBean bean = node.toNodeBean();
					// type 1 is a department
					if (node.getType() == 1) {
						// Checks for null before unboxing, so a department never toggled counts as
						// unchecked.
						if (mCheckMap.get(bean.getId()) != null
								&& mCheckMap.get(bean.getId())) {
							removeCheckedItem(bean);
						} else {
							addCheckedItem(bean);
						}
					}
				}
			});
		} catch (Exception e) {

		}
		listView.setAdapter(mAdapter);

		EmptyView.addView(this, listView, getString(R.string.no_department));
	}

	private void removeCheckedItem(NodeBean bean) {
		mCheckMap.put(bean.getId(), false);
		mCheckList.remove(bean);
		mAdapter.notifyDataSetChanged();
		// The label carries the count, e.g. two checked gives the confirm text plus "(2)"; both
		// branches leave the button enabled, so confirming with none checked sends id 0.
		if (mCheckList.size() > 0) {
			mRightBtn.setEnabled(true);
			mRightBtn.setText(getString(R.string.confirm) + "("
					+ mCheckList.size() + ")");
		} else {
			mRightBtn.setEnabled(true);
			mRightBtn.setText(getString(R.string.confirm));
		}
	}

	private void addCheckedItem(NodeBean bean) {
		mCheckMap.put(bean.getId(), true);
		mCheckList.add(bean);
		mAdapter.notifyDataSetChanged();
		mRightBtn.setEnabled(true);
		mRightBtn.setText(getString(R.string.confirm) + "("
				+ mCheckList.size() + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			updateUserInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Overloads Activity.setResult; a null array leaves out DEPARTMENT_LIST, while DEPARTMENT_TEXT
	 * is always set.
	 */
	private void setResult(int[] d_ids) {
		Intent intent = new Intent();
		if (d_ids != null) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < d_ids.length; i++) {
				ids.add(d_ids[i]);
			}
			intent.putExtra("DEPARTMENT_LIST", ids);
		}
		intent.putExtra("DEPARTMENT_TEXT", getDepartmentText());
		setResult(RESULT_OK, intent);
	}

	/**
	 * Joins names in check order: A, B and C give "A,B,C", and an empty list gives "".
	 */
	private String getDepartmentText() {
		String text = "";
		for (int i = 0; i < mCheckList.size(); i++) {
			text += mCheckList.get(i).department_name;
			if (i != mCheckList.size() - 1) {
				text += ",";
			}
		}
		return text;
	}

	private void updateUserInfo() {
		final int user_id = mBean.user_id;
		final int user_cid = mBean.user_cid;
		final int[] department_ids;
		if (mCheckList != null && mCheckList.size() > 0) {
			department_ids = new int[mCheckList.size()];
			for (int i = 0; i < mCheckList.size(); i++) {
				department_ids[i] = mCheckList.get(i).department_id;
			}
		} else {
			// No checked department is sent as the single id 0.
			department_ids = new int[] { 0 };
		}
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
				getString(R.string.saving), false);
		dialog.show();
		RequestHelper.UpdateUserInfo(this, user_id, user_cid, null, null,
				null, department_ids, new ServerClient.ExcuteFinish() {

					@Override
					public void onFinished(Object result) {
						// The dialog is cancelled on success, error code and failure alike.
						dialog.cancel();
						UpdateUserInfoRsp rsp = (UpdateUserInfoRsp) result;
						if (rsp != null && rsp.m_rcode == 0) {
							// When nothing was checked, the returned list is [0] and the text is
							// empty.
							setResult(department_ids);
							finish();
						} else {
							ToastUtil.showToast(getString(R.string.change_department_error));
						}
					}

					@Override
					public void onFailed() {
						dialog.cancel();
						ToastUtil.showToast(getString(R.string.change_department_error));
					}
				});
	}
}
