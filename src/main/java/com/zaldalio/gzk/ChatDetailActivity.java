/*
 * Chat-details screen for the session currently held by the SessionMemberList singleton. onCreate
 * copies the member list, session type and creator id from that singleton. It fills a member grid,
 * shows the session name and pin state, and registers for contact changes. User actions lead to
 * EditActivity (request 2), DialogActivity (request 1) or a server call that changes the pin flag.
 * onActivityResult applies each outcome to the adapter, title or name label. Session type 1 hides
 * the name row and the delete button.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.MemberAdapter;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.SessionMemberList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ChatDetailActivity extends BaseActivity implements View.OnClickListener,
        ContactList.OnContactListener {

    private List<NodeBean> mList;
    private MemberAdapter mAdapter;
    private TextView mTitle;
    private TextView mNameview;
    private Button delBtn;
    private CheckBox mTopCheck;
    /**
     * Both values are read from SessionMemberList in onCreate before initHead and the adapter use
     * them.
     */
    private int mSessionType, mCreateId;

    private void initHead() {
        mTitle = (TextView) findViewById(R.id.title);
        setTitle();
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void setTitle() {
        // Type 1 gets a plain title. Other types show the member count, so three members give the
        // chat-detail string followed by "(3)". mList must already be set, which is why onCreate
        // reads it before initHead.
        if (mSessionType == 1) {
            mTitle.setText(getString(R.string.chat_detail));
        } else {
            mTitle.setText(getString(R.string.chat_detail) + "(" + mList.size() + ")");
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        setContentView(R.layout.activity_char_detail);
        boolean mIsLogout = getIntent().getBooleanExtra("IS_LOGOUT", false);
        mList = SessionMemberList.getInstance().getMemberList();
        mSessionType = SessionMemberList.getInstance().sessionType;
        mCreateId = SessionMemberList.getInstance().createSessionId;
        initHead();
        GridView listView = (GridView) findViewById(R.id.member_list);

        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new MemberAdapter(this, mList, mCreateId, mSessionType, mIsLogout);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View childView, int position,
                                    long id) {
                // The grid can report positions past the member list. Those clicks are ignored,
                // and only real members open UserInfoActivity.
                if (position >= mList.size()) {
                    return;
                } else {
                    NodeBean bean = mList.get(position);
                    Intent intent = new Intent(ChatDetailActivity.this, UserInfoActivity.class);
                    intent.putExtra("NODE_BEAN", bean);
                    startActivity(intent);
                }
            }
        });

        delBtn = (Button) findViewById(R.id.delete);
        delBtn.setOnClickListener(this);
        if (mSessionType == 1) {
            findViewById(R.id.session_layout).setVisibility(View.GONE);
            delBtn.setVisibility(View.GONE);
        } else {
            delBtn.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.session_name).findViewById(R.id.item_title))
                    .setText(getString(R.string.chat_name));
            mNameview = (TextView) findViewById(R.id.session_name).findViewById(R.id.item_name);
            String mName = SessionMemberList.getInstance().sessionName;
            boolean mIfDefault = SessionMemberList.getInstance().if_use_default_session_name;
            // The label stays empty when no name exists or the session still uses its default
            // name, so startEditActivity then passes an empty string.
            if (mName != null && !mIfDefault) {
                mNameview.setText(mName);
            } else {
                mNameview.setText("");
            }
            findViewById(R.id.session_name).setOnClickListener(this);
        }
        findViewById(R.id.top_layout).setOnClickListener(this);
        mTopCheck = (CheckBox) findViewById(R.id.top_check);
        int mTop = SessionMemberList.getInstance().isTop;
        // The server value 1 means pinned, and any other value shows it as unpinned.
        mTopCheck.setChecked(mTop == 1);
        // Registered here and removed in onDestroy, so onContactChanged only runs while this
        // screen exists.
        ContactList.getInstance().addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // No call in this class uses request code 0. On an OK result the adapter leaves delete
        // mode, and the list and title are reloaded from the singleton.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            mAdapter.mIsDelete = false;
            mList = SessionMemberList.getInstance().getMemberList();
            setTitle();
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            int mID = GInfo.getInstance().uid;
            // An OK result from DialogActivity, the delete-and-exit confirmation, passes the
            // current user's uid and true to the adapter's deleteUser.
            mAdapter.deleteUser(mID, true);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // EditActivity returns the new name under "value". Only the label is updated here, and
            // a null name keeps the old text.
            String mName = data.getStringExtra("value");
            if (mName != null)
                mNameview.setText(mName);
        }
    }

    @Override
    protected void onDestroy() {
        ContactList.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.delete:
                // Each branch logs a Umeng analytics event before acting.
                MobclickAgent.onEvent(this, "聊天详情_删除并退出");
                startDialogActivity();
                break;
            case R.id.session_name:
                MobclickAgent.onEvent(this, "聊天详情_会话名称");
                startEditActivity(mNameview.getText().toString());
                break;
            case R.id.top_layout:
                MobclickAgent.onEvent(this, "聊天详情_置顶");
                // Clicking the row does not toggle the box itself: a checked box requests 0 and an
                // unchecked one requests 1. The box changes only after the server reports success.
                setSessionTop(mTopCheck.isChecked() ? 0 : 1);
                break;
        }
    }

    /**
     * Shows a progress dialog, then sends only the pin property; the two null arguments leave the
     * other properties unset. The dialog is cancelled on both the success and failure paths.
     */
    private void setSessionTop(final Integer isTop) {
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
                getString(R.string.set_ing), false);
        dialog.show();
        int mID = GInfo.getInstance().uid;
        RequestHelper.changeSessionProperty(this, mID, SessionMemberList.getInstance().sessionId,
                SessionMemberList.getInstance().getTwoManSessionId(), null,
                null, isTop, new ServerClient.ExcuteFinish() {

                    @Override
                    public void onFinished(Object obj) {
                        dialog.cancel();
                        // The callback result is an Integer code, where 0 means success. Any other
                        // code leaves the checkbox unchanged.
                        int resultCode = (Integer) obj;
                        if (resultCode == 0) {
                            ToastUtil.showToast(getString(R.string.set_success));
                            mTopCheck.setChecked(isTop == 1);
                        } else {
                            ToastUtil.showToast(getString(R.string.set_error));
                        }
                    }

                    @Override
                    public void onFailed() {
                        dialog.cancel();
                        ToastUtil.showToast(getString(R.string.set_error));
                    }
                });
    }

    private void startEditActivity(String name) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("SESSION_ID", SessionMemberList.getInstance().sessionId);
        intent.putExtra("value", name);
        startActivityForResult(intent, 2);
    }

    private void startDialogActivity() {
        Intent intent = new Intent(this, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 1);
    }

    /**
     * Removes the member from the singleton, then refreshes the grid and the count in the title.
     */
    public void deleteUser(int id) {
        SessionMemberList.getInstance().removeMember(id);
        mAdapter.notifyDataSetChanged();
        setTitle();
    }

    /**
     * Ignores updateAvata. It copies the current user's avatar URL from AvatarMap into the first
     * matching member, then always redraws the grid once the adapter exists.
     */
    @Override
    public void onContactChanged(boolean updateAvata) {
        if (mAdapter != null) {
            int mID = GInfo.getInstance().uid;
            AvatarMap.ShortInfo info = AvatarMap.getInstance().getShortInfo(mID);
            if (info != null && mList != null) {
                for (NodeBean bean : mList) {
                    if (bean.user_id == mID) {
                        bean.image_url = info.url;
                        break;
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
