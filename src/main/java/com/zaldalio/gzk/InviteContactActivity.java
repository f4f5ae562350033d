/*
 * Lists the phone's address-book numbers that pass PhoneUtil's check, sorted under a leading
 * letter with a letter side bar, and lets the user start an add for one contact through the shared
 * AddUserTask. onCreate builds the header and list, then PhoneTask runs getPhoneContacts off the
 * main thread and, in onPostExecute, sorts the rows, fills userList and shows the side bar.
 * Per-phone status lives in AddUserTask's statusMap: this activity writes 0 for numbers already in
 * ContactList and reads it on each tap. AddUserTask calls back onStatusChanged to redraw rows; the
 * listener is added in onCreate and removed in onDestroy.
 */
package com.zaldalio.gzk;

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

import com.zaldalio.gzk.adapter.PhoneAdapter;
import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.PinyinRsp;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.util.CharacterParser;
import com.zaldalio.gzk.util.LetterUtil;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.PinyinComparator;
import com.zaldalio.gzk.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InviteContactActivity extends BaseActivity implements View.OnClickListener, AddUserTask.OnStatusListener {

    /**
     * Backing list of the adapter; it is filled once, on the main thread in onPostExecute, and is
     * also handed whole to the search screen.
     */
    private ArrayList<UserBean> userList = new ArrayList<>();
    /**
     * Gathers sortLetters while getPhoneContacts runs in the background; AsyncTask runs
     * onPostExecute only after doInBackground returns, so sorting and reading it there sees every
     * letter.
     */
    private LetterUtil letterUtil = new LetterUtil();

    private SideBar sideBar;
    private TextView dialog;
    private ListView listView;
    private PhoneAdapter phoneAdapter;

    private CharacterParser characterParser;

    private PinyinComparator pinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact);
        initHead();
        initView();
        // Needed so onStatusChanged refreshes the rows; it must stay paired with the removal in
        // onDestroy.
        AddUserTask.getInstance().addSendListener(this);
    }

    private void initHead(){
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.add_employee));
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initView() {
        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        // Stays hidden until PhoneTask supplies the letters to show.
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
                    // Adapter positions leave out the header, so the header count is added: a
                    // section starting at adapter row 0 selects list row 1.
                    listView.setSelection(position + listView.getHeaderViewsCount());
                }

            }
        });

        View header = LayoutInflater.from(this).inflate(R.layout.layout_invite_header, null);
        header.findViewById(R.id.add_phone_layout).setOnClickListener(this);
        header.findViewById(R.id.search_layout).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.my_list);
        listView.addHeaderView(header);
        phoneAdapter = new PhoneAdapter(this, userList);
        listView.setAdapter(phoneAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView counts the header as row 0, so list row 1 maps to userList index 0; a
                // tap on the header gives -1, get then throws and the empty catch ends the click.
                position -= 1; //减去header
                try {
                    if (position >= userList.size()) return;
                    UserBean userBean = userList.get(position);
                    if (userBean == null) return;
                    // statusMap is keyed by the normalized phone; getPhoneContacts stores 0 for
                    // numbers already in ContactList, so those rows never reach addUser.
                    Integer status = AddUserTask.getInstance().statusMap.get(userBean.user_phone);
                    // 未发送过或发送失败时才发起添加
                    if (status == null || status == 2) {
                            AddUserTask.getInstance().addUser(userBean);
                    }
                } catch (Exception e) {
                }

            }
        });

        // Contacts reach the list only when this task's onPostExecute runs.
        new PhoneTask().execute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_phone_layout:
                startAddPhoneActivity();
                break;
            case R.id.search_layout:
                startSearchActivity();
                break;
        }
    }

    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchPhoneActivity.class);
        // ArrayList goes through the Serializable putExtra overload; if tapped before PhoneTask
        // finishes, the search screen gets an empty list.
        intent.putExtra("USER_BEAN_LIST", userList);
        startActivity(intent);
    }

    private void startAddPhoneActivity() {
        Intent intent = new Intent(this, AddPhoneActivity.class);
        startActivity(intent);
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
                // The normalized number is what is validated, stored, and used as the key for
                // statusMap and ContactList.
                phoneNumber = PhoneUtil.processPhoneNumber(phoneNumber);
                if (!PhoneUtil.isPhone(phoneNumber)) continue; //非法的手机号
                //得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                if (TextUtils.isEmpty(contactName)) {
                    // Falls back to the number so the name, search string and pinyin steps get a
                    // non-empty name.
                    contactName = phoneNumber;
                }
                UserBean userBean = new UserBean();
                userBean.user_name = contactName;
                userBean.user_phone = phoneNumber;

                PinyinRsp pr = PBInferface.GetPinyinString(contactName);
                if (pr != null) {
                    // Fields are joined with '|', giving name|pinyin|phone, or name|phone when no
                    // pinyin result comes back.
                    userBean.user_search_string = contactName + "|" + pr.full_pinyin_search + "|" + phoneNumber;
                } else {
                    userBean.user_search_string = contactName + "|" + phoneNumber;
                }

                //设置显示联系人首字母
                String pinyin = characterParser.getSelling(contactName);
                // Only the first pinyin character counts, uppercased: pinyin starting "zhang"
                // sorts under "Z", while a digit or symbol falls to "#" below.
                String sortString = pinyin.substring(0, 1).toUpperCase();

                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    userBean.sortLetters = sortString.toUpperCase();
                } else {
                    userBean.sortLetters = "#";
                }
                letterUtil.add(userBean.sortLetters);

                Map<String, Integer> statusMap = AddUserTask.getInstance().statusMap;
                int activeCid = GInfo.getInstance().activeCid;
                // Membership is checked against the active cid at load time, so switching cid
                // later does not change these entries.
                boolean isExist = ContactList.getInstance().ifExist(phoneNumber,activeCid);
                if (isExist) {
                    // Only marks existing members; statuses already in the shared map for other
                    // numbers are left as they are.
                    statusMap.put(phoneNumber, 0);
                }

                userBeanList.add(userBean);
            }

            phoneCursor.close();
        }
        return userBeanList;
    }


    /**
     * Inner class, so it reaches the activity's fields and getPhoneContacts directly.
     */
    public class PhoneTask extends AsyncTask<Void, Void, List<UserBean>> {

        @Override
        protected List<UserBean> doInBackground(Void... voids) {
            List<UserBean> userBeanList = getPhoneContacts();
            return userBeanList;
        }

        /**
         * Sorting before addAll means the adapter only ever sees ordered rows, and the side bar is
         * shown only once its letters are sorted.
         */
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
     * Column order here fixes the index constants below: name at 0, number at 1.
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
    public void onStatusChanged() {
        // Called by AddUserTask; redrawing lets each row show its latest status from statusMap.
        if (phoneAdapter != null) {
            phoneAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the singleton's listeners so it is no longer called back
        // after destruction.
        AddUserTask.getInstance().removeSendListener(this);
    }
}
