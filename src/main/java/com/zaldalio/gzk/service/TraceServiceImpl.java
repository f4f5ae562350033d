/*
 * Runs as a keep-alive work service that starts the trace client, keeps it running and watches the
 * worker's position on two timers. startWork builds the trace callbacks through startTrack, then
 * schedules a 30-second task and a 5-second task that both ask BDLocationUtil for a quiet
 * location. Every second run of the 30-second task (about once a minute) uploads the cached track
 * to the web view, checks for standing still, refreshes the daily patrol plan and records the
 * current coordinate. Positions are shared through the static CurrentLocation fields,
 * App.recentLatLangList and App.halfHourBeforeLatLang. The trace callbacks keep App flags and the
 * trackConf preferences in step and register or unregister the wake-lock receiver, while
 * stopService sets the flag the daemon base class polls and cancels both timers.
 */
package com.zaldalio.gzk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;
import com.zaldalio.gzk.App;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.PatrolFragment;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StayReasonActivity;
import com.zaldalio.gzk.TipsDialogActivity;
import com.zaldalio.gzk.TrackRemindActivity;
import com.zaldalio.gzk.bean.CurYinyanLocation;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.NativeTrack;
import com.zaldalio.gzk.bean.PathPosition;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.receiver.TrackReceiver;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BaiduViewUtil;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.CommonUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.MapUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;
import com.xdandroid.hellodaemon.AbsWorkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义轨迹服务
 */
public class TraceServiceImpl extends AbsWorkService {

    /**
     * Read by the daemon base class through shouldStopService. stopService sets it to true, and
     * nothing in this class sets it back to false.
     */
    public static boolean sShouldStopService;
    public static final int TrackNoticeID = 10086;
    /**
     * startWork replaces this list with the cached copy when the track timer is first created.
     * updateTrackByJs serializes it for the web view and writes it back to the cache.
     */
    public static List<NativeTrack> nativeTrackList = new ArrayList<NativeTrack>();
    /**
     * These are static so the static stopService can cancel them. startWork only creates a timer
     * while its field is null, so repeated startWork calls do not stack extra schedules.
     */
    static Timer timer, trackTimer;
    /**
     * Assigned in startTrack. It is static so stopService can reach the trace client without an
     * instance.
     */
    static App trackApp;
    /**
     * Created in startTrack and passed to every startTrace/stopTrace call here, so all trace
     * results arrive in the same callbacks.
     */
    public static OnTraceListener traceListener;// 轨迹服务监听器

    TimerTask task, trackTimerTask;

    /**
     * Both are set by initGPS. getGPSLocation reads them, so initGPS must have run before it.
     */
    static LocationListener locationListener;
    private static LocationManager locationManager;


    /**
     * Set in startTrack. registerReceiver needs it to build the wake lock, so startTrack must run
     * first.
     */
    private PowerManager powerManager = null;// 电源管理
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Static so that unregisterPowerReceiver can release whichever receiver was registered last.
     */
    private static TrackReceiver trackReceiver = null;

    /**
     * 终止服务
     */
    public static void stopService() {
        // The flag is set before the timers are cancelled. Nulling each timer lets a later
        // startWork create a fresh one, because startWork only schedules when the field is null.
        sShouldStopService = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer = null;
        }
        // Only a running trace is stopped. onStopTraceCallback then clears the started and gather
        // flags and unregisters the receiver.
        if (trackApp != null && trackApp.isTraceStarted)
            trackApp.mTraceClient.stopTrace(
                    trackApp.mTrace, traceListener);
        cancelJobAlarmSub();
    }

    /***
     * 是否停止服务
     */
    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        return sShouldStopService;
    }

    /***
     * 开始工作
     */
    @Override
    public void startWork(Intent intent, int flags, int startId) {
        System.out.println("服务开始");

        // startTrack must come first because the timer task reads trackApp and traceListener,
        // which it assigns.
        startTrack();
        task = new TimerTask() {
            @Override
            public void run() {

                // timeCount runs 0, 1, 0, 1. For example, at 30 s the count is 0, so this block is
                // skipped and the count becomes 1. At 60 s the count is 1, so the block runs and
                // the count wraps to 0. The minute work therefore happens at 60 s, 120 s, and so
                // on.
                if (timeCount == 1) {// 每分钟更新一次覆盖物
                    // updateTrackByJs is posted to the top activity's UI thread instead of running
                    // on the timer thread. It is skipped when no activity is on top.
                    if (App.activityStack.peek() != null) {
                        App.activityStack.peek()
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTrackByJs();
                                    }
                                });

                    }
                    // The stand-still checks run only while the worker is on field duty or the
                    // patrol status is 1 or 2. Otherwise the recent points are dropped, so points
                    // from an earlier session never count toward a stand-still.
                    if (PatrolFragment.isWaiqin || trackApp.curXunxianStatus == 1
                            || trackApp.curXunxianStatus == 2) {// 如果处于外勤巡街状态，判断是否原地不动
                        JudgeResetBaiduTrace();
                        JudgeStayInPlace();
                    } else {
                        App.recentLatLangList.clear();
                    }

                    //刷新巡线数据
                    refreshXunxianData();

                    //保存当前坐标
                    saveCurCoordinate();
                }

                // A quiet location request on every 30-second tick, on top of the 5-second track
                // timer.
                BDLocationUtil.getInstance().startQuietBack();

                // The photo-point check runs on every 30-second tick, not only once a minute. It
                // is skipped while the patrol activity itself is showing.
                if (trackApp.curXunxianStatus == 1 && trackApp.curDuanluomingxi != null) {//合法巡线并有当前段落走访明细，则循环判断拍照点
                    if (!App.isOnXunxianActivity) {
                        judgePhotoPoint();
                    }
                }

                // The try keeps any exception inside the task. An uncaught exception in a
                // java.util.Timer task ends the timer thread and stops every later tick.
                try {//百度跟踪
                    Log.i("TraceServiceImpl", "====百度鹰眼轨迹服务=" + trackApp.isTraceStarted);
                    if (trackApp.isTraceStarted) {
                        LogUtil.doutTrack(">>>>>>>>>>>>>百度鹰眼轨迹服务正在运行,curXunxianStatus=" + trackApp.curXunxianStatus + ",isWaiqin=" + PatrolFragment.isWaiqin);
                        // Outside debug mode, the history and entity listeners are dropped on
                        // every tick while tracing runs.
                        if (!LogUtil.debugFlag) {
                            historytrackListener = null;
                            entityListener = null;
                        }
                    } else {
                        LogUtil.doutTrack(">>>>>>>>>>>>>百度鹰眼轨迹服务已停止运行!!!!!!!!!!!!!!");
                    }

                    // Restarts tracing only when a client exists, tracing is not marked started
                    // and a user is logged in. The restart outcome arrives later in
                    // onStartTraceCallback.
                    if (trackApp.mTraceClient != null && !trackApp.isTraceStarted && GInfo.getInstance().hasLogin(null)) {
                        LogUtil.doutTrack(">>>>>>尝试重启百度鹰眼");
                        trackApp.mTraceClient.startTrace(trackApp.mTrace, traceListener);
                    } else {
                        LogUtil.doutTrack(">>>>>>trackApp.mTraceClient=" + trackApp.mTraceClient + ", trackApp.isTraceStarted=" + trackApp.isTraceStarted + ",  hasLogin=" + GInfo.getInstance().hasLogin(null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // Wraps the counter at 2, so timeCount only ever holds 0 or 1 between runs.
                timeCount++;
                if (timeCount >= 2) {
                    timeCount = 0;
                }

            }
        };
        if (timer == null) {
            timer = new Timer();
            // The first run comes after 30 s, then every 30 s.
            timer.schedule(task, 30 * 1000, 30 * 1000);
        }
        if (trackTimer == null) {
            if (trackApp != null) {
                // The cache is read once, when the track timer is created. If nothing was cached
                // the read gives null, and the branch below falls back to an empty list.
                nativeTrackList = (ArrayList<NativeTrack>) CacheUtil.readCache(trackApp.getApplicationContext(), CacheUtil.TYPE_NATIVE_TRACK, CacheUtil.TYPE_NATIVE_TRACK_NAME);
            }
            if (nativeTrackList == null) {
                LogUtil.doutTrack("==未读取到本地保存的轨迹文件");
                nativeTrackList = new ArrayList<>();
            } else {
                LogUtil.doutTrack("==读取本地保存的轨迹文件size=" + nativeTrackList.size());

            }
            trackTimer = new Timer();
            trackTimerTask = new TimerTask() {
                @Override
                public void run() {
                    BDLocationUtil.getInstance().startQuietBack();
                }
            };
            // Requests a quiet location every 5 s, starting 5 s after scheduling.
            trackTimer.schedule(trackTimerTask, 5 * 1000, 5 * 1000);
        }
    }

    /**
     * js调用更新覆盖物
     */
    private void updateTrackByJs() {
        // Each point becomes "time,lng,lat,radius;", with longitude before latitude. For example,
        // time 1000, lng 116.3, lat 39.9 and radius 10 give "1000,116.3,39.9,10;". An empty list
        // gives an empty track string, which is still uploaded.
        StringBuilder sb = new StringBuilder();
        for (NativeTrack nativeTrack : nativeTrackList) {
            sb.append(nativeTrack.time).append(",").append(nativeTrack.lng).append(",")
                    .append(nativeTrack.lat).append(",").append(nativeTrack.radius)
                    .append(";");
        }

        JSONObject jb = new JSONObject();
        try {
            jb.put("user_id", GInfo.getInstance().uid);
            jb.put("track", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().uploadTrack(jb);

        // Only a non-empty list is written, so an empty list never overwrites a track already in
        // the cache.
        if (trackApp != null && nativeTrackList != null && nativeTrackList.size() > 0) {
            CacheUtil.save(trackApp.getApplicationContext(), CacheUtil.TYPE_NATIVE_TRACK, CacheUtil.TYPE_NATIVE_TRACK_NAME, nativeTrackList);
        }
    }


    private int timeCount = 0;// 时间计数器（每分钟更新一次覆盖物）
    /**
     * Counts consecutive minute checks in which the position did not move. Reset when the position
     * changes or when a restart fires.
     */
    private int exceptionTimes = 0;

    /**
     * The last position JudgeResetBaiduTrace saw. Both start at 0, so the first check always
     * counts as a change.
     */
    private double lastLat;
    private double lastLng;

    //初始化GPS定位
    private void initGPS() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listener only logs. Positions it receives are not stored anywhere.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LogUtil.doutTrack("GPS===onProviderDisabled.location = " + location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtil.doutTrack("GPS===onStatusChanged() called with provider = [" + provider + "], status = [" + status + "], extras = [" + extras + "]");
                switch (status) {// gps 卫星
                    case LocationProvider.OUT_OF_SERVICE:
                        LogUtil.doutTrack("GPS==onStatusChanged=OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        LogUtil.doutTrack("GPS==onStatusChanged=TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        LogUtil.doutTrack("GPS==onStatusChanged=AVAILABLE");
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                LogUtil.doutTrack("GPS==onProviderEnabled() called with provider = [" + provider + "]");
                try {
                    // The last known location is only logged. A SecurityException from a missing
                    // location permission is swallowed.
                    Location location = locationManager.getLastKnownLocation(provider);
                    LogUtil.doutTrack("GPS==onProviderEnabled.location = " + location);
                } catch (SecurityException e) {
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                LogUtil.doutTrack("GPS==onProviderDisabled() called with provider = [" + provider + "]");
            }
        };
    }

    /**
     * 获取GPS定位
     */
    private void getGPSLocation() {

        // Returns when both GPS and network providers are off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LogUtil.doutTrack("GPS===网络或GPS定位功能未打开！");
            return;
        } else {
            try {
                //从gps获取经纬度
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    LogUtil.doutTrack("GPS===getLastKnownLocation.location = null");
                    //当GPS信号弱没获取到位置的时候从网络获取
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                LogUtil.doutTrack("GPS===getLastKnownLocation.location = " + location);
                // Registration is posted to the main looper. requestLocationUpdates without a
                // Looper argument delivers callbacks on the calling thread's looper, and it fails
                // on a thread that has none.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /**使用监听按照时间间隔或最小位移变化来获取位置
                         * 参数1，位置提供器类型
                         * 参数2，时间间隔
                         * 参数3，位移间隔必须大于才有事件回调
                         * 参数4，监听器监听位置变化
                         *
                         * 当有位置变化时，由第四个方法locationListener
                         */
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, locationListener);
                    }
                });
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断是否需要重启百度鹰眼
     */
    private void JudgeResetBaiduTrace() {
        // The position counts as unchanged when both coordinates differ by less than 1e-8 degrees.
        // With one check a minute, four unchanged checks in a row take the counter 1, 2, 3, 4. The
        // fourth exceeds 3, resets the counter and restarts the trace.
        if (Math.abs(lastLat - CurrentLocation.latitude) < 0.00000001 &&
                Math.abs(lastLng - CurrentLocation.longitude) < 0.00000001) {
            exceptionTimes++;
        } else {
            exceptionTimes = 0;
        }

        lastLat = CurrentLocation.latitude;
        lastLng = CurrentLocation.longitude;

        if (exceptionTimes > 3) {
            exceptionTimes = 0;
            if (trackApp.mTraceClient != null) {
                // Stop and start are issued back to back. Their results arrive separately in
                // onStopTraceCallback and onStartTraceCallback.
                trackApp.mTraceClient.stopTrace(trackApp.mTrace, traceListener);
                trackApp.mTraceClient.startTrace(trackApp.mTrace, traceListener);
            }
        }
    }

    /**
     * 0.05 km is 50 m. It is compared with BaiduViewUtil.getDistance results, which are treated as
     * kilometres here.
     */
    private float distance = 0.05f;//单位为千米
    /**
     * The next slot to overwrite in App.recentLatLangList once the list holds 30 points.
     * saveCurCoordinate keeps it in 0..29.
     */
    int countFlag = 0;

    /**
     * 判断巡街人员是否原地不动
     */
    private void JudgeStayInPlace() {
        // Needs a full window of 30 points. At one point per minute, that is 30 minutes of
        // positions.
        if (App.recentLatLangList == null || App.recentLatLangList.size() < 30) {
            return;
        }


        //当前位置
        LatLng curLatLang = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);

        //半小时之前的位置距离当前位置超过50米，则直接返回
        if (BaiduViewUtil.getDistance(App.halfHourBeforeLatLang, curLatLang) > distance) {
            return;
        }

        // Counts how many of the 30 stored points lie within 50 m of the current position. For
        // example, 20 of 30 gives count 20, which is above 15, so the worker is prompted.
        int count = 0;
        for (LatLng tmp : App.recentLatLangList) {//计算最近记录的点中有几个距离当前位置不到50米
            double dis = BaiduViewUtil.getDistance(tmp, curLatLang);
            if (dis < distance) {
                count++;
            }
        }

        LogUtil.doutTrack("=====超过点距离当前位置的点数：" + count + "/30");
        if (count > 15) {
            //振动
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                // With repeat index -1 the pattern plays once: wait 800 ms, vibrate 1000 ms, wait
                // 800 ms, vibrate 1000 ms.
                long pattern[] = {800, 1000, 800, 1000}; // OFF/ON/OFF/ON...
                vibrator.vibrate(pattern, -1);
            }
            // Clearing the list means another prompt needs 30 more minutes of points first.
            App.recentLatLangList.clear();
            //跳转原地不动原因界面
            Intent intent = new Intent(this, StayReasonActivity.class);
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Collects one point per minute into a 30-slot window and keeps App.halfHourBeforeLatLang
     * pointing at the oldest one. Outside field duty and patrol status 1 or 2, the window is
     * emptied.
     */
    private void saveCurCoordinate() {
        LatLng curLatLang = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
        if (App.recentLatLangList == null) {
            App.recentLatLangList = new LinkedList<LatLng>();
        }

        if (PatrolFragment.isWaiqin || ((App) App.gContext).curXunxianStatus == 1
                || ((App) App.gContext).curXunxianStatus == 2) {
            LogUtil.doutTrack("=====保存巡线外勤坐标isWaiqin=" + PatrolFragment.isWaiqin);
            // Before the list holds 30 points halfHourBeforeLatLang only takes the first point of
            // the fill, and JudgeStayInPlace returns early in that state anyway.
            if (App.recentLatLangList.size() < 30) {
                if (App.recentLatLangList.isEmpty()) {
                    // Resetting the index when the list is empty means the overwrite phase starts
                    // at slot 0, which holds the oldest point of the fill.
                    countFlag = 0;
                    App.halfHourBeforeLatLang = curLatLang;
                }
                App.recentLatLangList.add(curLatLang);
            } else {
                // Once full, the list works as a ring. Starting from points p0..p29 with countFlag
                // 0, p0 is removed and the new point takes slot 0, halfHourBeforeLatLang becomes
                // p0 and countFlag becomes 1. The next call replaces p1. The replaced point was
                // always written 30 calls earlier.
                countFlag %= 30;
                LatLng tmp = App.recentLatLangList.remove(countFlag);

                App.recentLatLangList.add(countFlag, curLatLang);
                countFlag++;

                App.halfHourBeforeLatLang = new LatLng(tmp.latitude, tmp.longitude);
            }

        } else {
            App.recentLatLangList.clear();
        }
    }

    /**
     * 判断拍照点
     */
    private void judgePhotoPoint() {
        LogUtil.doutTrack("===后台=开始判断拍照点");
        LatLng curLatLang = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);

        App app = ((App) App.gContext);
        if (app.curDuanluomingxi == null || app.curDuanluomingxi.pathList == null) {
            return;
        }

        for (List<PathPosition> pathPositionList : ((App) App.gContext).curDuanluomingxi.pathList) {
            for (PathPosition pathPosition : pathPositionList) {
                if (pathPosition.need_photo || "camera".equals(pathPosition.type)) {//拍照点
                    // The point's key is its coordinates joined by a comma, such as "39.9,116.3".
                    // curRemindedPoints uses this key to skip points already reminded.
                    String pos = pathPosition.lat + "," + pathPosition.lng;
                    if (app.curRemindedPoints.contains(pos)) {//如果已经提醒过，则直接跳过
                        LogUtil.doutTrack("===后台=到达提醒点附近,已提醒过=" + pos);
                        continue;
                    }

                    double curDis = BaiduViewUtil.getDistance(new LatLng(pathPosition.lat, pathPosition.lng), curLatLang);
                    if (curDis <= 0.2) {//值的单位为千米，判断是否已到达点附近
                        //振动
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator.hasVibrator()) {
                            long pattern[] = {800, 1000}; // OFF/ON/OFF/ON...
                            vibrator.vibrate(pattern, -1);
                        }

                        LogUtil.doutTrack("===后台=到达提醒点附近，开始提醒=" + pos);
                        // The point is added before saving so the saved string includes it.
                        app.curRemindedPoints.add(pos);
                        saveXunxianRemindedPoints();
                        //弹出提醒界面
                        Intent intent = new Intent(TraceServiceImpl.this, TipsDialogActivity.class);
                        intent.putExtra("content", "已到达拍照点附近，请注意拍照");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * 将已经提醒过的拍照点保存下来，防止APP重启多次提醒
     */
    private void saveXunxianRemindedPoints() {
        // Joins every reminded key with a trailing comma. For example, "39.9,116.3" and
        // "40.0,116.4" give "39.9,116.3,40.0,116.4,", a flat run of numbers in lat,lng pairs. An
        // empty set writes nothing, so the stored value is kept. commit writes synchronously.
        App app = ((App) App.gContext);
        if (app.curRemindedPoints != null && app.curRemindedPoints.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String string : app.curRemindedPoints) {
                sb.append(string).append(",");
            }
            this.getSharedPreferences("xunxian", Context.MODE_PRIVATE)
                    .edit().putString("remind_points", sb.toString()).commit();
        }
    }

    /**
     * Static and starting at -1, so the first eligible window after a process start always
     * requests the plan. It is only updated on a successful response.
     */
    private static int lastRefreshXunxianDay = -1;

    /**
     * 判断并刷新巡线数据
     */
    private void refreshXunxianData() {
        Calendar c = Calendar.getInstance();
        int curDay = c.get(Calendar.DAY_OF_MONTH);
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMintue = c.get(Calendar.MINUTE);
        LogUtil.doutTrack("===curMintue=" + curMintue);

        // Fires when the stored day differs from today and the time is between 7:50 and 7:59. A
        // failed request is retried at the next minute tick inside that window. Only the day of
        // the month is compared.
        if (lastRefreshXunxianDay != curDay &&
                curHour == 7 && curMintue >= 50) {//一天刷新一次
            getXuanxianjihuaList();
        }
    }

    private List<Xunxianjihua> XunxianjihuaList = new ArrayList<Xunxianjihua>();

    /**
     * 巡线时间点的提醒
     */
    private void getXuanxianjihuaList() {
        GetBean bean = new GetBean();
        // Asks the server for rows 0 to 100000 of the plan table, filtered to rows whose riqi
        // equals today's formatted date.
        bean.tableName = "my_xunxianjihua";
        //只显示今天的巡线计划
        bean.beginRow = 0;
        bean.rowCount = 100000;
        JSONArray array = new JSONArray();
        try {
            JSONObject a1 = new JSONObject();

            a1.put("fieldName", "riqi");
            a1.put("operand", TimeUtil.getTodayFormat());
            a1.put("operator", "=");

            array.put(a1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bean.filterArray = array;
        RequestPostHelper.getTableInfoContent(App.gContext, bean, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object param) {
                // The refresh day is taken when the response arrives, so the window is closed for
                // the rest of the day.
                lastRefreshXunxianDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                parseXunxianjihuaObject(param);
            }

            @Override
            public void onFailed() {
                LogUtil.doutTrack("==定时刷新巡线计划失败");
            }
        });
    }

    /**
     * 解析巡线计划，有计划则提醒
     */
    private void parseXunxianjihuaObject(Object param) {
        // Clears the list and rebuilds it from the first result's rows, using that result's column
        // map. When today has at least one plan, the device vibrates and TrackRemindActivity
        // opens. Exceptions are printed and swallowed.
        if (param == null) return;
        LogUtil.doutTrack("===巡线记录dataArray-param:" + param);
        XunxianjihuaList.clear();
        try {
            ResultBean.Result[] results = ResultBean.getResult(param);

            if (results != null && results.length > 0) {
                Map<String, Integer> map = results[0].map;
                JSONArray dataArray = results[0].dataArray;
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONArray jsonArray = (JSONArray) dataArray.get(i);
                        Xunxianjihua xunxianjihua = Xunxianjihua.toXunxianjihua(jsonArray, map);

                        XunxianjihuaList.add(xunxianjihua);
                    }
                }

                // 今天有巡线计划则提醒
                if (XunxianjihuaList.size() > 0) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        long pattern[] = {800, 1000, 800, 1000}; // OFF/ON/OFF/ON...
                        vibrator.vibrate(pattern, -1);
                    }
                    Intent intent = new Intent(this, TrackRemindActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化轨迹服务监听器
     */
    private void startTrack() {
        // Sets up shared state before the callbacks can fire. registerReceiver, called from
        // onStartTraceCallback, depends on both trackApp and powerManager.
        trackApp = ((App) App.gContext);
        powerManager = (PowerManager) trackApp.getSystemService(Context.POWER_SERVICE);

        /**
         * 鹰眼轨迹回调监听器
         */
        traceListener = new OnTraceListener() {
            /**
             * 绑定服务回调接口
             * @param arg0 错误码
             * @param arg1 消息内容
             */
            @Override
            public void onBindServiceCallback(int arg0, String arg1) {
                LogUtil.doutTrack(String.format(
                        "====onBindServiceCallback, errorNo:%d, message:%s ",
                        arg0, arg1));
            }

            /**
             * 开启轨迹服务回调接口
             * @param arg0 消息编码
             * @param arg1 消息内容
             */
            @Override
            public void onStartTraceCallback(int arg0, String arg1) {
                // Code 0 or any code of 10003 or above is treated as started. The flag is
                // persisted, the receiver registered and gathering started if it is not yet
                // running.
                if (arg0 == 0 || 10003 <= arg0) {
                    trackApp.isTraceStarted = true;
                    SharedPreferences.Editor editor = trackApp.trackConf
                            .edit();
                    editor.putBoolean("is_trace_started", true);
                    editor.apply();
                    registerReceiver();
                    if (!trackApp.isGatherStarted) {
                        trackApp.mTraceClient
                                .startGather(traceListener);
                    }
                }
                LogUtil.doutTrack(String.format(
                        "onStartTraceCallback, errorNo:%d, message:%s ", arg0,
                        arg1));
            }

            /**
             * 停止轨迹服务回调接口
             * @param arg0 消息编码
             * @param arg1 消息内容
             */
            @Override
            public void onStopTraceCallback(int arg0, String arg1) {
                // On 0 or 11004, both flags and both preference keys are cleared, so a later start
                // also restarts gathering.
                if (arg0 == 0 || 11004 == arg0) {
                    trackApp.isTraceStarted = false;
                    trackApp.isGatherStarted = false;
                    SharedPreferences.Editor editor = trackApp.trackConf
                            .edit();
                    editor.remove("is_trace_started");
                    editor.remove("is_gather_started");
                    editor.apply();
                    unregisterPowerReceiver();
                }
                LogUtil.doutTrack(String.format(
                        "onStopTraceCallback, errorNo:%d, message:%s ", arg0,
                        arg1));
            }

            @Override
            public void onInitBOSCallback(int i, String s) {

            }

            @Override
            public void onPushCallback(byte b, PushMessage pushMessage) {

            }


            @Override
            public void onStartGatherCallback(int arg0, String arg1) {
                // The flag is set only for 0 or 12003, but the notification is posted for every
                // result code.
                if (arg0 == 0 || 12003 == arg0) {
                    trackApp.isGatherStarted = true;
                    SharedPreferences.Editor editor = trackApp.trackConf
                            .edit();
                    editor.putBoolean("is_gather_started", true);
                    editor.apply();
                }
                createNotice(TraceServiceImpl.this);
                LogUtil.doutTrack(String.format(
                        "onStartGatherCallback, errorNo:%d, message:%s ", arg0,
                        arg1));
            }

            @Override
            /**
             * 停止采集回调接口
             * @param arg0 消息编码
             * @param arg1 消息内容
             */
            public void onStopGatherCallback(int arg0, String arg1) {
                // 停止采集，从SharedPreferences中移除colltecting标识
                if (arg0 == 0 || 13003 == arg0) {
                    trackApp.isGatherStarted = false;
                    SharedPreferences.Editor editor = trackApp.trackConf
                            .edit();
                    editor.remove("is_gather_started");
                    editor.apply();
                }
                LogUtil.doutTrack(String.format(
                        "onStopGatherCallback, errorNo:%d, message:%s ", arg0,
                        arg1));
            }
        };
        // Tracing is started only when a client exists and it is not already marked started.
        if (trackApp.mTraceClient != null && !trackApp.isTraceStarted) {
            trackApp.mTraceClient
                    .startTrace(trackApp.mTrace, traceListener);
        }
    }

    /**
     * 注册广播（电源锁、GPS状态）
     */
    private void registerReceiver() {
        // Guarded by the App-wide flag, so repeated start callbacks never register the receiver
        // twice.
        if (trackApp.isRegisterReceiver) {
            return;
        }
        // The wake lock is created once per service instance. Each registration makes a new
        // receiver with it, kept in a static field so any instance can unregister it.
        if (wakeLock == null) {
            wakeLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "com.zaldalio.gzk:trackUpload");
        }
        trackReceiver = new TrackReceiver(wakeLock);

        // Screen off, screen on and user-present broadcasts, plus the trace SDK's GPS status
        // action, all go to TrackReceiver, which holds the wake lock.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.baidu.trace.action.GPS_STATUS");

        trackApp.registerReceiver(trackReceiver, filter);
        trackApp.isRegisterReceiver = true;
    }

    /**
     * 注销电源锁广播
     */
    private void unregisterPowerReceiver() {
        // The flag is cleared even when no receiver object exists, so a later registerReceiver can
        // register again.
        if (!trackApp.isRegisterReceiver) {
            return;
        }

        if (trackReceiver != null) {
            trackApp.unregisterReceiver(trackReceiver);
        }
        trackApp.isRegisterReceiver = false;
    }

    /***
     * 服务停止工作的时候
     */
    @Override
    public void stopWork(Intent intent, int flags, int startId) {
        stopService();
    }

    /**
     * 是否正在工作，如果这个方法返回 false 则执行 startWork() 方法
     */
    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        // Returning false makes every start request reach startWork. Timers are still created only
        // while null, but startTrack and a new 30-second task object are built each time.
        return false;
    }

    /**
     * 守护服务的回调，这里不能做耗时操作，可以保存数据
     */
    @Override
    public void onServiceKilled(Intent intent) {
        // Only prints. Nothing is written to disk here.
        System.out.println("保存数据到磁盘。");
    }

    /**
     * 创建通知栏通知
     */
    private void createNotice(Context context) {
        // 设置通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("正在记录您的轨迹")// 标题
                .setContentText(getString(R.string.app_name))// 内容
                .setAutoCancel(false)// 用户点击后不自动取消
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT);// 设置优先级
        // 点击Notification后启动应用
        Intent mainIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity. Posting under the fixed TrackNoticeID
        // replaces the earlier notification instead of adding another.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                mainIntent, 0));
        Notification notification = builder.build();
        // 获取通知服务
        NotificationManager mNotification = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 显示到通知栏
        mNotification.notify(TrackNoticeID, notification);
    }

    /**
     * 历史轨迹监听器
     */
    OnTrackListener historytrackListener;
    /**
     * 初始化轨迹监听器
     */
    OnEntityListener entityListener;

    /**
     * Builds two listeners that store trace positions in CurrentLocation and CurYinyanLocation.
     * The latest-point listener also compares each fix with the previous one and queries the
     * system location manager when the coordinates or timestamp repeat.
     */
    private void initListener() {
        historytrackListener = new OnTrackListener() {
            // 获取最新点回调
            @Override
            public void onLatestPointCallback(LatestPointResponse response) {
                MobclickAgent.onEvent(trackApp, "track_latest_point_back");
                // A nonzero status, a missing point or a zero coordinate is logged and dropped,
                // leaving CurrentLocation unchanged.
                if (0 != response.getStatus()) {
                    LogUtil.doutTrack(">>>>（service）百度鹰眼定位状态异常response.getStatus()=" + response.toString());
                    return;
                }
                LatestPoint point = response.getLatestPoint();
                if (point == null || CommonUtil.isZeroPoint(point.getLocation().getLatitude(), point.getLocation().getLongitude())) {
                    LogUtil.doutTrack(">>>>>（service）百度鹰眼定位坐标不合法====" + response.toString());
                    return;
                }
                LatLng currentLatLng = new LatLng(
                        point.getLocation().latitude, point
                        .getLocation().longitude);

                LogUtil.doutTrack("====（service）百度鹰眼onLatestPoint定位成功" + response.toString());

                CurrentLocation.locTime = point.getLocTime();
                CurrentLocation.latitude = currentLatLng.latitude;
                CurrentLocation.longitude = currentLatLng.longitude;

                // Read as (previous point present and equal as a string) or (same location time).
                // On the first callback lastTime is 0, so only a zero location time matches it.
                if ((lastLatLng != null
                        && lastLatLng.toString().equals(
                        currentLatLng.toString()) || lastTime == point.getLocTime())) {
                    if (lastTime == point.getLocTime()) {
                        LogUtil.doutTrack("====（service）onLatestPointCallback两次定位时间戳相同，使用百度定位并上传");
                    } else {
                        LogUtil.doutTrack("====（service）onLatestPointCallback两次定位坐标相同，使用百度定位并上传");
                    }
                    getGPSLocation();

                }
                // Updated after the comparison so the next callback compares against this fix.
                lastLatLng = currentLatLng;
                lastTime = point.getLocTime();
                //保存鹰眼定位
                CurYinyanLocation.locTime = System.currentTimeMillis();
                CurYinyanLocation.latitude = currentLatLng.latitude;
                CurYinyanLocation.longitude = currentLatLng.longitude;
                CurYinyanLocation.describe = "";
                CurYinyanLocation.radius = 0;
                CurYinyanLocation.save(App.gContext);
            }
        };

        entityListener = new OnEntityListener() {
            @Override
            public void onReceiveLocation(TraceLocation location) {
                //定位回调
                LogUtil.doutTrack(">>>>>location====网络不可用" + location);

                // A nonzero status or zero coordinate is dropped, and so is a conversion that
                // yields null.
                if (location.getStatus() != 0 || CommonUtil.isZeroPoint(location.getLatitude(), location.getLongitude())) {
                    LogUtil.doutTrack(">>>>>（location）百度鹰眼entityListener定位失败====" + location.toString());
                    return;
                }

                LatLng currentLatLng = MapUtil.convertTraceLocation2Map(location);
                if (null == currentLatLng) {
                    return;
                }
                LogUtil.doutTrack("====（location）百度鹰眼entityListener定位成功" + location.toString());

                // CurrentLocation stores the SDK time string converted to a timestamp by
                // CommonUtil.toTimeStamp.
                CurrentLocation.locTime = CommonUtil.toTimeStamp(location.getTime());
                CurrentLocation.latitude = currentLatLng.latitude;
                CurrentLocation.longitude = currentLatLng.longitude;

                //保存鹰眼定位
                CurYinyanLocation.locTime = System.currentTimeMillis();
                CurYinyanLocation.latitude = currentLatLng.latitude;
                CurYinyanLocation.longitude = currentLatLng.longitude;
                CurYinyanLocation.describe = "";
                CurYinyanLocation.radius = 0;
                CurYinyanLocation.save(App.gContext);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent, Void v) {
        // Returns null, so no client can bind to this service.
        return null;
    }

    /**
     * Static state for the latest-point comparison. It is shared across service instances and
     * starts as null and 0.
     */
    static LatLng lastLatLng;
    static long lastTime;

}
