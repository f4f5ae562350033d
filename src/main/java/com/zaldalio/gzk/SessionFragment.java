/*
 * Shows the message tab's list of recent sessions, behind a search header row. onCreateView builds
 * the views and then loads sessions from the local database, either directly or after a
 * first-initialisation request. The database callback merges the results into sessionList, sorts
 * them and refreshes the adapter. It then triggers network refreshes and, when asked to, opens the
 * forward-choice screen. sessionList is the same instance held by GSessionList and the adapter.
 * Contact-change and connection-status callbacks, registered in onCreate and removed in onDestroy,
 * keep the header icon and the status subtitle current.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.SessionAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.PBCallback;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.GetLatestSessionMsgRsp;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.widget.EmptyView;
import com.zaldalio.gzk.widget.SessionPopupView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionFragment extends AbstractFragment implements View.OnClickListener, ContactList.OnContactListener, PBCallback.OnConnectListener {

	private ListView listView;
	private TextView title, subTitle;
	private ProgressBar progressBar;
	private View headView;

	/**
	 * One list instance shared with GSessionList and the adapter, so it is only mutated in place
	 * (addAll, add, sort, clear), never reassigned.
	 */
	private List<SessionData> sessionList = new ArrayList<SessionData>();
	private SessionAdapter adatper;

	/**
	 * Read from the activity intent's "FROM" extra; the value "ForwardChoiceActivity" makes a
	 * successful database load go on to open ForwardChoiceActivity.
	 */
	private String from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both registrations are undone in onDestroy.
		ContactList.getInstance().addListener(this);
		PBCallback.setConnectListener(this);
	}

	/**
	 * Needs rootView to be inflated already, which is why onCreateView calls it straight after
	 * inflating.
	 */
	private void initHead() {
		headView = rootView.findViewById(R.id.header_view);

		title = (TextView) rootView.findViewById(R.id.title);
		title.setText(R.string.message);

		View backView = rootView.findViewById(R.id.back);
		backView.setVisibility(View.GONE);

		// setCallMode reads rootView, so it can only run once the layout exists.
		setCallMode();

		ImageView rightView = (ImageView) rootView.findViewById(R.id.right);
		rightView.setVisibility(View.VISIBLE);
		rightView.setImageResource(R.drawable.btn_session_selector);
		rootView.findViewById(R.id.rightLayout).setOnClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		subTitle = (TextView) rootView.findViewById(R.id.sub_title);
		subTitle.setVisibility(View.GONE);

	}

	@Override
	public void onCreateView() {
		LogUtil.dout("start SessionFragment onCreateView");
		rootView = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_session, null);

		initHead();

		// Added as a list header, so it takes list position 0 and every session row is shifted
		// down by one.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_search_header, null);
		headerView.findViewById(R.id.search_layout).setOnClickListener(this);
		listView = (ListView) rootView.findViewById(R.id.my_list);
		listView.addHeaderView(headerView);

		// The registry receives the list before any data arrives; later loads fill this same
		// instance.
		GSessionList.getInstance().setSessionList(sessionList);
		adatper = new SessionAdapter(getActivity(), sessionList);
		listView.setAdapter(adatper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Removes the header offset: index 3 maps to sessionList.get(2), and a tap on the
				// header gives -1 and is ignored.
				int position = index - 1;
				if (position >= 0 && position < sessionList.size()) {
					SessionData session = sessionList.get(position);
					startChatAcitivity(session);
				}
			}
		});

		// 长按弹出popupwindow
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				int position = index - 1;
				if (position >= 0 && position < sessionList.size()) {
					SessionData session = sessionList.get(position);
					SessionPopupView.getInstance(getActivity()).showOrHidePopupView(view, session);
					// Returning true consumes the long press, so the row's normal click does not
					// also open the chat.
					return true;
				}
				return true;
			}
		});

		from = getActivity().getIntent().getStringExtra("FROM");

		// A missing extra counts as true, which loads straight from the database; false runs
		// initData first, and that also ends in a database load.
		boolean isLogin = getActivity().getIntent().getBooleanExtra("IS_AUTO_LOGIN", true);
		// 已登录
		if (isLogin){
			getLatestSessionMsgFromDB(false);
		}else{
			initData();
		}				
		LogUtil.dout("after start SessionFragment onCreateView");
	}
	
	/**直接从数据库中获取历史会话列表*/
	private void getLatestSessionMsgFromDB(boolean isFirst) {
		LogUtil.dout("start after getLatestSessionMsgFromDB :: "+isFirst);
		
		RequestHelper.getOgnizationAndSessionFromDB(getActivity(), isFirst, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object obj) {
				LogUtil.dout("start after getLatestSessionMsgFromDB :: onFinished");
				GetLatestSessionMsgRsp rsp = (GetLatestSessionMsgRsp) obj;
				if (rsp != null && rsp.m_rcode == 0) {
					// An empty list takes the whole batch at once; otherwise add() skips any
					// session id already present, so repeated loads do not duplicate rows.
					if (sessionList.size() == 0) {
						sessionList.addAll(rsp.m_latest_session_msg_list);
					} else {
						for (SessionData s : rsp.m_latest_session_msg_list)
							add(s);
					}

					// Needed after merging because add() appends new sessions at the end.
					Collections.sort(sessionList, new SessionAdapter.SortByTime());
					adatper.notifyDataChanged();

					// The fragment is itself a ContactList listener, so this also reaches
					// onContactChanged here before the network requests start.
					ContactList.getInstance().notifyAllListeners(true);								
					ContactList.getInstance().postGetOgnizationInfoFromNetRequest();
										
					PBInferface.PostGetLatestSessionsFromNetRequest();
					
				}
				// Runs on success, on a non-zero rcode and on failure, so the list always gets its
				// empty placeholder.
				EmptyView.addView(getActivity(), listView, getString(R.string.no_message));

				LogUtil.dout("after getLatestSessionMsgFromDB onFinished");

				if (from != null && from.equals("ForwardChoiceActivity"))
					startForwardChoiceActivity();
			}

			@Override
			public void onFailed() {
				EmptyView.addView(getActivity(), listView, getString(R.string.no_message));
			}
		});

	}

	private void startForwardChoiceActivity() {
		Intent IntentForwardChoiceActivity = new Intent(getActivity(), ForwardChoiceActivity.class);
		getActivity().startActivity(IntentForwardChoiceActivity);
	}

	/**
	 * Linear scan comparing session_id against every entry; a match returns without adding.
	 */
	private void add(SessionData session) {
		for (int i = 0; i < sessionList.size(); i++) {
			if (sessionList.get(i).session_id == session.session_id)
				return;
		}

		sessionList.add(session);
	}

	/**
	 * Shows the initialisation title and a spinner while the first-init request runs. Both
	 * callbacks restore the header and then load from the database, so the list is filled even
	 * when the request fails.
	 */
	private void initData() {
		title.setText(this.getString(R.string.initialization));
		progressBar.setVisibility(View.VISIBLE);
		RequestHelper.firstInit(getActivity(), new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object obj) {
				
				title.setText(R.string.message);
				progressBar.setVisibility(View.GONE);
				// The finished result must be a Boolean, and its value becomes the isFirst flag
				// passed to the database load.
				boolean b = (Boolean) obj;
				if (b)
					getLatestSessionMsgFromDB(true);
				else
					getLatestSessionMsgFromDB(false);
			}

			@Override
			public void onFailed() {
				title.setText(R.string.message);
				progressBar.setVisibility(View.GONE);

				getLatestSessionMsgFromDB(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightLayout:
			MobclickAgent.onEvent(getActivity(), "消息_发起会话");
			startAddSessionActivity();
			break;
		case R.id.search_layout:
			MobclickAgent.onEvent(getActivity(), "联系人_搜索");
			startSearchMemberActivity();
			break;
		}
	}

	/**
	 * Request code 0 comes only from startSearchMemberActivity, which hid the header; it is shown
	 * again here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			headView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void startSearchMemberActivity() {
		headView.setVisibility(View.GONE);
		Intent a = new Intent(getActivity(), SearchContactActivity.class);
		startActivityForResult(a, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Because the list instance is shared, clearing it also empties what GSessionList holds.
		sessionList.clear();
		ContactList.getInstance().removeListener(this);
		PBCallback.setConnectListener(null);
		if (adatper != null)
			adatper.clear();
	}

	private void startAddSessionActivity() {
		Intent a = new Intent(getActivity(), AddSessionActivity.class);
		startActivity(a);
	}

	private void startChatAcitivity(SessionData data) {
		Intent chat = new Intent(getActivity(), ChatActivity.class);
		chat.putExtra("CHAT_BEAN", new ChatBean(data));
		startActivity(chat);
	}

	@Override
	public void onContactChanged(boolean isAddOrRemove) {
		if (adatper != null) {
			setCallMode();
			adatper.notifyDataChanged();
		}
	}

	private void setCallMode() {
		// The call-mode preference defaults to off, which hides the title icon.
		if (Prefutil.getBoolean(getActivity(), "pref.msg.call.mode", false))
			rootView.findViewById(R.id.title_image).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.title_image).setVisibility(View.GONE);
	}

	@Override
	public void onConnectChanged(int status) {
	
	// Status 0 and any value not listed restore the plain title and hide the subtitle. Values 1 to
	// 3 show the subtitle with their matching string. Every branch hides the progress bar.
	if(status==0){
		title.setText(R.string.message);
		subTitle.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		}else if(status==1){
		subTitle.setText(this.getString(R.string.status_disconnect));
		subTitle.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);		
		}else if(status==2){
		subTitle.setText(this.getString(R.string.status_connecting));
		subTitle.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		}else if(status==3){		
			subTitle.setText(this.getString(R.string.status_not_login));
			subTitle.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}else{
		title.setText(R.string.message);
		subTitle.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		}
	}	

}
