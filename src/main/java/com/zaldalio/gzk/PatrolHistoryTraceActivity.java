/*
 * Shows one recorded track on a Baidu map. It loads a Xunxianjihua or a Waiqin record, either from
 * the Intent or, when from_web is set, from the server by id, turns its begin and end strings into
 * epoch seconds, and asks the trace client for that user's history points inside that window. For
 * a Xunxianjihua the xunxianzanting rows are fetched first; they cut the window into slices that
 * are queried one after another, each paged by 5000 points, and the response tag decides whether
 * another slice follows. removeNoisePoint filters each finished slice into parallel working lists
 * of map points, raw points and speed colours, which are then stored as one segment.
 * refreshBaiduMap clears the map and redraws the planned route from duanluomingxi plus every
 * segment, and runs again whenever the zoom settles at a new level.
 */
package com.zaldalio.gzk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.SortType;
import com.zaldalio.gzk.bean.Duanluomingxi;
import com.zaldalio.gzk.bean.MyPolyline;
import com.zaldalio.gzk.bean.PathPosition;
import com.zaldalio.gzk.bean.TrackParam;
import com.zaldalio.gzk.bean.Waiqin;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Xunxianzanting;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BaiduBitmapUtil;
import com.zaldalio.gzk.util.BaiduViewUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.CommonUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.MapUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 巡线/外勤历史轨迹界面
 *
 */

public class PatrolHistoryTraceActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Single request object reused for every page and every time slice. queryHistoryTrack
     * overwrites its entity, window, tag and page before each call, while the process option, sort
     * order and output settings are set once per run in getHistoryTrackAndDistance.
     */
    private HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest();
    /**
     * Track监听器
     */
    private OnTrackListener trackListener = null;
    private MapView mMapView = null;

    /**
     * Baidu地图对象
     */
    private BaiduMap mBaiduMap = null;

    /**
     * 地图工具
     */
    private MapUtil mapUtil = null;

    /**
     * 页码
     */
    private int pageIndex = 1;

    /**
     * 每页大小
     */
    int PAGE_SIZE = 5000;

    /**
     * Application对象
     */
    private App trackApp = null;

    /**
     * Set from the Intent, or by getXunxianDetail on the web path. It supplies the entity id, the
     * time strings and the ids for the xunxianzanting and duanluomingxi lookups.
     */
    private Xunxianjihua xunxianjihua;
    /**
     * Start of the whole query window in epoch seconds, the parsed milliseconds divided by 1000.
     * It stays 0 if parsing fails, and queryHistoryTrack refuses to run with a 0 bound.
     */
    private long xunxainBeginTime = 0;
    /**
     * End of the window in epoch seconds. When the record has no end time, it is the last second
     * of the record's date.
     */
    private long xunxainEndTime = 0;
    /**
     * Rows loaded in getXuanxianzanting, in ascending zanting_time order. When it is empty the
     * window is queried in one piece; otherwise getXunxainTimeFlowList cuts it into slices. Rows
     * are only ever appended here, never removed.
     */
    List<Xunxianzanting> xunxianzantingList = new ArrayList<Xunxianzanting>();

    /**
     * 轨迹排序规则
     */
    private SortType sortType = SortType.asc;
    /**
     * Maps an icon type name, or CAMERA, to a locally cached image path. It is synchronized
     * because getRouteDrawable writes it from worker threads while drawing reads it on the UI
     * thread.
     */
    Map<String, String> trackImageMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Set by the zoom listener: route markers are drawn only at zoom 16 and above.
     */
    boolean isDrawRouteMarker = true;
    /**
     * Set by the zoom listener: marker labels are shown only at zoom 19.6245 and above. The flag
     * is also part of the bitmap cache key.
     */
    boolean isDrawRouteMText =  false;

    /**
     * Pattern shared by the record times and the xunxianzanting times. Parse results are divided
     * by 1000 to give the seconds passed to setStartTime and setEndTime.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Filled from the Intent or by getWaiqinDetail; its user_id is the entity that gets queried.
     */
    private Waiqin waiqin;
    /**
     * True when the Intent carries PatrolRecordActivity as true, so a Xunxianjihua is shown;
     * otherwise a Waiqin is shown.
     */
    boolean isFromPatrol;
    /**
     * True when the record must be fetched by id. getTrace is then started from the fetch callback
     * instead of from onCreate.
     */
    boolean isFromWeb;

    /**
     * Raw points of the slice being fetched, gathered across its pages. Points at zero coordinates
     * are dropped on arrival, and the list is cleared after removeNoisePoint has consumed it.
     */
    private List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

    /**
     * One entry per finished segment. It runs parallel to xunxianTrackPointList and
     * xunxianPointColorList, so index i in all three describes the same segment.
     */
    ArrayList<ArrayList<LatLng>> xunxianPointList = new ArrayList<ArrayList<LatLng>>();//保存绘制多段巡线的点集合
    ArrayList<ArrayList<TrackPoint>> xunxianTrackPointList = new ArrayList<ArrayList<TrackPoint>>();//保存绘制多段巡线的点集合--百度鹰眼原始点
    /**
     * Working segment built by removeNoisePoint. Its three lists (map points, raw points, colours)
     * always keep the same length and are cleared together.
     */
    ArrayList<LatLng> curWorkingList = new ArrayList<LatLng>();//当前途中段
    ArrayList<TrackPoint> curWorkingTrackList = new ArrayList<TrackPoint>();

    //保存各段巡线路径的颜色值集合
    ArrayList<ArrayList<Integer>> xunxianPointColorList = new ArrayList<ArrayList<Integer>>();
    ArrayList<Integer> curWorkingColorList = new ArrayList<Integer>();//当前途中段的颜色集合

    Map<String,LatLng> timeLatlngMap = new HashMap<String, LatLng>();

    //同步请求开始和截止时间--和巡线开始结束时间与暂停恢复时间相关
    LinkedList<Long> xunxainTimeFlowList = new LinkedList<Long>();//巡线总时间单位流
    /**
     * Window of the slice currently being queried, in epoch seconds.
     */
    long curBeginTime = 0;
    long curEndTime = 0;
    /**
     * Number of time-flow entries left after this slice was taken; it is 0 for an unsliced query.
     * The callback gets it back from response.getTag() and queries again while it is above 1.
     */
    int curTag = 0;

    /**
     * Route definition for the Xunxianjihua. Only getDuanluomingxi loads it, on the web path, so
     * otherwise it stays null and drawRoute draws nothing.
     */
    Duanluomingxi duanluomingxi;
    /**
     * Denoise, vacuate, map-match and radius settings fed into the ProcessOption. It keeps its own
     * defaults unless initTrackParam copies values from duanluomingxi.
     */
    TrackParam trackParam = new TrackParam();
    /**
     * Zoom of the last redraw triggered by the zoom listener. A settle at the same zoom, such as a
     * pure pan, does not redraw.
     */
    float lastZoom = 0;

    /**
     * Cache of rendered marker bitmaps, keyed by icon path, label flag and name.
     */
    Map<String,BitmapDescriptor> bitmapDescriptorMap = new HashMap<String, BitmapDescriptor>();
    /**
     * Loads the record, either directly or by a server fetch, and closes the screen when a direct
     * Intent carries no record. It then starts the track query; on the web path the query starts
     * later, from the fetch callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.doutTrack("===进入巡线历史轨迹界面");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_history_trace);
        // 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.mapView);
        // Paired with BaiduBitmapUtil.clear in onDestroy.
        BaiduBitmapUtil.init();
        mBaiduMap = mMapView.getMap();
        // The application object owns the trace client used by queryHistoryTrack and prepares its
        // request.
        trackApp = (App) getApplicationContext();
        mapUtil = new MapUtil();
        mapUtil.init(mMapView);
        mapUtil.setIsHistoryTrace(true);
        mapUtil.setCenter(trackApp);
        initListener();

        isFromPatrol = getIntent().getBooleanExtra("PatrolRecordActivity", false);
        isFromWeb = getIntent().getBooleanExtra("from_web",false);
        if (isFromPatrol) {
            if(!isFromWeb){
                xunxianjihua = (Xunxianjihua) getIntent().getSerializableExtra("xunxain");
            }else{
                int jihuaId = getIntent().getIntExtra("id",-1);
                if(jihuaId!=-1){
                    getXunxianDetail(jihuaId);
                }else{
                    ToastUtil.showToast("巡线id不合法");
                }

            }
        } else {
            if(!isFromWeb){
                waiqin = (Waiqin) getIntent().getSerializableExtra("waiqin");
            }else{
                int waiqin_id = getIntent().getIntExtra("waiqin_id",-1);
                if(waiqin_id!=-1){
                    getWaiqinDetail(waiqin_id);
                }else{
                    ToastUtil.showToast("外勤id不合法");
                }
            }
        }
        // Only the direct Intent paths are checked here. On the web path the record is still null
        // at this point because the fetch is asynchronous.
        if (isFromPatrol && !isFromWeb && xunxianjihua == null) {
            LogUtil.doutTrack("===巡线历史轨迹Intent获取对象为null");
            ToastUtil.showToast("数据异常");
            finish();
            return;
        }
        if (!isFromPatrol && !isFromWeb && waiqin == null) {
            LogUtil.doutTrack("===外勤历史轨迹Intent获取对象为null");
            ToastUtil.showToast("数据异常");
            finish();
            return;
        }
        // finish() above only schedules closing, so those branches return before initHead and the
        // code below.
        initHead();
        // The web paths call getTrace from their fetch callbacks once the record has arrived.
        if(!isFromWeb){
            getTrace();
        }
    }

    /**
     * Turns the record's times into xunxainBeginTime and xunxainEndTime seconds, then picks the
     * next step: a Xunxianjihua first needs its xunxianzanting rows, while a Waiqin is queried
     * directly. The record field matching isFromPatrol must be non-null.
     */
    private void getTrace() {
        String riqi = isFromPatrol ? xunxianjihua.riqi : waiqin.date;
        String beginTime = isFromPatrol ? xunxianjihua.beginTime : waiqin.begin_time;
        String endTime = isFromPatrol ? xunxianjihua.endTime : waiqin.end_time;
        // The literal text null is treated the same as an empty value.
        if (!TextUtils.isEmpty(beginTime) && !"null".equals(beginTime)) {
            try {
                xunxainBeginTime = format.parse(beginTime).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                finish();
                ToastUtil.showToast("解析开始时间异常");
            }
        } else {
            ToastUtil.showToast("开始时间不合法");
            finish();
        }
        if (!TextUtils.isEmpty(endTime) && !"null".equals(endTime)) {
            try {
                xunxainEndTime = format.parse(endTime).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                finish();
                ToastUtil.showToast("解析开始时间异常");
            }
        } else {
            // With no end time the window runs to the end of the record's day: riqi followed by
            // 23:59:59, parsed with the same pattern, so riqi must be in yyyy-MM-dd form.
            try {
                xunxainEndTime = format.parse(riqi + " 23:59:59").getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                finish();
                ToastUtil.showToast("解析日期异常");
            }
        }
        if (isFromPatrol) {
            getXuanxianzanting();
        } else {
            getHistoryTrackAndDistance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapUtil.onPause();
    }

    /**
     * Releases the map view and the bitmap helper initialised in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.doutTrack("===退出巡线历史轨迹界面");
        mMapView.onDestroy();
        BaiduBitmapUtil.clear();
    }

    /**
     * Key for the camera icon. It is looked up in trackImageMap for points that need a photo and
     * used as the file name when downloading.
     */
    public static final String CAMERA = "camera";
    private void initHead() {
        TextView tv = (TextView) findViewById(R.id.title);
        if(isFromPatrol){
            tv.setText("巡线轨迹");
        }else{
            tv.setText("外勤轨迹");
        }
        findViewById(R.id.back).setOnClickListener(PatrolHistoryTraceActivity.this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     *
     * @desc 查询历史轨迹、里程
     */
    private void getHistoryTrackAndDistance(){
        // Built from trackParam on every run, so initTrackParam must run first for the
        // duanluomingxi settings to apply.
        ProcessOption processOption = new ProcessOption();
        processOption.setRadiusThreshold(trackParam.radiusThreshold);
        processOption.setNeedDenoise(trackParam.needDenoise);
        processOption.setNeedVacuate(trackParam.needVacuate);
        processOption.setNeedMapMatch(trackParam.needMapmatch);
        historyTrackRequest.setProcessOption(processOption);
        // Ascending order is needed because removeNoisePoint and the speed colours compare each
        // point with the one before it.
        historyTrackRequest.setSortType(SortType.asc);
        historyTrackRequest.setCoordTypeOutput(CoordType.bd09ll);
        //need to get processed point
        historyTrackRequest.setProcessed(true);
        // Clears the results of an earlier run before new slices are added.
        trackPoints.clear();
        xunxianPointList.clear();
        xunxianTrackPointList.clear();
        //get tag by xunxainTimeFlow
        if (xunxianzantingList.size() == 0) {
            curBeginTime = xunxainBeginTime;
            curEndTime = xunxainEndTime;
            curTag=0;//0表示不分段
            queryHistoryTrack();

        }else {
            // Sliced case, with begin B, end E and rows (z1,h1),(z2,h2): the flow is
            // [B,z1,h1,z2,h2,E]. The first slice is B..z1 and 4 entries remain, so the tag is 4.
            getXunxainTimeFlowList();
            curBeginTime = xunxainTimeFlowList.poll();
            curEndTime = xunxainTimeFlowList.poll();
            // The tag is the count of entries still queued, and the listener keeps polling pairs
            // while it is above 1.
            curTag= xunxainTimeFlowList.size();
            queryHistoryTrack();

        }
    }


    /**
     * 查询历史记录
     */
    private void queryHistoryTrack() {
        LogUtil.doutTrack("===历史轨迹startTime="+curBeginTime+", endTime="+curEndTime+",tag="+curTag);
        // A 0 bound means a time failed to parse or was never set. Returning here sends no
        // request, so no callback follows and neither further slices nor the final redraw happen.
        if(curBeginTime == 0 || curEndTime == 0){
            return;
        }
        // Lets the App prepare the shared request before the fields below are set for this
        // particular query.
        trackApp.initRequest(historyTrackRequest);
        if(isFromPatrol){
          // The entity is the user id as text: xunshirenyuanId for a Xunxianjihua, user_id for a
          // Waiqin.
          historyTrackRequest.setEntityName(String.valueOf(xunxianjihua.xunshirenyuanId));
        }else{
            historyTrackRequest.setEntityName(String.valueOf(waiqin.user_id));
        }

        //设置轨迹查询起止时间
        historyTrackRequest.setStartTime(curBeginTime);
        historyTrackRequest.setEndTime(curEndTime);

        //设置分段标记
        historyTrackRequest.setTag(curTag);

        // 设置分页
        historyTrackRequest.setPageIndex(pageIndex);

        historyTrackRequest.setPageSize(PAGE_SIZE);

        // 查询历史轨迹
        trackApp.mTraceClient.queryHistoryTrack(historyTrackRequest, trackListener);
    }

    /**
     * Fetches the xunxianzanting rows whose xunxian_id equals this record's id, sorted by
     * zanting_time, and appends them to xunxianzantingList. It then starts the track query; if the
     * request fails, the query is not started.
     */
    private void getXuanxianzanting() {
        ProgressDialog.getInstance(this).show("正在获取数据..");
        GetBean getBean = new GetBean();
        getBean.tableName = "xunxianzanting";
        getBean.beginRow = 0;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("fieldName", "xunxian_id");
            json.put("operand", xunxianjihua.id);
            json.put("operator", "=");
            filterArray.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getBean.filterArray = filterArray;
        // Ascending zanting_time keeps the time flow built from these rows in chronological order.
        getBean.sortArray = getSortArray("zanting_time");
        RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object arg) {
                LogUtil.doutTrack("根据巡线ID获取暂停记录dataArray-param:" + arg);
                ProgressDialog.clearAll();
                try {
                    // Each data row is a JSONArray, and map gives the column positions used by
                    // toXunxianzanting.
                    ResultBean.Result[] results = ResultBean.getResult(arg);
                    if (results != null && results.length > 0) {
                        ResultBean.Result result = results[0];
                        Map<String, Integer> map = result.map;
                        JSONArray dataArray = result.dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONArray array = (JSONArray) dataArray.get(i);
                                Xunxianzanting xunxianzanting = Xunxianzanting.toXunxianzanting(array, map);
                                xunxianzantingList.add(xunxianzanting);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.doutTrack("解析巡线暂停数据失败");
                    ToastUtil.showToast("解析巡线暂停数据失败");
                }
                // Runs even after a parse error, so the track is then queried with whatever rows
                // were parsed; with none parsed, it becomes one unsliced window.
                getHistoryTrackAndDistance();
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("获取巡线暂停数据失败");
                ToastUtil.showToast("获取巡线暂停数据失败");
            }
        });
    }

    /**
     * Registers the zoom listener that redraws the map, and builds the history-track listener that
     * drives paging, slicing and segment storage.
     */
    private void initListener() {
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            /**
             * 地图状态改变开始时的回调
             */
            public void onMapStatusChangeStart(MapStatus status) {

            }

            /**
             * 地图状态改变开始时的回调（带原因）
             */
            public void onMapStatusChangeStart(MapStatus status, int reason) {

            }

            /**
             * 地图状态改变时的回调
             */
            public void onMapStatusChange(MapStatus status) {

            }

            /**
             * 地图状态改变完成时的回调
             */
            public void onMapStatusChangeFinish(MapStatus status) {
                LogUtil.doutTrack("====="+"zoom=" + status.zoom);
                // Example: settling at zoom 17 turns route markers on and labels off; at 20 both
                // are on; at 15 both are off.
                if(status.zoom >= 16){
                    isDrawRouteMarker = true;
                }else {
                    isDrawRouteMarker = false;
                }

                if(status.zoom >= 19.6245){
                    isDrawRouteMText = true;
                }else {
                    isDrawRouteMText = false;
                }

                // Redraws without animation only when the zoom changed, so panning at the same
                // zoom keeps the current overlays and their visible-bounds marker choice.
                if(!(lastZoom == status.zoom)) {
                    lastZoom = status.zoom;
                    refreshBaiduMap(false);
                }
            }
        });

        // 历史轨迹查询监听器初始化
        trackListener = new OnTrackListener() {

            // Called once per page of a slice. It collects the page's points, then either asks for
            // the next page or finishes the slice.
            public void onHistoryTrackCallback(HistoryTrackResponse response) {
                int total = response.getTotal();
                int tag = response.getTag();
                //请求失败或无轨迹时仍继续后续分页和分段处理
                if (0 != response.getStatus()) {
                    LogUtil.doutTrack(">>>>>百度鹰眼获取轨迹失败！！！！！" + response.toString());
                } else if (0 == total) {
                    LogUtil.doutTrack(">>>>>百度鹰眼未查询到轨迹！！！！！");
                } else {
                    LogUtil.doutTrack("====百度鹰眼获取轨迹成功！total="+response.getTotal());
                    List<TrackPoint> tempTrackPoints = response.getTrackPoints();
                    if (null != tempTrackPoints) {
                        for (TrackPoint trackPoint : tempTrackPoints) {
                            double lat = trackPoint.getLocation().getLatitude();
                            double lng = trackPoint.getLocation().getLongitude();
                            // Points that CommonUtil.isZeroPoint flags are logged and left out.
                            if(!CommonUtil.isZeroPoint(lat,lng)){
                                trackPoints.add(trackPoint);
                            }else{
                                LogUtil.doutTrack("====坐标不合法=trackPoint="+trackPoint.toString());
                            }
                        }
                    }
                }

                // Paging example with PAGE_SIZE 5000 and total 12000: after page 1, 12000 > 5000,
                // so page 2 is requested; after page 2, 12000 > 10000, so page 3; after page 3,
                // 12000 > 15000 fails and the slice is finished. trackPoints keeps growing across
                // these pages.
                if (total > PAGE_SIZE * pageIndex) {
                    pageIndex++;
                    queryHistoryTrack();
                }else{
                    // Reset so that the next slice starts from page 1.
                    pageIndex = 1;
                    // Filters the slice's points into the curWorking lists; trackPoints is then
                    // emptied for the next slice.
                    removeNoisePoint();
                    trackPoints.clear();
                    // On the last slice (tag 0 or 1) while trackApp.curXunxianStatus is 1, the
                    // working lists themselves are stored and not cleared, so they stay shared
                    // with that segment. Otherwise copies are stored and the working lists are
                    // emptied, so every slice becomes its own segment.
                    if(tag<=1 && trackApp.curXunxianStatus == 1){
                        xunxianPointList.add(curWorkingList);
                        xunxianTrackPointList.add(curWorkingTrackList);
                        xunxianPointColorList.add(curWorkingColorList);
                    }else{
                        ArrayList<LatLng> temp = new ArrayList<LatLng>();
                        ArrayList<TrackPoint> temp2 = new ArrayList<TrackPoint>();
                        temp.addAll(curWorkingList);
                        temp2.addAll(curWorkingTrackList);
                        xunxianPointList.add(temp);
                        xunxianTrackPointList.add(temp2);
                        curWorkingList.clear();
                        curWorkingTrackList.clear();
                        ArrayList<Integer> tempColor = new ArrayList<Integer>();
                        tempColor.addAll(curWorkingColorList);
                        xunxianPointColorList.add(tempColor);
                        curWorkingColorList.clear();

                    }

                    // More than one entry left means another begin/end pair remains. Continuing
                    // [B,z1,h1,z2,h2,E]: tag 4 polls h1,z2 (tag 2), tag 2 polls h2,E (tag 0), and
                    // tag 0 ends with the animated redraw.
                    if(tag>1){//巡线存在暂停
                        curBeginTime = xunxainTimeFlowList.poll();
                        curEndTime = xunxainTimeFlowList.poll();
                        curTag = xunxainTimeFlowList.size();
                        queryHistoryTrack();
                    }else {
                        // Only the last slice reaches here, so the map is redrawn once with every
                        // segment and then animated to fit them.
                        refreshBaiduMap(true);
                    }
                }
            }
        };
    }

    /**
     * Loads the Xunxianjihua row with the given id and continues to getDuanluomingxi, which in
     * turn starts the track query. getDuanluomingxi shows the progress dialog again and clears it
     * when its own request finishes.
     */
    private void getXunxianDetail(int jihuaId){
        ProgressDialog.getInstance(this).show("正在获取数据..");
        GetBean getBean = new GetBean();
        getBean.tableName = "xunxian";
        getBean.beginRow = 0;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("fieldName", "id");
            json.put("operand", jihuaId);
            json.put("operator", "=");
            filterArray.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getBean.filterArray = filterArray;
        RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object arg) {
                LogUtil.doutTrack("根据巡线ID获取巡线详情" + arg);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(arg);
                    if (results != null && results.length > 0) {
                        ResultBean.Result result = results[0];
                        Map<String, Integer> map = result.map;
                        JSONArray dataArray = result.dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            // Only the first row is used.
                            JSONArray array = (JSONArray) dataArray.get(0);
                            xunxianjihua = Xunxianjihua.toXunxianjihua(array, map);
                            getDuanluomingxi(xunxianjihua);
                        } else {
                            ProgressDialog.clearAll();
                            ToastUtil.showToast("查询巡线数据失败");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.doutTrack("解析巡线数据失败");
                    ToastUtil.showToast("解析巡线数据失败");
                }
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("获取巡线数据失败");
                ToastUtil.showToast("获取巡线数据失败");
            }
        });
    }

    /**
     * Clears every overlay and redraws the planned route plus each stored segment. The animation
     * that fits all points is only requested after the last slice, not after zoom changes.
     */
    private void refreshBaiduMap(boolean isAnimati){
        mBaiduMap.clear();
        // drawRoute reads isDrawRouteMarker and the visible bounds, so the route markers follow
        // the current zoom.
        drawRoute();
        List<LatLng> points = new ArrayList<LatLng>();
        LogUtil.doutTrack("======历史轨迹xunxianPointList.size="+xunxianPointList.size());
        for (int i = 0; i < xunxianPointList.size(); i++) {
            points.addAll(xunxianPointList.get(i));
            LogUtil.doutTrack("======历史轨迹xunxianPointList.get("+i+")="+xunxianPointList.get(i).size());
            // drawHistoryTrack gets true as its third argument only for segment 0, and true as its
            // fourth only for the last segment. Empty segments are skipped but still count for
            // these index checks, so if the last segment is empty, no drawn segment gets the last
            // flag.
            if (i == 0) {
                if(xunxianPointList.get(i).size()>0){
                    mapUtil.drawHistoryTrack(xunxianPointList.get(i),xunxianPointColorList.get(i), true,
                            i == xunxianPointList.size() - 1);
                }

            } else {
                if(xunxianPointList.get(i).size()>0){
                    mapUtil.drawHistoryTrack(xunxianPointList.get(i),xunxianPointColorList.get(i), false,
                            i == xunxianPointList.size() - 1);
                }
            }

        }
        // animateMapStatus gets the points of all segments combined, posted 150 ms later through a
        // Handler.
        if(isAnimati){
            final List<LatLng> allPoints = points;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapUtil.animateMapStatus(allPoints);
                }
            }, 150);
        }

    }

    /**
     * Walks one slice's trackPoints in order and drops runs of non-GPS points that break away from
     * a GPS fix. The rest are appended to the working lists, collapsing points at the same
     * position and giving each point a colour from MapUtil.calcSpeed. It relies on the locate_mode
     * column of each point.
     */
    private void removeNoisePoint(){
        List<TrackPoint>  trackPonitList = new ArrayList<TrackPoint>();
        List<Integer> noisePointIndexs = new ArrayList<Integer>();//需要丢弃的噪点索引集合
        trackPonitList.addAll(trackPoints);
        for (int j = 0; j < trackPoints.size(); j++) {
            TrackPoint trackPoint = trackPoints.get(j);
            // Indices marked by an earlier noise decision are skipped without being added.
            if(noisePointIndexs.contains(j)){//是否为噪点的索引集合
                LogUtil.doutTrack("====丢弃躁点trackPoint("+j+")="+trackPoint);
                continue;
            }
            // Only interior points are checked, since the test needs a previous point and at least
            // one later point.
            if(j >=1 && j<=trackPoints.size()-2) {
                String curLocModes = trackPoint.getColumns().get("locate_mode");
                String preLocModes = trackPoints.get(j-1).getColumns().get("locate_mode");
                // The test is triggered when a point with locate_mode 网络定位 follows one with
                // GPS/北斗定位.
                if("GPS/北斗定位".equals(preLocModes) &&  "网络定位".equals(curLocModes)){
                    int noiseAfetrGapIndex = -1;
                    List<Integer> noisePointIndexsTemp = new ArrayList<Integer>();
                    // Scans forward from j: every point that is not GPS/北斗定位 joins the candidate
                    // run, and the first GPS/北斗定位 point found becomes C.
                    for(int f = j; f < trackPonitList.size(); f++){
                        TrackPoint tempPoint = trackPoints.get(f);
                        if("GPS/北斗定位".equals(tempPoint.getColumns().get("locate_mode"))){
                            noiseAfetrGapIndex = f;
                            break;
                        }else{
                            noisePointIndexsTemp.add(f);
                        }
                    }
                    // With no later GPS point, C falls back to the current point, so BC equals AB,
                    // the difference is 0 and nothing is dropped.
                    if(noiseAfetrGapIndex ==-1){
                        noiseAfetrGapIndex = j;
                    }
                    TrackPoint lastNoiseAfterPoint =  trackPoints.get(noiseAfetrGapIndex);
                    double laOne = trackPoint.getLocation().latitude;
                    double loOne = trackPoint.getLocation().longitude;
                    double latP = trackPoints.get(j-1).getLocation().latitude;
                    double lonP = trackPoints.get(j-1).getLocation().longitude;
                    double latTo = lastNoiseAfterPoint.getLocation().latitude;
                    double lonTo = lastNoiseAfterPoint.getLocation().longitude;
                    //A: 当前点, B: 前一个GPS点, C: 网络定位段之后的GPS点
                    LatLng pointA = new LatLng(laOne, loOne);
                    LatLng pointB = new LatLng(latP, lonP);
                    LatLng pointC = new LatLng(latTo, lonTo);
                    double distanceAB = BaiduViewUtil.getDistance(pointA, pointB);
                    double distanceBC = BaiduViewUtil.getDistance(pointB, pointC);
                    // Example: B to A is 20 m and B to C is 3 m, giving 17 m, above the 5 m limit,
                    // so the run is treated as a possible detour.
                    double distance = distanceAB - distanceBC;
                    if(distance >3){
                        LogUtil.doutTrack("===ab="+distanceAB+" ,bc="+distanceBC+" ,distance="+distance);
                    }
                    //AB比BC长出5米以上时视为可能的噪点段
                    if(distance>5){
                        LogUtil.doutTrack("====丢弃躁点noisePointIndexsTemp="+noisePointIndexsTemp.toString());
                        // A run of one or two points is dropped outright. The current point is the
                        // run's first entry, so continue skips it too.
                        if(noisePointIndexsTemp.size()<=2){//gap noise point
                            noisePointIndexs.addAll(noisePointIndexsTemp);
                            LogUtil.doutTrack("====丢弃躁点noisePointIndexs="+noisePointIndexs.toString());
                            continue;
                        }
                        // For longer runs the first and last run points are compared. If they are
                        // 0.3 m apart, the whole run is dropped; if they are 10 m apart, the run
                        // is kept and the current point falls through to be added.
                        TrackPoint trackPoint1 = trackPoints.get(noisePointIndexsTemp.get(0));
                        TrackPoint trackPoint2 = trackPoints.get(noisePointIndexsTemp.get(noisePointIndexsTemp.size()-1));
                        LatLng pointNoise1 = new LatLng(trackPoint1.getLocation().latitude,trackPoint1.getLocation().longitude);
                        LatLng pointNoise2 = new LatLng(trackPoint2.getLocation().latitude,trackPoint2.getLocation().longitude);
                        double distanceNoise =  BaiduViewUtil.getDistance(pointNoise1, pointNoise2);
                        //噪点段首尾距离小于0.5米时整段丢弃
                        if(distanceNoise < 0.5){
                            noisePointIndexs.addAll(noisePointIndexsTemp);
                            LogUtil.doutTrack("====丢弃躁点noisePointIndexs="+noisePointIndexs.toString());
                            continue;
                        }
                    }
                }
            }

            com.baidu.trace.model.LatLng latLng1 = trackPoint.getLocation();
            // The first point of a working segment gets the colour of calcSpeed at index 0.
            if (curWorkingTrackList.size() == 0) {
                curWorkingTrackList.add(trackPoint);
                double speedOne = MapUtil.calcSpeed(curWorkingTrackList,curWorkingTrackList.size()-1);
                int colorOne = MapUtil.getGradientColorValue((float) speedOne);
                curWorkingColorList.add(colorOne);
                curWorkingList.add(new LatLng(latLng1.getLatitude(), latLng1.getLongitude()));
                continue;
            }
            // Speed is taken at the current last index before the new point is appended, so each
            // new point's colour comes from the point before it.
            double speedTwo = MapUtil.calcSpeed(curWorkingTrackList,curWorkingTrackList.size()-1);
            double distance = MapUtil.distancePoint(curWorkingTrackList.get(curWorkingTrackList.size() - 1), trackPoint);
            // Double.MIN_VALUE is the smallest positive double, so this test passes for any
            // nonzero distance. A zero distance replaces the last raw point and colour instead of
            // adding a map point.
            if (Double.MIN_VALUE < distance) {
                curWorkingList.add(new LatLng(latLng1.getLatitude(), latLng1.getLongitude()));
            }else{
                curWorkingTrackList.remove(curWorkingTrackList.size() - 1);
                curWorkingColorList.remove(curWorkingColorList.size()-1);
            }
            //collect point
            curWorkingTrackList.add(trackPoint);
            // After this colour is added, the three working lists again have equal length.
            int colorTwo = MapUtil.getGradientColorValue((float) speedTwo);
            curWorkingColorList.add(colorTwo);
        }

    }

    //get the trace same time slice, used to request trace by time in turn
    private void getXunxainTimeFlowList(){
        // Builds [begin, z1, h1, z2, h2, ..., end] in seconds from xunxianzantingList. The end
        // time is appended only after the last row, and only when that row has a huifu_time. If
        // the last row has none, the flow ends at its zanting time: [B,z1,h1,z2] gives slices
        // B..z1 and h1..z2.
        xunxainTimeFlowList.clear();
        xunxainTimeFlowList.add(xunxainBeginTime);
        timeLatlngMap.clear();
        for (int i = 0; i< xunxianzantingList.size(); i++){
            Xunxianzanting xunxianzanting = xunxianzantingList.get(i);
            long zantingTimeInt = 0,huifuTimeInt = 0;
            try {
                // A parse failure leaves 0 in the flow, which later makes queryHistoryTrack skip
                // that slice and end the chain.
                zantingTimeInt = format.parse(xunxianzanting.zanting_time).getTime()/1000;
            } catch (ParseException e) {
                e.printStackTrace();
                ToastUtil.showToast("解析巡线暂停和恢复时间异常zanting_time="+xunxianzanting.zanting_time);
            }
            xunxainTimeFlowList.add(zantingTimeInt);
            timeLatlngMap.put(xunxianzanting.zanting_time,new LatLng(xunxianzanting.zanting_latitude,xunxianzanting.zanting_longitude));
            if(!TextUtils.isEmpty(xunxianzanting.huifu_time) && !"null".equals(xunxianzanting.huifu_time)){
                try {
                    huifuTimeInt = format.parse(xunxianzanting.huifu_time).getTime()/1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                    ToastUtil.showToast("解析巡线恢复时间异常huifu_time="+xunxianzanting.huifu_time);
                }
                xunxainTimeFlowList.add(huifuTimeInt);
                if(i == xunxianzantingList.size()-1){
                    xunxainTimeFlowList.add(xunxainEndTime);
                }
                timeLatlngMap.put(xunxianzanting.huifu_time,new LatLng(xunxianzanting.huifu_latitude,xunxianzanting.huifu_longitude));
            }
        }
        LogUtil.doutTrack("巡线暂停恢复时间流xunxainTimeFlowList="+xunxainTimeFlowList);
    }

    /**
     * Returns a one-element sort spec ordering by the given field ascending, or null if building
     * the JSON fails.
     */
    private JSONArray getSortArray(String field) {
        try {
            JSONArray sortArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("fieldName", field);
            json.put("ascendent", "true");
            sortArray.put(json);
            return sortArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 查询段落明细数据
     */
    private void getDuanluomingxi(Xunxianjihua xunxianjihua) {
        // Requests the duanluomingxi row for this record's duanluoId and xunxianfangshi, passed as
        // paraValue rather than as a filter.
        ProgressDialog.getInstance(this).show("正在获取数据..");
        GetBean getBean = new GetBean();
        getBean.tableName = "duanluomingxi";
        getBean.beginRow = 0;
        JSONObject paraValue = new JSONObject();
        try {
            paraValue.put("id", xunxianjihua.duanluoId);
            paraValue.put("xunxianfangshi", xunxianjihua.xunxianfangshi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getBean.paraValue = paraValue;
        RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object arg) {
                LogUtil.doutTrack("===获取线段明细dataArray-param:" + arg);
                ProgressDialog.clearAll();
                try {
                    ResultBean.Result[] results = ResultBean.getResult(arg);
                    if (results != null && results.length > 0) {
                        ResultBean.Result result = results[0];
                        Map<String, Integer> map = result.map;
                        JSONArray dataArray = result.dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            JSONArray array = (JSONArray) dataArray.get(0);
                            duanluomingxi = Duanluomingxi.toDuanluomingxi(array,map);
                            // Order matters here: initTrackParam fills trackParam before getTrace
                            // leads to the ProcessOption being built. drawRoute then shows the
                            // planned route at once, and refreshBaiduMap redraws it later.
                            initTrackParam();
                            getTrace();
                            drawRoute();
                        } else {
                            ProgressDialog.clearAll();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ProgressDialog.clearAll();
                    LogUtil.doutTrack("解析段落详情数据失败");
                    ToastUtil.showToast("解析段落详情数据失败");
                }
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("获取段落详情失败");
                ToastUtil.showToast("获取段落详情失败");
                ProgressDialog.clearAll();
            }
        });
    }

    /**
     * Copies one of two parameter sets from duanluomingxi: the tubu_ fields when xunxianfangshi is
     * 徒步 or 混合, otherwise the jidonghua_ fields. It does nothing until both records are loaded.
     */
    private void initTrackParam(){
        if(xunxianjihua == null || duanluomingxi == null){
            return;
        }
        if("徒步".equals(xunxianjihua.xunxianfangshi) ||"混合".equals(xunxianjihua.xunxianfangshi)){
            trackParam.needDenoise = duanluomingxi.tubu_need_denoise;
            trackParam.needMapmatch = duanluomingxi.tubu_need_mapmatch;
            trackParam.needProcessed=duanluomingxi.tubu_is_processed;
            trackParam.needVacuate=duanluomingxi.tubu_need_vacuate;
            trackParam.radiusThreshold=duanluomingxi.tubu_radius_threshold;
        }else {
            trackParam.needDenoise = duanluomingxi.jidonghua_need_denoise;
            trackParam.needMapmatch = duanluomingxi.jidonghua_need_mapmatch;
            trackParam.needProcessed=duanluomingxi.jidonghua_is_processed;
            trackParam.needVacuate=duanluomingxi.jidonghua_need_vacuate;
            trackParam.radiusThreshold=duanluomingxi.jidonghua_radius_threshold;
        }

    }

    private void drawRoute(){
        // Nothing is drawn without a route that has at least one path list.
        if(duanluomingxi == null || duanluomingxi.pathList == null || duanluomingxi.pathList.size()==0){
            return;
        }
        LogUtil.doutTrack("==绘制段落路径");
        drawRoutePath();
        drawRoutePolylines();
    }

    private void drawRoutePath(){
        // The first pass only starts icon downloads for every typed point and every camera point.
        // The downloads finish in the background, so markers whose icon is not yet in
        // trackImageMap are left out of this draw and appear on a later redraw.
        for(List<PathPosition> pathList: duanluomingxi.pathList){
            for(PathPosition pathPosition: pathList){
                String type = pathPosition.type;
                if(!TextUtils.isEmpty(type)){
                    getRouteDrawable(type);
                }
                if(pathPosition.need_photo){
                    getRouteDrawable(CAMERA);
                }
            }
        }
        // Each path list is drawn as a semi-transparent blue line (ARGB 0xaa0000ff); startDrawLine
        // needs at least one point in it.
        for(List<PathPosition> pathList: duanluomingxi.pathList){
            startDrawLine(0xaa0000ff,pathList);
        }
    }

    private void drawRoutePolylines(){
        // The extra polylines are optional.
        if(duanluomingxi.polylines==null){
            return;
        }
        for(MyPolyline myPolyline: duanluomingxi.polylines){
            List<PathPosition> path= myPolyline.path;
            if(path==null){
                continue;
            }
            for(PathPosition pathPosition: path){
                String type = pathPosition.type;
                if(!TextUtils.isEmpty(type)){
                    getRouteDrawable(type);
                }
                if(pathPosition.need_photo){
                    getRouteDrawable(CAMERA);
                }
            }
        }
        // The second pass draws only polylines that have two or more points and a colour string,
        // which Color.parseColor must accept, such as #RRGGBB.
        for(MyPolyline myPolyline: duanluomingxi.polylines){
            List<PathPosition> path= myPolyline.path;
            if(path == null || path.size() < 2){
                continue;
            }
            if(TextUtils.isEmpty(myPolyline.color)){
                continue;
            }
            int color = Color.parseColor(myPolyline.color);
            startDrawLine(color,path);
        }
    }

    private void startDrawLine(int color,List<PathPosition> path){
        // Draws a 10 px line through the path, with start and end icons at its first and last
        // point. When markers are enabled, it also adds an icon for each point inside the visible
        // map bounds. The path must hold at least one point for the start and end icons.
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0;i<path.size();i++){
            PathPosition pathPosition = path.get(i);
            LatLng point = new LatLng(pathPosition.lat, pathPosition.lng);
            points.add(point);
        }
        //设置折线的属性
        PolylineOptions mOverlayOptions = new PolylineOptions()
                .width(10)
                .color(color)
                .points(points);
        //在地图上绘制折线
        //mPloyline 折线对象
        Polyline mPolyline = (Polyline) mBaiduMap.addOverlay(mOverlayOptions);
        //绘制线段起点终点
        drawPointIcon(points.get(0),R.drawable.icon_start);
        drawPointIcon(points.get(points.size()-1),R.drawable.icon_end);
        if(isDrawRouteMarker){
            // Points outside the current view get no marker; a later redraw triggered by a zoom
            // change picks up the new view.
            for (PathPosition pathPosition : path) {
                LatLng point = new LatLng(pathPosition.lat, pathPosition.lng);
                //根据当前屏幕显示的地图范围判断是否添加图标
                if (mBaiduMap.getMapStatus().bound.contains(point)) {
                    // A photo point always shows the camera icon without a name. Other points need
                    // a type that is neither empty nor the text null, and they carry their name.
                    if (pathPosition.need_photo) {
                        drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), CAMERA,null);
                    } else {
                        if (!TextUtils.isEmpty(pathPosition.type) && !"null".equals(pathPosition.type)) {
                            drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), pathPosition.type,pathPosition.name);
                        }
                    }
                }
            }
        }
    }

    private void drawPointIcon(LatLng position ,int iconId){
        // Marker built from a bundled drawable, used for the path start and end.
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(iconId);
        MarkerOptions option = new MarkerOptions()
                .position(position)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
    }

    private void drawTrackImage(LatLng latLng,String type,String name) {
        // Returns without drawing when the icon for this type has not been downloaded yet.
        String path = trackImageMap.get(type);
        if(TextUtils.isEmpty(path)) return;
        BitmapDescriptor trackIcon = BitmapDescriptorFactory.fromPath(path);
        if(null == trackIcon) return;
        // Bitmaps are cached under path plus the label flag plus the name, so each labelled and
        // unlabelled form is built once.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .anchor(0.5f, 0.5f).icon(bitmapDescriptorMap.containsKey(path+isDrawRouteMText+name)?bitmapDescriptorMap.get(path+isDrawRouteMText+name):getViewBitmap(name,path));
        mBaiduMap.addOverlay(markerOptions);
    }

    private  BitmapDescriptor getViewBitmap(String name,String path){
        // Renders the icon_marker layout offscreen into a bitmap: the icon from the local path,
        // plus the name only when labels are on and a name exists. The result is stored in
        // bitmapDescriptorMap under the same key that drawTrackImage checks.
        View view = getLayoutInflater().inflate(R.layout.icon_marker, null);
        TextView nameTv = (TextView) view.findViewById(R.id.name);
        ImageView ivImg = (ImageView) view.findViewById(R.id.icon);
        if(!TextUtils.isEmpty(name) && isDrawRouteMText){
            nameTv.setVisibility(View.VISIBLE);
            nameTv.setText(name);
        }else{
            nameTv.setVisibility(View.GONE);
            // Without a name the image's top margin is removed.
            LinearLayout.LayoutParams parames = (LinearLayout.LayoutParams) ivImg.getLayoutParams();
            parames.topMargin = 0;
            ivImg.setLayoutParams(parames);
        }

        ivImg.setImageURI(Uri.parse(path));
        view.setDrawingCacheEnabled(true);
        // Unspecified measure specs let the layout take its natural size before it is laid out and
        // captured from the drawing cache.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        // The capture is copied from the drawing cache into a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        bitmapDescriptorMap.put(path+isDrawRouteMText+name,BitmapDescriptorFactory.fromBitmap(bitmap));
        return bitmapDescriptorMap.get(path+isDrawRouteMText+name);

    }

    private void getRouteDrawable(final String name) {
        // Starts a new thread on every call, even for a type already requested, and downloads
        // rootUrl/common/images/map/<name>.png to its cache path. Only a non-null result is
        // recorded in trackImageMap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = GInfo.getInstance().getRootUrl() + "/common/images/map/" + name + ".png";
                String cacheImagePath = FileUtil.getHttpCachePath(url);
                String iconPath = BitmapUtils.getTrackImageByNetStream(PatrolHistoryTraceActivity.this, url, cacheImagePath);
                if(iconPath != null){
                    if(trackImageMap != null){
                        trackImageMap.put(name,iconPath);
                    }
                }
            }
        }).start();
    }

    private void getWaiqinDetail(final int id) {
        // Loads the Waiqin row with this id and then starts getTrace. A failed request, a missing
        // data array or a parse error closes the screen; an empty data array leaves it open with
        // no track.
        ProgressDialog.getInstance(this).show("正在获取数据..");
        GetBean getBean = new GetBean();
        getBean.tableName = "waiqin";
        getBean.beginRow = 0;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("fieldName", "id");
            json.put("operand", id);
            json.put("operator", "=");
            filterArray.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getBean.filterArray = filterArray;
        RequestPostHelper.getTableInfoContent(this, getBean,new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object arg) {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("===外勤历史dataArray-param:" + arg);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(arg);
                    if (results != null && results.length > 0) {
                        ResultBean.Result result = results[0];
                        Map<String, Integer> map = result.map;
                        JSONArray dataArray = result.dataArray;
                        if (dataArray != null) {
                            if (dataArray.length() > 0) {
                                JSONArray array = (JSONArray) dataArray.get(0);
                                waiqin = Waiqin.toWaiqin(array, map);
                                getTrace();
                            }
                        } else {
                            ToastUtil.showToast("获取外勤数据失败");
                            finish();
                        }

                    }
                } catch (Exception e) {
                    ToastUtil.showToast("解析外勤数据失败");
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                ToastUtil.showToast("根据ID获取外勤数据失败");
                finish();
                LogUtil.doutTrack("=== 根据ID获取外勤记录失败");
            }
        });
    }
}
