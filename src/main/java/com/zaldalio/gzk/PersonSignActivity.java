/*
 * Edits the user's personal signature. The field is filled from the "MARK" extra and a running
 * character count against 200 is shown. On confirm the text is sent through
 * RequestHelper.UpdateUserInfo with only the signature argument set. A progress dialog covers the
 * request. A reply with rcode 0 returns the new text under "PERSON_SIGN" with RESULT_OK and closes
 * the screen; a null reply, a nonzero rcode or a failure shows an error toast and keeps the screen
 * open.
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

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class PersonSignActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEditText;
    private Button mRightBtn;
    private TextView mTextView;

    /**
     * Refreshes the counter after each edit, so 35 characters show "35/200"; it does not limit
     * input by itself.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mTextView.setText(s.length() + "/200");
        }
    };

    private void initHead() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.person_sign));

        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right).setVisibility(View.GONE);
        mRightBtn = (Button) findViewById(R.id.rightBtn);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setText(getString(R.string.confirm));
        mRightBtn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_sign);

        initHead();

        Intent intent = getIntent();
        String sign = intent.getStringExtra("MARK");

        mEditText = (EditText) findViewById(R.id.embedded_text_editor);
        // The watcher is added before the setText below, so a prefilled sign updates the counter
        // rather than leaving "0/200".
        mEditText.addTextChangedListener(mTextWatcher);
        mTextView = (TextView) findViewById(R.id.left);
        mTextView.setText("0/200");
        // An empty or missing extra leaves the field blank.
        if (!TextUtils.isEmpty(sign)) {
            mEditText.setText(sign);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rightBtn:
                /** umeng add */
                MobclickAgent.onEvent(PersonSignActivity.this, "个性签名_确定");

                // The text is sent as typed, so an empty field is sent too.
                updateUserInfo(mEditText.getText().toString());
                break;
            default:
                break;
        }
    }

    private void updateUserInfo(final String sign) {
        // uid and cid come from the GInfo singleton and identify whose info is updated.
        int uid = GInfo.getInstance().uid;
        int cid = GInfo.getInstance().getCid();
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
                getString(R.string.person_signing), false);
        dialog.show();

        // Only the sign argument is filled; the other profile arguments are passed as null.
        RequestHelper.UpdateUserInfo(this, uid, cid, null, sign, null, null,
                new ServerClient.ExcuteFinish() {
                    @Override
                    public void onFinished(Object object) {
                        // The dialog is cancelled first on every path, so it never stays up after
                        // a reply.
                        dialog.cancel();
                        // The reply is cast to UpdateUserInfoRsp; a null reply or a nonzero
                        // m_rcode counts as an error.
                        UpdateUserInfoRsp rsp = (UpdateUserInfoRsp) object;
                        if (rsp == null || rsp.m_rcode != 0) {
                            ToastUtil.showToast(getString(R.string.person_sign_error));
                            return;
                        }

                        ToastUtil.showToast(getString(R.string.person_sign_success));

                        // A new Intent carries only the saved sign back to the caller.
                        Intent intent = new Intent();
                        intent.putExtra("PERSON_SIGN", sign);
                        setResult(RESULT_OK, intent);
                        PersonSignActivity.this.finish();
                    }

                    @Override
                    public void onFailed() {
                        dialog.cancel();
                        ToastUtil.showToast(getString(R.string.person_sign_error));
                    }
                });
    }
}
