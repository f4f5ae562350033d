/*
 * Takes a phone number and opens a chat with that person. A number already in ContactList opens
 * the chat at once. Otherwise an invite request is sent, and the chat opens with the user the
 * server returns. The text watcher only shows or hides the clear view, and the number is checked
 * only on submit.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.InviteFriendRsp;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UserShortInfo;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.ToastUtil;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener  {
    private EditText phoneEditText;
    private Button registerBtn;
    private View phoneClearView;

    /**
     * Shows the clear view while the field holds text, and makes it INVISIBLE, keeping its space,
     * when the field is empty.
     */
    private TextWatcher mPhoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                phoneClearView.setVisibility(View.VISIBLE);
            } else {
                phoneClearView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        initHead();
        initView();
    }

    private void initHead() {
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(getString(R.string.add_friend));

        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initView() {
        registerBtn = (Button) findViewById(R.id.add_phone);
        registerBtn.setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.phone);
        phoneEditText.addTextChangedListener(mPhoneWatcher);
        phoneClearView = findViewById(R.id.clear_phone);
        phoneClearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_phone:
                inviteFriend();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.clear_phone:
                phoneEditText.setText("");
                break;
        }
    }

    /**
     * The input is trimmed and normalised by PhoneUtil.processPhoneNumber before validation. The
     * same normalised number is used for both the contact lookup and the invite.
     */
    private void inviteFriend() {
        String phone = PhoneUtil.processPhoneNumber(phoneEditText.getText().toString().trim());
        if (!PhoneUtil.isPhone(phone)) {
            ToastUtil.showToast(getString(R.string.phone_error));
            return;
        }

        NodeBean bean = ContactList.getInstance().getNodeBeanByPhone(phone);
        if (bean != null) {
            startChatActivity(bean);
        } else {
            inviteFriend(phone);
        }
    }

    /**
     * Sends the invite while a progress dialog is shown, and both callbacks cancel the dialog
     * first.
     */
    private void inviteFriend(final String phone) {
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.adding_friend),
                false);
        dialog.show();

        RequestHelper.inviteFriend(this, phone,
                new ServerClient.ExcuteFinish() {
                    @Override
                    public void onFinished(Object object) {
                        dialog.cancel();
                        InviteFriendRsp rsp = (InviteFriendRsp) object;
                        if (rsp != null) {
                            UserShortInfo info = rsp.user_info;
                            // Only rcode 0 with user info opens a chat, using a NodeBean built
                            // from the returned uid, name and image url. Any other code, or
                            // missing info, shows has_invite. A null response shows the add error.
                            if (rsp.m_rcode == 0 && info != null) {
                                NodeBean bean = new NodeBean(2, info.uid, info.name, info.image_url);
                                startChatActivity(bean);
                            } else {
                                ToastUtil.showToast(getString(R.string.has_invite));
                            }
                        } else {
                            ToastUtil.showToast(getString(R.string.add_friend_error));
                        }

                    }

                    @Override
                    public void onFailed() {
                        dialog.cancel();
                        ToastUtil.showToast(getString(R.string.add_friend_error));
                    }
                });
    }

    /**
     * Wraps the node in a ChatBean and passes it under CHAT_BEAN. This screen is not finished, so
     * it stays behind the chat.
     */
    private void startChatActivity(NodeBean bean) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("CHAT_BEAN", new ChatBean(bean));
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
