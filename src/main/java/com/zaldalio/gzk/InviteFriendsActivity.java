/*
 * Lists the phone's address-book numbers that pass PhoneUtil's check, sorted under a leading
 * letter with a letter side bar, and lets the user chat with or invite each contact. PhoneTask
 * runs getPhoneContacts in the background, which attaches the NodeBean that ContactList holds for
 * the number, if any; onPostExecute sorts the rows and publishes them with the side bar. A list
 * tap and a search result returned through onActivityResult (request code 0) take the same path: a
 * row with a nodeBean opens ChatActivity, one without calls inviteFriend. inviteFriend shows a
 * progress dialog during the RequestHelper call and opens chat when the server returns rcode 0
 * with user info.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.FriendAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.InviteFriendRsp;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.PinyinRsp;
import com.zaldalio.gzk.pb.bean.UserShortInfo;
import com.zaldalio.gzk.util.CharacterParser;
import com.zaldalio.gzk.util.LetterUtil;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.PinyinComparator;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Adapter's backing list, filled once in onPostExecute and sent whole to the search screen.
     */
    private ArrayList<UserBean> userList = new ArrayList<>();
    /**
     * Receives letters from the background load; onPostExecute runs after doInBackground, so it is
     * complete when sorted and read.
     */
    private LetterUtil letterUtil = new LetterUtil();

    private SideBar sideBar;
    private TextView dialog;
    private ListView listView;
    /**
     * Holds a FriendAdapter; the side bar uses its getPositionForSection to jump to a letter.
     */
    private FriendAdapter phoneAdapter;

    private CharacterParser characterParser;

    private PinyinComparator pinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact);

        initHead();
        initView();
    }

    private void initHead(){
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.add_friend));
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initView() {
        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        // Hidden until PhoneTask supplies the letters.
        sideBar.setVisibility(View.GONE);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = phoneAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // Adds the header count because adapter positions exclude the header: adapter
                    // row 0 is list row 1.
                    listView.setSelection(position + listView.getHeaderViewsCount());
                }

            }
        });

        View header = LayoutInflater.from(this).inflate(R.layout.layout_invite_header, null);
        header.findViewById(R.id.add_phone_layout).setOnClickListener(this);
        header.findViewById(R.id.search_layout).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.my_list);
        listView.addHeaderView(header);
        phoneAdapter = new FriendAdapter(this, userList);
        listView.setAdapter(phoneAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List row 1 becomes userList index 0; a tap on the header gives -1, get then
                // throws and the empty catch ends the click.
                position -= 1; //减去header
                try {
                    if (position >= userList.size()) return;
                    UserBean userBean = userList.get(position);
                    if (userBean == null) return;
                    // A nodeBean means ContactList already knows this number, so chat opens
                    // directly without a server call.
                    if (userBean.nodeBean != null) {
                        startChatActivity(userBean.nodeBean);
                    } else {
                        // Without a nodeBean the normalized number is sent as an invite.
                        inviteFriend(userBean.user_phone);
                    }

                } catch (Exception e) {
                }

            }
        });


        // Contacts appear only when this task's onPostExecute runs.
        new PhoneTask().execute();

    }

    private void inviteFriend(String phone) {
        Dialog pd = DialogUtil.createIndeterminateProgressDialog(InviteFriendsActivity.this, getString(R.string.adding_friend), false);
        pd.show();
        RequestHelper.inviteFriend(this, phone, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object data) {
                // The dialog is cancelled first on both the finished and failed paths, so it never
                // stays on screen after the request ends.
                pd.cancel();
                InviteFriendRsp rsp = (InviteFriendRsp) data;
                if (rsp != null) {
                    UserShortInfo user_info = rsp.user_info;
                    // Chat opens only when the code is 0 and user info is present; any other code,
                    // or missing info, shows the has_invite message.
                    if (rsp.m_rcode == 0 && user_info != null) {
                        // The new NodeBean is built from the returned uid, name and image, so the
                        // chat works even though ContactList had no entry for this number.
                        NodeBean nodeBean = new NodeBean(2, user_info.uid, user_info.name, user_info.image_url);
                        startChatActivity(nodeBean);
                    } else {
                        ToastUtil.showToast(getString(R.string.has_invite));
                    }
                } else {
                    // A null response is treated like a failed request.
                    ToastUtil.showToast(getString(R.string.add_friend_error));
                }
            }

            @Override
            public void onFailed() {
                pd.cancel();
                ToastUtil.showToast(getString(R.string.add_friend_error));
            }
        });
    }

    private void startChatActivity(NodeBean nodeBean) {
        Intent intent = new Intent(this, ChatActivity.class);
        ChatBean chatBean = new ChatBean(nodeBean);
        // ChatActivity receives a ChatBean built from the node under the key "CHAT_BEAN".
        intent.putExtra("CHAT_BEAN", chatBean);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_phone_layout:
                startAddFriendActivity();
                break;
            case R.id.search_layout:
                startSearchActivity();
                break;
        }
    }

    private void startAddFriendActivity() {
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivity(intent);
    }

    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchFriendActivity.class);
        intent.putExtra("USER_BEAN_LIST", userList);
        // Request code 0 is the value onActivityResult checks for a search result.
        startActivityForResult(intent,0);
    }

    // 得到手机通讯录联系人信息
    private List<UserBean> getPhoneContacts() {
        List<UserBean> userBeanList = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                //得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // The normalized form is validated and is also the key for the ContactList lookup
                // below.
                phoneNumber = PhoneUtil.processPhoneNumber(phoneNumber);
                if (!PhoneUtil.isPhone(phoneNumber)) continue; //非法的手机号
                //得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                if (TextUtils.isEmpty(contactName)) {
                    // Falls back to the number so later steps get a non-empty name.
                    contactName = phoneNumber;
                }
                UserBean userBean = new UserBean();
                userBean.user_name = contactName;
                userBean.user_phone = phoneNumber;

                PinyinRsp pr = PBInferface.GetPinyinString(contactName);
                if (pr != null) {
                    // Joined with '|' as name|pinyin|phone, or name|phone when no pinyin result
                    // comes back.
                    userBean.user_search_string = contactName + "|" + pr.full_pinyin_search + "|" + phoneNumber;
                } else {
                    userBean.user_search_string = contactName + "|" + phoneNumber;
                }

                //设置显示联系人首字母
                String pinyin = characterParser.getSelling(contactName);
                // First pinyin character uppercased: "li" sorts under "L", and anything outside
                // A–Z goes to "#".
                String sortString = pinyin.substring(0, 1).toUpperCase();

                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    userBean.sortLetters = sortString.toUpperCase();
                } else {
                    userBean.sortLetters = "#";
                }
                letterUtil.add(userBean.sortLetters);

                // Stays null for numbers ContactList does not know; a tap then takes the invite
                // path.
                userBean.nodeBean = ContactList.getInstance().getNodeBeanByPhone(phoneNumber);

                userBeanList.add(userBean);
            }

            // Closed only after every row has been read.
            phoneCursor.close();
        }
        return userBeanList;
    }


    /**
     * Inner class, so it reads and writes the activity's fields directly.
     */
    public class PhoneTask extends AsyncTask<Void, Void, List<UserBean>> {

        @Override
        protected List<UserBean> doInBackground(Void... voids) {
            List<UserBean> userBeanList = getPhoneContacts();
            return userBeanList;
        }

        @Override
        protected void onPostExecute(List<UserBean> userBeanList) {
            // 根据a-z进行排序源数据
            Collections.sort(userBeanList, pinyinComparator);
            letterUtil.sort();
            userList.addAll(userBeanList);
            sideBar.setArray(letterUtil.toArray());
            sideBar.setVisibility(View.VISIBLE);
            phoneAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Column order fixes the indexes below: display name 0, number 1.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    /**
     * 联系人显示名称
     **/
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    /**
     * 电话号码
     **/
    private static final int PHONES_NUMBER_INDEX = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed searches end here, so only an OK result is acted on.
        if (resultCode != RESULT_OK){
            return;
        }
        if (requestCode == 0){
            if (data == null){
                return;
            }
            // The returned UserBean goes through the same chat-or-invite choice as a list tap.
            UserBean userBean = (UserBean)data.getSerializableExtra("USER_BEAN");
            if (userBean != null){
                if (userBean.nodeBean != null) {
                    startChatActivity(userBean.nodeBean);
                } else {
                    inviteFriend(userBean.user_phone);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only calls the superclass; this activity registers no listener that needs removing.
        super.onDestroy();
    }
}
