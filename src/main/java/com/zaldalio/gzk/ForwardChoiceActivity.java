/*
 * Lets the user pick a chat session to receive shared or forwarded content. The content comes
 * either as a FORWARD_BEAN extra or as an ACTION_SEND share, which handleIntent turns into a bean
 * of type 1 (text), 4 (image) or 5 (file). When the global session list is not loaded, the bean is
 * parked in the static gBean and the user is sent to login; a later intent that carries no bean
 * and is not a share reads it back. Picking a row opens ForwardDialogActivity with request code 0,
 * and only its RESULT_OK opens the chat and closes this screen. The search (1) and new-session (2)
 * screens close it when they return RESULT_OK.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ForwardAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 转发页面
 */
public class ForwardChoiceActivity extends BaseActivity  implements View.OnClickListener {

    private ForwardBean mBean;
    private List<SessionData> sessionList;
    private ForwardAdapter mAdapter;
    /**
     * Holds the pending bean across the login detour, so it outlives this activity instance and is
     * shared by every instance of this class.
     */
    public static ForwardBean gBean;
    private SessionData mData;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_choice);

        // An explicit FORWARD_BEAN extra wins; only when it is absent is the intent read as a
        // share or replaced by gBean.
        mBean = (ForwardBean)getIntent().getSerializableExtra("FORWARD_BEAN");
        if(mBean == null){
            handleIntent(getIntent());
        }

        initHead();
        // init must run before the restore step below because it is what fills sessionList.
        init();
        // The pick is found again by its session id once the screen is recreated.
        if (savedInstanceState != null && sessionList != null) {
            for (SessionData sessionBean : sessionList) {
                // The default of -1 is used when nothing was saved; the loop does not break, so if
                // ids repeat the last match wins.
                if (sessionBean.session_id == savedInstanceState.getInt("DATA_SESSION_ID", -1)) {
                    mData = sessionBean;
                }
            }
        }
    }

    private void init(){

        // A null list means sessions are not loaded yet, which sends the user through login
        // instead of building the list.
        sessionList = GSessionList.getInstance().getSessionList();

        if(sessionList != null){
            initViews();
        } else {
            gBean = mBean;
            Intent intent = new Intent(ForwardChoiceActivity.this, LoginActivity.class);
            // CLEAR_TOP plus the FROM extra lets the login screen know it was reached from here;
            // this screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FROM", "ForwardChoiceActivity");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the bean is resolved again here; sessionList, the views and mData keep their
        // current state.
        super.onNewIntent(intent);

        mBean = (ForwardBean) intent.getSerializableExtra("FORWARD_BEAN");
        if (mBean == null) {
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        // Any other action, or a share with no MIME type, falls back to the bean kept in gBean.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Only an exact text/plain match is treated as text; other types such as text/html go
            // to the file branch.
            if ("text/plain".equals(type)) {   //文本
                handleSendText(intent);
            } else if (type.startsWith("image/")) {  //图片
                handleSendImage(intent);
            } else {
                handleSendFile(intent);
            }
        } else {
           mBean = gBean;
        }

    }

    /**
     * 分享文件
     *
     * @param intent
     */
    private void handleSendFile(Intent intent) {
        // A missing stream or one whose real path cannot be resolved ends in the error toast and
        // closes the screen.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String path = uri != null ? FileUtil.getRealPath(this, uri) : null;
        // Paths inside the app's own data directory are refused, so a share cannot point this
        // screen at its private files.
        if (path != null && !isAppPrivatePath(path)) {
            mBean = new ForwardBean();
            mBean.msg_type = 5;
            mBean.file_full_path = path;
        } else {
            ToastUtil.showToast(getString(R.string.share_path_error));
            finish();
        }

    }

    /**
     * 分享文本
     *
     * @param intent
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        // A text share without EXTRA_TEXT is retried as an image stream; if that also fails, the
        // screen shows the error and finishes.
        if (sharedText != null) {
            mBean = new ForwardBean();
            mBean.msg_type = 1;
            mBean.message_content = sharedText;
        } else {
            handleSendImage(intent);
        }
    }

    /**
     * 分享图片
     *
     * @param intent
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String path = imageUri != null ? FileUtil.getRealPath(this, imageUri) : null;
        if (path != null && !isAppPrivatePath(path)) {
            mBean = new ForwardBean();
            mBean.msg_type = 4;

            mBean.file_full_path = path;
            if (mBean.file_full_path != null)
                mBean.message_content = FileUtil.compressFile(mBean.file_full_path, 4);

        } else {
            ToastUtil.showToast(getString(R.string.share_path_error));
            finish();
        }
    }

    /**
     * Both sides are canonicalised, resolving ".." and symlinks, before comparing. With a data dir
     * of /data/user/0/app, the path /data/user/0/app/files/a matches by prefix, while
     * /data/user/0/appx does not, because the separator is appended. A path that cannot be
     * resolved counts as private and is refused.
     */
    private boolean isAppPrivatePath(String path) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void initHead(){
        ((TextView)findViewById(R.id.title)).setText("转发");
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initViews(){
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_forward_header, null);
        headView.findViewById(R.id.search_layout).setOnClickListener(this);
        headView.findViewById(R.id.add_chat_layout).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.my_list);
        // The header takes list position 0, so every session row sits one position after its index
        // in sessionList.
        listView.addHeaderView(headView);
        mAdapter = new ForwardAdapter(this, sessionList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts past the header: a tap at position 1 selects sessionList index 0, and a
                // tap on the header itself (0 becomes -1) is ignored.
                position = position - 1;
                if(position < 0 || position >= sessionList.size()){
                    return ;
                }
                mData = sessionList.get(position);
                if(mData!=null){
                    startForwardActivity();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.back:
                finish();
                break;
            case R.id.add_chat_layout:
                newChatSession();
                break;
            case R.id.search_layout:
                startForwardSearchActivity();
                break;
        }
    }

    private void startForwardSearchActivity(){
        Intent intent = new Intent(ForwardChoiceActivity.this,ForwardSearchActivity.class);
        intent.putExtra("FORWARD_BEAN",mBean);
        // Request code 1; a RESULT_OK from the search screen closes this chooser in
        // onActivityResult.
        startActivityForResult(intent,1);
    }

    private void newChatSession(){
        Intent intent = new Intent(ForwardChoiceActivity.this,AddSessionActivity.class);
        intent.putExtra("from","forward");
        intent.putExtra("FORWARD_BEAN",mBean);
        // Request code 2; the new-session screen gets the same bean plus a "from" marker of
        // "forward".
        startActivityForResult(intent,2);
    }

    //转发到的聊天对话框
    private void startForwardActivity(){
        // mBean can be null when the share could not be turned into a bean; the user sees an error
        // instead of an empty dialog.
        if(mBean == null || mData == null ){
            ToastUtil.showToast(getString(R.string.forward_error));
            return ;
        }
        Intent intent = new Intent(this, ForwardDialogActivity.class);
        // The chosen session name is written into the bean so the dialog can show it as the "send
        // to" title.
        mBean.title = mData.session_name;
        intent.putExtra("FORWARD_BEAN", mBean);
        startActivityForResult(intent, 0);
    }

    private void startChatActivity(SessionData bean) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("CHAT_BEAN", new ChatBean(bean));
        intent.putExtra("FORWARD_BEAN", mBean);
        startActivity(intent);
        // The chooser finishes after handing both beans to ChatActivity, so going back does not
        // return to it.
        finish();
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mData must still be set here; after recreation it comes back through the session id
        // saved in onSaveInstanceState.
        if (requestCode == 0 && resultCode == RESULT_OK && mData != null) {
            startChatActivity(mData);
        } else if(requestCode == 1 && resultCode == RESULT_OK){
            finish();
        } else if(requestCode == 2 && resultCode == RESULT_OK){
            finish();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the session id is saved; onCreate looks the session up again in the reloaded list.
        if (mData != null) {
            outState.putInt("DATA_SESSION_ID", mData.session_id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
