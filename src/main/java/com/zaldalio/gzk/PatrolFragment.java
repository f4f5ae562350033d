/*
 * Drives the patrol task tab: it pulls today's patrol plans, patrol records, guard tasks
 * (dingshourenwu) and station-exit (xiazhan) records from the server table API. It merges them
 * into the shared App.xunxianList shown by PatrolAdapter, and it runs the start and stop flow for
 * field work (waiqin). A load round sends several asynchronous table requests that each count down
 * loadDataCountDownLatch, and dealAllRequestData parses the stored answers only when that count
 * reaches zero. The parse order is fixed because the plan parser resets tempXunxianList, which the
 * other parsers then merge into or append to. Field work goes from the button to a location fix, a
 * station-distance check and, off-station, a remark plus photo upload, then ends in an insert or
 * update of the waiqin row; the button text is the start/stop state. Other screens steer it
 * through local broadcasts handled by LocalReceiver, and they read the static isWaiqin and waiqin
 * fields.
 */
package com.zaldalio.gzk;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.adapter.PatrolAdapter;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.Daqu;
import com.zaldalio.gzk.bean.Dingshourenwu;
import com.zaldalio.gzk.bean.Duanluo;
import com.zaldalio.gzk.bean.MyTaizhan;
import com.zaldalio.gzk.bean.Waiqin;
import com.zaldalio.gzk.bean.Xiazhan;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Xunxianzanting;
import com.zaldalio.gzk.bean.Zhongjiduan;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.EditDialog;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BaiduViewUtil;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.TitlePopup;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.xdandroid.hellodaemon.DaemonEnv;
import com.xdandroid.hellodaemon.IntentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 巡线计划列表界面
 */
public class PatrolFragment extends AbstractFragment implements View.OnClickListener, TitlePopup.OnItemOnClickListener,
        BDLocationUtil.OnLocationListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Row cap sent as rowCount so that each list request fetches every matching row in one page.
     * The pause and field-work lookups send 1 instead, because they only need the newest match.
     */
    public final static int MAX_ROW_COUNT = 100000;

    /**
     * Built on App.xunxianList, the list the parse methods rewrite, so each rewrite followed by
     * refresh changes what the list shows.
     */
    private PatrolAdapter adatper;

    private ImageView mRightBtn;

    private TextView title;

    /**
     * Its label doubles as the field-work state: STRING_START_WAIQIN means no session is open and
     * STRING_STOP_WAIQIN means one is running. getMyTaizhan, sendImageAndSave and LocalReceiver
     * compare this text to choose between starting and stopping.
     */
    private Button waiqinBtn;

    /**
     * Shown only while a session is open. waiqinTime shows the elapsed time ticked by waiqinTimer,
     * and waiqinTrace opens the tracking screen for the session.
     */
    private TextView waiqinTrace;
    private TextView waiqinTime;

    /**
     * Local broadcast actions. The first six are registered in onCreate and handled by
     * LocalReceiver; the two START_WAIQIN_* actions are sent by this fragment to report the
     * outcome of a start.
     */
    public static String TASK_HEADER_MESSAGE = "com.zaldalio.setTaskHeaderMessage";
    public static String TASK_FOOTER_MESSAGE = "com.zaldalio.setTaskFooterMessage";
    public static String QUEST_START_WAIQIN = "com.zaldalio.start_waiqin";
    public static String QUEST_FINISH_WAIQIN = "com.zaldalio.finish_waiqin";
    public static String FINISH_WAIQIN_UI = "com.zaldalio.finish_waiqin_ui";
    public static String REFRESH_XIAZHAN = "com.zaldalio.start_refresh_xiazhan";
    public static String START_WAIQIN_SUCCESS = "com.zaldalio.start_waiqi_success";
    public static String START_WAIQIN_FAILURE = "com.zaldalio.start_waiqi_failure";
    /**
     * Result code that, when a started activity returns it under REQUEST_WAIQIN, makes
     * onActivityResult reset the field-work display.
     */
    public final static int RESULT_WAIQIN_FINISHED = 1;

    private TitlePopup titlePopup;
    /**
     * Value of the CLIENT_CID manifest meta-data entry, read once in onCreate.
     */
    String clientCid;
    /**
     * Static so other screens can tell whether a session is open. It is set true by a successful
     * start or when getWaiqin finds an open row, and false on stop, on reset, or when getWaiqin
     * finds none.
     */
    public static boolean isWaiqin = false;

    /**
     * Static record of the current session. startWaiqin fills date and begin_time and, from the
     * insert answer, id; getWaiqin restores the same three from an open row; stopWaiqin updates
     * the row keyed by this id.
     */
    public static Waiqin waiqin = new Waiqin();

    /**
     * Menu titles. onItemClick dispatches on these exact strings, and the advanced toggle rewrites
     * an item's title between the hide and show labels.
     */
    private static final String HIDE_ADVANCED_FEATURES = "隐藏高级功能";
    private static final String SHOW_ADVANCED_FEATURES = "显示高级功能";
    private static final String NEW_PATROL_TASK = "新建巡线任务";
    private static final String ADD_COORDINATE = "位置点采集";
    private static final String PATROL_RECORD = "巡线记录";
    private static final String WAIQIN_RECORD = "外勤记录";
    private static final String YIN_HUAN = "隐患地图";
    private static final String QIAN_DAO = "签到";
    private static final String SET_BACKGROUND_RUNNING = "设置后台运行";

    /**
     * Threshold compared with the BaiduViewUtil.getDistance result in getMyTaizhan; being closer
     * than this to any valid station counts as being at the expected position.
     */
    private static final double maxDistance = 0.2;

    private static final int LOCATION_REQUEST_WAIQIN = 1;

    private TextView bottomTip;
    private TextView topTip;
    /**
     * Key of the boolean in trackConf that records whether advanced features are shown. It is
     * written by the menu toggle and read by initHead to pick the toggle label.
     */
    public final static String Is_Show_Advanced = "is_show_advanced";

    private App trackApp;
    private TextView noData;
    /**
     * Text and callback index taken from the TASK_HEADER_MESSAGE and TASK_FOOTER_MESSAGE
     * broadcasts. On a tap the index goes back to BrowserWindow as funcIndex.
     */
    String headerText;
    String headerOnClick;
    String footerText;
    String footerOnClick;
    View headerView;
    /**
     * At most one remark dialog is kept. Both dialog builders dismiss the previous one before
     * replacing it, and onActivityResult dismisses it once a photo comes back.
     */
    EditDialog editDialog;

    /**
     * Number of table requests still outstanding in the current load round. loadData sets it to
     * the number of requests that count down, and dealAllRequestData parses only when it reaches
     * zero.
     */
    CountDownLatch loadDataCountDownLatch;

    PullToRefreshListView mRefreshList;
    LocalBroadcastManager localBroadcastManager;
    LocalReceiver localReceiver;
    /**
     * Ticks the elapsed field-work time once a second. It is cancelled and nulled on stop, on
     * reset and in onDestroy, and recreated when a session starts or is restored.
     */
    Timer waiqinTimer;
    /**
     * Session start in epoch milliseconds; the elapsed-time label is computed from it.
     */
    long waiqinStartTime;

    /**
     * Raw answers kept until the whole round has arrived. A failed request stores null here, so
     * its parser adds nothing to the list.
     */
    private Object xunxianjihuaObject;
    private Object xunxianObject;
    private Object DingsourenwuObject;
    private Object xiazhanObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for location, storage and camera permissions up front, because field work needs a
        // location fix and may need a photo.
        checkPerms();
        AssistantActivity.setLogUitilityState(getActivity(), true);
        trackApp = (App) getActivity().getApplicationContext();
        waiqinTimer = new Timer();
        // Registers the six actions LocalReceiver understands. The receiver is removed only in
        // onDetach, so it stays registered while the view is destroyed and rebuilt.
        IntentFilter filter = new IntentFilter();
        filter.addAction(QUEST_START_WAIQIN);
        filter.addAction(QUEST_FINISH_WAIQIN);
        filter.addAction(FINISH_WAIQIN_UI);
        filter.addAction(REFRESH_XIAZHAN);
        filter.addAction(TASK_HEADER_MESSAGE);
        filter.addAction(TASK_FOOTER_MESSAGE);
        localReceiver = new LocalReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(localReceiver, filter);
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
            ApplicationInfo appInfo = getActivity().getPackageManager()
                    .getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            clientCid = String.valueOf(appInfo.metaData.get("CLIENT_CID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //照片备注
    public String photoRemark;
    /**
     * Maps each server file location returned by RequestPostHelper.uploadFile to its local
     * compressed path. The keys become file ids and the path's file name becomes fileName in the
     * save request. The map is cleared at the start of each upload run and after every save
     * answer.
     */
    private Map<String, String> uploadedFileMap = new HashMap<>();
    /**
     * Cache keys of photos waiting for upload. It is written on the UI thread and read on the
     * upload thread, which a copy-on-write list tolerates.
     */
    List<String> urlList = new CopyOnWriteArrayList<>();

    /**
     * Sets up the title bar and the popup behind the right button. The popup holds sign-in, the
     * advanced-features toggle and the background-running settings.
     */
    private void initHead() {
        title = (TextView) rootView.findViewById(R.id.title);
        title.setText("任务");
        rootView.findViewById(R.id.back).setVisibility(View.GONE);
        mRightBtn = (ImageView) rootView.findViewById(R.id.right);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setImageResource(R.drawable.add_selector);
        rootView.findViewById(R.id.rightLayout).setOnClickListener(this);

        titlePopup = new TitlePopup(getActivity(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titlePopup.setItemOnClickListener(this);
        titlePopup.addAction(new ActionItem(QIAN_DAO, null));

        // The toggle offers the opposite of the stored setting: with advanced features on, the
        // item offers to hide them.
        if (trackApp.trackConf.getBoolean(Is_Show_Advanced, false)) {
            titlePopup.addAction(new ActionItem(HIDE_ADVANCED_FEATURES, null));
        } else {
            titlePopup.addAction(new ActionItem(SHOW_ADVANCED_FEATURES, null));
        }

        titlePopup.addAction(new ActionItem(SET_BACKGROUND_RUNNING, null));
    }

    @Override
    public void onCreateView() {
        LogUtil.dout("start PatrolFragment onCreateView");
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_patrol, null);
        initHead();

        // This header carries the field-work button, timer and trace link; it stays hidden until
        // getWaiqin answers.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.head_item_patrol, null);

        // Message header and footer rows; they stay hidden until a broadcast supplies non-empty
        // text.
        View headMessageView = LayoutInflater.from(getActivity()).inflate(R.layout.head_item_patrol_message, null);
        View footerMessageView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_item_patrol_message, null);

        waiqinBtn = (Button) headerView.findViewById(R.id.waiqinBtn);
        topTip = (TextView) headMessageView.findViewById(R.id.topTips);
        bottomTip = (TextView) footerMessageView.findViewById(R.id.bottomTips);
        waiqinTrace = (TextView) headerView.findViewById(R.id.waiqinTrace);
        waiqinTime = (TextView) headerView.findViewById(R.id.waiqinTime);

        topTip.setOnClickListener(this);
        bottomTip.setOnClickListener(this);
        waiqinBtn.setOnClickListener(this);
        waiqinTrace.setOnClickListener(this);
        headerView.setVisibility(View.GONE);
        topTip.setVisibility(View.GONE);
        bottomTip.setVisibility(View.GONE);
        // The adapter reads App.xunxianList, which the parse methods clear and refill.
        adatper = new PatrolAdapter(getActivity(), ((App) getActivity().getApplicationContext()).xunxianList);

        mRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.my_list);
        noData = (TextView) rootView.findViewById(R.id.noData);

        ListView mListView = mRefreshList.getAdapterView();

        // 设置Cache的颜色提示
        mListView.setCacheColorHint(0);
        // 启用标题分割线
        mListView.setHeaderDividersEnabled(true);

        // 添加Header和Footer
        mListView.addHeaderView(headerView);
        // Header order fixes the list layout: the field-work row comes first, then the message
        // row, so adapter rows start after these two header positions.
        mListView.addHeaderView(headMessageView);
        mListView.addFooterView(footerMessageView);
        mListView.setSelector(R.drawable.list_item_selector);
        mListView.setDivider(getActivity().getResources().getDrawable(R.color.line_color));

        // 设置适配器
        mListView.setAdapter(adatper);

        mRefreshList.setOnRefreshListener(this);
        mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
        mRefreshList.setPullLabel(getString(R.string.refresh_success));
        mRefreshList.setMoreUnable();
        // Registers for location fixes before any request, so the fix asked for by the field-work
        // button reaches onReceiveLocation.
        BDLocationUtil.getInstance().addLocationListener(this);
        // The spinner is shown before the first full load; dealAllRequestData, a failed table
        // request or a pause lookup stops it.
        mRefreshList.setRefreshing();
        loadData(true);

        // Clears the stop flag before the tracking service is started through DaemonEnv, so the
        // service is not told to stop as soon as it starts.
        TraceServiceImpl.sShouldStopService = false;
        DaemonEnv.startServiceMayBind(TraceServiceImpl.class);
        LogUtil.dout("after PatrolFragment onCreateView");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.doutTrack("======进入巡线列表界面====");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.doutTrack("======进入巡线列表界面onResume====");
        // Refreshes the adapter from the shared list so that the empty-view check below sees its
        // current size.
        adatper.refresh();

        if (adatper.getCount() > 0) {
            noData.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.VISIBLE);
        }

        // A quiet location start keeps CurrentLocation fresh; onReceiveLocation does nothing more
        // unless locationRequestCode has been set.
        BDLocationUtil.getInstance().startQuiet(getActivity());

        // False here means the background-whitelist prompt has not been shown yet. The prompt is
        // shown once, and the flag is then stored as true so later resumes skip it.
        boolean isNeedShowDialog = trackApp.trackConf.getBoolean("is_show_track_dialog", false);
        if (!isNeedShowDialog) {
            LogUtil.doutTrack("======is_show_track_dialog====");
            IntentWrapper.whiteListMatters(getActivity(), "轨迹跟踪服务的持续运行");
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean("is_show_track_dialog", true);
            editor.apply();
        }

        // Entry 0's date is taken from its station-exit record when it has one, otherwise from its
        // plan riqi. If that date is not today (for example the screen stayed open past midnight)
        // and no refresh is running, a full reload starts.
        if (null != trackApp.xunxianList && trackApp.xunxianList.size() > 0) {
            LogUtil.doutTrack("======trackApp.xunxianList====");
            Xunxianjihua xunxianjihua = trackApp.xunxianList.get(0);
            String saveDate = xunxianjihua.xiazhan != null ? xunxianjihua.xiazhan.riqi : xunxianjihua.riqi;
            if (!TimeUtil.getTodayFormat().equals(saveDate) && !mRefreshList.isRefreshing()) {
                mRefreshList.setRefreshing();
                onRefresh();
            }
        }

        LogUtil.doutTrack("======结束巡线列表界面onResume方法====");
    }

    @Override
    public void onRefresh() {
        // A pull refresh reloads the daily data; the region and relay-segment lists are fetched
        // again only if they are still empty.
        loadData(false);
    }

    /**
     * Starts one load round. The first load sends seven requests but sets the latch to 6, because
     * getWaiqin updates the header by itself and never counts down. A refresh always counts the
     * guard, station-exit, plan and record requests (4) and adds one each when region or relay
     * data is fetched again. So with both lists already filled, a refresh waits for 4 answers, and
     * with both empty it waits for 6.
     */
    private void loadData(boolean isFirst) {
        if (isFirst) {
            loadDataCountDownLatch = new CountDownLatch(6);
            getDingshourenwuList();
            getXiazhanList();
            getWaiqin();
            getDaqu();
            getZhongjiduanList();
            getXuanxianjihuaList();
            getXuanxian();
        } else {
            int downLatchCount = 4;
            getDingshourenwuList();
            getXiazhanList();
            getWaiqin();
            getXuanxianjihuaList();
            getXuanxian();
            if (App.DaquList.size() == 0) {
                getDaqu();
                downLatchCount += 1;
            }
            if (App.ZhongjiduanList.size() == 0) {
                getZhongjiduanList();
                downLatchCount += 1;
            }
            loadDataCountDownLatch = new CountDownLatch(downLatchCount);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.doutTrack("======退出巡线列表界面====");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the shared location helper and stops its fixes, then cancels the timer so
        // no tick writes to a destroyed view.
        BDLocationUtil.getInstance().removeLocationListener(this);
        BDLocationUtil.getInstance().cancel();
        if (null != waiqinTimer) {
            waiqinTimer.cancel();
            waiqinTimer = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rightLayout: {
                titlePopup.show(mRightBtn);
            }
            break;
            case R.id.waiqinBtn:
                // The button stays disabled until the flow ends. A failed fix in
                // onReceiveLocation, the station answer in getMyTaizhan, or getWaiqin enables it
                // again.
                waiqinBtn.setEnabled(false);
                startLocationRequest(REQUEST_WAIQIN);
                break;
            case R.id.waiqinTrace:
                // Tracking is offered only for a session dated today; a session that was never
                // started has a null date and is refused too.
                if (!TimeUtil.getTodayFormat().equals(waiqin.date)) {
                    ToastUtil.showToast("外勤日期不合法");
                    return;
                }
                Intent startTrack = new Intent(getActivity(), StartPatrolActivity.class);
                startTrack.putExtra("isWaiqin", true);
                startTrack.putExtra("Waiqin", waiqin);
                startActivity(startTrack);
                break;
            case R.id.bottomTips: {
                // A tap on a message row sends the callback index from the matching broadcast back
                // to the browser window. When no index was supplied, org.json's put with a null
                // value leaves funcIndex out of the object.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("funcIndex", footerOnClick);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BrowserWindow.getInstance().runCallbackFunc(jsonObject);
            }
            break;
            case R.id.topTips: {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("funcIndex", headerOnClick);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BrowserWindow.getInstance().runCallbackFunc(jsonObject);
            }
            break;
        }
    }

    /**
     * Which action the next location fix serves; 0 means none. onReceiveLocation resets it after
     * every fix.
     */
    private int locationRequestCode = 0;
    public final static int REQUEST_WAIQIN = 1;

    /**
     * Records the purpose, then asks for a fresh fix; the answer arrives in onReceiveLocation.
     */
    private void startLocationRequest(int requestCode) {
        locationRequestCode = requestCode;
        BDLocationUtil.getInstance().start(getActivity());
    }

    @Override
    public void onItemClick(ActionItem item, int position) {
        String actionTitle = item.mTitle;

        if (NEW_PATROL_TASK.equals(actionTitle)) {
            // A new task is refused while the app-wide status is non-zero, or while any listed
            // entry has status 1 (patrolling) or 2 (paused).
            if (trackApp.curXunxianStatus != 0) {
                ToastUtil.showToast("当前有未结束巡线");
                return;
            }
            for (Xunxianjihua xunxianjihua : trackApp.xunxianList) {
                // 1：巡线中，2：巡线暂停
                if (xunxianjihua.status == 1 || xunxianjihua.status == 2) {
                    ToastUtil.showToast("当前有未结束巡线");
                    return;
                }
            }
            Intent intent_new_patrol = new Intent(getActivity(), NewPatrolTaskActivity.class);
            getActivity().startActivity(intent_new_patrol);
        } else if (ADD_COORDINATE.equals(actionTitle)) {
            Intent intent = new Intent(getActivity(), AddCoordinateActivity.class);
            getActivity().startActivity(intent);
        } else if (PATROL_RECORD.equals(actionTitle)) {
            Intent intent = new Intent(getActivity(), PatrolRecordActivity.class);
            getActivity().startActivity(intent);
        } else if (WAIQIN_RECORD.equals(actionTitle)) {
            Intent intent = new Intent(getActivity(), WaiqinRecordActivity.class);
            getActivity().startActivity(intent);
        } else if (YIN_HUAN.equals(actionTitle)) {
            Intent intent = new Intent(getActivity(), HiddenDangerActivity.class);
            getActivity().startActivity(intent);
        } else if (QIAN_DAO.equals(actionTitle)) {
            Intent intent_qiandao = new Intent(getActivity(), SignActivity.class);
            intent_qiandao.putExtra("FROM", "BrowserWindow");
            getActivity().startActivity(intent_qiandao);
        } else if (SHOW_ADVANCED_FEATURES.equals(actionTitle)) {
            // Showing advanced features finishes the host activity, reopens MainActivity on the
            // patrol tab and stores the flag. Hiding them reopens PatrolActivity instead. The
            // stored flag makes the rebuilt menu show the opposite label.
            item.mTitle = HIDE_ADVANCED_FEATURES;
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra(MainActivity.ACTIVE_TAB, MainActivity.PATROL_TAB_INDEX);
            getActivity().startActivity(intent);
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(Is_Show_Advanced, true);
            editor.apply();
        } else if (HIDE_ADVANCED_FEATURES.equals(actionTitle)) {
            item.mTitle = SHOW_ADVANCED_FEATURES;
            getActivity().finish();
            Intent intent = new Intent(getActivity(), PatrolActivity.class);
            getActivity().startActivity(intent);
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(Is_Show_Advanced, false);
            editor.apply();
        } else if (SET_BACKGROUND_RUNNING.equals(actionTitle)) {
            // whiteListMatters returns the settings it could offer on this device; an empty list
            // means there is nothing to set.
            List<?> matters = IntentWrapper.whiteListMatters(getActivity(), "轨迹跟踪服务的持续运行");
            if (matters.size() == 0) {
                ToastUtil.showToast("无可设置项");
            }
        }
    }

    /**
     * Loads the daqu_weihuqu_taizhan table. The whole list arrives as one JSON string in row 0,
     * column 0, and fastjson parses it into Daqu objects. App.DaquList is replaced and cached only
     * when rows arrive; on failure the cached copy is loaded. Both paths count down the latch and
     * try dealAllRequestData.
     */
    private void getDaqu() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "daqu_weihuqu_taizhan";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                // 获取完了大区数据
                LogUtil.doutTrack("大区-dataArray-param:" + param);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            // An empty answer skips this block, so the previous App.DaquList and
                            // its cache stay as they were.
                            App.DaquList.clear();
                            java.util.List<Daqu> cacheList = com.alibaba.fastjson.JSONArray.parseArray(
                                    ((JSONArray) dataArray.get(0)).optString(0), Daqu.class);
                            App.DaquList.addAll(cacheList);
                            CacheUtil.save(getActivity(), CacheUtil.TYPE_DAQU, CacheUtil.TYPE_DAQU_NAME, App.DaquList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败，请重试");
                mRefreshList.onRefreshComplete();
                LogUtil.doutTrack("请求台站数据失败");
                // On failure the list falls back to the last cached copy, or stays empty if
                // nothing was cached.
                App.DaquList.clear();
                List<Daqu> cacheList = (List<Daqu>) CacheUtil.readCache(getActivity(), CacheUtil.TYPE_DAQU, CacheUtil.TYPE_DAQU_NAME);
                if (null != cacheList) {
                    App.DaquList.addAll(cacheList);
                }
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }
        });
    }

    /**
     * Loads relay segments row by row through the column map, keeps only rows that Zhongjiduan
     * marks valid, and caches the result. Because the list is cleared before parsing, an answer
     * that cannot be parsed leaves it empty. On failure the cached copy is used.
     */
    private void getZhongjiduanList() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "zhongjiduan_simple";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;

        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                // 获取完了中继段数据
                LogUtil.doutTrack("中继段-dataArray-param:" + param);
                Zhongjiduan zhongjiduan;
                App.ZhongjiduanList.clear();
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null) {
                            for (int j = 0; j < dataArray.length(); j++) {
                                zhongjiduan = Zhongjiduan.toZhongjiduan((JSONArray) dataArray.get(j), keyMap);
                                // Invalid rows are dropped rather than cached, so the cache holds
                                // only usable segments.
                                if (zhongjiduan.valid) {
                                    App.ZhongjiduanList.add(zhongjiduan);
                                }
                            }
                            CacheUtil.save(getActivity(), CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME,
                                    App.ZhongjiduanList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败，请重试");
                mRefreshList.onRefreshComplete();
                LogUtil.doutTrack("请求中继段数据失败");
                App.ZhongjiduanList.clear();
                List<Zhongjiduan> cacheList = (List<Zhongjiduan>) CacheUtil.readCache(getActivity(), CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME);

                if (null != cacheList) {
                    App.ZhongjiduanList.addAll(cacheList);
                }
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }
        });
    }

    /**
     * Loads duanluo_simple rows into App.DuanluoList with the same validity filter and cache
     * fallback. Both of its paths count down loadDataCountDownLatch and call dealAllRequestData,
     * like the other table loaders.
     */
    private void getDuanluoList() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "duanluo_simple";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                App.DuanluoList.clear();
                loadDataCountDownLatch.countDown();
                // 获取完了段落数据
                Duanluo duanluo;
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null) {
                            Log.i("段落-dataArray:", dataArray.toString());
                            for (int j = 0; j < dataArray.length(); j++) {
                                duanluo = Duanluo.toDuanluo((JSONArray) dataArray.get(j), keyMap);
                                if (duanluo.valid) {
                                    App.DuanluoList.add(duanluo);
                                }
                                Log.i("App.DuanluoList=", App.DuanluoList.size() + "");
                            }
                            CacheUtil.save(getActivity(), CacheUtil.TYPE_DUANLUO, CacheUtil.TYPE_DUANLUO_NAME,
                                    App.DuanluoList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败，请重试");
                mRefreshList.onRefreshComplete();
                LogUtil.doutTrack("请求段数落据失败");
                App.DuanluoList.clear();
                List<Duanluo> cacheList = (List<Duanluo>) CacheUtil.readCache(getActivity(), CacheUtil.TYPE_DUANLUO, CacheUtil.TYPE_DUANLUO_NAME);
                App.DuanluoList.addAll(cacheList);
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }
        });
    }


    /**
     * Requests today's guard tasks for the logged-in user. The raw answer is stored for
     * parseDingshourenwuObject, and a failure stores null so the round can still complete.
     */
    private void getDingshourenwuList() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "dingshourenwu_view";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject kaishishijianFilter = new JSONObject();
            kaishishijianFilter.put("fieldName", "kaishishijian");
            // With getTodayFormat giving D, the filter is 'D 00:00:00' < kaishishijian < 'D
            // 23:59:59'. Both bounds are strict, so a task starting exactly at 00:00:00 falls
            // outside.
            kaishishijianFilter.put("operand", TimeUtil.getTodayFormat() + " 00:00:00");
            kaishishijianFilter.put("operator", ">");

            JSONObject jieshushijianFilter = new JSONObject();
            jieshushijianFilter.put("fieldName", "kaishishijian");
            jieshushijianFilter.put("operand", TimeUtil.getTodayFormat() + " 23:59:59");
            jieshushijianFilter.put("operator", "<");

            JSONObject userFilter = new JSONObject();
            userFilter.put("fieldName", "user_id");
            // All three filters are sent together, so rows must match every condition.
            userFilter.put("operand", GInfo.getInstance().uid);
            userFilter.put("operator", "=");

            filterArray.put(kaishishijianFilter);
            filterArray.put(jieshushijianFilter);
            filterArray.put(userFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                loadDataCountDownLatch.countDown();
                DingsourenwuObject = param;
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                DingsourenwuObject = null;
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
                LogUtil.doutTrack("获取盯守任务失败");
                ToastUtil.showToast("获取盯守任务失败");
            }
        });
    }

    /**
     * Requests the user's station-exit records, filtered on chuzhanshijian. The raw answer is
     * stored for parseXiazhanObject.
     */
    private void getXiazhanList() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "xiazhan";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject chuzhanshijianFilter = new JSONObject();
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);

            // Before 06:00 the window reaches back to the previous midnight, so exits from the
            // evening before still appear after midnight. For example, at 03:00 on day D the
            // filter is chuzhanshijian > 'D-1 00:00:00' and < 'D 23:59:59'; at 08:00 it starts at
            // 'D 00:00:00'.
            if (hour >= 6) {
                LogUtil.doutTrack("hour=" + hour);
                chuzhanshijianFilter.put("fieldName", "chuzhanshijian");
                chuzhanshijianFilter.put("operand", TimeUtil.getTodayFormat() + " 00:00:00");
                chuzhanshijianFilter.put("operator", ">");
            } else {
                LogUtil.doutTrack("hour=" + hour);
                // Calendar.add carries across month and year boundaries, so on the first day of a
                // month this gives the last day of the previous month.
                c.add(Calendar.DATE, -1);

                Date date = c.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String format = sdf.format(date);

                chuzhanshijianFilter.put("fieldName", "chuzhanshijian");
                chuzhanshijianFilter.put("operand", format + " 00:00:00");
                chuzhanshijianFilter.put("operator", ">");
            }


            JSONObject jieshushijianFilter = new JSONObject();
            jieshushijianFilter.put("fieldName", "chuzhanshijian");
            jieshushijianFilter.put("operand", TimeUtil.getTodayFormat() + " 23:59:59");
            jieshushijianFilter.put("operator", "<");

            JSONObject userFilter = new JSONObject();
            userFilter.put("fieldName", "user_id");
            userFilter.put("operand", GInfo.getInstance().uid);
            userFilter.put("operator", "=");

            filterArray.put(chuzhanshijianFilter);
            filterArray.put(jieshushijianFilter);
            filterArray.put(userFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                loadDataCountDownLatch.countDown();
                xiazhanObject = param;
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                xiazhanObject = null;
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
                LogUtil.doutTrack("获取盯守任务失败");
                ToastUtil.showToast("获取盯守任务失败");
            }
        });
    }

    /**
     * Requests today's plans (riqi equal to today). They are parsed first in each round because
     * their parser resets tempXunxianList.
     */
    private void getXuanxianjihuaList() {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "my_xunxianjihua";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;

        JSONArray filterArray = new JSONArray();
        try {
            JSONObject beginTimeFilter = new JSONObject();
            beginTimeFilter.put("fieldName", "riqi");
            // Plans are matched on the date alone; no user filter is added here.
            beginTimeFilter.put("operand", TimeUtil.getTodayFormat());
            beginTimeFilter.put("operator", "=");

            filterArray.put(beginTimeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;

        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                loadDataCountDownLatch.countDown();
                // 获取到巡线计划数据
                xunxianjihuaObject = param;
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                xunxianjihuaObject = null;
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
                LogUtil.doutTrack("获取巡线计划失败");
                ToastUtil.showToast("获取巡线计划失败");
            }
        });
    }

    /**
     * 获取时间内的巡线记录
     */
    private void getXuanxian() {
        // Fetches today's patrol records, newest begin_time first; parseXunxian merges them into
        // the plan entries.
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "my_xunxian";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;

        JSONArray filterArray = new JSONArray();
        try {
            JSONObject riqiFilter = new JSONObject();
            riqiFilter.put("fieldName", "riqi");
            riqiFilter.put("operand", TimeUtil.getTodayFormat());
            riqiFilter.put("operator", "=");

            filterArray.put(riqiFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;
        // Descending begin_time puts the newest record first, and parseXunxian inserts plan-less
        // records at index 0 in that order.
        getBean.sortArray = getSortArray("begin_time");
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                xunxianObject = param;
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                xunxianObject = null;
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
                LogUtil.doutTrack("获取巡线记录失败");
                ToastUtil.showToast("获取巡线记录失败");
            }
        });
    }

    /**
     * Working list for one load round. Plans come first, records are merged into them, and guard
     * tasks and station exits are appended; the list is copied into App.xunxianList at several
     * points. Pause lookups answer after the round and write into it from their callbacks.
     */
    public List<Xunxianjihua> tempXunxianList = new ArrayList<>();

    /**
     * Starts the round's list. It clears tempXunxianList even when the plan request failed, then
     * rebuilds it together with App.xunxianPlanList from the plan rows.
     */
    private void parseXunxianjihuaObject() {
        if (null == xunxianjihuaObject) {
            tempXunxianList.clear();
            return;
        }
        LogUtil.doutTrack("===巡线记录dataArray-param:" + xunxianjihuaObject);
        Map<String, Integer> keyMap;
        tempXunxianList.clear();
        // The plan list is cleared only when there is an answer, so after a failed request it
        // keeps the previous round's plans.
        trackApp.xunxianPlanList.clear();
        try {
            ResultBean.Result[] results = ResultBean.getResult(xunxianjihuaObject);
            if (results != null && results.length > 0) {
                keyMap = results[0].map;
                JSONArray dataArray = results[0].dataArray;
                LogUtil.doutTrack("巡线计划dataArray:" + dataArray.toString());
                if (dataArray != null) {
                    for (int j = 0; j < dataArray.length(); j++) {
                        Xunxianjihua xunxianjihua = Xunxianjihua.toXunxianjihua((JSONArray) dataArray.get(j), keyMap);
                        tempXunxianList.add(xunxianjihua);

                        // App.xunxianPlanList gets a trimmed copy carrying only id, taizhanName,
                        // zhongjiduanName, duanluoName and jihuaxunxianfangshi, separate from the
                        // list entry that records will replace.
                        Xunxianjihua planBean = new Xunxianjihua();
                        planBean.id = xunxianjihua.id;
                        planBean.taizhanName = xunxianjihua.taizhanName;
                        planBean.zhongjiduanName = xunxianjihua.zhongjiduanName;
                        planBean.duanluoName = xunxianjihua.duanluoName;
                        planBean.jihuaxunxianfangshi = xunxianjihua.jihuaxunxianfangshi;
                        trackApp.xunxianPlanList.add(planBean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each guard task wrapped in an otherwise empty Xunxianjihua, so that the adapter can
     * show it in the same list. The list is copied to App.xunxianList after every row.
     */
    private void parseDingshourenwuObject() {
        if (null == DingsourenwuObject) {
            return;
        }
        LogUtil.doutTrack("===盯守任务dataArray-param:" + DingsourenwuObject);
        Map<String, Integer> keyMap;
        try {
            ResultBean.Result[] results = ResultBean.getResult(DingsourenwuObject);
            if (results != null && results.length > 0) {
                keyMap = results[0].map;
                JSONArray dataArray = results[0].dataArray;
                LogUtil.doutTrack("盯守任务dataArray:" + dataArray.toString());
                if (dataArray != null) {
                    for (int j = 0; j < dataArray.length(); j++) {
                        Dingshourenwu dingshourenwu = Dingshourenwu.toDingshourenwu((JSONArray) dataArray.get(j), keyMap);
                        Xunxianjihua xunxianjihua = new Xunxianjihua();
                        xunxianjihua.dingshourenwu = dingshourenwu;
                        tempXunxianList.add(xunxianjihua);
                        // Any task whose renwuzhuangtai is "doing" sets curDingshouStatus to 1;
                        // nothing in this method sets it back.
                        if ("doing".equals(dingshourenwu.renwuzhuangtai)) {
                            trackApp.curDingshouStatus = 1;
                        }
                        trackApp.xunxianList.clear();
                        trackApp.xunxianList.addAll(tempXunxianList);
                        adatper.refresh();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends station-exit records wrapped in Xunxianjihua entries, in the same way as guard
     * tasks, and copies the list after every row.
     */
    private void parseXiazhanObject() {
        if (null == xiazhanObject) {
            return;
        }
        LogUtil.doutTrack("===下站任务dataArray-param:" + xiazhanObject);
        Map<String, Integer> keyMap;
        try {
            ResultBean.Result[] results = ResultBean.getResult(xiazhanObject);
            if (results != null && results.length > 0) {
                keyMap = results[0].map;
                JSONArray dataArray = results[0].dataArray;
                LogUtil.doutTrack("下站任务dataArray:" + dataArray.toString());
                if (dataArray != null) {
                    for (int j = 0; j < dataArray.length(); j++) {
                        Xiazhan xiazhan = Xiazhan.toXiazhan((JSONArray) dataArray.get(j), keyMap);

                        // An exit with no ruzhanshijian has status 0 (not finished); one with a
                        // ruzhanshijian has status 1 (finished).
                        if (TextUtils.isEmpty(xiazhan.ruzhanshijian)) {//没有入站
                            xiazhan.status = 0;//未完成
                        } else {
                            xiazhan.status = 1;//已完成
                        }

                        Xunxianjihua xunxianjihua = new Xunxianjihua();
                        xunxianjihua.xiazhan = xiazhan;
                        tempXunxianList.add(xunxianjihua);

                        trackApp.xunxianList.clear();
                        trackApp.xunxianList.addAll(tempXunxianList);
                        adatper.refresh();

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges today's records into the plan entries. Open records are handed to getXuanxianzanting,
     * which decides later whether they are running or paused. Finished records are set to status 3
     * and either replace their plan's entry or go to the front of the list.
     */
    private void parseXunxian() {
        if (null == xunxianObject) {
            return;
        }
        LogUtil.doutTrack("===巡线记录dataArray-param:" + xunxianObject);
        Map<String, Integer> keyMap;
        try {
            ResultBean.Result[] results = ResultBean.getResult(xunxianObject);
            if (results != null && results.length > 0) {
                keyMap = results[0].map;
                JSONArray dataArray = results[0].dataArray;
                if (dataArray != null && dataArray.length() > 0) {

                    // Set when any record is still open. The pause lookup restarts the spinner and
                    // stops it itself, so the final onRefreshComplete is skipped to let that
                    // spinner keep running.
                    boolean hasNullEndTime = false;

                    for (int j = 0; j < dataArray.length(); j++) {
                        Xunxianjihua xunxianjihua = Xunxianjihua.toXunxianjihua((JSONArray) dataArray.get(j), keyMap);
                        Log.i("巡线状态bean=", xunxianjihua.endTime + "");
                        // A record counts as open when endTime is null, the text "null", or empty.
                        if (null == xunxianjihua.endTime || "null".equals(xunxianjihua.endTime)
                                || TextUtils.isEmpty(xunxianjihua.endTime)) {
                            hasNullEndTime = true;
                            getXuanxianzanting(xunxianjihua);
                        } else {
                            // 3：巡线已结束
                            if (xunxianjihua.xunxianjihuaId != 0) {
                                for (int i = 0; i < tempXunxianList.size(); i++) {
                                    if (tempXunxianList.get(i).id == xunxianjihua.xunxianjihuaId) {
                                        tempXunxianList.set(i, xunxianjihua);
                                        tempXunxianList.get(i).status = 3;
                                        break;
                                    }
                                }
                            } else {
                                // A record with no plan behind it has no entry to replace, so it
                                // becomes its own entry at the front.
                                xunxianjihua.status = 3;
                                tempXunxianList.add(0, xunxianjihua);
                            }
                            // The copy to the shared list happens here only when the last row is
                            // finished; when the last row is open, the copy comes from its pause
                            // lookup.
                            if (j == dataArray.length() - 1) {
                                trackApp.xunxianList.clear();
                                trackApp.xunxianList.addAll(tempXunxianList);
                                adatper.refresh();
                            }
                        }
                    }

                    // The app-wide status comes from the first entry that is neither finished nor
                    // a guard task. If every entry is finished or a guard task, the status ends at
                    // 0; if the list is empty, it is left unchanged. Pause lookups still pending
                    // overwrite it when they answer.
                    for (Xunxianjihua xunxianjihua : tempXunxianList) {
                        if (xunxianjihua.status != 3 && null == xunxianjihua.dingshourenwu) {
                            trackApp.curXunxianStatus = xunxianjihua.status;
                            break;
                        } else {
                            trackApp.curXunxianStatus = 0;
                        }
                    }
                    if (!hasNullEndTime) {
                        mRefreshList.onRefreshComplete();
                    }
                } else {
                    mRefreshList.onRefreshComplete();
                    // No records today means no patrol is under way, so the plans alone are shown.
                    trackApp.curXunxianStatus = 0;
                    trackApp.xunxianList.clear();
                    trackApp.xunxianList.addAll(tempXunxianList);
                    adatper.refresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by every counting request callback; it parses only once the latch reaches zero, and
     * synchronized lets one caller parse at a time. The parse order matters: plans reset
     * tempXunxianList, records merge into those plans, then guard tasks and station exits are
     * appended. Any reordering would lose entries, because parseXunxianjihuaObject clears the
     * list.
     */
    private synchronized void dealAllRequestData() {
        LogUtil.doutTrack("==loadDataCountDownLatch=" + loadDataCountDownLatch.getCount());
        if (loadDataCountDownLatch.getCount() == 0) {
            mRefreshList.onRefreshComplete();
            parseXunxianjihuaObject();
            parseXunxian();
            parseDingshourenwuObject();
            parseXiazhanObject();
            // The parsers above already refreshed the adapter whenever they copied the list; this
            // also covers a round in which none of them copied.
            adatper.notifyDataSetChanged();
            // The empty-view check waits 800 ms, so it runs after these refreshes and any pause
            // lookups that answer within that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.doutTrack("==adatper.getCount()=" + adatper.getCount());
                    if (adatper.getCount() > 0) {
                        noData.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.VISIBLE);
                    }
                }
            }, 800);
        }
    }

    /**
     * Looks up one pause row for an open record: xunxian_id equal to the record id, filtered on
     * huifu_time. A row found means the record is paused (status 2), and its id is kept as
     * xunxianzantingId; no row means it is running (status 1). The record then goes into
     * tempXunxianList in the same way as finished records, and the list is copied to
     * App.xunxianList.
     */
    private void getXuanxianzanting(final Xunxianjihua xunxianjihua) {
        mRefreshList.setRefreshing();
        final GetBean getBean = new GetBean();
        getBean.tableName = "xunxianzanting";
        getBean.beginRow = 0;
        // One row is enough, because only the presence of a matching pause and its id are used.
        getBean.rowCount = 1;

        JSONArray filterArray = new JSONArray();
        try {
            JSONObject xunxianIdFilter = new JSONObject();
            xunxianIdFilter.put("fieldName", "xunxian_id");
            xunxianIdFilter.put("operand", xunxianjihua.id);
            xunxianIdFilter.put("operator", "=");

            JSONObject huifuTimeFilter = new JSONObject();
            huifuTimeFilter.put("fieldName", "huifu_time");
            huifuTimeFilter.put("operand", null);
            huifuTimeFilter.put("operator", "=");

            filterArray.put(xunxianIdFilter);
            filterArray.put(huifuTimeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;

        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("根据巡线ID获取暂停记录dataArray-param:" + param);
                // Stops the spinner that this lookup started and that parseXunxian left running
                // for the open record.
                mRefreshList.onRefreshComplete();
                Map<String, Integer> keyMap;
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        Xunxianzanting xunxianzanting = null;
                        if (dataArray != null && dataArray.length() > 0) {//查到暂停记录，巡线已暂停
                            // The app-wide status also takes the lookup's result, so with several
                            // open records the last answer wins.
                            trackApp.curXunxianStatus = 2;
                            xunxianzanting = Xunxianzanting.toXunxianzanting((JSONArray) dataArray.get(0), keyMap);
                        } else {//没有查到暂停记录，说明巡线是正在进行中
                            trackApp.curXunxianStatus = 1;
                        }
                        if (xunxianjihua.xunxianjihuaId != 0) {
                            for (int i = 0; i < tempXunxianList.size(); i++) {
                                if (tempXunxianList.get(i).id == xunxianjihua.xunxianjihuaId) {
                                    tempXunxianList.set(i, xunxianjihua);
                                    // The status is set on the record placed into the list, which
                                    // now carries its pause state in place of the plan entry.
                                    tempXunxianList.get(i).status = trackApp.curXunxianStatus;
                                    if (null != xunxianzanting) {
                                        tempXunxianList.get(i).xunxianzantingId = xunxianzanting.id;
                                    }
                                    break;
                                }
                            }
                        } else {
                            xunxianjihua.status = trackApp.curXunxianStatus;
                            if (null != xunxianzanting) {
                                xunxianjihua.xunxianzantingId = xunxianzanting.id;
                            }
                            // An open record without a plan goes to the front, like a finished
                            // one.
                            tempXunxianList.add(0, xunxianjihua);
                        }
                    } else {
                        // No result set at all also counts as running, but the record is then not
                        // added to the list.
                        trackApp.curXunxianStatus = 1;
                    }
                    Log.i("巡线状态zanting=", trackApp.curXunxianStatus + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                trackApp.xunxianList.clear();
                trackApp.xunxianList.addAll(tempXunxianList);
                adatper.refresh();
            }

            @Override
            public void onFailed() {
                // On failure the open record is left out of the list and the status stays as it
                // was.
                mRefreshList.onRefreshComplete();
                LogUtil.doutTrack("获取巡线暂停记录失败");
                ToastUtil.showToast("获取巡线暂停记录失败");
            }
        });
    }

    /**
     * Runs after a fix for the field-work button. It loads the user's stations and decides whether
     * the device is at one of them, then starts or stops the session directly or asks for a remark
     * and photo.
     */
    private void getMyTaizhan() {
        ProgressDialog.getInstance(getActivity()).show("正在获取台站数据...");
        final GetBean getBean = new GetBean();
        getBean.tableName = "my_taizhan";
        getBean.beginRow = 0;
        getBean.rowCount = MAX_ROW_COUNT;
        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                // 获取完了台站数据
                LogUtil.doutTrack("我的所属台站（外勤）-dataArray-param:" + param);
                // The button is enabled again as soon as the station list answers, before any save
                // request is sent.
                waiqinBtn.setEnabled(true);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            boolean isInArea = false;
                            // CurrentLocation was filled by onReceiveLocation from the fix that
                            // triggered this call.
                            LatLng hLatlng = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
                            for (int j = 0; j < dataArray.length(); j++) {
                                MyTaizhan taizhan = MyTaizhan.toMyTaizhan((JSONArray) dataArray.get(j), keyMap);
                                // A station with both coordinates 0, or with a NaN coordinate,
                                // cannot be compared and is logged and skipped. One valid station
                                // nearer than maxDistance is enough to end the search.
                                if ((taizhan.latitude != 0 || taizhan.longitude != 0) && !Double.isNaN(taizhan.latitude)
                                        && !Double.isNaN(taizhan.longitude)) {
                                    double distance = BaiduViewUtil.getDistance(
                                            new LatLng(taizhan.latitude, taizhan.longitude), hLatlng);
                                    if (distance < maxDistance) {
                                        isInArea = true;
                                        break;
                                    }
                                } else {
                                    LogUtil.doutTrack(taizhan.name + "外勤：台站地址无效");
                                }
                            }
                            // At a station the session starts or stops directly, marked as
                            // matching; elsewhere the remark-and-photo dialog must be completed
                            // first.
                            if (isInArea) {
                                if (STRING_START_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                    startWaiqin(true);
                                } else if (STRING_STOP_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                    stopWaiqin(true);
                                }
                            } else {
                                startOrStopWaiqinWithDialog();
                            }
                        } else {
                            // With no stations assigned there is nothing to compare against, so
                            // the action goes ahead marked as matching.
                            if (STRING_START_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                startWaiqin(true);
                            } else if (STRING_STOP_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                stopWaiqin(true);
                            }
                        }
                    } else {
                        ProgressDialog.clearAll();
                        ToastUtil.showToast("获取所属台站数据失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ProgressDialog.clearAll();
                }
            }

            @Override
            public void onFailed() {
                waiqinBtn.setEnabled(true);
                ProgressDialog.clearAll();
                ToastUtil.showToast("获取所属台站数据失败");
                LogUtil.doutTrack("获取所属台站数据失败");
            }
        });
    }

    /**
     * Asks for a remark when the device is away from every station. Confirming with non-empty text
     * stores it in photoRemark and opens the camera. The photo comes back through
     * onActivityResult, which uploads it and then calls startWaiqin or stopWaiqin with false.
     */
    private void startOrStopWaiqinWithDialog() {
        String describe = "不在指定位置开始外勤，要继续开始外勤请先填写备注并拍照上传";
        // The message follows the button state, so the same dialog serves both starting and
        // stopping.
        if (STRING_STOP_WAIQIN.equals(waiqinBtn.getText().toString())) {
            describe = "不在指定位置结束外勤，要继续结束外勤请先填写备注并拍照上传";
        }
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        editDialog = new EditDialog(getActivity(), describe, "拍照", "取消");
        editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
            @Override
            public void doConfirm(String remark) {
                // An empty remark keeps the dialog open and only shows a toast; the camera is not
                // opened.
                if (!TextUtils.isEmpty(remark)) {
                    photoRemark = remark;
                    ChatUtil.takePhotoForCameraNew(PatrolFragment.this);
                } else {
                    ToastUtil.showToast("备注不能为空");
                }
            }

            @Override
            public void doCancel() {
                editDialog.dismiss();
            }
        });
        // The progress dialog from getMyTaizhan is cleared so it does not cover the remark dialog.
        ProgressDialog.clearAll();
        editDialog.show();
    }

    /**
     * Inserts a waiqin row for the user with the date, begin time, current location, the
     * position-match flag and photoRemark as begin_desc.
     */
    private void startWaiqin(boolean isMatchStartPosition) {
        ProgressDialog.getInstance(getActivity()).show("正在上传数据...");
        SaveBean newBean = new SaveBean();
        newBean.tableName = "waiqin";
        newBean.operate = "insert";
        // Date and begin time are written to the static session here, before the request is sent.
        waiqin.date = TimeUtil.getTodayFormat();
        waiqin.begin_time = TimeUtil.getNowFormat();
        JSONObject newFieldValue = new JSONObject();
        try {
            newFieldValue.put("date", waiqin.date);
            newFieldValue.put("begin_time", waiqin.begin_time);
            newFieldValue.put("is_begin_match", isMatchStartPosition);
            newFieldValue.put("begin_desc", photoRemark);
            newFieldValue.put("user_id", GInfo.getInstance().uid);
            newFieldValue.put("begin_longitude", CurrentLocation.longitude);
            newFieldValue.put("begin_latitude", CurrentLocation.latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        newBean.newFieldValue = newFieldValue;

        // Photos are attached only for an off-station start. Each entry carries the upload's
        // server id and the local file name under begin_file_content.
        if (null != uploadedFileMap && uploadedFileMap.size() > 0 && !isMatchStartPosition) {
            JSONArray fileArray = new JSONArray();
            try {
                for (Map.Entry<String, String> entry : uploadedFileMap.entrySet()) {
                    JSONObject fileObject = new JSONObject();
                    JSONObject fileValueObject = new JSONObject();
                    fileValueObject.put("id", entry.getKey());
                    String value = entry.getValue();
                    File file = new File(value);
                    fileValueObject.put("fileName", file.getName());
                    fileObject.put("begin_file_content", fileValueObject);
                    fileArray.put(fileObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            newBean.fileArray = fileArray;
        }

        RequestPostHelper.saveTableContent(getActivity(), newBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("===开始外勤param=" + param);
                // The upload map is emptied after every answer, so the next action starts without
                // these photos.
                uploadedFileMap.clear();
                ProgressDialog.clearAll();
                JSONObject jsonObject = (JSONObject) param;
                if (null != jsonObject) {
                    LogUtil.doutTrack("===jsonObject======!=null=");
                    try {
                        int errCode = jsonObject.getInt("errCode");
                        // errCode 0 means success. The new row id from newPrimaryKeyValue is kept
                        // in waiqin.id for the later update, the button switches to stop, and a
                        // once-a-second timer starts from now.
                        if (errCode == 0) {//开始外勤成功

                            // Reports the success to any screen that asked for a start through
                            // QUEST_START_WAIQIN.
                            Intent successIntent = new Intent(START_WAIQIN_SUCCESS);
                            localBroadcastManager.sendBroadcast(successIntent);

                            Date start = new Date();
                            waiqinStartTime = start.getTime();
                            JSONObject primaryKeyJson = jsonObject.optJSONObject("newPrimaryKeyValue");
                            int waiqinId = primaryKeyJson.optInt("id");
                            waiqin.id = waiqinId;
                            waiqinBtn.setText(STRING_STOP_WAIQIN);
                            waiqinTime.setVisibility(View.VISIBLE);
                            waiqinTrace.setVisibility(View.VISIBLE);
                            isWaiqin = true;
                            ToastUtil.showToast("已开始外勤");

                            if (waiqinTimer == null) {
                                waiqinTimer = new Timer();
                            }
                            // java.util.Timer runs its tasks on its own thread, so the label is
                            // set through runOnUiThread. For example, 3725 s elapsed is shown as
                            // 01:02:05.
                            waiqinTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Date now = new Date();
                                            long elapsedTime = (now.getTime() - waiqinStartTime) / 1000;
                                            waiqinTime.setText(timeFormat(elapsedTime));
                                        }
                                    });
                                }
                            }, 0, 1000);
                        } else {
                            // A non-zero code, a null answer or an exception each show a toast and
                            // broadcast START_WAIQIN_FAILURE, so the requesting screen always
                            // hears an outcome.
                            String errMsg = jsonObject.optString("errMsg");
                            if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
                            } else {
                                ToastUtil.showToast("开始外勤失败");
                            }
                            Intent failureIntent = new Intent(START_WAIQIN_FAILURE);
                            localBroadcastManager.sendBroadcast(failureIntent);
                        }
                    } catch (Exception e) {
                        LogUtil.doutTrack("===jsonObject" + e.toString());
                        e.printStackTrace();
                        ToastUtil.showToast("开始外勤失败");
                        Intent failureIntent = new Intent(START_WAIQIN_FAILURE);
                        localBroadcastManager.sendBroadcast(failureIntent);
                    }
                } else {
                    LogUtil.doutTrack("===jsonObject=======null=");
                    ToastUtil.showToast("开始外勤失败");
                    Intent failureIntent = new Intent(START_WAIQIN_FAILURE);
                    localBroadcastManager.sendBroadcast(failureIntent);
                }
            }

            @Override
            public void onFailed() {
                uploadedFileMap.clear();
                ProgressDialog.clearAll();
                LogUtil.doutTrack("开始外勤失败");
                ToastUtil.showToast("开始外勤失败");
                Intent failureIntent = new Intent(START_WAIQIN_FAILURE);
                localBroadcastManager.sendBroadcast(failureIntent);
            }
        });
    }

    /**
     * Updates the open row identified by waiqin.id with end time, end location and the match flag.
     * The remark goes into end_desc only for an off-station stop; a matching stop sends an empty
     * string.
     */
    private void stopWaiqin(boolean isMatchStartPosition) {
        ProgressDialog.getInstance(getActivity()).show("正在上传数据...");

        SaveBean newBean = new SaveBean();
        newBean.tableName = "waiqin";
        newBean.operate = "update";
        JSONObject newFieldValue = new JSONObject();
        try {
            newFieldValue.put("end_time", TimeUtil.getNowFormat());
            newFieldValue.put("is_end_match", isMatchStartPosition);
            newFieldValue.put("end_desc", isMatchStartPosition ? "" : photoRemark);
            newFieldValue.put("end_time", TimeUtil.getNowFormat());
            newFieldValue.put("end_longitude", CurrentLocation.longitude);
            newFieldValue.put("end_latitude", CurrentLocation.latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        newBean.newFieldValue = newFieldValue;

        JSONObject oldPrimaryKeyValue = new JSONObject();
        try {
            // waiqin.id comes from the start answer or from getWaiqin; the update is keyed on it
            // alone.
            oldPrimaryKeyValue.put("id", waiqin.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        newBean.oldPrimaryKeyValue = oldPrimaryKeyValue;

        // As in startWaiqin, photos are attached only off-station, here under end_file_content.
        if (null != uploadedFileMap && uploadedFileMap.size() > 0 && !isMatchStartPosition) {
            JSONArray fileArray = new JSONArray();
            try {
                for (String key : uploadedFileMap.keySet()) {
                    JSONObject fileObject = new JSONObject();
                    JSONObject fileValueObject = new JSONObject();
                    String value = uploadedFileMap.get(key);
                    fileValueObject.put("id", key);
                    File file = new File(value);
                    fileValueObject.put("fileName", file.getName());
                    fileObject.put("end_file_content", fileValueObject);
                    fileArray.put(fileObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            newBean.fileArray = fileArray;
        }

        RequestPostHelper.saveTableContent(getActivity(), newBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("===结束外勤param=" + param);
                uploadedFileMap.clear();
                ProgressDialog.clearAll();

                JSONObject jsonObject = (JSONObject) param;
                if (null != jsonObject) {
                    try {
                        int errCode = jsonObject.getInt("errCode");
                        // Success cancels the timer, resets the label to 00:00:00 and switches the
                        // button back to start. An error shows errMsg when the server supplied
                        // one. Unlike startWaiqin, no outcome broadcast is sent.
                        if (errCode == 0) {//结束外勤成功
                            if (null != waiqinTimer) {
                                waiqinTimer.cancel();
                                waiqinTimer = null;
                            }
                            waiqinBtn.setText(STRING_START_WAIQIN);
                            waiqinTime.setText("00:00:00");
                            waiqinTime.setVisibility(View.GONE);
                            waiqinTrace.setVisibility(View.GONE);
                            isWaiqin = false;
                            ToastUtil.showToast("已结束外勤");
                        } else {
                            String errMsg = jsonObject.optString("errMsg");
                            if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
                            } else {
                                ToastUtil.showToast("结束外勤失败");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed() {
                uploadedFileMap.clear();
                ProgressDialog.clearAll();
                LogUtil.doutTrack("结束外勤失败");
                ToastUtil.showToast("结束外勤失败");
            }
        });
    }

    /**
     * Button labels, which the code also compares against as its state test.
     */
    private final static String STRING_STOP_WAIQIN = "结束外勤";
    private final static String STRING_START_WAIQIN = "开始外勤";

    /**
     * Restores the field-work state on each load. It asks for today's row of this user with no
     * end_time, newest begin_time first, one row. An open row fills the static session, switches
     * the button to stop and restarts the timer from the stored begin_time; otherwise the idle
     * state is shown. It does not count down loadDataCountDownLatch.
     */
    private void getWaiqin() {
        waiqinBtn.setEnabled(true);
        final GetBean getBean = new GetBean();
        getBean.tableName = "waiqin";
        getBean.beginRow = 0;
        getBean.rowCount = 1;

        JSONArray filterArray = new JSONArray();
        try {
            JSONObject dateFilter = new JSONObject();
            dateFilter.put("fieldName", "date");
            dateFilter.put("operand", TimeUtil.getTodayFormat());
            dateFilter.put("operator", "=");

            JSONObject userFilter = new JSONObject();
            userFilter.put("fieldName", "user_id");
            userFilter.put("operand", GInfo.getInstance().uid);
            userFilter.put("operator", "=");

            JSONObject endTimeFilter = new JSONObject();
            endTimeFilter.put("fieldName", "end_time");
            endTimeFilter.put("operand", null);
            endTimeFilter.put("operator", "=");

            filterArray.put(dateFilter);
            filterArray.put(userFilter);
            filterArray.put(endTimeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getBean.filterArray = filterArray;
        getBean.sortArray = getSortArray("begin_time");

        RequestPostHelper.getTableInfoContent(getActivity(), getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                // 获取到外勤记录数据
                waiqinBtn.setEnabled(true);
                LogUtil.doutTrack("外勤记录dataArray-param:" + param);
                Map<String, Integer> keyMap;
                try {
                    ResultBean.Result[] results = ResultBean.getResult(param);
                    if (results != null && results.length > 0) {
                        keyMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            for (int j = 0; j < dataArray.length(); j++) {
                                // This local waiqin hides the static field, so the session is
                                // written through PatrolFragment.waiqin.
                                Waiqin waiqin = Waiqin.toWaiqin((JSONArray) dataArray.get(j), keyMap);
                                // A row counts as open when end_time is empty or the text "null".
                                if ("null".equals(waiqin.end_time) || TextUtils.isEmpty(waiqin.end_time)) {
                                    PatrolFragment.waiqin.date = waiqin.date;
                                    PatrolFragment.waiqin.begin_time = waiqin.begin_time;
                                    PatrolFragment.waiqin.id = waiqin.id;

                                    waiqinBtn.setText(STRING_STOP_WAIQIN);
                                    mRefreshList.getAdapterView().setDividerHeight(2);
                                    headerView.setVisibility(View.VISIBLE);
                                    waiqinTime.setVisibility(View.VISIBLE);
                                    waiqinTrace.setVisibility(View.VISIBLE);
                                    isWaiqin = true;
                                    // If begin_time cannot be parsed, the session is still shown
                                    // as open but no timer is started and the label is not
                                    // updated.
                                    Date start = TimeUtil.parse(waiqin.begin_time);
                                    if (null != start) {
                                        waiqinStartTime = start.getTime();
                                        if (null == waiqinTimer) {
                                            waiqinTimer = new Timer();
                                        }
                                        waiqinTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Date now = new Date();
                                                        long elapsedTime = (now.getTime() - waiqinStartTime) / 1000;
                                                        waiqinTime.setText(timeFormat(elapsedTime));
                                                    }
                                                });
                                            }
                                        }, 0, 1000);
                                    }

                                    break;
                                } else {
                                    // A closed row leaves the idle display: start label, timer
                                    // text at zero, trace link hidden.
                                    waiqinTime.setVisibility(View.GONE);
                                    waiqinTrace.setVisibility(View.GONE);
                                    isWaiqin = false;
                                    waiqinBtn.setText(STRING_START_WAIQIN);
                                    waiqinTime.setText("00:00:00");
                                }
                            }
                        } else {
                            // No row for today means no open session, so the UI shows idle.
                            waiqinTime.setVisibility(View.GONE);
                            waiqinTrace.setVisibility(View.GONE);
                            isWaiqin = false;
                            waiqinBtn.setText(STRING_START_WAIQIN);
                            waiqinTime.setText("00:00:00");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The field-work header appears after any answer, parsed or not; after a failed
                // request it keeps its previous visibility.
                headerView.setVisibility(View.VISIBLE);
                mRefreshList.getAdapterView().setDividerHeight(2);
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("获取外勤记录失败");
                LogUtil.doutTrack("获取外勤记录失败");
                waiqinBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (null != bdLocation) {
            CurrentLocation.latitude = bdLocation.getLatitude();
            CurrentLocation.longitude = bdLocation.getLongitude();
        }
        switch (locationRequestCode) {
            case REQUEST_WAIQIN:
                // A failed fix for the button enables it again, because no station request is sent
                // that would do so.
                if (null != bdLocation) {
                    getMyTaizhan();
                } else {
                    waiqinBtn.setEnabled(true);
                    ToastUtil.showToast("定位失败");
                }
                break;
            default:
                break;
        }
        // Cleared after each fix, so the quiet fixes started in onResume trigger nothing further.
        locationRequestCode = 0;
    }

    @Override
    public void onGetPoiResult(List<PoiInfo> list) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The same code also marks the field-work location request. Here it is the result of a
            // started activity that can report the session as ended.
            case REQUEST_WAIQIN:
                if (resultCode == RESULT_WAIQIN_FINISHED) {
                    finishWaiqinUI();
                }
                break;
            case ChatUtil.REQUEST_CODE_TAKE_PICTURE_NEW:
                // 拍照返回
                if (resultCode != Activity.RESULT_OK) {
                    // A cancelled camera leaves the remark dialog open and queues nothing.
                    return;
                }
                if (editDialog != null && editDialog.isShowing()) {
                    editDialog.dismiss();
                }
                String tempUrl = "http://" + UUID.randomUUID().toString();
                copyFile(ChatUtil.PHOTO_TAKE_PATH, tempUrl);
                // The queue holds only the newest photo, so one image is uploaded per action.
                urlList.clear();
                urlList.add(tempUrl);
                sendImageAndSave();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the field-work display to idle without contacting the server. It runs for the
     * FINISH_WAIQIN_UI broadcast and for a RESULT_WAIQIN_FINISHED result.
     */
    private void finishWaiqinUI() {
        if (null != waiqinTimer) {
            waiqinTimer.cancel();
            waiqinTimer = null;
        }
        waiqinBtn.setText(STRING_START_WAIQIN);
        waiqinTime.setText("00:00:00");
        waiqinTime.setVisibility(View.GONE);
        waiqinTrace.setVisibility(View.GONE);
        isWaiqin = false;
        ToastUtil.showToast("已结束外勤");
    }

    /**
     * Builds a one-field descending sort, with "ascendent" sent as the string "false". It returns
     * null if the JSON cannot be built, and the caller then sends no sort.
     */
    private JSONArray getSortArray(String sortFieldName) {
        try {
            JSONArray sortArray = new JSONArray();
            JSONObject sort = new JSONObject();
            sort.put("fieldName", sortFieldName);
            sort.put("ascendent", "false");
            sortArray.put(sort);
            return sortArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compresses the cached photo stored under the key url into the image folder, deletes the
     * uncompressed copy, and returns the compressed file's full path.
     */
    private String getCompressFile(String url) {
        String filePath = FileUtil.getHttpCachePath(url);
        String result = FileUtil.compressFile(filePath, 4);
        FileUtil.deleteFile(filePath);
        return FileUtil.getImageFolder() + result;
    }

    /**
     * Compresses and uploads every queued photo on a worker thread, stopping at the first failure.
     * Back on the UI thread, if all succeeded, it starts or stops the session marked as
     * off-station. The outcome is delivered through these callbacks; the returned value is always
     * false.
     */
    private boolean sendImageAndSave() {
        // 将本地化的图片上传到服务器，然后开始或结束外勤
        ProgressDialog.getInstance(getActivity()).show("正在上传图片..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that ids from an earlier attempt are not attached to this one.
                uploadedFileMap.clear();
                boolean successCallback = true;
                for (String url : urlList) {
                    String imageSampleUrl = getCompressFile(url);
                    successCallback = sendImage(imageSampleUrl);
                    if (!successCallback) {
                        break;
                    }
                }
                // The queue is emptied whether the uploads succeeded or not, so a retry needs a
                // new photo.
                urlList.clear();
                final boolean finalSuccessCallback = successCallback;
                // startWaiqin and stopWaiqin touch views and dialogs, so they are called back on
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalSuccessCallback) {
                            LogUtil.doutTrack("外勤图片都上传成功");
                            // The button text at completion time decides between start and stop.
                            if (STRING_START_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                startWaiqin(false);
                            } else if (STRING_STOP_WAIQIN.equals(waiqinBtn.getText().toString())) {
                                stopWaiqin(false);
                            }
                        } else {
                            ProgressDialog.clearAll();
                            ToastUtil.showToast("上传图片失败");
                            LogUtil.doutTrack("开始或外勤上传图片失败");
                        }
                    }
                });
            }
        }).start();
        return false;
    }

    /**
     * 将拍照的照片文件复制到缓存目录中，并删除原文件
     */
    private void copyFile(String url, String tempUrl) {
        // After the copy the capture file is deleted, so ChatUtil.PHOTO_TAKE_PATH no longer holds
        // this photo.
        FileUtil.copyAFile(url, FileUtil.getHttpCachePath(tempUrl));
        FileUtil.deleteFile(url);
    }

    /**
     * @param path 压缩后图片文件的路径
     */
    private boolean sendImage(String path) {
        Uri imageUri = Uri.fromFile(new File(path));
        Context context = getActivity();

        // uploadFile returns the server location directly, which is why this runs on the worker
        // thread. A null location counts as failure and nothing is recorded.
        String memberImageLocation = RequestPostHelper.uploadFile(context, imageUri);

        if (memberImageLocation != null) {
            // The server location becomes the file id sent with the save, and the path supplies
            // its file name.
            uploadedFileMap.put(memberImageLocation, path);
        } else {
            return false;
        }

        return true;
    }

    /**
     * 将秒化为xx:xx:xx的形式
     *
     * @param time 秒
     * @return xx:xx:xx
     */
    private String timeFormat(long time) {
        // Hours are not capped at 24: 90061 s gives 25:01:01.
        long hour = time / 3600;
        long minute = (time % 3600) / 60;
        long second = time % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the receiver registered in onCreate, which until now has stayed registered
        // through view rebuilds.
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    /**
     * Handles requests from other screens: header and footer messages, start and stop of field
     * work, a display reset and a list reload. It answers with START_WAIQIN_SUCCESS whenever a
     * session remains open afterwards.
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast clears photoRemark, so a remark never carries over into a later
            // session action.
            photoRemark = "";
            String action = intent.getAction();
            if (TASK_HEADER_MESSAGE.equals(action)) {
                headerText = intent.getStringExtra("text");
                headerOnClick = intent.getStringExtra("onClick");
                // Empty text leaves the row as it was; nothing here hides it again.
                if (!TextUtils.isEmpty(headerText)) {
                    topTip.setVisibility(View.VISIBLE);
                    topTip.setText(headerText);
                }
                return;
            } else if (TASK_FOOTER_MESSAGE.equals(action)) {
                footerText = intent.getStringExtra("text");
                footerOnClick = intent.getStringExtra("onClick");
                if (!TextUtils.isEmpty(footerText)) {
                    bottomTip.setVisibility(View.VISIBLE);
                    bottomTip.setText(footerText);
                }
                return;
            }

            boolean needRemark = intent.getBooleanExtra("needRemark", false);

            // A start is honoured only when no session is open, meaning the button offers start
            // and isWaiqin is false. With needRemark the user types a remark first; the position
            // is recorded as matching in both cases.
            if (QUEST_START_WAIQIN.equals(action) && STRING_START_WAIQIN.equals(waiqinBtn.getText().toString())
                    && !isWaiqin) {
                LogUtil.doutTrack("===onReceive=QUEST_START_WAIQIN");
                if (needRemark) {
                    waiqinWithRemark();
                } else {
                    startWaiqin(true);
                }
            } else if (QUEST_FINISH_WAIQIN.equals(action)
                    && STRING_STOP_WAIQIN.equals(waiqinBtn.getText().toString()) && isWaiqin) {
                stopWaiqin(true);
            } else if (FINISH_WAIQIN_UI.equals(action)) {
                finishWaiqinUI();
            } else if (REFRESH_XIAZHAN.equals(action)) {
                // A reload request starts a full reload unless one is already running, then
                // returns before the success reply below.
                if (!mRefreshList.isRefreshing()) {
                    mRefreshList.setRefreshing();
                    onRefresh();
                }
                return;
            }
            // Any start, stop or reset broadcast that leaves a session open is answered with
            // START_WAIQIN_SUCCESS. A screen asking to start while a session is already running
            // therefore still gets success. A start just sent to the server answers later from
            // startWaiqin, since isWaiqin is still false at this point.
            if (PatrolFragment.isWaiqin) {
                LogUtil.doutTrack("===onReceive=isWaiqin=" + PatrolFragment.isWaiqin);
                Intent startIntent = new Intent(START_WAIQIN_SUCCESS);
                localBroadcastManager.sendBroadcast(startIntent);
            }
        }
    }

    /**
     * Remark-only dialog for a start requested with needRemark. Confirming with a non-empty remark
     * starts the session, marked as matching, with that remark as begin_desc.
     */
    private void waiqinWithRemark() {
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        editDialog = new EditDialog(getActivity(), "请填写备注", "确定", "取消");
        editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
            @Override
            public void doConfirm(String remark) {
                if (!TextUtils.isEmpty(remark)) {
                    photoRemark = remark;
                    // startWaiqin reads photoRemark when it builds the request, so the remark must
                    // be stored before this call.
                    startWaiqin(true);
                    editDialog.dismiss();
                } else {
                    ToastUtil.showToast("备注不能为空");
                }
            }

            @Override
            public void doCancel() {
                editDialog.dismiss();
            }
        });
        ProgressDialog.clearAll();
        editDialog.show();
    }

    /**
     * Requests location, storage and camera together under code 100 when any of them is missing.
     * The annotation makes EasyPermissions run this method again once code 100 is fully granted,
     * and the check then finds nothing to request.
     */
    @AfterPermissionGranted(100)
    private void checkPerms() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
            EasyPermissions.requestPermissions(getActivity(),
                    "请允许APP获取即将申请的权限，否则可能会导致APP部分功能无法正常使用。",
                    100, perms);
        }
    }
}
