/*
 * Edits a free-text remark and returns it to the caller. The text arrives in the MARK extra, and a
 * TextWatcher keeps an "n/200" counter in step as the user types. The confirm button logs an
 * analytics event and returns the text under the same MARK key with RESULT_OK. Back closes without
 * setting a result, so the caller gets the default cancelled result.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.umeng.analytics.MobclickAgent;

public class MarkActivity extends BaseActivity implements View.OnClickListener {

    private Button mRightBtn;
    private TextView mTextView;
    private EditText mEditText;
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        // The watcher only updates the counter; it never changes the text.
        @Override
        public void afterTextChanged(Editable s) {
            /** 显示已经输入字数 */
            mTextView.setText(s.length() + "/" + 200);
        }

    };

    /**
     * 初始化头部控件
     */
    private void initHead() {
        ((TextView) findViewById(R.id.title)).setText("备注");
        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right).setVisibility(View.GONE);
        mRightBtn = (Button) findViewById(R.id.rightBtn);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setText("确定");
        mRightBtn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_sign);
        initHead();
        String mark = getIntent().getStringExtra("MARK");
        mEditText = (EditText) findViewById(R.id.embedded_text_editor);
        mEditText.addTextChangedListener(mTextWatcher);
        // Assigned before the saved mark is set below, because setText fires afterTextChanged,
        // which writes to this view; a 30-character mark shows 30/200.
        mTextView = (TextView) findViewById(R.id.left);
        mTextView.setText("0/200");
        // An empty or missing mark leaves the counter at 0/200.
        if (!TextUtils.isEmpty(mark)) {
            mEditText.setText(mark);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rightBtn:
                // 友盟统计事件
                MobclickAgent.onEvent(this, "个性签名_确定");
                setResult();
                break;
        }
    }

    private void setResult() {
        // 设置返回值
        Intent intent = new Intent();
        // Returns the whole text, which is empty if the user cleared the field.
        intent.putExtra("MARK", mEditText.getText().toString());
        setResult(Activity.RESULT_OK, intent);

        // 结束本Activity
        finish();
    }

}
