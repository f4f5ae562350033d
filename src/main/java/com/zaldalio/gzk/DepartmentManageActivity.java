/*
 * Shows the active company's department tree in a list, with a header row for adding a top-level
 * department, and lets the user act on a tapped department through an option dialog. Tapping a
 * node opens the dialog with that node's name as title. The dialog's choices go either to the
 * add/edit screen with action code 1 (add sub-department) or 2 (edit), or to a server delete
 * request. The header row opens the same screen with action 0 and no node. The list is rebuilt
 * from the shared contact list after a successful delete and on every change that list reports.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ContactAdapter;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UpdateDeptRsp;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.OptionListDialog;

import java.util.ArrayList;
import java.util.List;

public class DepartmentManageActivity extends BaseActivity implements View.OnClickListener,
		ContactList.OnContactListener {

	private ListView listView;
	private ContactAdapter mAdapter;
	/**
	 * Built once in initDialog and reused for every tapped node; the node is passed in as the
	 * dialog's bean and handed back in its click callback.
	 */
	private OptionListDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_manage);

		initHead();
		initView();
		initDialog();

		// Paired with removeListener in onDestroy; while registered, every contact change calls
		// setAdapter on this activity.
		ContactList.getInstance().addListener(this);
	}

	private void initHead() {
		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.department_manager));
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void initView() {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.layout_department_header, null);
		headView.findViewById(R.id.add_department_layout)
				.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.my_list);
		// Added before the first setAdapter call, since older ListView versions require header
		// views to be added before an adapter is set.
		listView.addHeaderView(headView);

		setAdapter();
	}

	private void initDialog() {
		mDialog = new OptionListDialog();
		ArrayList<String> list = new ArrayList<String>();

		list.add(getString(R.string.add_sub_department));
		list.add(getString(R.string.edit));
		list.add(getString(R.string.delete));
		// The order of these strings fixes the indexes 0, 1 and 2 used by the switch below; cancel
		// is index 3 and has no case, so it does nothing there.
		list.add(getString(R.string.cancel));

		mDialog.createDialog(this, list);

		mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {

			@Override
			public void onClick(Object bean, int which) {
				NodeBean beanNode = (NodeBean) bean;

				// Dialog index 0 maps to action 1 and index 1 to action 2, so the action code sent
				// to the add screen is one more than the index.
				switch (which) {
				case 0:// 添加子部门
					startAddDepartmentActivity(beanNode, 1);
					break;
				case 1:// 编辑
					startAddDepartmentActivity(beanNode, 2);
					break;
				case 2:// 删除
					deleteDepartmentInfo(beanNode);
					break;
				}
			}
		});
	}

	private void setAdapter() {
		try{
			// Builds a fresh adapter from the department list of whichever company is active at
			// call time; called on create, after a delete and on each contact change.
			int cid = GInfo.getInstance().activeCid;
			List<NodeBean> treeModels = ContactList.getInstance().getDepartmentList(cid);
			mAdapter = new ContactAdapter(listView, this, treeModels);
			mAdapter.setHasHeadView(true);
			mAdapter.showStatus(true);
			mAdapter.setShowCheck(false);
			mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
	
				@Override
				public void onClick(Node node, int position) {
					NodeBean bean = node.toNodeBean();
					mDialog.setTitle(bean.department_name, bean);
					mDialog.show();
				}
			});
		}catch(Exception e){
			
		}

		listView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_department_layout:// 添加部门

			startAddDepartmentActivity(null, 0);
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void startAddDepartmentActivity(NodeBean bean, int action) {
		// Shared department state is cleared first, so the add screen sees only the node and
		// action set on the next line; a null bean goes with action 0.
		GDepartmentList.clear();
		Intent intent = new Intent(this, AddDepartmentActivity.class);
		GDepartmentList.getInstance().toDepartmentBean(bean, action);
		startActivity(intent);
	}

	private void deleteDepartmentInfo(NodeBean node) {
		int user_id = GInfo.getInstance().uid;
		int department_id = node.department_id;
		int company_id = GInfo.getInstance().activeCid;
		// Not cancelable, so it stays up until one of the two callbacks cancels it.
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
				getString(R.string.deleting), false);
		dialog.show();

		// action 2: delete department
		RequestHelper.updateDepartmentInfo(this, user_id, department_id,
				company_id, null, 0, 0, null, null,
				2, new ServerClient.ExcuteFinish() {

					@Override
					public void onFailed() {
						dialog.cancel();
						ToastUtil.showToast(getString(R.string.delete_error));
					}

					@Override
					public void onFinished(Object respond) {
						dialog.cancel();

						UpdateDeptRsp rep = (UpdateDeptRsp) respond;
						// A null response or any non-zero m_rcode counts as failure; only code 0
						// reloads the list.
						if (rep != null && (rep.m_rcode == 0)) {
							ToastUtil.showToast(getString(R.string.delete_success));
							setAdapter();
						} else {
							ToastUtil
									.showToast(getString(R.string.delete_error));
						}
					}
				});
	}

	@Override
	public void onContactChanged(boolean isSuccess) {
		setAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ContactList.getInstance().removeListener(this);
	}

}
