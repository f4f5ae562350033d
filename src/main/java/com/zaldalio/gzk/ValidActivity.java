/*
 * Drives a phone verification screen with three modes, picked by the TYPE extra: 1 register, 2
 * reset password and 3 verify phone. The user enters a phone number and taps to request an SMS
 * code. A worker thread sends that request and then counts down sixty seconds before another
 * request is allowed. The user then submits the six-digit code, and the server checks it. A
 * successful check stores an SMS-validated flag for the returned uid and opens the next screen for
 * the mode, while the worker thread's label and toast updates go through mHandler.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.VerifyCodeRsp;
import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.regex.Pattern;

public class ValidActivity extends BaseActivity implements View.OnClickListener {
    private TextView mCodeTextView;
    /**
     * Seconds left before another code may be requested. A value of 60 means idle, and
     * getPhoneCode only starts a request at exactly 60.
     */
    private int mCurTime = 60;
    /**
     * True while a code request or its countdown is running, and cleared to stop the countdown
     * loop. It is volatile because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean isThreadRun = false;
    private int mType;
    /**
     * Result code passed in by the caller. Only -1004 matters: in verify mode it opens the main
     * screen with the change-password flag set.
     */
    private int mRetCode;
    /**
     * Created while the activity is being built, so it posts to the main thread's looper. The
     * worker thread's UI updates depend on this.
     */
    private Handler mHandler = new Handler();
    private CheckBox protocolCheckBox;
    private String mPhone;
    private View clearView;
    private EditText phoneEditText,codeEditText;
    private String mFrom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // A missing TYPE extra falls back to register mode.
        mType = getIntent().getIntExtra("TYPE",1);
        mPhone = getIntent().getStringExtra("PHONE");
        mRetCode = getIntent().getIntExtra("RET_CODE",0);
        mFrom = getIntent().getStringExtra("FROM");
        initHead();
        initView();
    }

    private void initView() {
        clearView = findViewById(R.id.clear_phone);
        clearView.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.get_code_layout).setOnClickListener(this);
        mCodeTextView = (TextView) findViewById(R.id.get_code);
        protocolCheckBox = (CheckBox) findViewById(R.id.protocol_check);
        findViewById(R.id.protocol_url).setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.phone);
        // The watcher is attached before the prefill below, so prefilling a number already fires
        // it.
        phoneEditText.addTextChangedListener(mTextWatcher);
        codeEditText = (EditText) findViewById(R.id.confirm_code);

        // type 1: register, 2: reset password, 3: verify phone
        if(mPhone != null && (mType == 2 || mType == 3)){
            // Only reset and verify modes prefill the number; register mode always starts with an
            // empty field.
            phoneEditText.setText(mPhone);
        }

        if(mType == 1){
            findViewById(R.id.protocol_layout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.protocol_layout).setVisibility(View.GONE);
        }
        if(mType == 3){
            // This must stay after the prefill. setText fires the watcher, which would otherwise
            // leave the clear button visible on a field that cannot be edited.
            clearView.setVisibility(View.GONE);
            phoneEditText.setEnabled(false);
            phoneEditText.setClickable(false);
            ((Button)findViewById(R.id.next)).setText(getString(R.string.imm_auth));
        }
    }

    private void initHead() {
        TextView title = (TextView) findViewById(R.id.title);
        if(mType == 1){
            title.setText(getString(R.string.register));
        }else if(mType == 2){
            title.setText(getString(R.string.find_password));
        }else if(mType == 3){
            title.setText(getString(R.string.verify_phone));
        }
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right).setVisibility(View.GONE);
        Button rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.help));
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.clear_phone:
                phoneEditText.setText("");
                break;
            case R.id.back:
                // In verify mode the header back button logs the user out instead of closing the
                // screen.
                if(mType == 3){
                    LogoutUtil.logout(this,1,"ValidActivity");
                }else{
                    finish();
                }
                break;
            case R.id.rightBtn:
                startAboutActivity();
                break;
            case R.id.next:
                doNext();
                break;
            case R.id.get_code_layout:
                getPhoneCode();
                break;
            case R.id.protocol_url:
                startBrowserActivity();
                break;
        }
    }
    private void startAboutActivity(){
        startActivity(new Intent(this, AboutActivity.class));
    }
    @Override
    public void onBackPressed() {
        // Only verify mode reacts to the back key, by logging out. super is not called, so in the
        // other modes pressing back leaves this screen open.
        if(mType == 3){
            LogoutUtil.logout(this,1,"ValidActivity");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown loop so the worker thread stops within a second.
        isThreadRun = false;
        // Drops any label or toast posts still queued from the worker, so none run after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Checks in order: the agreement box (register mode only), then the phone number, then the
     * code. It stops at the first failure with a toast. Otherwise it shows a progress dialog and
     * asks the server to check the code, and both callbacks cancel the dialog first.
     */
    private void doNext(){
        if(!protocolCheckBox.isChecked() && mType == 1){
            ToastUtil.showToast(getString(R.string.agreement));
            return;
        }
        final String phone = getValidPhone();
        if(phone == null) {
            ToastUtil.showToast(getString(R.string.invalid_phone));
            return;
        }
        final String code = getValidCode();
        if(code == null)
        {
            ToastUtil.showToast(getString(R.string.invalid_code));
            return;
        }
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(ValidActivity.this, getString(R.string.validing), false);
        dialog.show();
        RequestHelper.checkVerifyCode(ValidActivity.this,phone,code,mType,new ServerClient.ExcuteFinish() {
            @Override
            public void onFailed() {
                dialog.cancel();
                if (!SystemUtility.isNetWorking(ValidActivity.this)) {
                    ToastUtil.showToast(getString(R.string.valid_no_network));
                } else {
                    ToastUtil.showToast(getString(R.string.valid_error));
                }
            }

            @Override
            public void onFinished(Object object) {
                dialog.cancel();
                VerifyCodeRsp rsp = (VerifyCodeRsp) object;
                // A null response or a non-zero m_rcode counts as failure. The network check comes
                // first, so an offline device gets the no-network message whatever the code.
                // Otherwise -1010 shows valid_expire, -1012 shows user_has_register and any other
                // code shows valid_error.
                if (rsp == null || rsp.m_rcode != 0) {
                    if (!SystemUtility.isNetWorking(ValidActivity.this)) {
                        ToastUtil.showToast(getString(R.string.valid_no_network));
                    } else {
                        if (rsp != null && rsp.m_rcode == -1010) {
                            ToastUtil.showToast(getString(R.string.valid_expire));
                        }else if(rsp != null && rsp.m_rcode == -1012){
                            ToastUtil.showToast(getString(R.string.user_has_register));
                        }else{
                            ToastUtil.showToast(getString(R.string.valid_error));
                        }
                    }
                } else {
                    // The uid from the response keys the stored validation flag and is forwarded
                    // to the next screen.
                    startNextActivity(phone,rsp.uid,code);
                }
            }
        });
    }
    /**
     * Normalises the raw text with PhoneUtil.processPhoneNumber before testing it. Returns the
     * normalised form, or null when PhoneUtil.isPhone rejects it.
     */
    private String getValidPhone(){
        String phone = phoneEditText.getText().toString();
        phone = PhoneUtil.processPhoneNumber(phone);
        if(!PhoneUtil.isPhone(phone))
        {
            return null;
        }
        return phone;
    }
    private String getValidCode(){
        String code = codeEditText.getText().toString();
        // Accepts exactly six ASCII digits, e.g. "012345". Input such as "12345", "12a456" or an
        // empty string gives null. The empty check matters because the isNumeric pattern also
        // matches an empty string.
        if( TextUtils.isEmpty(code) || !isNumeric(code) || code.length() != 6)
        {
            return null;
        }
        return code;
    }
    /**
     * Tests the whole string against zero or more digits 0-9, compiling the pattern again on each
     * call.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        if(pattern.matcher(str).matches()){
            return true;
        }else{
            return false;
        }
    }
    private void getPhoneCode() {
        final String phone = getValidPhone();
        if (phone == null) {
            ToastUtil.showToast(getString(R.string.invalid_phone));
            return;
        }
        // Blocks a second request while one is sending or counting down. The countdown keeps
        // mCurTime below 60, and only the end of the loop sets it back.
        if (mCurTime == 60 && !isThreadRun) {
            // Set on the main thread before the worker starts, so a quick second tap already sees
            // it as true.
            isThreadRun = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // When offline, the flag is cleared at once and mCurTime is still 60, so the
                    // user can tap again straight away.
                    if (!SystemUtility.isNetWorking(ValidActivity.this)) {
                        isThreadRun = false;
                        showToast(getString(R.string.code_no_network));
                        return;
                    }
                    setCodeText(getString(R.string.getting_code));
                    // A blocking call, which is why it runs on the worker thread. Zero means the
                    // code was sent.
                    int rcode = PBInferface.SendVerifyCodeToMobile(phone,mType);
                    if (rcode != 0) {
                        // On failure the label is restored and mCurTime stays at 60, so a retry is
                        // allowed at once. -1012 shows user_has_register and every other code
                        // shows get_code_error.
                        isThreadRun = false;
                        setCodeText(getString(R.string.get_code));
                        if(rcode == -1012){
                            showToast(getString(R.string.user_has_register));
                        }else {
                            showToast(getString(R.string.get_code_error));
                        }
                    } else {
                        // count down once per second before the code can be requested again
                        while (isThreadRun) {
                            // Starting from 60, the label reads "59s ..." after the first tick and
                            // "0s ..." after sixty ticks of about one second each. The next pass
                            // sees 0, resets mCurTime to 60 and restores the plain label. If
                            // onDestroy clears the flag, the loop ends after the current sleep
                            // without resetting.
                            if (mCurTime > 0) {
                                --mCurTime;
                                setCodeText(mCurTime + "s " + getString(R.string.get_code_again));
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isThreadRun = false;
                                mCurTime = 60;
                                setCodeText(getString(R.string.get_code));
                                break;
                            }
                        }
                    }
                }
            }).start();
        }
    }
    /**
     * Safe to call from the worker thread: the text is applied later, on the main thread, through
     * mHandler.
     */
    private void setCodeText(final String content){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCodeTextView.setText(content);
            }
        });
    }
    /**
     * Same pattern as setCodeText: the toast is shown on the main thread whichever thread calls
     * this.
     */
    private void showToast(final String content){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(content);
            }
        });
    }

    private void startNextActivity(String phone,int uid,String validCode){
        // The key joins the uid and a suffix, so uid 42 gives "42:IS_SMS_VALIDATE".
        Prefutil.setBoolean(this,uid + ":IS_SMS_VALIDATE",true);
        // Register and reset modes open their follow-up screen and keep this one on the back
        // stack. Only the verify branch finishes this activity, through startMainActivity.
        if(mType == 1) {
            startFinishRegistActivity(phone, uid,validCode);
        }else if(mType == 2){
            startFinishPasswordActivity(phone, uid,validCode);
        }else{
            // A caller result of -1004 makes the main screen open with IS_CHANGE_PASSWORD set to
            // true; any other value sets it to false.
            if(mRetCode == -1004) {
                startMainActivity(false, true,mFrom);
            }else {
                startMainActivity(false, false,mFrom);
            }
        }
    }

    private void startMainActivity(boolean isAutoLogin,boolean isChangePassword,String from){
        Intent intent = new Intent(this,MainActivity.class);
        intent.putExtra("IS_CHANGE_PASSWORD",isChangePassword);
        intent.putExtra("IS_AUTO_LOGIN", isAutoLogin);
        // FROM is forwarded only when the caller supplied it.
        if(from != null) {
            intent.putExtra("FROM", from);
        }
        startActivity(intent);
        finish();
    }
    private void startFinishPasswordActivity(String phone,int uid,String code){
        Intent intent = new Intent(this,FinishPasswordActivity.class);
        intent.putExtra("PHONE",phone);
        intent.putExtra("UID",uid);
        intent.putExtra("VALID_CODE",code);
        startActivity(intent);
    }
    private void startFinishRegistActivity(String phone,int uid,String code){
        Intent intent = new Intent(this,FinishRegisterActivity.class);
        intent.putExtra("PHONE",phone);
        intent.putExtra("UID",uid);
        intent.putExtra("VALID_CODE", code);
        startActivity(intent);
    }
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            if(!TextUtils.isEmpty(charSequence)){
                clearView.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the button's space, so the field does not shift
                // as text is added or removed.
                clearView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Opens the fixed user agreement page in BrowserActivity, titled with the user_protocal
     * string.
     */
    private void startBrowserActivity(){
        Intent intent = new Intent(this,BrowserActivity.class);
        intent.putExtra("URL","http://www.vendor.example/user/serve_treaty.html");
        intent.putExtra("title",getString(R.string.user_protocal));
        startActivity(intent);
    }
}
