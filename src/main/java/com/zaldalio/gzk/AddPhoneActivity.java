/*
 * Adds an employee by phone and name through the shared AddUserTask singleton, whose statusMap
 * holds a status per phone. The activity registers as a listener in onCreate and unregisters in
 * onDestroy. While it is registered, onStatusChanged updates the dialog and fields for the phone
 * it is tracking. Each submit checks that map first to decide whether to start an add, report one
 * in progress, or report one already done.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.Map;

public class AddPhoneActivity extends BaseActivity implements View.OnClickListener,
        AddUserTask.OnStatusListener{
    private EditText phoneEditText;
    private EditText nameEditText;
    private Button registerBtn;
    private Dialog dialog;
    private View phoneClearView;
    private View nameClearView;
    private UserBean userBean;

    /**
     * Shows the phone clear view while the field has text, and makes it INVISIBLE when the field
     * is empty.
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

    /**
     * Same toggle as the phone watcher, for the name clear view.
     */
    private TextWatcher mNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                nameClearView.setVisibility(View.VISIBLE);
            } else {
                nameClearView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone);
        initHead();
        initView();
        // Registered before any submit so status callbacks can reach this screen. onDestroy
        // removes it.
        AddUserTask.getInstance().addSendListener(this);
        // A single progress dialog is created here and reused for every submit. onDestroy
        // dismisses it.
        dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.adding), false);
    }

    private void initHead() {
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(getString(R.string.add_employee));

        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initView() {
        registerBtn = (Button) findViewById(R.id.add_phone);
        registerBtn.setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.phone);
        phoneEditText.addTextChangedListener(mPhoneWatcher);
        phoneClearView = findViewById(R.id.clear_phone);
        phoneClearView.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.user_name);
        nameEditText.addTextChangedListener(mNameWatcher);
        nameClearView = findViewById(R.id.clear_name);
        nameClearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_phone:
                addUser();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.clear_phone:
                phoneEditText.setText("");
                break;
            case R.id.clear_name:
                nameEditText.setText("");
                break;
        }
    }

    /**
     * Checks the normalised phone first, then a non-empty trimmed name. Either failure toasts and
     * sends nothing.
     */
    private void addUser() {
        String phone = PhoneUtil.processPhoneNumber(phoneEditText.getText().toString().trim());
        if (!PhoneUtil.isPhone(phone)) {
            ToastUtil.showToast(getString(R.string.phone_error));
            return;
        }

        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(getString(R.string.name_not_empty));
            return;
        }
        // userBean is kept so onStatusChanged can look up this phone. Before a submit and after
        // its add has ended it is null, and callbacks are ignored.
        userBean = new UserBean();
        userBean.user_phone = phone;
        userBean.user_name = name;

        // status: 0 = added, 1 = adding, 2 = failed
        Integer status = AddUserTask.getInstance().statusMap.get(userBean.user_phone);
        // A new phone or an earlier failure starts a fresh add. An add still in progress only
        // toasts. A finished add clears the form and the tracked bean without sending a request.
        if (status == null || status == 2) {
            dialog.show();
            AddUserTask.getInstance().addUser(userBean);
        } else {
            if (status == 1) {
                ToastUtil.showToast(getString(R.string.adding));
            } else if(status == 0){
                userBean = null;
                phoneEditText.setText("");
                nameEditText.setText("");
                ToastUtil.showToast(getString(R.string.added));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AddUserTask.getInstance().removeSendListener(this);
        dialog.dismiss();
    }

    /**
     * Looks up only the tracked phone in statusMap. A status of 1 for it leaves the dialog up and
     * tracking on. A failure or missing entry ends tracking with an error toast. Success clears
     * the form, ends tracking and toasts.
     */
    @Override
    public void onStatusChanged() {
        if (userBean == null) {
            return;
        }
        Map<String, Integer> map = AddUserTask.getInstance().statusMap;
        // A null map returns without ending tracking, so a later callback can still finish it.
        if (map == null) {
            return;
        }

        Integer status = map.get(userBean.user_phone);
        if (status == null || status == 2) {
            userBean = null;
            dialog.cancel();
            ToastUtil.showToast(getString(R.string.add_error));
        } else if (status == 0) {
            userBean = null;
            phoneEditText.setText("");
            nameEditText.setText("");
            dialog.cancel();
            ToastUtil.showToast(getString(R.string.add_success));
        }
    }
}
