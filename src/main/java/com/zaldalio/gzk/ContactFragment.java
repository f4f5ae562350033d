/*
 * Shows the contact tree in a pull-to-refresh list with a search row on top and a title-bar button
 * whose action depends on whether the user is an admin. onCreate subscribes to the ContactList and
 * StatusList singletons, onCreateView builds the header, takes the node list from ContactList and
 * installs the adapter, and onDestroy unsubscribes. A pull starts a network fetch of the
 * organization and arms a 15-second handler timeout that posts
 * ContactList.notifyAllListeners(false); onContactChanged ends the spinner and cancels that
 * timeout. Tapping a member leaf opens its profile, and the admin menu routes through a company
 * choice before opening the invite or department screens.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ContactAdapter;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.zaldalio.gzk.widget.TitlePopup;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends AbstractFragment implements View.OnClickListener,
		ContactList.OnContactListener, PullToRefreshBase.OnRefreshListener, StatusList.OnStatusListener,
		TitlePopup.OnItemOnClickListener {

	private List<NodeBean> mList;
	private ContactAdapter mAdapter;
	protected PullToRefreshListView mRefreshList;
	private ImageView mRightBtn;
	private TitlePopup titlePopup;
	/**
	 * Holds only the refresh timeout; its callbacks are cleared in onRefresh, onContactChanged and
	 * onDestroy.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The title bar, hidden while the search screen is open and shown again in onActivityResult.
	 */
	private View headView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both subscriptions are removed in onDestroy; ContactList drives onContactChanged and
		// StatusList drives onStatusChanged.
		ContactList.getInstance().addListener(this);
		StatusList.getInstance().addListener(this);
	}

	private void initHead() {
		headView = rootView.findViewById(R.id.header_view);

		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText(getString(R.string.contact));

		rootView.findViewById(R.id.back).setVisibility(View.GONE);

		mRightBtn = (ImageView) rootView.findViewById(R.id.right);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setImageResource(R.drawable.btn_contact_selector);

		rootView.findViewById(R.id.rightLayout).setOnClickListener(this);

		// onItemClick identifies entries by comparing titles against the same string resources, so
		// a changed title here needs the matching change there.
		titlePopup = new TitlePopup(getActivity(), LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titlePopup.setItemOnClickListener(this);
		// Non-admins get a one-entry menu, but doRightBtn sends them straight to inviteFriends
		// without showing it.
		if (GInfo.getInstance().ifAdmin()) {
			titlePopup.addAction(new ActionItem(
					getString(R.string.add_employee), null));
			titlePopup.addAction(new ActionItem(getString(R.string.add_friend),
					null));
			titlePopup.addAction(new ActionItem(
					getString(R.string.department_manager), null));
		} else {
			titlePopup.addAction(new ActionItem(getString(R.string.add_friend),
					null));
		}
	}

	@Override
	public void onCreateView() {
		LogUtil.dout("start ContactFragment onCreateView");
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_contact, null);
		// initData must run before setAdapter, because the adapter is built from mList.
		initHead();
		initData();

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_search_header, null);
		headerView.findViewById(R.id.search_layout).setOnClickListener(this);

		mRefreshList = (PullToRefreshListView) rootView
				.findViewById(R.id.my_list);
		ListView listView = mRefreshList.getAdapterView();
		listView.setCacheColorHint(0);
		listView.setHeaderDividersEnabled(true);
		listView.setSelector(R.drawable.list_item_selector);
		listView.setDivider(getResources().getDrawable(R.color.line_color));
		listView.setDividerHeight(2);
		// addHeaderView is called before setAdapter, which older ListView versions require;
		// setAdapter also tells the adapter setHasHeadView(true).
		listView.addHeaderView(headerView);

		mRefreshList.setOnRefreshListener(this);

		mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
		mRefreshList.setPullLabel(getString(R.string.refresh_success));

		new EmptyView(getActivity(), mRefreshList,
				getString(R.string.no_contact)).addView();

		setAdapter();
		LogUtil.dout("after start ContactFragment onCreateView");
	}

	private void setAdapter() {
		try {
			// Exactly one company gives startLevel 0, so the adapter receives -1; any other count,
			// including zero or three, gives startLevel 1 and the adapter receives 0.
			boolean hasMultiCompany = GInfo.getInstance().getCompanyList()
					.size() == 1 ? false : true;
			int startLevel = 0;
			if (hasMultiCompany)
				startLevel = 1;
			mAdapter = new ContactAdapter(mRefreshList.getAdapterView(),
					getActivity(), mList, startLevel - 1);
			mAdapter.setHasHeadView(true);
			mAdapter.showStatus(true);
			mAdapter.setShowCheck(false);
			mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {

				@Override
				public void onClick(Node node, int position) {
					// type 2 is a member
					if (node.isLeaf() && node.getType() == 2) {
						NodeBean singleNodeBean = node.toNodeBean();
						startUserInfoActivity(singleNodeBean);
					}
				}
			});
		} catch (Exception e) {

		}

		mRefreshList.getAdapterView().setAdapter(mAdapter);
	}

	private void initData() {
		mList = ContactList.getInstance().getNodeList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightLayout:
			doRightBtn();
			break;

		case R.id.search_layout:
			// Request code 0 from startSearchMemberActivity is what onActivityResult checks before
			// showing the bar again.
			headView.setVisibility(View.GONE);
			MobclickAgent.onEvent(getActivity(), "联系人_搜索");
			startSearchMemberActivity();
			break;

		default:
			break;
		}
	}

	/**
	 * Admins get the popup anchored on the icon; everyone else opens the invite-friends screen
	 * directly.
	 */
	private void doRightBtn() {
		if (GInfo.getInstance().ifAdmin())
			titlePopup.show(mRightBtn);
		else
			inviteFriends();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0)
			headView.setVisibility(View.VISIBLE);
	}

	private void startSearchMemberActivity() {
		startActivityForResult(new Intent(getActivity(),
				SearchContactActivity.class), 0);
	}

	private void startUserInfoActivity(NodeBean node) {
		Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		intent.putExtra("NODE_BEAN", node);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribing stops the singletons from calling into a destroyed fragment, and clearing
		// the handler drops any pending 15-second timeout.
		ContactList.getInstance().removeListener(this);
		StatusList.getInstance().removeListener(this);
		mHandler.removeCallbacksAndMessages(null);

		if (mRefreshList != null) {
			mRefreshList.removeAllViews();
			mRefreshList = null;
		}
	}

	@Override
	public void onContactChanged(boolean first) {
		// Only the first notification rebuilds the adapter; later ones (false) just stop the
		// refresh spinner.
		if (first) {
			setAdapter();
		}
		mRefreshList.onRefreshComplete();
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRefresh() {
		// The request returns asynchronously; its result comes back through onContactChanged.
		ContactList.getInstance().postGetOgnizationInfoFromNetRequest();
		mHandler.removeCallbacksAndMessages(null);
		// Any earlier timeout is removed first, so repeated pulls keep a single one, firing 15 *
		// 1000 = 15000 ms after the latest pull.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ContactList.getInstance().notifyAllListeners(false);
			}
		}, 15 * 1000);
	}

	@Override
	public void onStatusChanged() {
		// Status changes can arrive before onCreateView has built the adapter, hence the null
		// check.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void startForAdminCompany(Class<?> screen) {
		ArrayList<LoginCompanyUserInfo> adminCompanys = GInfo.getInstance()
				.getCompanyListIsAdmin();
		if (adminCompanys != null && adminCompanys.size() > 0) {
			if (adminCompanys.size() == 1) {
				// With one admin company, it becomes the active company and the screen opens
				// directly. Several companies lead to a chooser, and none does nothing.
				GInfo.getInstance().activeCid = adminCompanys.get(0).m_cid;
				startActivity(new Intent(getActivity(), screen));
			} else {
				startCompanySelectActivity(screen);
			}
		}
	}

	private void startCompanySelectActivity(Class<?> screen) {
		// The target screen class travels as the SCREEN extra.
		startActivity(new Intent(getActivity(), CompanySelectActivity.class).putExtra("SCREEN", screen));
	}

	@Override
	public void onItemClick(ActionItem item, int position) {
		if (item.mTitle.equals(getString(R.string.add_employee))) {
			startForAdminCompany(InviteContactActivity.class);
		} else if (item.mTitle.equals(getString(R.string.add_friend))) {
			inviteFriends();
		} else if (item.mTitle.equals(getString(R.string.department_manager))) {
			startForAdminCompany(DepartmentManageActivity.class);
		}
	}

	private void inviteFriends() {
		startActivity(new Intent(getActivity(), InviteFriendsActivity.class));
	}
}
