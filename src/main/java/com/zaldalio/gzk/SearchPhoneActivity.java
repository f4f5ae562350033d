/*
 * Searches a caller-supplied list of users and starts adding the tapped user through the shared
 * AddUserTask instance. Filtering matches the friend search: each text change rebuilds mKeyList
 * from users whose user_search_string contains the trimmed key, ignoring case. The activity
 * registers itself as a status listener in onCreate, removes itself in onDestroy, and redraws the
 * rows whenever AddUserTask reports a change.
 */
package com.zaldalio.gzk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.PhoneAdapter;
import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.service.AddUserTask;

import java.util.ArrayList;
import java.util.List;

public class SearchPhoneActivity extends BaseActivity implements View.OnClickListener, AddUserTask.OnStatusListener {
    private List<UserBean> mList;
    private List<UserBean> mKeyList = new ArrayList<>();

    private EditText mSearchEditText;
    private TextView mActionBtn;
    private ListView mListView;
    private PhoneAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);

        mSearchEditText = (EditText) findViewById(R.id.search_edit);
        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.requestFocus();
        mActionBtn = (TextView) findViewById(R.id.action_btn);
        mActionBtn.setOnClickListener(this);

        // Read from the USER_BEAN_LIST extra; when it is absent, the search yields no rows.
        mList = (List<UserBean>) getIntent().getSerializableExtra("USER_BEAN_LIST");

        mAdapter = new PhoneAdapter(this, mKeyList);
        mListView = (ListView) findViewById(R.id.my_list);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserBean bean = mKeyList.get(position);
                if (bean == null) {
                    return;
                }

                // Statuses are kept per phone number. An add starts only when the number has no
                // status yet or its status is 2, so a tap while any other status is recorded does
                // nothing.
                Integer status = AddUserTask.getInstance().statusMap.get(bean.user_phone);
                if (status == null || status == 2) {
                    AddUserTask.getInstance().addUser(bean);
                }
            }
        });
        // Registration is paired with the removal in onDestroy; without that removal, the
        // AddUserTask instance would still hold this activity as a listener after it is destroyed.
        AddUserTask.getInstance().addSendListener(this);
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
            // A blank key matches nothing, so clearing the box hides the list.
            mKeyList.clear();
            if (mList != null) {
                for (UserBean bean : mList) {
                    if (!TextUtils.isEmpty(s.toString().trim())
                            && bean.user_search_string != null
                            && bean.user_search_string.toLowerCase().contains(s.toString().toLowerCase().trim())) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AddUserTask.getInstance().removeSendListener(this);
    }

    @Override
    public void onStatusChanged() {
        mAdapter.notifyDataSetChanged();
    }
}
