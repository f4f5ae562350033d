/*
 * Filters a list of users passed in by the caller as the USER_BEAN_LIST extra and returns the one
 * the user taps. Each text change rebuilds mKeyList, the list the adapter was created with, from
 * the users whose user_search_string contains the trimmed key, ignoring case. Tapping a row
 * returns that user as the USER_BEAN extra with RESULT_OK and closes the screen.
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

import com.zaldalio.gzk.adapter.FriendAdapter;
import com.zaldalio.gzk.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * All users offered for search; this class only reads it.
     */
    private List<UserBean> mList;
    private List<UserBean> mKeyList = new ArrayList<>();

    private EditText mSearchEditText;
    private TextView mActionBtn;
    private ListView mListView;
    private FriendAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);

        mSearchEditText = (EditText) findViewById(R.id.search_edit);
        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.requestFocus();
        mActionBtn = (TextView) findViewById(R.id.action_btn);
        mActionBtn.setOnClickListener(this);

        // Null when the caller sends no list; the watcher then produces no rows.
        mList = (List<UserBean>) getIntent().getSerializableExtra("USER_BEAN_LIST");

        mAdapter = new FriendAdapter(this, mKeyList);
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
                setResult(bean);
            }
        });
    }

    /**
     * Finishes right after setting the result, so only the first tapped row is returned.
     */
    private void setResult(UserBean bean) {
        Intent intent = new Intent();
        intent.putExtra("USER_BEAN", bean);
        setResult(RESULT_OK, intent);
        finish();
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
            // A blank key matches nothing, so clearing the box hides the list. For the key " Li "
            // the test is whether the lowercased search string contains "li".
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
        // Leaves without setting a result, so the caller receives RESULT_CANCELED.
        if (v.getId() == R.id.action_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
