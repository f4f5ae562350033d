/*
 * Lets the user search contacts and chat sessions and open the one they tap. initData merges
 * contact nodes and the session list into mList once per creation. Each text change filters mList
 * into mKeyList, the list handed to the adapter, adds header rows, and shows or hides the
 * ListView. Tapping a real row opens either the signed-in user's own info screen or a chat; the
 * action button finishes with RESULT_OK.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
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

import com.zaldalio.gzk.adapter.SearchSessionAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.SessionContactBean;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Full searchable list built once by initData: contacts first, then single chats not already
     * covered by a contact, then every other session.
     */
    private List<SessionContactBean> mList;
    /**
     * Rows currently shown, header rows included; cleared and refilled on every text change.
     */
    private List<SessionContactBean> mKeyList = new ArrayList<>();

    private EditText mSearchEditText;
    private TextView mActionBtn;
    private ListView mListView;
    private SearchSessionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);

        initData();
        mSearchEditText = (EditText) findViewById(R.id.search_edit);
        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.requestFocus();
        mActionBtn = (TextView) findViewById(R.id.action_btn);
        mActionBtn.setOnClickListener(this);

        mAdapter = new SearchSessionAdapter(this);
        mListView = (ListView) findViewById(R.id.my_list);
        mListView.setAdapter(mAdapter);
        mAdapter.setList(mKeyList);
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose type is not 0, such as the type 1 and type 2 headers built by the
                // watcher, carry no contact or session and are ignored.
                SessionContactBean bean = mKeyList.get(position);
                if (bean == null || bean.type != 0) {
                    return;
                }
                // A contact that is the signed-in user opens their info page instead of a chat
                // with themselves.
                int uid = GInfo.getInstance().uid;
                if (bean.nodeBean != null && bean.nodeBean.user_id == uid) {
                    startUserInfoActivity(bean);
                } else {
                    startChatActivity(bean);
                }
            }
        });
    }

    /**
     * Contacts of type 2 go first and their user ids are recorded in nodeMap. Sessions whose
     * session_type is not 1 are appended at the end. Each single chat (session_type 1) whose peer
     * is not in nodeMap is inserted at index nodeMap.size(), right after the contacts. Because
     * every insert uses the same index, later single chats land ahead of earlier ones: contacts A
     * and B with sessions G, S1 and S2 give A, B, S2, S1, G.
     */
    @SuppressLint("UseSparseArrays")
    private void initData() {
        mList = new ArrayList<>();
        Map<Integer, Integer> nodeMap = new HashMap<>();
        List<NodeBean> nodeList = ContactList.getInstance().getNodeList();
        if (nodeList != null) {
            for (NodeBean bean : nodeList) {
                if (bean.type == 2) {
                    SessionContactBean sessionBean = new SessionContactBean();
                    sessionBean.nodeBean = bean;
                    mList.add(sessionBean);
                    nodeMap.put(bean.user_id, 1);
                }
            }
        }

        List<SessionData> session = GSessionList.getInstance().getList();
        if (session != null) {
            for (SessionData data : session) {
                if (data.session_type != 1) {
                    SessionContactBean sessionBean = new SessionContactBean();
                    sessionBean.sessionBean = data;
                    mList.add(sessionBean);
                } else {
                    SessionContactBean sessionBean = new SessionContactBean();
                    sessionBean.sessionBean = data;
                    Integer value = nodeMap.get(getToUserId(data.member_id_list));
                    // Single chats whose peer is already listed as a contact are skipped
                    if (value != null && value == 1) {

                    } else {
                        mList.add(nodeMap.size(), sessionBean);
                    }
                }
            }
        }
    }

    /**
     * Returns the first member id that differs from the signed-in uid. It returns -1 for a null
     * list and the signed-in uid when no member differs, which includes an empty list. For members
     * [7, 12] and uid 7 it returns 12.
     */
    public int getToUserId(ArrayList<Integer> member_id_list) {
        if (member_id_list == null) {
            return -1;
        }
        int uid = GInfo.getInstance().uid;
        for (Integer id : member_id_list) {
            if (id != uid) {
                return id;
            }
        }

        return uid;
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
            // An empty or blank key matches nothing, so clearing the box empties mKeyList and
            // hides the list.
            String key = s.toString().trim();
            mKeyList.clear();
            if (mList != null) {
                // in and gr only record whether the contact header (type 1) and the session header
                // (type 2) have been added, so each appears at most once.
                int in = 0;
                int gr = 0;
                for (SessionContactBean bean : mList) {
                    // The match is a case-insensitive substring test. A row with a contact node is
                    // tested on its user_search_string; otherwise the session's search_string is
                    // tested.
                    if (!TextUtils.isEmpty(s.toString().trim())
                            && bean.nodeBean != null && bean.nodeBean.user_search_string != null
                            && bean.nodeBean.user_search_string.toLowerCase().contains(key.toLowerCase())) {
                        if (in == 0) {
                            SessionContactBean tmpBean = new SessionContactBean();
                            tmpBean.type = 1;
                            mKeyList.add(tmpBean);
                            in ++;
                        }
                        mKeyList.add(bean);
                    } else if (!TextUtils.isEmpty(s.toString().trim())
                            && bean.sessionBean != null && bean.sessionBean.search_string != null
                            && bean.sessionBean.search_string.toLowerCase().contains(key.toLowerCase())) {
                        // The session header goes in only before the first matching session whose
                        // session_type is not 1. Matching single chats are appended without a
                        // header of their own, and because initData places them right after the
                        // contacts, they follow the contact matches.
                        if (gr == 0 && bean.sessionBean.session_type != 1) {
                            SessionContactBean tmpBean = new SessionContactBean();
                            tmpBean.type = 2;
                            mKeyList.add(tmpBean);
                            gr ++;
                        }
                        mKeyList.add(bean);
                    }
                }
            }
            if (mKeyList.size() == 0) {
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_btn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void startUserInfoActivity(SessionContactBean bean) {
        if (bean.nodeBean == null) {
            return;
        }
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("NODE_BEAN", bean.nodeBean);
        startActivity(intent);
    }

    /**
     * A contact node takes precedence when both are set; a row with neither opens nothing.
     */
    private void startChatActivity(SessionContactBean bean) {
        ChatBean chatBean = null;
        if (bean.nodeBean != null) {
            chatBean = new ChatBean(bean.nodeBean);
        } else if (bean.sessionBean != null) {
            chatBean = new ChatBean(bean.sessionBean);
        }

        if (chatBean != null) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("CHAT_BEAN", chatBean);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
