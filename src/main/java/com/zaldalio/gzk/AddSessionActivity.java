/*
 * Lets the user pick contacts from a tree list or a text search and then, depending on the "from"
 * extra, starts a chat, creates a group session, adds people to an existing session, forwards an
 * item, or returns the picks to the caller. Picks live in mCheckList (ordered, shown as avatars)
 * and in mCheckMap keyed by user id, which both list adapters read to draw check marks.
 * mMemberCheckMap marks ids that are shown checked but ignore taps. addCheckedItem and
 * removeCheckedItem keep these structures, the avatar strip and the confirm button in step. The
 * confirm button routes through doRightBtn to a network request or straight to startChatActivity,
 * which always finishes this screen.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.AvatarAdapter;
import com.zaldalio.gzk.adapter.ContactAdapter;
import com.zaldalio.gzk.adapter.SearchContactAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.SessionMemberList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient.ExcuteFinish;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionCreateRsp;
import com.zaldalio.gzk.pb.bean.SessionMemberChgRsp;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter.OnTreeNodeClickListener;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.SoftKeyboardUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AddSessionActivity extends BaseActivity implements OnClickListener {

	private ListView mContactListView;
	private SearchContactAdapter mSearchAdapter;
	private ContactAdapter mContactAdapter;
	private List<NodeBean> mList;
	private EditText mSearchEditText;
	private ListView mSearchListView;
	private TextWatcher mTextWatcher;

	/**
	 * Holds the search results; it is refilled on each text change and is the list the search
	 * adapter shows.
	 */
	private ArrayList<NodeBean> mKeyList = new ArrayList<NodeBean>();
	private ArrayList<NodeBean> mCheckList = new ArrayList<NodeBean>(); // 选中的人
	private String mFrom;
	private Button mRightBtn;
	private HorizontalListView avatarList;
	private LinearLayout listLayout;
	private AvatarAdapter mAvatarAdapter;
	/**
	 * Unchecking stores false rather than removing the key, so the click handlers treat a missing
	 * key and false alike as unchecked.
	 */
	private Map<Integer, Boolean> mCheckMap = new HashMap<Integer, Boolean>();
	/**
	 * Its size feeds getCheckedSize, so every locked id, including the user's own, counts toward
	 * the chat size.
	 */
	private Map<Integer, Boolean> mMemberCheckMap = new HashMap<Integer, Boolean>(); // 只显示不可以点


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_session);

		// The "from" extra picks the mode; the isFrom helpers compare it with fixed strings, and a
		// missing extra falls through to the plain new-session mode.
		mFrom = getIntent().getStringExtra("from");
		initHead();
		// initDatas must run before initViews because the contact adapter is built from mList and
		// both maps.
		initDatas();
		initViews();
	}

	private void initHead() {
		TextView mTitle = (TextView) findViewById(R.id.title);
		if (isFromAddDepartmentActivity()) {
			mTitle.setText(getString(R.string.set_department_head));
		} else if (isFromDepartmentMemberActivity()) {
			mTitle.setText(getString(R.string.select_department_members));
		} else {
			mTitle.setText(getString(R.string.initiate_session));
		}
		findViewById(R.id.back).setVisibility(View.VISIBLE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
		mRightBtn = (Button) findViewById(R.id.rightBtn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(getString(R.string.confirm));
		// Stays disabled until at least one contact is picked.
		mRightBtn.setEnabled(false);
		mRightBtn.setOnClickListener(this);
	}

	private void initDatas() {
		// Both department modes limit the contacts to the active company id; the other modes use
		// the full contact list.
		if (isFromDepartmentMemberActivity() || isFromAddDepartmentActivity()) {
			int activeCid = GInfo.getInstance().activeCid;
			mList = ContactList.getInstance().getNodeListByCid(activeCid);
		} else {
			mList = ContactList.getInstance().getNodeList();
		}
		// In department member mode the department's current members start checked and locked, and
		// the user's own id is not locked, so their own entry can be picked.
		if (isFromDepartmentMemberActivity()) {
			List<NodeBean> beanList = GDepartmentList.getInstance().getDepartBean().beanList;
			if (beanList != null) {
				for (NodeBean bean : beanList) {
					mCheckMap.put(bean.user_id, true);
					mMemberCheckMap.put(bean.user_id, true);
				}
			}
		} else {
			if (isFromChatDetailActivity()) {
				List<NodeBean> memberList = SessionMemberList.getInstance().getMemberList();
				if (memberList != null) {
					for (NodeBean bean : memberList) {
						mCheckMap.put(bean.user_id, true);
						mMemberCheckMap.put(bean.user_id, true);
					}
				}
			}
			// Every non-department mode locks the user's own id so it cannot be picked;
			// addSelfCheckList adds it back when a chat opens.
			int uid = GInfo.getInstance().uid;
			mMemberCheckMap.put(uid, true);
			mCheckMap.put(uid, true);
		}
	}

	private void addCheckedItem(NodeBean bean) {
		mCheckMap.put(bean.user_id, true);
		addItem(bean, false);

		// Width of one avatar: 54dp until an avatar view exists, then the measured width of the
		// first one.
		int chileWidth = DisplayUtil.dpTpPx(54);
		if (avatarList.getChildCount() > 0) {
			View childAt = avatarList.getChildAt(0);
			chileWidth = childAt.getMeasuredWidth();
		}
		// Example: with 54dp avatars, three picks give 162dp; five give 270dp, which scrolls the
		// strip to 270dp but caps its visible width at 250dp.
		int w = chileWidth * mCheckList.size();
		avatarList.scrollTo(w);
		if (w > DisplayUtil.dpTpPx(250)) {
			w = DisplayUtil.dpTpPx(250);
		}
		listLayout.setVisibility(View.VISIBLE);
		listLayout.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));

		mAvatarAdapter.notifyDataSetChanged();
		mContactAdapter.notifyDataSetChanged();
		mRightBtn.setEnabled(true);
		mRightBtn.setText(getString(R.string.confirm) + "(" + mCheckList.size() + ")");
	}

	/**
	 * Matches by user id, not by object, and stops after the first match, so the list is changed
	 * once and iteration ends right after it.
	 */
	private void removeItem(NodeBean bean) {
		Iterator<NodeBean> iterator = mCheckList.iterator();
		while (iterator.hasNext()) {
			NodeBean next = iterator.next();
			if (next.user_id == bean.user_id) {
				mCheckList.remove(next);
				break;
			}
		}
	}

	/**
	 * Skips a bean whose user id is already in mCheckList, so the list holds no duplicates;
	 * isFirst puts the bean at the front, as done for the user themself and for existing session
	 * members.
	 */
	private void addItem(NodeBean bean, boolean isFirst) {
		Iterator<NodeBean> iterator = mCheckList.iterator();
		while (iterator.hasNext()) {
			NodeBean next = iterator.next();
			if (next.user_id == bean.user_id) {
				return;
			}
		}
		if (isFirst) {
			mCheckList.add(0, bean);
		} else {
			mCheckList.add(bean);
		}
	}

	private void removeCheckedItem(NodeBean bean) {
		mCheckMap.put(bean.user_id, false);
		removeItem(bean);

		// The avatar adapter has not been notified yet, so child 0 still exists here and gives the
		// avatar width.
		if (mCheckList.size() > 0) {
			int chileWidth = avatarList.getChildAt(0).getMeasuredWidth();
			int w = chileWidth * mCheckList.size();
			if (w > DisplayUtil.dpTpPx(250)) {
				w = DisplayUtil.dpTpPx(250);
			}
			listLayout.setVisibility(View.VISIBLE);
			listLayout.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));
		} else {
			// With nothing picked the strip is hidden and the button disabled again, matching the
			// starting state.
			listLayout.setVisibility(View.GONE);
		}
		mAvatarAdapter.notifyDataSetChanged();
		mContactAdapter.notifyDataSetChanged();
		if (mCheckList.size() > 0) {
			mRightBtn.setEnabled(true);
			mRightBtn.setText(getString(R.string.confirm) + "(" + mCheckList.size() + ")");
		} else {
			mRightBtn.setEnabled(false);
			mRightBtn.setText(getString(R.string.confirm));
		}
	}

	private void initSearchView() {
		mSearchListView = (ListView) findViewById(R.id.search_list);
		mSearchListView.setVisibility(View.GONE);
		mSearchAdapter = new SearchContactAdapter(this);
		mSearchAdapter.setList(mKeyList);
		mSearchAdapter.setCheckMap(mCheckMap);
		mSearchAdapter.setMemberCheckMap(mMemberCheckMap);
		// In set-head mode the check boxes are hidden because one tap picks the head and closes
		// the screen.
		if (isFromAddDepartmentActivity()) {
			mSearchAdapter.setShowCheck(false);
		}
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NodeBean bean = mKeyList.get(position);
				if (isFromAddDepartmentActivity()) {
					setDepartmentManager(bean);
				} else {
					// Locked ids ignore the tap; a hit that is already checked stays checked,
					// whereas a tree tap toggles.
					Boolean isMember = mMemberCheckMap.get(bean.user_id);
					if (isMember != null && isMember) {
						return;
					}
					if (mCheckMap.get(bean.user_id) == null || !mCheckMap.get(bean.user_id)) {
						addCheckedItem(bean);
					}
					// Clearing the text fires afterTextChanged with an empty string, which also
					// swaps the lists back.
					mSearchEditText.setText("");
					SoftKeyboardUtil.hideSoftKeyboard(mSearchEditText);
					mSearchListView.setVisibility(View.GONE);
					mContactListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initContactView() {
		mContactListView = (ListView) findViewById(R.id.contact_list);

		try {
			// showChoice is 0 in both department modes and when the user has exactly one company,
			// otherwise 1; what it changes is up to ContactAdapter.
			int showChoice = 0;
			if (!isFromDepartmentMemberActivity() && !isFromAddDepartmentActivity()) {
				int companySize = GInfo.getInstance().getCompanyList().size();
				showChoice = companySize == 1 ? 0 : 1;
			}
			mContactAdapter = new ContactAdapter(mContactListView, this, mList, showChoice);
			mContactAdapter.setCheckMap(mCheckMap);
			mContactAdapter.setMemberCheckMap(mMemberCheckMap);
			if (isFromAddDepartmentActivity()) {
				mContactAdapter.setShowCheck(false);
			}
			mContactAdapter.setOnTreeNodeClickListener(new OnTreeNodeClickListener() {
				@Override
				public void onClick(Node node, int position) {
					// Only leaf nodes of type 2 react; taps on other nodes do nothing here.
					if (node.isLeaf()) {
						// type 2: user node
						if (node.getType() == 2) {
							NodeBean bean = node.toNodeBean();
							if (isFromAddDepartmentActivity()) {
								setDepartmentManager(bean);
							} else {
								Boolean isMember = mMemberCheckMap.get(bean.user_id);
								if (isMember != null && isMember) {
									return;
								}
								// A tap here toggles: an unchecked user is added, a checked one
								// removed.
								if (mCheckMap.get(bean.user_id) == null || !mCheckMap.get(bean.user_id)) {
									addCheckedItem(bean);
								} else {
									removeCheckedItem(bean);
								}
							}
						}
					}
				}
			});
		} catch (Exception e) {
		}
		mContactListView.setAdapter(mContactAdapter);
	}

	private void initAvatarView() {
		avatarList = (HorizontalListView) findViewById(R.id.avatar_list);
		mAvatarAdapter = new AvatarAdapter(this, mCheckList);
		avatarList.setAdapter(mAvatarAdapter);
		avatarList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an avatar unchecks that person, the same as tapping them again in the
				// tree.
				removeCheckedItem(mCheckList.get(position));
			}
		});
	}

	private void initViews() {
		// The search item listener reads mSearchEditText, assigned below; it is only read when an
		// item is tapped, after initViews has finished.
		initContactView();
		initSearchView();
		initAvatarView();

		mSearchEditText = (EditText) findViewById(R.id.search_edit);
		mSearchEditText.addTextChangedListener(mTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text shows the tree again without touching mKeyList.
				if (TextUtils.isEmpty(s.toString())) {
					mContactListView.setVisibility(View.VISIBLE);
					mSearchListView.setVisibility(View.GONE);
				} else {
					mKeyList.clear();
					if (mList != null) {
						for (NodeBean bean : mList) {
							// A query of only spaces is not empty, so the search list is shown but
							// stays empty because the trimmed query is empty.
							if (!TextUtils.isEmpty(s.toString().trim())
									&& bean.type == 2) {
								// Case-insensitive substring match of the trimmed query against
								// user_search_string, for user nodes (type 2) only.
								if (bean.user_search_string != null
										&& bean.user_search_string.toLowerCase().contains(s.toString().toLowerCase().trim())) {
									mKeyList.add(bean);
								}
							}
						}
					}
					mSearchListView.setVisibility(View.VISIBLE);
					mContactListView.setVisibility(View.GONE);
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		});

		listLayout = (LinearLayout) findViewById(R.id.list_layout);
		// Zero width keeps the avatar strip collapsed until the first pick sets it.
		listLayout.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
		// Set-head mode has no confirm step; a pick returns at once.
		if (isFromAddDepartmentActivity()) {
			mRightBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			MobclickAgent.onEvent(this, "发起会话_确定");
			doRightBtn();
			break;
		default:
			break;
		}
	}

	private void doRightBtn() {
		// From chat details, sessionType 1 goes through addSession, building a new session from
		// the old members plus the picks; any other type adds the picks to the current session.
		if (isFromChatDetailActivity()) {
			if (SessionMemberList.getInstance().sessionType == 1) {
				addSession();
			} else {
				addUser();
			}
		} else if (isFromForward()) {
			startForwardActivity();
		} else if (isFromDepartmentMemberActivity()) {
			Intent i = new Intent();
			// Locked existing members are not in mCheckList, so only the new picks go back to the
			// caller.
			i.putExtra("NODE_BEAN_LIST", mCheckList);
			setResult(RESULT_OK, i);
			finish();
		} else {
			addSession();
		}
	}

	private void startForwardActivity() {
		Intent intent = new Intent(this, ForwardDialogActivity.class);
		intent.putExtra("FORWARD_BEAN", getIntent().getSerializableExtra("FORWARD_BEAN"));
		// Request code 0 is matched in onActivityResult, which continues with addSession on
		// RESULT_OK.
		startActivityForResult(intent, 0);
	}

	private void setDepartmentManager(NodeBean bean) {
		// Sends the single tapped bean back as NODE_BEAN and closes; no confirm button is
		// involved.
		Intent i = new Intent(this, AddDepartmentActivity.class);
		i.putExtra("NODE_BEAN", bean);
		setResult(RESULT_OK, i);
		finish();
	}

	private int getCheckedSize() {
		// Counts picks plus locked ids. Example, new chat: own id locked (1) plus one pick gives
		// 2, a one-to-one chat; a second pick gives 3 and a group session request.
		return mCheckList.size() + mMemberCheckMap.size();
	}

	private boolean isPartChat() {
		return getCheckedSize() <= 2;
	}

	private void addSession() {
		// The one-to-one path uses session id 0 and chat type 1 with no server call.
		if (isPartChat()) { // 发起会话
			startChatActivity(0, 1);
			return;
		}
		if (isFromChatDetailActivity()) {
			// Prepends the existing session members except self to mCheckList so the request
			// carries everyone; removeCheckList takes them out again on failure, leaving only the
			// user's picks.
			addCheckList();
		}
		final Dialog progressDialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.adding_session), false);
		progressDialog.show();
		int uid = GInfo.getInstance().uid;
		// uids hold the picked ids without the user's own, which is sent separately as uid; self
		// joins mCheckList only later in startChatActivity.
		int[] uids = new int[mCheckList.size()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = mCheckList.get(i).user_id;
		}
		RequestHelper.addSession(this, uid, uids, new ExcuteFinish() {
			@Override
			public void onFinished(Object o) {
				progressDialog.cancel();
				// A null response or a non-zero m_rcode counts as failure, the same as onFailed.
				SessionCreateRsp rsp = (SessionCreateRsp) o;
				if (rsp != null && rsp.m_rcode == 0) {
					int session_id = rsp.session_id;
					startChatActivity(session_id, 2);
				} else {
					if (isFromChatDetailActivity()) {
						removeCheckList();
					}
					ToastUtil.showToast(getString(R.string.adding_session_error));
				}
			}

			@Override
			public void onFailed() {
				progressDialog.cancel();
				if (isFromChatDetailActivity()) {
					removeCheckList();
				}
				ToastUtil.showToast(getString(R.string.adding_session_error));
			}
		});
	}

	private void addUser() {
		final Dialog progressDialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.loading), false);
		progressDialog.show();

		int uid = GInfo.getInstance().uid;
		int session = SessionMemberList.getInstance().sessionId;
		// Only the new picks are sent; existing members are not in mCheckList.
		int[] members = new int[mCheckList.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = mCheckList.get(i).user_id;
		}
		RequestHelper.changeSessionMember(this, uid, session, 1, members, new ExcuteFinish() {
			@Override
			public void onFinished(Object o) {
				progressDialog.cancel();
				SessionMemberChgRsp rsp = (SessionMemberChgRsp) o;
				if (rsp != null && rsp.m_rcode == 0) {
					int session_id = rsp.session_id;
					startChatActivity(session_id, 2);
				} else {
					ToastUtil.showToast(getString(R.string.add_employee_error));
				}
			}

			@Override
			public void onFailed() {
				progressDialog.cancel();
				ToastUtil.showToast(getString(R.string.add_employee_error));
			}
		});
	}

	private void startChatActivity(int session_id, int chatType) {
		if (isFromChatDetailActivity()) { // 加人
			// For sessionType 2 the picks are added to the shared member list and RESULT_OK is
			// set, without opening a new chat.
			if (SessionMemberList.getInstance().sessionType == 2) {
				if (mCheckList.size() > 0) {
					SessionMemberList.getInstance().addNode(mCheckList);
					setResult(RESULT_OK);
				}
			} else {
				int uid = GInfo.getInstance().uid;
				// Self goes to the front of mCheckList (skipped if already there) so ChatBean gets
				// every participant.
				addSelfCheckList(uid);
				Intent i = new Intent(this, ChatActivity.class);
				i.putExtra("CHAT_BEAN", new ChatBean(session_id, chatType, uid, mCheckList));
				startActivity(i);
			}
		} else {
			int uid = GInfo.getInstance().uid;
			addSelfCheckList(uid);
			Intent i = new Intent(this, ChatActivity.class);
			i.putExtra("CHAT_BEAN", new ChatBean(session_id, chatType, uid, mCheckList));
			// In forward mode the forwarded item is passed on to the chat, and RESULT_OK goes back
			// to the screen that started this one.
			if (isFromForward()) {
				i.putExtra("FORWARD_BEAN", getIntent().getSerializableExtra("FORWARD_BEAN"));
				setResult(RESULT_OK);
			}
			startActivity(i);
		}
		// Every path closes this screen, including the sessionType 2 path that sets no result when
		// nothing was picked.
		finish();
	}

	private void addCheckList() {
		List<NodeBean> memberList = SessionMemberList.getInstance().getMemberList();
		// Uses the same member list as initDatas; the user's own id is skipped since self is added
		// separately.
		Iterator<NodeBean> iterator = memberList.iterator();
		while (iterator.hasNext()) {
			NodeBean next = iterator.next();
			if (next.user_id != GInfo.getInstance().uid) {
				addItem(next, true);
			}
		}
	}

	private void removeCheckList() {
		List<NodeBean> memberList = SessionMemberList.getInstance().getMemberList();
		for (NodeBean bean : memberList) {
			if (bean.user_id != GInfo.getInstance().uid) {
				removeItem(bean);
			}
		}
	}

	private void addSelfCheckList(int uid) {
		// Looks the user up in the contact list by id; addItem then skips it if that id is already
		// present.
		addItem(ContactList.getInstance().getNodeBeanByUid(uid), true);
	}

	private boolean isFromDepartmentMemberActivity() {
		return mFrom != null && mFrom.equals("DepartmentMemberActivity");
	}

	private boolean isFromAddDepartmentActivity() {
		return mFrom != null && mFrom.equals("AddDepartmentActivity");
	}

	private boolean isFromChatDetailActivity() {
		return mFrom != null && mFrom.equals("ChatDetailActivity");
	}

	private boolean isFromForward() {
		return mFrom != null && mFrom.equals("forward");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the forward dialog uses request code 0; its OK continues into addSession, so a
		// forward opens a one-to-one chat or creates a group session as in the plain mode.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			addSession();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
