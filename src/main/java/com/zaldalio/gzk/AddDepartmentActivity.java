/*
 * Edits a department held in the GDepartmentList singleton. bean.operation chooses the mode: 0
 * adds a department, 1 adds a sub-department, and any other value edits one. Three things each set
 * their own change flag and enable the save button: the name field, a manager picked in
 * AddSessionActivity, and member changes made in DepartmentMemberActivity. Leaving by back asks to
 * save when any flag is set. Saving sends one request through RequestHelper with the name, manager
 * and the member add and delete lists, and closes the screen on success.
 */
package com.zaldalio.gzk;

import android.app.Activity;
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

import com.zaldalio.gzk.bean.DepartmentBean;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UpdateDeptRsp;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.List;

public class AddDepartmentActivity extends BaseActivity implements View.OnClickListener {

    private Button mRightBtn;
    private EditText departmentNameEditText;
    private TextView memberNumText;
    private TextView managerNameText;
    private ConfirmDialog mDialog;
    /**
     * Shared department record read from GDepartmentList in onCreate. initHead reads its
     * operation, and showManager writes the chosen manager uid into it.
     */
    private DepartmentBean bean;
    /**
     * Member list taken from bean.beanList. Its size is the base count shown in memberNumText.
     */
    private List<NodeBean> mList;
    /**
     * These three flags feed checkIfSave, and each is set by its own editing path.
     */
    private boolean ifDepartmentNameChanged = false;
    private boolean ifManagerNameChanged = false;
    private boolean ifMemberChanged = false;

    /**
     * Compares the trimmed text with the stored department name. A difference sets the name flag
     * and enables save. A match clears the flag but leaves the button's enabled state as it was.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (bean.department_name != null && bean.department_name.equals(s.toString().trim())) {
                ifDepartmentNameChanged = false;
            } else {
                ifDepartmentNameChanged = true;
                mRightBtn.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_department);
        // bean must be read before initHead, which uses bean.operation to pick the title.
        bean = GDepartmentList.getInstance().getDepartBean();
        initHead();
        initView();
        initDialog();
        // initData runs after initView because it fills the views initView looks up. Setting the
        // edit text here fires mTextWatcher, which for a name without surrounding spaces finds a
        // match and leaves the name flag false.
        initData();
    }

    private void initData() {
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.department_name)) {
                departmentNameEditText.setText(bean.department_name);
            }

            if (!TextUtils.isEmpty(bean.manager_name)) {
                managerNameText.setText(bean.manager_name);
            }

            mList = bean.beanList;
            if (mList != null && mList.size() > 0) {
                // The count text is the list size followed by 名, so 3 members give "3名". A null or
                // empty list shows nothing.
                memberNumText.setText(mList.size() + "名");
            } else {
                memberNumText.setText("");
            }
        }
    }

    /**
     * Save prompt used when leaving with unsaved changes. Confirm runs updateDepartmentInfo, and
     * cancel finishes without saving.
     */
    private void initDialog() {
        mDialog = new ConfirmDialog(this, getString(R.string.save), getString(R.string.if_save),
                getString(R.string.cancel), getString(R.string.confirm));
        mDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirmListener() {
                updateDepartmentInfo();

            }

            @Override
            public void onCancelListener() {
                finish();
            }
        });
    }

    private void initView() {
        findViewById(R.id.department_manager_layout).setOnClickListener(this);
        findViewById(R.id.department_member_layout).setOnClickListener(this);
        managerNameText = (TextView) findViewById(R.id.department_manager_name);
        memberNumText = (TextView) findViewById(R.id.department_number);
        departmentNameEditText = (EditText) findViewById(R.id.department_name);
        departmentNameEditText.addTextChangedListener(mTextWatcher);
    }

    private void initHead() {
        TextView textView = (TextView) findViewById(R.id.title);
        if (bean.operation == 0) {
            textView.setText(getString(R.string.add_department));
        } else if (bean.operation == 1){
            textView.setText(getString(R.string.add_sub_department));
        }else {
            textView.setText(getString(R.string.edit_department));
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right).setVisibility(View.GONE);
        mRightBtn = (Button) findViewById(R.id.rightBtn);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setText(getString(R.string.save));
        // Save starts disabled and is enabled only by the watcher, showManager or showMember on a
        // detected change.
        mRightBtn.setEnabled(false);
        mRightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn:
                updateDepartmentInfo();
                break;
            case R.id.back:
                if (checkIfSave()) {
                    mDialog.show();
                } else {
                    finish();
                }
                break;
            case R.id.department_manager_layout:
                startAddSessionActivity();
                break;
            case R.id.department_member_layout:
                startDepartmentMemberActivity();
                break;
        }
    }

    /**
     * Request code 1 marks the manager picker. This screen's name is passed as the "from" extra.
     */
    private void startAddSessionActivity() {
        Intent intent = new Intent(this, AddSessionActivity.class);
        intent.putExtra("from", "AddDepartmentActivity");
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2 marks the member editor. On return, this screen reads the member changes from
     * GDepartmentList's addList and deleteList, not from the result intent.
     */
    private void startDepartmentMemberActivity() {
        Intent intent = new Intent(this, DepartmentMemberActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns without RESULT_OK leaves the screen unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            // The picked manager arrives as a serialized NodeBean under NODE_BEAN. A missing extra
            // is ignored.
            NodeBean bean = (NodeBean) data.getSerializableExtra("NODE_BEAN");
            if (bean != null) {
                showManager(bean);
            }
        } else if (requestCode == 2) {
            showMember();
        }
    }

    /**
     * Stores the picked user's id as manager_uid in the shared department bean, shows the name,
     * and marks the manager as changed.
     */
    private void showManager(NodeBean bean) {
        ifManagerNameChanged = true;
        mRightBtn.setEnabled(true);
        this.bean.manager_uid = bean.user_id;
        managerNameText.setText(bean.user_name);
    }

    /**
     * Builds the count text from the base list size plus the pending changes. For example, 5
     * members with 2 added and 1 removed give "5名 增加2名 删除1名". With no pending changes the member
     * flag is cleared and only the base count is shown.
     */
    private void showMember() {
        List<NodeBean> addList = GDepartmentList.getInstance().addList;
        List<NodeBean> deleteList = GDepartmentList.getInstance().deleteList;

        if (addList.size() == 0 && deleteList.size() == 0) {
            ifMemberChanged = false;
        } else {
            mRightBtn.setEnabled(true);
            ifMemberChanged = true;
        }
        if (ifMemberChanged) {
            String text = mList.size() + "名";
            if (addList.size() > 0) {
                text = text + " 增加" + addList.size() + "名";
            }
            if (deleteList.size() > 0) {
                text = text + " 删除" + deleteList.size() + "名";
            }
            memberNumText.setText(text);
        } else {
            if (mList.size() > 0) {
                memberNumText.setText(mList.size() + "名 ");
            } else {
                memberNumText.setText("");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (checkIfSave()) {
            mDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True when any change flag is set. Both the back view and the back key use it.
     */
    private boolean checkIfSave() {
        return (ifDepartmentNameChanged) || ifManagerNameChanged || ifMemberChanged;
    }


    /**
     * An empty name toasts and sends nothing. Otherwise it gathers the ids, the manager and the
     * member arrays and sends one update request.
     */
    private void updateDepartmentInfo() {
        String departmentName = departmentNameEditText.getText().toString();
        if (TextUtils.isEmpty(departmentName)) {
            ToastUtil.showToast(getString(R.string.department_not_empty));
            return;
        }
        // bean.department_id becomes departmentId only when editing (operation 2), and becomes
        // parentId only when adding a sub-department (operation 1). Each stays 0 otherwise.
        int uid = GInfo.getInstance().uid;
        int departmentId = 0;
        if(bean.operation == 2){
            departmentId = bean.department_id;
        }
        int cid = GInfo.getInstance().activeCid;
        int parentId = 0;
        if(bean.operation == 1){
            parentId = bean.department_id;
        }
        int manager_id = bean.manager_uid;
        List<NodeBean> addList = GDepartmentList.getInstance().addList;
        // Member lists are flattened to arrays of user ids. A null or empty list sends null rather
        // than an empty array.
        int[] addUsers = null;
        if (addList != null && addList.size() > 0) {
            int len = addList.size();
            addUsers = new int[len];
            for (int i = 0; i < len; i++) {
                addUsers[i] = addList.get(i).user_id;
            }
        }
        List<NodeBean> deleteList = GDepartmentList.getInstance().deleteList;
        int[] deleteUsers = null;
        if (deleteList != null && deleteList.size() > 0) {
            int len = deleteList.size();
            deleteUsers = new int[len];
            for (int i = 0; i < len; i++) {
                deleteUsers[i] = deleteList.get(i).user_id;
            }
        }
        // type is 1 for an edit and 0 for either kind of add.
        int type = 0;
        if(bean.operation == 2){
           type = 1;
        }
        // The progress dialog stays up until the request calls back, and both callbacks cancel it
        // first.
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, getString(R.string.saving),
                false);
        dialog.show();
        RequestHelper.updateDepartmentInfo(this, uid, departmentId, cid, departmentName, parentId, manager_id,
                addUsers, deleteUsers, type, new ServerClient.ExcuteFinish() {

                    @Override
                    public void onFailed() {
                        dialog.cancel();
                        ToastUtil.showToast(getString(R.string.change_error));
                    }

                    @Override
                    public void onFinished(Object object) {
                        dialog.cancel();
                        final UpdateDeptRsp rsp = (UpdateDeptRsp) object;
                        // rcode 0 toasts success and closes the screen, and -1013 shows the
                        // department-exists message. A null response or any other code shows the
                        // generic error.
                        if (rsp != null && rsp.m_rcode == 0) {
                            ToastUtil.showToast(getString(R.string.change_success));
                            finish();
                        } else if(rsp != null && rsp.m_rcode == -1013){
                            ToastUtil.showToast(getString(R.string.department_exist));
                        }else{
                            ToastUtil.showToast(getString(R.string.change_error));
                        }
                    }
                });
    }
}
