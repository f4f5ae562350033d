/*
 * Runs one chat screen for the conversation described by a ChatBean that arrives in the launching
 * Intent under "CHAT_BEAN". It covers one-to-one chats (session type 1), group chats (type 2), and
 * types 3 and 4, which show no input bar. On create or on a new intent, the bean is copied into
 * the shared SessionMemberList, the header and views are built, a page of stored messages is read
 * from the local database into mMsgList, and the session is marked active through PBInferface;
 * onDestroy and a replacing intent mark it inactive again. Typed text, emoji, voice recordings,
 * album pictures, camera photos, files and forwarded messages all reach one of the two sendMessage
 * overloads, which hand the work to SendTask. Pull-to-refresh prepends older history fetched
 * through RequestHelper, while StatusList, ContactList, the proximity sensor and a broadcast
 * update the subtitle, redraw the list, switch the audio mode or close the screen.
 */
package com.zaldalio.gzk;

import android.media.AudioManager;

import android.Manifest;
import android.apps.activity.AlbumsActivity;
import android.apps.bean.PhotoUpImageItem;
import android.apps.service.MyService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.bean.ToolModel;
import com.zaldalio.gzk.chat.FileIntent;
import com.zaldalio.gzk.chat.TextModel;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.MediaController;
import com.zaldalio.gzk.global.SessionMemberList;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.GetMsgDataListRsp;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SmileyParser;
import com.zaldalio.gzk.util.SoftKeyboardUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ChatPopupView;
import com.zaldalio.gzk.widget.ChatToolView;
import com.zaldalio.gzk.widget.DefaultFaceView;
import com.zaldalio.gzk.widget.FaceView;
import com.zaldalio.gzk.widget.KeybordDetectorLinearLayout;
import com.zaldalio.gzk.widget.SoundRecord;
import com.zaldalio.gzk.widget.ToolManageView;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/*

 ChatBean是一个会话的数据封装类

 * 聊天界面，包括单聊与群聊

 * 注册SoundRecord.onVoiceStateChangeListener监听录音的状态
 * 录音正常返回，发送录音
 * 录音错误返回，重置录音状态
 */

public class ChatActivity extends BaseActivity implements View.OnClickListener,
        ToolManageView.ChooseToolModelListener, FaceView.ChooseFaceListener, KeybordDetectorLinearLayout.IKeyboardChanged,
        PullToRefreshBase.OnRefreshListener, OnLoadMoreListener, StatusList.OnStatusListener, ContactList.OnContactListener, SoundRecord.onVoiceStateChangeListener, SensorEventListener {

    // 当前界面会话的数据，MessageData.java

    private List<MessageData> mMsgList = new ArrayList<MessageData>();

    // 显示图片的自定义适配器ChatAdapter
    private ChatAdapter mAdapter;
    //图片添加＋符号
    private View attachLayout;
    //显示录音图片的按钮
    private ImageView audioView;
    //代表图片加号&输入框&表情区域--等于对于语音状态
    private View editLayout;
    //代表语音区域--等于对于输入区域
    private View voiceLayout;
    //录音按钮
    private View voiceButton;
    //输入框
    private EditText mTextEditor;
    /**
     * Pull-to-refresh wrapper around mListView: its refresh callback loads older history, and it
     * is set to null in onDestroy.
     */
    private PullToRefreshListView mRefreshList;
    //listview 显示消息
    private ListView mListView;
    //是否已退出该群组
    private boolean mLogout = false;
    //跟用户传感器有关
    private SensorManager mSensorManager;
    /**
     * Proximity sensor fetched in onCreate; it is listened to only between onResume and onPause,
     * and its readings pick the audio mode in onSensorChanged.
     */
    private Sensor mSensor;

    /**
     * Peer status line under the title; it is shown only for session type 1 and only for the four
     * known StatusList states.
     */
    private TextView mSubTitle;
    //发送消息按钮
    private Button mSendBtn, faceBtn;
    //当前会话的数据
    private ChatBean mBean;
    //消息布局，上面消息，下面选择图片
    private KeybordDetectorLinearLayout mKeybordDetectorLinearLayout;
    //表情分类和表情图片
    private DefaultFaceView mFaceView;
    //附件工具栏（拍照、图片、文件）
    private ChatToolView mToolView;
    //chat界面的title
    private TextView mTitle;
    //chat界面的详情按钮
    private ImageView rightBtn;
    //录音动画调用
    private SoundRecord record;
    //Handler机制
    private Handler mHandler = new Handler();
    //注册后台服务后的广播接收类
    private MyReceiver myReceiver = new MyReceiver();
    /**
     * True from finger-down on the voice panel until finger-up, cancel, a recording error or the
     * recording stop callback; while true, onClick ignores every click, and onStop uses it to
     * abort an unfinished recording.
     */
    public boolean isRecord = false;
    /**
     * Y position of the last ACTION_DOWN on the voice panel; later MOVE and UP events subtract
     * their own Y from it to detect an upward slide of more than 180 pixels.
     */
    private float downY = 0f;


    /**
     * Switches between the send button and the attachment button according to whether the trimmed
     * editor text is empty; only afterTextChanged does any work.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        // Each edit first forces the text input area back into view, so text that appears while
        // the voice panel is up also brings the keyboard back.
        @Override
        public void afterTextChanged(Editable s) {

            //默认显示图片＋，TextEditor为输入框，默认隐藏
            showEditLayout();

            // Trimming means "   " counts as empty and keeps the send button hidden, while " hi "
            // shows it; the text actually sent is not trimmed.
            if(TextUtils.isEmpty(s.toString().trim())){

                // 输入框为空的时候，隐藏发送按钮，显示＋按钮
                mSendBtn.setEnabled(false);
                mSendBtn.setVisibility(View.GONE);
                attachLayout.setVisibility(View.VISIBLE);

            }else{

                //输入数据不为空的时候，显示发送按钮，隐藏＋按钮
                mSendBtn.setEnabled(true);
                mSendBtn.setVisibility(View.VISIBLE);
                attachLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Chooses the title by session type: for groups the name plus member count, for types 3 and 4
     * the session name or a fixed string, and otherwise the peer's name. It also wires the back
     * and details buttons and the status subtitle, and does nothing if mBean is null.
     */
    private void initHead() { // 初始化头部

        if (mBean == null){ // 初始化会话配置数据
            return;
        }

        mTitle = (TextView) findViewById(R.id.title);
        if(mBean.mSessionType == 2){ // 群聊

            // The count comes from mBean's own node list here, while onResume later recounts from
            // SessionMemberList.
            setGroupTitle(mBean.mNodeList.size());

        }else if(mBean.mSessionType == 3){

            if(!TextUtils.isEmpty(mBean.mSessionName)){
                mTitle.setText(mBean.mSessionName);
            }else{
                mTitle.setText(getString(R.string.notice));
            }


        }else if(mBean.mSessionType == 4){

            if(!TextUtils.isEmpty(mBean.mSessionName)){
                mTitle.setText(mBean.mSessionName);
            }else{
                mTitle.setText(getString(R.string.customer_reminder));
            }

        }else{ // 单聊的标题显示

            // One-to-one chats use the peer's name and fall back to R.string.friend when it is
            // empty.
            String uName = mBean.getToUserName();
            if(!TextUtils.isEmpty(uName)){
                mTitle.setText(uName);
            }else{
                mTitle.setText(getString(R.string.friend));
            }
        }

        //听筒模式下显示标题图标
        if(Prefutil.getBoolean(this, "pref.msg.call.mode", false)){
            findViewById(R.id.title_image).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.title_image).setVisibility(View.GONE);
        }
        // 设置点击监听
        findViewById(R.id.back).setOnClickListener(this);

        rightBtn = (ImageView) findViewById(R.id.right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setImageResource(R.drawable.add_group_selector);
        rightBtn.setOnClickListener(this);

        // Type 3 hides the details button here; initViews later sets its visibility again for both
        // types 3 and 4.
        if(mBean.mSessionType == 3){
            rightBtn.setVisibility(View.GONE);
        }else{
            rightBtn.setVisibility(View.VISIBLE);
        }

        mSubTitle = (TextView) findViewById(R.id.sub_title);
        // Only type 1 has a single peer whose online status can be shown; onStatusChanged fills
        // the subtitle from StatusList.
        if(mBean.mSessionType == 1){
            onStatusChanged();
        }else{
            mSubTitle.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        MainActivity.fromChatActivity = false;

        //读取会话数据（单聊或群聊）
        initData();

        // initData has already called finish when the bean is missing; returning here also skips
        // every later step, since each of them reads mBean.
        if(mBean == null){ //如果Bean获取异常，则结束当前activity
            finish();
            return;
        }

        //设置标题
        initHead();

        //加载对话区域：对话内容，选择图片，语音或者文字
        initViews();

        //设置会话的状态SetActiveSession
        setActiveSession();

        //转发消息
        sendForwardMessage();

        //窗体
        ChatPopupView.getInstance(ChatActivity.this);
        //状态变化监听类
        StatusList.getInstance().addListener(this);

        // Both listeners added here are removed again in onDestroy.
        ContactList.getInstance().addListener(this);

        //启动图片服务
        startImageService();

        //动态注册广播接收器
        registerReceiver(myReceiver, new IntentFilter(
                "com.zaldalio.gzk.ChatActivity"));
        // Only the sensor is looked up here; the listener is registered in onResume and
        // unregistered in onPause, so readings arrive only while the screen is in front.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    private void startImageService() {

        // Starts MyService each time a conversation is opened, both here and in onNewIntent.
        Intent intent = new Intent(this, MyService.class);
        startService(intent);

    }

    /**
     * Uses the custom name only when one is set and the session is not flagged to use the default
     * name. For example, a session named "Team" with 5 members shows "Team(5)", and otherwise the
     * R.string.group_chat text followed by "(5)".
     */
    private void setGroupTitle(int size) {

        if(!TextUtils.isEmpty(mBean.mSessionName) && !mBean.mIf_use_default_session_name){

            mTitle.setText(mBean.mSessionName + "(" + size + ")");

        }else{

            mTitle.setText(getString(R.string.group_chat) + "(" + size + ")");
        }
    }

    /**
     * A ForwardBean passed under "FORWARD_BEAN" is sent as soon as the screen opens. Files
     * (msg_type 5) are forwarded by their full local path, and every other type by its message
     * text.
     */
    private void sendForwardMessage() {

        Intent intent = getIntent();
        ForwardBean forwardBean = (ForwardBean) intent.getSerializableExtra("FORWARD_BEAN");
        if (forwardBean != null) {

            if(forwardBean.msg_type == 5){
                sendMessage(forwardBean.msg_type, forwardBean.file_full_path, forwardBean);
            }else{
                sendMessage(forwardBean.msg_type, forwardBean.message_content, forwardBean);
            }

        }
    }

    /**
     * Recounts group members from SessionMemberList rather than from mBean, so the title follows
     * whatever member list is currently shared.
     */
    private void setTitle() {

        if (mBean != null && mBean.mSessionType == 2) {

            int size = SessionMemberList.getInstance().getMemberList().size();
            setGroupTitle(size);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Asks StatusList for the peer's current status; the answer comes back later through
        // onStatusChanged.
        if (mBean != null && mBean.mSessionType == 1) {
            int toUserId = mBean.getToUserId();
            StatusList.getInstance().getStatusReq(toUserId);
        }
        setTitle();

        // Dismisses any voice playback dialog left open by the adapter.
        if (mAdapter != null) {// 取消声音播放的dialog

            mAdapter.cancleDialog();

        }
        // Registration is paired with unregisterListener in onPause.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {

        super.onStop();

        //存储正在回话的，以及会话中的内容
        storeSessionDrafts();

        // Leaving the screen mid-recording marks the recording as interrupted and ends it, the
        // same steps an ACTION_CANCEL on the voice panel takes.
        if(isRecord && record != null){

            record.setInterruptedByMan(true);
            record.doTouchUp();
        }

        MediaController.clear();

    }

    //存储会话草稿
    private void storeSessionDrafts() {

        // The values are copied into final locals first so the background thread works on a
        // snapshot, not on fields that may change after onStop.
        final int uid = GInfo.getInstance().uid;
        final int session_id = mBean.mSessionId;
        final int two_man_session_id = mBean.getToUserId();
        final String draft_content = mTextEditor.getText().toString().trim();

        // A non-empty draft is saved on a new thread; an empty editor clears the stored draft by
        // passing null, on the calling thread.
        if (!TextUtils.isEmpty(draft_content)) {
            // 存储session_draft
            new Thread(new Runnable() {

                @Override
                public void run() {
                    PBInferface.EditSessionDrafts(uid, session_id, two_man_session_id, draft_content);

                }
            }).start();

        } else {

            PBInferface.EditSessionDrafts(uid, session_id,
                    two_man_session_id, null);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // The adapter gets a chance to pause its own work; mAdapter is null when onCreate ended
        // early.
        if (mAdapter != null) {

            mAdapter.onPause();

        }

        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs before setIntent so the session that gets deactivated is the old one still held in
        // mBean.
        removeActiveSession();
        setIntent(intent);
        // Dropping the old messages keeps the new session's history from being added to the
        // previous one. Clearing the editor also fires the text watcher.
        mMsgList.clear();
        mTextEditor.setText("");
        initData();
        if (mBean == null) {
            finish();
            return;
        }
        initHead();
        initViews();
        setActiveSession();
        // Closes any open tool or emoji panel and the keyboard left over from the previous
        // conversation.
        hideBottomView();
        sendForwardMessage();

        ChatPopupView.getInstance(ChatActivity.this);
        startImageService();
    }

    /**
     * One-to-one sessions are identified to PBInferface by the peer's user id, and every other
     * type by the session id.
     */
    private void setActiveSession() {

        int uid = GInfo.getInstance().uid;

        if(mBean.mSessionType == 1){ //单聊

            PBInferface.SetActiveTwoManSession(uid, mBean.getToUserId());

        }else{ //群聊

            PBInferface.SetActiveSession(uid, mBean.mSessionId);
        }



    }

    /**
     * Mirror of setActiveSession; it does nothing when no bean is loaded or the current uid is 0.
     */
    private void removeActiveSession() {

        if(mBean == null){
            return;
        }

        int uid = GInfo.getInstance().uid;

        if(uid == 0){
            return;
        }

        if(mBean.mSessionType == 1){

            PBInferface.RemoveActiveTwoManSession(uid, mBean.getToUserId());

        }else{
            PBInferface.RemoveActiveSession(uid, mBean.mSessionId);
        }
    }

    // 从成员列表中删除当前登录的用户
    private void delSelfNodeList(List<NodeBean> nodeList){

        int uid = GInfo.getInstance().uid;

        // The loop stops right after the first removal, because continuing a for-each loop over a
        // list just modified would throw ConcurrentModificationException. Only the first node with
        // the current uid is removed.
        for (NodeBean node : nodeList) {
            if(node.user_id == uid){
                nodeList.remove(node);
                break;
            }
        }

    }

    private void initData() {

        // The bean may be absent; callers check mBean for null after this returns.
        mBean = (ChatBean) getIntent().getSerializableExtra("CHAT_BEAN");

        if (mBean != null) {

            //会话成员列表，总之是设置了会话的用户的id，名字，头像，uid。绑定Id，职位名称，
            // 会话Id、会话类型、会话创建者编号、会话名称、是否使用默认的名称、会话置顶。
            setdata(mBean);

        } else {
            finish();
        }
    }

    /**
     * Copies the session's members and settings into the SessionMemberList singleton, which other
     * screens read. For type 1 the current user is removed first, so the shared list holds only
     * the peer.
     */
    private void setdata(ChatBean mBean) {

        //单聊的时候删除当前用户
        if(mBean.mSessionType == 1){
            delSelfNodeList(mBean.mNodeList);
        }

        SessionMemberList.getInstance().setMemberList(mBean.mNodeList);
        //会话Id、会话类型、会话创建者编号、会话名称、是否使用默认的名称、会话置顶。
        SessionMemberList.getInstance().sessionId = mBean.mSessionId;
        SessionMemberList.getInstance().sessionType = mBean.mSessionType;
        SessionMemberList.getInstance().createSessionId = mBean.mCreateSessionId;
        SessionMemberList.getInstance().sessionName = mBean.mSessionName;
        SessionMemberList.getInstance().isTop = mBean.mIsTop;
        SessionMemberList.getInstance().if_use_default_session_name = mBean.mIf_use_default_session_name;

        // 检查是否还在该群组里面
        if (mBean.mSessionType == 2) {

            // In a group, the user counts as having left when their uid is not among the members;
            // the send paths then refuse with a toast.
            mLogout = hasLogout(mBean);

        } else {

            mLogout = false;
        }

    }

    /**
     * Binds the input bar, emoji and tool panels, list and voice panel, loads the first page of
     * history and restores any draft. It is run again on each new intent, so every listener here
     * is set again.
     */
    private void initViews() {

        // 初始化视图
        faceBtn = (Button) findViewById(R.id.face_btn);
        attachLayout = findViewById(R.id.add_attach);
        attachLayout.setOnClickListener(this);
        audioView = (ImageView) findViewById(R.id.audio_view);
        findViewById(R.id.audio_layout).setOnClickListener(this);
        findViewById(R.id.smile_button).setOnClickListener(this);
        mSendBtn = (Button) findViewById(R.id.send_button);
        mSendBtn.setOnClickListener(this);
        mSendBtn.setEnabled(false);

        initFaceView();
        initToolView();

        mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        mTextEditor.addTextChangedListener(mTextWatcher);

        mKeybordDetectorLinearLayout = (KeybordDetectorLinearLayout) findViewById(R.id.keybord_detetor_linearlayout);
        mKeybordDetectorLinearLayout.setKeyboardStateChangedListener(this);

        mRefreshList = (PullToRefreshListView) findViewById(R.id.my_list);
        mListView = mRefreshList.getAdapterView();
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setCacheColorHint(0);
        mListView.setSmoothScrollbarEnabled(false);
        mListView.setSelector(R.color.transparent);
        // With normal transcript mode the list follows newly appended items only when it is
        // already scrolled to the bottom.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // 把显示图片选择伸缩框伸缩下去
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger landing on the message list closes the panels and keyboard. Returning
                // false leaves the event to the list so scrolling still works.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: // 手指开始按下时

                        hideBottomView();
                        break;
                }

                return false;
            }
        });

        // 滚动过程中暂停加载图片
        mRefreshList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {

                // 把加载是否停止的状态和滚动状态绑定以便提高流畅性
                mAdapter.scrollState = scrollState;

                // Image loading is paused while the list moves and resumed on idle, where a redraw
                // fills in the images that were skipped.
                if (scrollState == SCROLL_STATE_IDLE) {

                    mAdapter.getLoader().setLoadStoped(false);
                    mAdapter.notifyDataSetChanged();

                } else {

                    mAdapter.getLoader().setLoadStoped(true);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });


        //获取会话数据
        GetMsgDataListByRefMsgIdFromDB();

        // The adapter receives mMsgList itself, so later prepends become visible after
        // notifyDataSetChanged.
        mAdapter = new ChatAdapter(this, mMsgList, mBean);
        mListView.setAdapter(mAdapter);
        mAdapter.setListView(mListView);
        mRefreshList.setOnRefreshListener(this); // 下拉刷新
        mRefreshList.setOnLoadMoreListener(this); // 加载更多
        // Load-more is turned off; onLoadMore has no body, and older history comes only from
        // pull-to-refresh.
        mRefreshList.hasMore(false); // 没有更多
        // 滚动到最底部
        mListView.setSelection(mAdapter.getCount() - 1);

        // Restoring the draft fires the text watcher before editLayout and voiceLayout are looked
        // up below, which is why showEditLayout checks those fields for null.
        if (!TextUtils.isEmpty(mBean.draft_content_text)) { // 有草稿信息，加载前需要进行表情转换
            CharSequence text = TextModel.changeToSmiley(mBean.draft_content_text);
            mTextEditor.setText(text);
        }


        editLayout= findViewById(R.id.edit_layout);
        voiceLayout = findViewById(R.id.voice_layout);
        voiceButton = findViewById(R.id.voice_button);

        // Press-and-hold recording: down starts recording, sliding up switches the recorder into
        // its delete state, and up or cancel ends it. Returning true claims the touch, so the
        // later MOVE and UP events of that gesture are delivered here.
        voiceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        record.doWithPanelTouch();
                        isRecord = true;
                        voiceButton.setBackgroundResource(R.drawable.btn_speech_press);
                        break;

                    case MotionEvent.ACTION_UP:

                        // An upward slide past 180 pixels cancels. For example, down at y=900 and
                        // up at y=700 gives 200 > 180, so the recording is marked as interrupted
                        // by the user before doTouchUp ends it; up at y=800 gives 100, and it ends
                        // normally.
                        if (downY - event.getY() > 180) {
                            record.setInterruptedByMan(true);
                        }
                        isRecord = false;
                        record.doTouchUp();
                        voiceButton.setBackgroundResource(R.drawable.btn_speech_normal);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // The recorder's display follows the finger: beyond 180 pixels up it shows
                        // the delete state, and back below that it returns to the normal state.
                        if (downY - event.getY() > 180) {
                            record.setDelState();
                        } else {
                            record.setNormalState();
                        }

                        break;

                    // A gesture taken away by the system is always treated as a user interruption.
                    case MotionEvent.ACTION_CANCEL:
                        record.setInterruptedByMan(true);
                        isRecord = false;
                        record.doTouchUp();
                        voiceButton.setBackgroundResource(R.drawable.btn_speech_normal);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });

        // record is looked up after the touch listener is installed; the listener only reads it
        // once a touch arrives, by which time this assignment has run.
        record = (SoundRecord) findViewById(R.id.record);
        // 注册录音状态监听
        record.setVoiceStateChangedListener(ChatActivity.this);

        /*
        系统消息，界面底部输入框隐藏，详情也会隐藏
         */
        if(mBean.mSessionType == 3 || mBean.mSessionType == 4){
            findViewById(R.id.chat_bottom).setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }else{
            findViewById(R.id.chat_bottom).setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads stored history for the current conversation: one-to-one chats pass the peer id with
     * session id 0, and other types pass the session id with peer id 0.
     */
    private void GetMsgDataListByRefMsgIdFromDB() {

        int uid = GInfo.getInstance().uid;
        int two_man_session_id = 0;
        int session_id = 0;

        if(mBean.mSessionType == 1){ //单聊

            two_man_session_id = mBean.getToUserId();

        }else{ //群聊或则是系统消息
            session_id = mBean.mSessionId;
        }

        //会话的历史消息
        GetMsgDataListRsp rsp = PBInferface.GetMsgDataListByRefMsgIdFromDB(uid, session_id, two_man_session_id,
                0, 0, 20, 1);

        // Each message is inserted at index 0, so the order is reversed. For example, a response
        // of [m3, m2, m1] becomes [m1, m2, m3] in mMsgList.
        if (rsp != null && rsp.m_rcode == 0 && rsp.m_message_data_list != null) {

            if (rsp.m_message_data_list.size() > 0) {

                for (MessageData bean : rsp.m_message_data_list) {

                    mMsgList.add(0, bean);
                }
            }
        }

    }

    /**
     * After its first inflate a ViewStub is removed from the layout, so a repeat call from
     * onNewIntent finds no stub and looks up the already inflated view by its own id.
     */
    private void initFaceView() {

        ViewStub viewStub = (ViewStub) findViewById(R.id.face_view_stub);

        if (viewStub != null) {

            mFaceView = (DefaultFaceView) viewStub.inflate();
            hideFaceView();

        } else {

            mFaceView = (DefaultFaceView) findViewById(R.id.face_view);
        }
        // 注册表情选择监听
        mFaceView.setFaceListener(this);
    }

    /**
     * Same stub-or-existing lookup as initFaceView; the tool panel starts hidden.
     */
    private void initToolView() {

        ViewStub viewStub = (ViewStub) findViewById(R.id.tools_view_stub);

        if (viewStub != null) {

            mToolView = (ChatToolView) viewStub.inflate();
            mToolView.setVisibility(View.GONE);

        } else {

            mToolView = (ChatToolView) findViewById(R.id.tool_view);
        }

        mToolView.setOnChooseListener(this);

        // Only type 3 is covered here; initViews sets the bottom bar again afterwards for both
        // types 3 and 4, and that is the setting that stays.
        if(mBean.mSessionType == 3){
            findViewById(R.id.chat_bottom).setVisibility(View.GONE);
        }else{
            findViewById(R.id.chat_bottom).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示工具条
     */
    private void showToolView() {

        // The keyboard is asked to hide first and the panel appears 100 ms later on mHandler.
        // onDestroy removes any such pending callback.
        SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mToolView.setVisibility(View.VISIBLE);
                hideFaceView();
            }
        }, 100);
    }

    /**
     * 显示笑脸框
     */
    private void showSmileView() {

        // Same delayed pattern as showToolView: the tool panel is hidden and the emoji panel
        // shown, with the emoji button marked selected.
        SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mToolView.setVisibility(View.GONE);
                mFaceView.setVisibility(View.VISIBLE);

                faceBtn.setSelected(true);
            }
        }, 100);
    }

    /**
     * Collapses everything below the input bar: the tool panel, the emoji panel and the soft
     * keyboard.
     */
    private void hideBottomView() {

        if (mToolView.getVisibility() == View.VISIBLE) {

            mToolView.setVisibility(View.GONE);

        }

        if (mFaceView.getVisibility() == View.VISIBLE) {

            hideFaceView();
        }

        SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);
    }

    /**
     * Keeps the emoji button's selected state in step with the panel's visibility.
     */
    private void hideFaceView(){

        mFaceView.setVisibility(View.GONE);
        faceBtn.setSelected(false);
    }

    /**
     * Toggles the tool panel: closing it hands focus and the keyboard back to the editor, and
     * opening it goes through the delayed showToolView.
     */
    private void showOrHideToolView() {

        if (mToolView.getVisibility() == View.VISIBLE) { // 隐藏选项卡的时候弹出输入法框

            mToolView.setVisibility(View.GONE);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SoftKeyboardUtil.showSoftKeyboard(mTextEditor);
                    mTextEditor.requestFocus();
                }
            });

        } else {

            showToolView();
        }
    }

    /**
     * Same toggle as showOrHideToolView, applied to the emoji panel.
     */
    private void showOrHideSmileView() {

        if (mFaceView.getVisibility() == View.VISIBLE) { // 隐藏表情框的时候弹出输入法框

            hideFaceView();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SoftKeyboardUtil.showSoftKeyboard(mTextEditor);
                    mTextEditor.requestFocus();
                }
            });

        } else {

            showSmileView();
        }
    }

    @Override
    public void onClick(View v) {

        // While a voice recording is in progress, every button on the screen is ignored.
        if(isRecord){
            return;
        }

        switch (v.getId()) {

            case R.id.back: // 返回按钮

                finish();
                break;

            case R.id.right: // 工具按钮，显示群成员

                // Records an analytics event before opening the member and details screen.
                MobclickAgent.onEvent(this,"聊天界面_添加成员");
                startChatDetailAcitivty();
                break;

            case R.id.add_attach: // 添加附件

                MobclickAgent.onEvent(this,"聊天界面_选择功能");
                showOrHideToolView();
                break;

            case R.id.send_button: // 发送按钮

                MobclickAgent.onEvent(this,"聊天界面_发送按钮");
                // Sends the editor text as type 1 without trimming; the watcher only enables this
                // button when the trimmed text is non-empty.
                sendMessage(1, mTextEditor.getText()
                        .toString(), null);
                break;

            case R.id.smile_button:

                MobclickAgent.onEvent(this,"聊天界面_表情按钮");
                showOrHideSmileView(); // 显示选择表情窗口
                break;

            case R.id.audio_layout: // 切换语音输入

                checkAudioPerms();
                break;

            default:

                break;
        }
    }

    /**
     * EasyPermissions calls this method again once both permissions under request code 105 are
     * granted, so the voice panel then opens without a second tap.
     */
    @AfterPermissionGranted(105)
    private void checkAudioPerms() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "请允许APP访问麦克风与手机存储权限，否则无法使用此功能。", 105, perms);
        }else{
            MobclickAgent.onEvent(this,"聊天界面_语音");
            showOrHideAudioView();
        }
    }

    /**
     * Storage permission for the album picker; the chosen pictures come back in onActivityResult
     * with request code 3.
     */
    @AfterPermissionGranted(106)
    private void checkStoragePermsForPic() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "请允许APP访问手机存储权限，否则无法使用此功能。", 106, perms);
        }else{
            isShowLock = false;
            MobclickAgent.onEvent(this,"聊天界面_本地图片");
            Intent album = new Intent(this, AlbumsActivity.class);
            startActivityForResult(album, 3);
        }
    }

    /**
     * Storage permission for the file chooser opened by FileIntent; the result is handled under
     * request code 2 in onActivityResult.
     */
    @AfterPermissionGranted(107)
    private void checkStoragePermsForFile() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "请允许APP访问手机存储权限，否则无法使用此功能。", 107, perms);
        }else{
            isShowLock = false;
            MobclickAgent.onEvent(this,"聊天界面_文件");
            FileIntent.showFileChooser(this);
        }
    }

    /**
     * Camera and storage permission before ChatUtil starts the capture; the photo comes back under
     * ChatUtil.REQUEST_CODE_TAKE_PICTURE.
     */
    @AfterPermissionGranted(103)
    private void checkCameraPerms() {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "请允许APP访问摄像头与手机存储权限，否则无法使用此功能。", 103, perms);
        }else{
            isShowLock = false;
            MobclickAgent.onEvent(this,"聊天界面_拍照");
            ChatUtil.takePhotoForCamera(ChatActivity.this);
        }
    }

    // 显示音频界面如果已经在音频界面则隐藏
    private void showOrHideAudioView() {

        // Swaps the text area for the voice panel and back. The icon shows the mode the user can
        // switch to next: a keyboard while voice is showing, a microphone while text is showing.
        if (editLayout.getVisibility() == View.VISIBLE) { // 编辑状态

            editLayout.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.VISIBLE);
            SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);
            audioView.setImageResource(R.drawable.keyboard_selector);

        } else {

            editLayout.setVisibility(View.VISIBLE);
            voiceLayout.setVisibility(View.GONE);
            audioView.setImageResource(R.drawable.icon_audio_selector);
            SoftKeyboardUtil.showSoftKeyboard(mTextEditor);
            mTextEditor.requestFocus();
        }
    }

    private void showEditLayout() {

        // The text watcher can fire during initViews before these views are looked up, for example
        // when a draft is restored, so the method returns until all of them exist.
        if(editLayout == null || voiceLayout == null || audioView == null || mTextEditor == null){
            return;
        }

        if (editLayout.getVisibility() != View.VISIBLE) {

            editLayout.setVisibility(View.VISIBLE);
            voiceLayout.setVisibility(View.GONE);
            audioView.setImageResource(R.drawable.icon_audio_selector);
            SoftKeyboardUtil.showSoftKeyboard(mTextEditor);
            mTextEditor.requestFocus();

        }

    }

    /**
     * Resend path for a message that already has an id and unsent sequence. Type 5 resends a file
     * through sendFileMessage using file_guid, and every other type goes to reSendMessage. It is
     * refused while the user is out of the group.
     */
    public void sendMessage(int type, String content, int msg_id, int msg_unsent_seq, String file_guid) {

        if(mLogout){
            ToastUtil.showToast(getString(R.string.out_session));
            return;
        }

        if(type == 5){ //重新发送文件

            SendTask.getInstance().sendFileMessage(mBean, content, type, msg_id, msg_unsent_seq, file_guid, true);

        }else{

            SendTask.getInstance().reSendMessage(mBean, content, type, msg_id, msg_unsent_seq);
        }


        // Only text messages clear the editor; resending other types leaves any typed draft alone.
        if(type == 1){
            mTextEditor.setText("");
        }
    }

    /**
     * 发送消息
     *
     * @param type
     *            消息类型
     * @param content
     *            消息内容
     * @param forwardBean
     *            转发的消息，可为空
     */
    private void sendMessage(int type, String content,ForwardBean forwardBean) {

        // Sending is refused with a toast while mLogout is set, that is, after the user has left
        // the group.
        if(mLogout){
            ToastUtil.showToast(getString(R.string.out_session));
            return;
        }

        if(type == 5){

            // New files are sent by local path, with no message reference and a false flag, unlike
            // the resend overload, which passes true.
            SendTask.getInstance().sendFileMessage(mBean, null, type, 0, 0, content, false);

        }else{

            // The newest loaded message is the reference for the new one. For example, a last
            // entry with msg_id 57 and msg_unsent_seq 0 passes 57 and 0; an empty list passes 0
            // and 0.
            int size = mMsgList.size();
            int msg_unsent_seq = 0; // 未发送的位置
            int msg_id = 0;

            if(size > 0){
                msg_id = mMsgList.get(size - 1).msg_id;
                msg_unsent_seq = mMsgList.get(size - 1).msg_unsent_seq;
            }

            // A forwarded message whose msg_id is 0 is sent as fresh content of its type instead
            // of through the forward call.
            if(forwardBean != null && forwardBean.msg_id != 0){
                SendTask.getInstance().sendForwardMessage(forwardBean, mBean, msg_id, msg_unsent_seq);

            }else{
                SendTask.getInstance().sendMessage(mBean, content, type, msg_id, msg_unsent_seq);
            }
        }


        if(type == 1){
            mTextEditor.setText("");
        }


    }

    /**
     * 查看会话成员列表
     */
    private void startChatDetailAcitivty() {

        // The IS_LOGOUT flag lets the details screen know the user has left; an OK result under
        // request code 1 closes this chat.
        Intent intent = new Intent(ChatActivity.this, ChatDetailActivity.class); // 详情

        intent.putExtra("IS_LOGOUT", mLogout);
        startActivityForResult(intent, 1);
    }

    /**
     * Maps tool panel action codes to actions: 1 camera, 2 album, 3 file, each behind its own
     * permission check. Other codes do nothing.
     */
    @Override
    public void onChoosed(ToolModel model) {
        switch (model.actionCode) {

            case 1:
                checkCameraPerms();
                break;

            case 2:
                checkStoragePermsForPic();
                break;

            case 3:
                checkStoragePermsForFile();
                break;

            default:
                break;

        }
    }

    /**
     * The chosen emoji text is turned into image spans. It is inserted at the cursor when nothing
     * is selected; with a selection it is appended at the end and the selection is kept.
     */
    @Override
    public void onChoosed(String content) {

        SmileyParser parser = SmileyParser.getInstance();
        CharSequence charSeq = parser.addSmileySpans(content);

        if (mTextEditor.getSelectionStart() == mTextEditor.getSelectionEnd()) {
            mTextEditor.getText().insert(mTextEditor.getSelectionStart(),
                    charSeq);
        } else {
            mTextEditor.append(charSeq);
        }

    }

    /**
     * Sending a real DEL key event lets the editor delete a whole emoji span the same way the
     * keyboard would, instead of cutting a single character.
     */
    private void deleteEditTextSpan() {
        KeyEvent softBack = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL);
        mTextEditor.onKeyDown(KeyEvent.KEYCODE_DEL, softBack);
    }

    @Override
    public void onBackspace() {

        // An empty editor has nothing to delete, so the key event is skipped.
        if (!TextUtils.isEmpty(mTextEditor.getText().toString())) {

            deleteEditTextSpan();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // OK from the details screen closes this chat.
            case 1:
                finish();
                break;
            case 2:

                // Resolves the chosen file's URI to a real path and sends it as a type 5 file; a
                // path that cannot be resolved shows an error toast instead.
                String path = FileUtil.getRealPath(this, data.getData());
                if (path != null) {
                    sendMessage(5, path, null);
                }else{
                    ToastUtil.showToast(getString(R.string.open_file_error));
                }
                break;

            case 3: // 调用相册返回的结果

                if (data != null) {

                    // Album picks arrive as a serializable list under "SELECT_IMG".
                    final ArrayList<PhotoUpImageItem> items = (ArrayList<PhotoUpImageItem>) data
                            .getSerializableExtra("SELECT_IMG");

                    if (items != null && items.size() > 0) {
                        // Compression runs off the UI thread, one picture after another. Each
                        // picture that compresses is sent at once through the UI thread, and one
                        // that fails is skipped without stopping the others.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (PhotoUpImageItem item : items) {
                                    String path = FileUtil.compressFile(
                                            item.getImagePath(), 4);
                                    if (path != null) {
                                        sendMessageInMainThread(path);
                                    }
                                }

                            }
                        }).start();

                    }

                }

                break;

            case ChatUtil.REQUEST_CODE_TAKE_PICTURE: // 调用摄像头返回的结果

                // Only a non-null capture path starts the upload work.
                if (ChatUtil.PHOTO_TAKE_PATH != null) {

                    // The thread works on the value taken now, not on the static field it came from.
                    final String strPhotoPath = ChatUtil.PHOTO_TAKE_PATH;

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                String compressedPath = FileUtil.compressFile(
                                        strPhotoPath, 4);
                                // When compression fails, the method returns before sending or
                                // deleting, so the original photo file stays on disk.
                                if (compressedPath == null) {
                                    return;
                                }
                                sendMessageInMainThread(compressedPath);
                                // The uncompressed original is deleted only after its compressed
                                // copy has been queued for sending.
                                File file = new File(strPhotoPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Moves a send from a worker thread onto the UI thread, always as a type 4 picture message.
     */
    private void sendMessageInMainThread(final String path) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(4, path, null);
            }
        });
    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void onKeyboardShown() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // When the keyboard appears, the tool and emoji panels are closed so only one thing
        // occupies the bottom area.
        if (imm != null && imm.isActive()) { // 输入法可见时，收起工具栏和表情框
            mToolView.setVisibility(View.GONE);
            hideFaceView();
            // The scroll to the newest message is posted to run after the list has re-laid out for
            // the smaller space.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mAdapter.getCount() - 1);
                }
            });
        }

    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh always means loading older history.
        getMsgDataHistoryList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared member list is cleared even when the screen closed during onCreate.
        SessionMemberList.clear();

        // mAdapter is null only when onCreate stopped before initViews; the receiver and listeners
        // were never registered then, so the rest of the teardown is skipped.
        if (mAdapter == null) {
            return;
        }

        //释放本地资源
        mAdapter.clear();
        mMsgList.clear();

        // Tells PBInferface this conversation is no longer on screen; this runs before mBean is
        // set to null below.
        removeActiveSession();
        // Drops any panel-show callbacks still waiting on their 100 ms delay.
        mHandler.removeCallbacksAndMessages(null);

        mBean = null;
        if(mRefreshList != null){
            mRefreshList.removeAllViews();
            mRefreshList = null;
        }

        ChatPopupView.clear();

        mTextEditor.removeTextChangedListener(mTextWatcher);
        StatusList.getInstance().removeListener(this);
        ContactList.getInstance().removeListener(this);
        unregisterReceiver( myReceiver );

    }

    @Override
    public void onLoadMore() {


    }

    // 获取历史消息列表
    private void getMsgDataHistoryList() {

        // The oldest loaded message, at index 0, is the reference point for fetching the page
        // before it; an empty list sends 0 and 0.
        int size = mMsgList.size();
        int msg_id = 0;
        int msg_unsent_seq = 0;
        if (size > 0) {

            msg_id = mMsgList.get(0).msg_id;
            msg_unsent_seq = mMsgList.get(0).msg_unsent_seq;
        }

        RequestHelper.getMsgDataList(ChatActivity.this, mBean, msg_id, msg_unsent_seq,
                new ServerClient.ExcuteFinish() {

                    @Override
                    public void onFinished(Object obj) {

                        GetMsgDataListRsp rsp = (GetMsgDataListRsp) obj;

                        if (rsp != null && rsp.m_rcode == 0 && rsp.m_message_data_list != null) {

                            if (rsp.m_message_data_list.size() > 0) {

                                // Each message is prepended, which reverses the response order, as
                                // in GetMsgDataListByRefMsgIdFromDB.
                                for (MessageData bean : rsp.m_message_data_list) {
                                    mMsgList.add(0, bean);
                                }
                            }

                            // A page shorter than 20 is taken to be the last one, so pulling is
                            // turned off. Exactly 20 leaves it on for another try.
                            if(rsp.m_message_data_list.size() < 20){

                                mRefreshList.setPullToRefreshEnabled(false); // 没有更多的历史数据了，禁用下拉刷新功能
                            }

                            mAdapter.notifyDataSetChanged();
                            // Selecting the last prepended item keeps the view near where the user
                            // was. For example, after 20 older messages are added, index 19 is
                            // shown, just above the message that was previously at the top.
                            mListView.setSelection(rsp.m_message_data_list.size() - 1);


                        } else {

                            ToastUtil.showToast(getString(R.string.get_data_error));
                        }

                        // The refresh indicator is stopped on success, on an error code and on
                        // failure alike.
                        mRefreshList.onRefreshComplete();

                    }

                    @Override
                    public void onFailed() {

                        mRefreshList.onRefreshComplete();
                        ToastUtil.showToast(getString(R.string.get_data_error));

                    }
                });

    }

    // 响应通知信息，刷新成员列表
    public void onReceiver() {

        // Rebuilds the session from the local database when a notification arrives. One-to-one
        // chats look it up by peer id, and others by session id.
        int uid = GInfo.getInstance().uid;
        int session_id = 0;
        int two_man_session_id = 0;

        if(mBean != null && mBean.mSessionType == 1){

            two_man_session_id =  mBean.getToUserId();

        }else{

            if(mBean != null){
                session_id = mBean.mSessionId;
            }

        }

        // 请求刷新会话
        SessionData data = PBInferface.GetSessionInfoFromDB(uid, session_id, two_man_session_id);

        // The fresh bean replaces mBean and is copied again into SessionMemberList, which also
        // recomputes mLogout. If the lookup returns null, the old state is kept.
        if(data != null){
            mBean = new ChatBean(data);
            setdata(mBean);

            if (mBean.mSessionType == 2) {
                setGroupTitle(mBean.mNodeList.size());
            }

        }

    }

    // 判断是否已经不在该群组中
    private boolean hasLogout(ChatBean bean) {

        // Starts from true, so an empty member list or a uid not in the list means the user has
        // left.
        boolean isLogout = true;
        int uid = GInfo.getInstance().uid;
        for (NodeBean node : bean.mNodeList) {
            if (node.user_id == uid) {
                isLogout = false;
                break;
            }
        }
        return isLogout;
    }

    @Override
    public void onStatusChanged() {

        // Only one-to-one chats show a status; callbacks for other session types are ignored.
        if(mBean == null || mBean.mSessionType != 1){
            return;
        }

        mSubTitle.setVisibility(View.VISIBLE);
        int status = StatusList.getInstance().getStatus(mBean.getToUserId());
        if (status == StatusList.OUT_LINE) {

            mSubTitle.setText(getString(R.string.status_offline));

        } else if (status == StatusList.PC_ON_LINE) {

            mSubTitle.setText(getString(R.string.status_computer_online));

        } else if (status == StatusList.PC_LEFT) {

            mSubTitle.setText(getString(R.string.status_leave));

        } else if (status == StatusList.MOBILE_ON_LINE) {

            mSubTitle.setText(getString(R.string.status_mobile_online));
        } else {

            // Any status other than the four handled above hides the subtitle.
            mSubTitle.setVisibility(View.GONE);
        }

    }

    @Override
    public void onContactChanged(boolean contactChanged) {

        // Contact changes only trigger a redraw; the message list itself is unchanged.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onErrorOccur(String msg) { // 录音错误发生

        // Clears the recording flag so clicks work again; no message is sent.
        isRecord = false;
    }

    @Override
    public void onStopRecord(String path) { // 录音结束状态

        isRecord = false;

        // The full path is checked for a file on disk, but only the file name is passed on as the
        // content of the type 2 voice message.
        File file = new File(path);
        if(file.exists()){ // validate 录音文件
            sendMessage(2, file.getName(), null);
        }else{
            ToastUtil.showToast(getString(R.string.audio_not_exist));
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // With the earpiece preference on, audio always goes to call mode and sensor readings are
        // ignored.
        if(Prefutil.getBoolean(ChatActivity.this, "pref.msg.call.mode", false)){

            SettingActivity.setAudioMode(ChatActivity.this, AudioManager.MODE_IN_CALL);
            return;
        }

        // A reading equal to the sensor's maximum range means nothing is near, so playback uses
        // ringtone mode; any closer reading switches to call mode.
        if (event.values[0] == mSensor.getMaximumRange()) { // 传感器未被遮挡

            SettingActivity.setAudioMode(ChatActivity.this, AudioManager.MODE_RINGTONE);

        } else {

            SettingActivity.setAudioMode(ChatActivity.this, AudioManager.MODE_IN_CALL);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Appends an @-mention of the given name at the end of the editor text, not at the cursor.
     */
    public void onLongClick(String userName) {

        mTextEditor.append("@"+userName);

    }

    public ChatAdapter getAdapter(){
        return mAdapter;
    }

    /**
     * Registered in onCreate for the action "com.zaldalio.gzk.ChatActivity" and unregistered in
     * onDestroy. Any such broadcast dismisses the adapter's voice dialog and closes the chat.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mAdapter != null) {
                mAdapter.cancleDialog();
            }
            finish();
        }

    }
}
