/*
 * Displays a contact's profile from a NodeBean passed as "NODE_BEAN". When that bean's user_id
 * equals GInfo's uid, the user can also change their avatar and personal signature; for anyone
 * else it shows a send-message button and an avatar preview. Edits go through sub-activities
 * started for result with request codes 1 and 2 or ChatUtil's picture codes. onActivityResult then
 * writes the returned values into the views, mBean and the shared ContactList. A new avatar is
 * uploaded through RequestHelper.UpdateUserInfo and applied locally only after the server replies
 * with code 0.
 */
package com.zaldalio.gzk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.ImageBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.OptionListDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameText;
    private TextView markText;
    private TextView departmentText;
    private TextView positionText;
    private TextView telphoneText;
    private TextView emailText;
    private TextView phoneText;
    private TextView secondPhoneText;
    private TextView shortPhoneText;

    /**
     * Profile being shown; set once in onCreate and changed in place by onActivityResult, so later
     * sub-activities and uploads see the edited values.
     */
    private NodeBean mBean;

    private View editavatarView;
    private ImageView avatarView;

    /**
     * Call, SMS and copy menu for the telephone row, built once in initDialog and reused on every
     * tap.
     */
    private OptionListDialog mDialog;

    /**
     * Sets the title bar; the right-hand edit icon is shown and clickable only on one's own
     * profile, and it opens the signature editor.
     */
    private void initHead(NodeBean bean) {
        TextView title = (TextView) findViewById(R.id.title);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        ImageView right = (ImageView) findViewById(R.id.right);

        int uid = GInfo.getInstance().uid;
        if (bean.user_id == uid) {
            title.setText(getString(R.string.my_data));
            right.setVisibility(View.VISIBLE);
            right.setImageResource(R.drawable.edit_selector);
            right.setOnClickListener(this);
        } else {
            title.setText(getString(R.string.employee_info));
            right.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        mBean = (NodeBean) getIntent().getSerializableExtra("NODE_BEAN");
        // With no bean there is nothing to show, so the activity finishes before the setup steps,
        // which all read it.
        if (mBean == null) {
            finish();
            return;
        }

        initHead(mBean);
        initViews(mBean);

        // mDialog is only used from click handlers, which cannot fire before onCreate returns, so
        // building it after the views is enough.
        initDialog();
    }

    private void initDialog() {
        mDialog = new OptionListDialog();
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.dail));
        list.add(getString(R.string.send_message));
        list.add(getString(R.string.copy));
        list.add(getString(R.string.cancel));
        mDialog.createDialog(this, list);
        // Indexes follow the list order: 0 dials, 1 sends an SMS and 2 copies; index 3, cancel,
        // has no case, so it does nothing here. The item handed back is cast to String and used as
        // the number.
        mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
            @Override
            public void onClick(Object item, int which) {
                String s = (String) item;
                switch (which) {
                    case 0: // 打电话
                        SystemUtility.doCall(UserInfoActivity.this, s);
                        break;
                    case 1: // 发短信
                        SystemUtility.doSendSMSTo(UserInfoActivity.this, s);
                        break;
                    case 2: // 复制
                        SystemUtility.doCopy(UserInfoActivity.this, s);
                        break;
                }
            }
        });
    }

    private void loadAvatarImage(int user_id, String user_image_url) {
        ALoader.getLoader().loadLocalAvatar(user_id, user_image_url, avatarView);
    }

    private void initViews(NodeBean bean) {
        avatarView = (ImageView) findViewById(R.id.avatar);
        // The avatar is loaded by user id and image url through the shared ALoader.
        loadAvatarImage(mBean.user_id, mBean.image_url);
        editavatarView = findViewById(R.id.editavatar);

        int uid = GInfo.getInstance().uid;
        // Your own profile shows the avatar-edit badge and every company in the login list.
        // Another user's profile shows the send button and only the company from their user_cid.
        // Both branches make the avatar row clickable, and onClick then chooses between changing
        // and previewing it.
        if (bean.user_id == uid) {
            editavatarView.setVisibility(View.VISIBLE);
            findViewById(R.id.avatar_layout).setOnClickListener(this);
            findViewById(R.id.send).setVisibility(View.GONE);
            findViewById(R.id.company_out_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.split).setVisibility(View.VISIBLE);
            showCompanyInfo(bean);
        } else {
            editavatarView.setVisibility(View.GONE);
            findViewById(R.id.avatar_layout).setOnClickListener(this);
            findViewById(R.id.split).setVisibility(View.GONE);
            findViewById(R.id.send).setVisibility(View.VISIBLE);
            findViewById(R.id.send).setOnClickListener(this);
            showCompanyInfo(bean.user_cid);
        }

        nameText = (TextView) findViewById(R.id.name);
        if (bean.user_name != null) {
            nameText.setText(bean.user_name);
        } else {
            nameText.setText("");
        }

        markText = (TextView) findViewById(R.id.mark_text);
        if (bean.personal_sig != null) {
            markText.setText(bean.personal_sig);
        } else {
            markText.setText("");
        }

        departmentText = (TextView) findViewById(R.id.department_text);
        // Department editing depends on the viewer being an admin of the shown user's company, not
        // on whose profile it is.
        if (GInfo.getInstance().ifAdmin(mBean.user_cid)) {
            findViewById(R.id.department_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.department_layout).setOnClickListener(this);
        } else {
            findViewById(R.id.department_edit).setVisibility(View.GONE);
        }
        // department_name only decides whether the row is filled; the text itself is rebuilt from
        // user_belongs_deparmentids through ContactList.
        if (bean.department_name != null) {
            ArrayList<Integer> ids = bean.user_belongs_deparmentids;
            String departmentName = ContactList.getInstance().getDepartmentName(ids);
            departmentText.setText(departmentName);
        } else {
            departmentText.setText("");
        }

        positionText = (TextView) findViewById(R.id.position);
        if (bean.user_position_name != null) {
            positionText.setText(bean.user_position_name);
        } else {
            positionText.setText("");
        }

        telphoneText = (TextView) findViewById(R.id.telephone_text);
        // The row is clickable even when no mobile is set; onClick ignores taps while the text is
        // empty.
        findViewById(R.id.telephone_layout).setOnClickListener(this);
        if (bean.mobile != null) {
            telphoneText.setText(bean.mobile);
        } else {
            telphoneText.setText("");
        }

        emailText = (TextView) findViewById(R.id.email_text);
        if (bean.email != null) {
            emailText.setText(bean.email);
        } else {
            emailText.setText("");
        }

        phoneText = (TextView) findViewById(R.id.phone_text);
        // isEmpty covers both null and "", so neither gets a link. A URLSpan with "tel:" over the
        // whole number, from 0 to its length, plus LinkMovementMethod turns the text into a dial
        // link. For example "12345" links to "tel:12345".
        if (!TextUtils.isEmpty(bean.user_phone_number)) {
            SpannableString ss = new SpannableString(bean.user_phone_number);
            ss.setSpan(new URLSpan("tel:" + bean.user_phone_number), 0, bean.user_phone_number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneText.setMovementMethod(LinkMovementMethod.getInstance());
            phoneText.setText(ss);
        } else {
            phoneText.setText("");
        }

        secondPhoneText = (TextView) findViewById(R.id.second_phone_text);
        if (bean.ext_phone != null) {
            secondPhoneText.setText(bean.ext_phone);
        } else {
            secondPhoneText.setText("");
        }

        shortPhoneText = (TextView) findViewById(R.id.short_phone);
        // Same tap-to-dial link as the phone field, applied to short_phone.
        if (!TextUtils.isEmpty(bean.short_phone)) {
            SpannableString ss = new SpannableString(bean.short_phone);
            ss.setSpan(new URLSpan("tel:" + bean.short_phone), 0, bean.short_phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shortPhoneText.setMovementMethod(LinkMovementMethod.getInstance());
            shortPhoneText.setText(ss);
        } else {
            shortPhoneText.setText("");
        }
    }

    /**
     * Adds one row for each company in GInfo's list that ContactList can resolve by cid. Companies
     * without a NodeBean are skipped, and a null list adds no rows.
     */
    private void showCompanyInfo(NodeBean bean) {
        LinearLayout companyLayout = (LinearLayout) findViewById(R.id.company_out_layout);
        List<LoginCompanyUserInfo> companyList = GInfo.getInstance().getCompanyList();
        if (companyList != null) {
            // 显示本人所在的公司
            for (LoginCompanyUserInfo info : companyList) {
                NodeBean nodeBeanByCid = ContactList.getInstance().getNodeBeanByCid(info.m_cid);
                if (nodeBeanByCid != null) {
                    showCompangItem(companyLayout, nodeBeanByCid);
                }
            }
        }
    }

    /**
     * Each row's clickable layout carries its company NodeBean as its tag, so the single
     * company_layout case in onClick can open the right company from any row.
     */
    private void showCompangItem(LinearLayout companyLayout, NodeBean nodeBeanByCid) {
        View view = getLayoutInflater().inflate(R.layout.item_company, null);
        view.findViewById(R.id.company_layout).setTag(nodeBeanByCid);
        view.findViewById(R.id.company_layout).setOnClickListener(this);
        TextView companyText = (TextView) view.findViewById(R.id.company_text);
        if (nodeBeanByCid.full_name != null) {
            companyText.setText(nodeBeanByCid.full_name);
        }
        // Row height is fixed at 45 dp, converted to pixels for the layout params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpTpPx(45.0));
        companyLayout.addView(view, params);
    }

    /**
     * Single-company variant used for another user's profile; adds nothing if ContactList does not
     * know the cid.
     */
    private void showCompanyInfo(int cid) {
        LinearLayout companyLayout = (LinearLayout) findViewById(R.id.company_out_layout);
        NodeBean nodeBeanByCid = ContactList.getInstance().getNodeBeanByCid(cid);
        if (nodeBeanByCid != null) {
            showCompangItem(companyLayout, nodeBeanByCid);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.department_layout:
                startDepartmentChooseActivity();
                break;
            case R.id.telephone_layout:
                // Reads the number back from the view, so the menu acts on what initViews
                // displayed; an empty number opens nothing.
                String telephone = telphoneText.getText().toString();
                if (!TextUtils.isEmpty(telephone)) {
                    // The same number is passed both as the title and as the item that the option
                    // callback later receives.
                    mDialog.setTitle(telephone, telephone);
                    mDialog.show();
                }
                break;
            case R.id.right:
                // Analytics events are logged through MobclickAgent under fixed names before each
                // action.
                MobclickAgent.onEvent(this, "我的资料_个性签名");
                startPersonSignActivity();
                break;
            case R.id.company_layout:
                startCompanyInfoActivity((NodeBean) v.getTag());
                break;
            case R.id.send:
                MobclickAgent.onEvent(this, "我的资料_发送消息");
                startChatActivity();
                break;
            case R.id.avatar_layout:
                // Logged on every avatar tap, whether the profile is one's own or not.
                MobclickAgent.onEvent(this, "我的资料_头像编辑");
                int uid = GInfo.getInstance().uid;
                if (mBean.user_id == uid) {  //是自己
                    // 更换头像
                    Dialog dialog = createPickPhotoDialog();
                    dialog.show();
                } else {
                    //预览头像
                    Intent intent = new Intent(UserInfoActivity.this, BrowserImageActivity.class);
                    // Another user's avatar opens full screen, built from their id and image url.
                    intent.putExtra("IMAGE_BEAN", ImageBean.toImageBean(mBean.user_id, mBean.image_url));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void startDepartmentChooseActivity() {
        Intent intent = new Intent(UserInfoActivity.this, DepartmentChooseActivity.class);
        if (mBean != null) {
            intent.putExtra("NODE_BEAN", mBean);
        }
        // Request code 2 ties the result to the department case in onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void startChatActivity() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("CHAT_BEAN", new ChatBean(mBean));
        startActivity(intent);
    }

    private void startPersonSignActivity() {
        Intent intent = new Intent(this, PersonSignActivity.class);
        intent.putExtra("MARK", mBean.personal_sig);
        // Request code 1 ties the result to the signature case in onActivityResult; the current
        // signature goes in as "MARK".
        startActivityForResult(intent, 1);
    }

    private void startCompanyInfoActivity(NodeBean companyBean) {
        Intent intent = new Intent(this, CompanyInfoActivity.class);
        intent.putExtra("NODE_BEAN", companyBean);
        startActivity(intent);
    }

    private Dialog createPickPhotoDialog() {
        // 设置dialog样式
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        String[] items = {getString(R.string.take_photo),
                getString(R.string.pick_photo)};
        //适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctw, android.R.layout.simple_list_item_1, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(R.string.edit_avatar);
        // Passing -1 preselects no item. The dialog is dismissed before acting, and indexes 0 and
        // 1 follow the items array: camera, then gallery. The inherited isShowLock flag is cleared
        // before leaving for either.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0: //拍照
                        isShowLock = false;
                        ChatUtil.takePhotoForCamera(UserInfoActivity.this);
                        break;
                    case 1: //相册
                        isShowLock = false;
                        ChatUtil.selectImage(UserInfoActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1: // 个性签名
                String sign = data.getStringExtra("PERSON_SIGN");
                markText.setText(sign);
                mBean.personal_sig = sign;
                // ContactList gets the new signature with a null avatar path; updateUserInfo does
                // the reverse for avatars.
                ContactList.getInstance().replaceNodeBean(mBean.user_id, sign, null);
                break;
            case 2: // 部门
                ArrayList<Integer> ids = data.getIntegerArrayListExtra("DEPARTMENT_LIST");
                // If the id list is missing, the old department ids are kept while the text is
                // still replaced.
                if (ids != null) {
                    mBean.user_belongs_deparmentids = ids;
                }
                String text = data.getStringExtra("DEPARTMENT_TEXT");
                departmentText.setText(text);
                // Width 0 with weight 1 lets the department text take the remaining width of its
                // row.
                departmentText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                break;
            case ChatUtil.REQUEST_CODE_TAKE_PICTURE: // 拍照
                // The camera writes to ChatUtil.PHOTO_TAKE_PATH, and the compressed copy's path is
                // what gets uploaded.
                String path = FileUtil.compressFile(ChatUtil.PHOTO_TAKE_PATH, 6);
                updateUserInfo(path);
                break;
            case ChatUtil.REQUEST_CODE_CHOOSE_PICTURE: // 相册
                if (data == null) {
                    return;
                }
                // Copies the picked content URI to a file; if that yields null, no upload is
                // tried.
                String picPath = FileUtil.saveFile(UserInfoActivity.this,
                        data.getData(), 6, true);
                if (picPath != null) {
                    updateUserInfo(picPath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the avatar file for the signed-in uid and current cid, passing null for the three
     * remaining arguments. A progress dialog stays up until either callback cancels it.
     */
    private void updateUserInfo(final String path) {
        int uid = GInfo.getInstance().uid;
        int cid = GInfo.getInstance().getCid();
        final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this,
                getString(R.string.upload_avatar), false);
        dialog.show();
        RequestHelper.UpdateUserInfo(this, uid, cid, path, null, null, null, new ServerClient.ExcuteFinish() {
            @Override
            public void onFailed() {
                dialog.cancel();
                ToastUtil.showToast(getString(R.string.upload_avatar_fail));
            }

            @Override
            public void onFinished(Object object) {
                dialog.cancel();
                UpdateUserInfoRsp res = (UpdateUserInfoRsp) object;
                // A null response counts as failure. Only code 0 reloads the avatar from the local
                // path and records it in ContactList, so the view and the contact cache change
                // only after the server accepts the upload.
                if (res != null && res.m_rcode == 0) {
                    loadAvatarImage(mBean.user_id, path);
                    ContactList.getInstance().replaceNodeBean(mBean.user_id, null, path);
                    ToastUtil.showToast(getString(R.string.upload_avatar_success));
                } else {
                    ToastUtil.showToast(getString(R.string.upload_avatar_fail));
                }
            }
        });
    }
}
