/*
 * Lets the user search contacts and group sessions as targets for a forward. onCreate builds mList
 * once from the global contact nodes, minus the current user, and from the sessions whose
 * session_type is 2. Each entry is wrapped as a SessionContactBean holding either a nodeBean or a
 * sessionBean. The text watcher filters mList into mKeyList, which backs the adapter. A tap opens
 * ForwardDialogActivity; on RESULT_OK, startChatActivity opens the chat and returns RESULT_OK,
 * which makes ForwardChoiceActivity close as well.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ForwardSearchAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.bean.SessionContactBean;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索会话页面
 */
public class ForwardSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * mList is the full candidate set built once; mKeyList is the visible subset, and the adapter
     * reads it, so it is only ever changed in place.
     */
    private List<SessionContactBean> mList = new ArrayList<>();
    private List<SessionContactBean> mKeyList = new ArrayList<>();

    private EditText mSearchEditText;
    private TextView mActionBtn;
    private ForwardSearchAdapter mAdapter;
    private ListView mListView;
    private SessionContactBean mData;
    private ForwardBean mBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);

        mBean = (ForwardBean)getIntent().getSerializableExtra("FORWARD_BEAN");

        mSearchEditText = findViewById(R.id.search_edit);

        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.requestFocus();

        mActionBtn = findViewById(R.id.action_btn);

        mActionBtn.setOnClickListener(this);

        List<NodeBean> nodeList = ContactList.getInstance().getNodeList();
        if (nodeList != null) {
            for (NodeBean nodeBean : nodeList) {
                // 过滤自己
                if (nodeBean.user_id != GInfo.getInstance().uid) {
                    SessionContactBean contactBean = new SessionContactBean();
                    contactBean.nodeBean = nodeBean;
                    mList.add(contactBean);
                }
            }
        }

        List<SessionData> sessionList = GSessionList.getInstance().getSessionList();
        if (sessionList != null && !sessionList.isEmpty()) {
            for (SessionData sessionBean : sessionList) {
                // Only sessions of type 2 join the candidates; other sessions cannot be found
                // here.
                if (sessionBean.session_type == 2) {
                    SessionContactBean contactBean = new SessionContactBean();
                    contactBean.sessionBean = sessionBean;
                    mList.add(contactBean);
                }
            }
        }

        // The pick is found again by its ids, as the lists may come back in another order.
        if (savedInstanceState != null) {
            // Only one of the two keys is ever saved; the other reads back as -1.
            int sid = savedInstanceState.getInt("DATA_SESSION_ID", -1);
            int uid = savedInstanceState.getInt("DATA_USER_ID", -1);
            for (SessionContactBean contactBean : mList) {
                // Entries that carry a session compare by session id; all others compare by user
                // id.
                if (contactBean.sessionBean != null ? contactBean.sessionBean.session_id == sid
                        : contactBean.nodeBean.user_id == uid) {
                    mData = contactBean;
                    break;
                }
            }
        }

        // The adapter starts on the empty mKeyList, so nothing is listed until the user types.
        mAdapter = new ForwardSearchAdapter(this, mKeyList);
        mListView = (ListView) findViewById(R.id.my_list);
        mListView.setAdapter(mAdapter);

        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(new MyOnItemClickListener());
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // There is no header here, so the position indexes mKeyList directly.
            mData = mKeyList.get(position);
            startForwardActivity();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.action_btn){
            finish();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            // The result list is rebuilt from scratch on every edit.
            mKeyList.clear();
            if (mList != null) {
                for (SessionContactBean contactBean : mList) {
                    // A query that is blank after trimming leaves the list empty, rather than
                    // showing all candidates.
                    if (!TextUtils.isEmpty(s.toString().trim())) {
                        // && binds tighter than ||, so either a session-name match or a user
                        // search-string match adds the entry. For example, input "  Ab " becomes
                        // "ab" and matches a session named "Lab Team".
                        if (contactBean.sessionBean != null && contactBean.sessionBean.session_name != null && contactBean.sessionBean.session_name.toLowerCase().contains(s.toString().toLowerCase().trim()) || contactBean.nodeBean != null && contactBean.nodeBean.user_search_string != null && contactBean.nodeBean.user_search_string.toLowerCase().contains(s.toString().toLowerCase().trim())) {
                            mKeyList.add(contactBean);
                        }
                    }
                }
            }
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }

    };

    private void startForwardActivity(){
        Intent intent = new Intent(this, ForwardDialogActivity.class);
        // The dialog title comes from the session name or, for a contact, the user name.
        if(mData.sessionBean != null){
            mBean.title = mData.sessionBean.session_name;
        } else if(mData.nodeBean != null ){
            mBean.title = mData.nodeBean.user_name;
        }
        intent.putExtra("FORWARD_BEAN", mBean);
        startActivityForResult(intent, 0);
    }

    private void startChatActivity(SessionContactBean data) {
        Intent intent = new Intent(this, ChatActivity.class);
        if(data.sessionBean != null){
            intent.putExtra("CHAT_BEAN", new ChatBean(data.sessionBean));
        } else if(data.nodeBean != null){
            intent.putExtra("CHAT_BEAN", new ChatBean(data.nodeBean));
        }

        // The bean is read again from the launching intent rather than taken from mBean.
        intent.putExtra("FORWARD_BEAN", getIntent().getSerializableExtra("FORWARD_BEAN"));
        startActivity(intent);
        // RESULT_OK tells ForwardChoiceActivity, which waits on request code 1, to finish as well.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed dialog, with a selection still held, opens the chat.
        if (requestCode == 0 && resultCode == RESULT_OK && mData != null) {
            startChatActivity(mData);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A session id is saved in preference to a user id; onCreate uses whichever key is present
        // to find the entry again.
        if (mData != null && mData.sessionBean != null) {
            outState.putInt("DATA_SESSION_ID", mData.sessionBean.session_id);
        } else if (mData != null && mData.nodeBean != null) {
            outState.putInt("DATA_USER_ID", mData.nodeBean.user_id);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
