/*
 * Runs a patrol (xunxian) or field-trip (waiqin) session on a map. It loads the route
 * (duanluomingxi) and the pause records, draws the route, the recorded track and nearby yinhuan
 * markers, and drives the start, pause, resume, photo and finish steps. The track comes from two
 * sources: history queries split into time segments between pauses, and a repeating latest-point
 * poll that appends live points. Segments sit in xunxianPointMap under even keys, and key 0 holds
 * curWorkingList, which live points extend. Each user step takes a photo first; sendImageAndSave
 * uploads it and photoFlag chooses which server save follows.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.SortType;
import com.baidu.trace.model.TraceLocation;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.CurYinyanLocation;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.Duanluomingxi;
import com.zaldalio.gzk.bean.MyPolyline;
import com.zaldalio.gzk.bean.MyTaizhan;
import com.zaldalio.gzk.bean.PathPosition;
import com.zaldalio.gzk.bean.TrackParam;
import com.zaldalio.gzk.bean.Waiqin;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Xunxianzanting;
import com.zaldalio.gzk.bean.Yinhuan;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.dialog.EditDialog;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BaiduBitmapUtil;
import com.zaldalio.gzk.util.BaiduViewUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.CommonUtil;
import com.zaldalio.gzk.util.DeviceIdUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.MapUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.OptionListDialog;
import com.zaldalio.gzk.widget.TitlePopup;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始巡线界面
 */
public class StartPatrolActivity extends BaseActivity implements View.OnClickListener,
		TitlePopup.OnItemOnClickListener, BDLocationUtil.OnLocationListener {
	// 起点坐标的保存键
	public static final String STATR_POINT = "startPoint";
	/**
	 * Intent extra keys read in onCreate. CAMERA is used two ways: as the icon id handed to
	 * getRouteDrawable and drawTrackImage, and as a PathPosition type that makes a point a photo
	 * reminder in the latest-point callback.
	 */
	public static final String WAIQIN = "Waiqin";
	public static final String IS_WAIQIN = "isWaiqin";
	public static final String CAMERA = "camera";
	/**
	 * Caps speedList, so getCurSpeed averages at most the 10 most recent accepted speeds; the
	 * oldest is polled off before a new one is added.
	 */
	static final int SPEED_NUM = 10;
	private final String TAG = "StartPatrolActivity";

	// 轨迹回调interface
	private OnTrackListener trackListener = null;
	// 实时位置回调接口
	private OnEntityListener entityListener = null;

	/**
	 * Holds this activity; the callbacks cast it to Activity to launch the camera and use it for
	 * dialogs and caches.
	 */
	Context mContext;

	// UI相关
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BaiduViewUtil viewUtil = null;

	/**
	 * Plan taken from trackApp.curXunxian in init. Its id becomes the row key from the insert
	 * response in dostartXunxianjihua, and every later update, photo and pause request sends that
	 * id.
	 */
	Xunxianjihua xunxianjihua;

	/**
	 * Track segments keyed by even numbers. A history query's tag is the count of boundaries still
	 * pending, and boundaries are polled in pairs, so segments usually land on 0, 2, 4 and the
	 * newest segment is key 0. refreshBaiduMap, getDistance and ReadCacheData walk keys i*2 for i
	 * below size(), so the keys must stay contiguous.
	 */
	HashMap<Integer, ArrayList<LatLng>> xunxianPointMap = new HashMap<Integer, ArrayList<LatLng>>();
	ArrayList<LatLng> curWorkingList = new ArrayList<LatLng>();
	/**
	 * Colours parallel to xunxianPointMap: for each key, entry j colours point j, so both lists
	 * must grow and shrink together.
	 */
	HashMap<Integer, ArrayList<Integer>> xunxianPointColorMap = new HashMap<Integer, ArrayList<Integer>>();
	ArrayList<Integer> curWorkingColorList = new ArrayList<Integer>();

	private MapUtil mapUtil = null;

	private ImageView mRightBtn;
	private TitlePopup titlePopup;
	private App trackApp = null;

	private ImageView takePhoto;
	private TextView disance;
	private TextView speed;
	private TextView curSpeed;
	private TextView startOrPause;
	private TextView time;
	private TextView complete;
	private EditDialog editDialog;

	/**
	 * Set by the finish confirmation and consumed in onReceiveLocation, so finishXunxian only runs
	 * once a fresh location fix has arrived.
	 */
	private boolean isClickFinishXunxian;

	// 照片备注
	private String photoRemark;

	/**
	 * Request and result codes exchanged with PatrolSettingActivity; onActivityResult reloads the
	 * track only on RESULT_TRACK_PARAM_FINISHED with a changed parameter set.
	 */
	public static final int REQUEST_TRACK_PARAM = 10;
	public static final int RESULT_TRACK_PARAM_FINISHED = 1;
	/**
	 * Menu titles are matched with equals in onItemClick, so their leading spaces and trailing "
	 * >" are part of the key. Items are retitled at run time to flip the map type and the yinhuan
	 * filter.
	 */
	public static final String SHOW_TRACK_SETTING = "轨迹设置";
	private static final String YIN_HUAN_GEN_JIN = " 隐患跟进";
	public static final String XUNXIAN_MENU = "xunxian_menu";
	private static final String PAI_ZHAO_DIAN_GEN_JIN = " 拍照点跟进";
	private static final String YIN_HUAN_FINISH = " 已消除 >";
	private static final String YIN_HUAN_All = " 全部隐患 >";
	private static final String YIN_HUAN_NO_FINISH = " 未消除 >";
	private static final String SHOW_NORMA_MAP = "显示普通地图";
	private static final String SHOW_SATELLITE_MAP = "显示卫星地图";
	public static final String IS_SHOW_NORMA_MAP = "is_show_normal_map";
	private static final String CUR_XUN_XIAN_INFO = " 当前巡线信息";

	// 是否使用自定义轨迹参数
	boolean isCustomTrackParam = false;

	// 鹰眼参数
	// 真实位置更新标识
	private boolean isRealTimeRunning = true;

	// 刷新地图线程(获取实时定位点)
	private RealTimeHandler realTimeHandler = new RealTimeHandler();
	/**
	 * The single active polling runnable; startRealTimeLoc removes it from the handler before
	 * replacing it, so only one poll chain runs.
	 */
	private RealTimeLocRunnable realTimeLocRunnable = null;

	/**
	 * One request object reused for every segment and page; each query overwrites its times, tag
	 * and page before sending.
	 */
	private HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest();

	private long endTime = CommonUtil.getCurrentTime();
	/**
	 * Collects raw points across all pages of one segment. It is cleared after removeNoisePoint
	 * turns it into curWorkingList, and set to null in onDestroy so callbacks and the poll stop.
	 */
	private List<TrackPoint> trackPoints = new ArrayList<>();
	private SortType sortType = SortType.asc;
	/**
	 * pageIndex is 1-based and reset to 1 once a segment's last page is in. With PAGE_SIZE 5000, a
	 * total of 12000 takes pages 1, 2 and 3.
	 */
	private int pageIndex = 1;
	int PAGE_SIZE = 5000;
	// 基准量详情
	Duanluomingxi duanluomingxi = null;
	// 照片(根据文件名)
	List<String> urlList = new CopyOnWriteArrayList<String>();

	// 上传成功后的编号和本地照片路径map
	private Map<String, String> fileId2PathMap = new HashMap<String, String>();

	// 当前暂停记录编号
	int xunxianzantingId = -1;

	// 保存照片标志
	private int photoFlag = 0;
	/**
	 * photoFlag values. FLAG_NOTHING, the value left after a start-dialog photo, leads to
	 * startXunxianjihua; the others lead to finish, photo, pause, resume, field-trip finish and
	 * the report selfie.
	 */
	private int FLAG_NOTHING = 0;
	private int FLAG_PAUSE = 1;
	private int FLAG_RESUME = 2;
	private int FLAG_COMPLETE = 3;
	private int FLAG_TAKE_PHOTO = 4;
	private int FLAG_FINISH_WAIQIN = 5;
	private int FLAG_SELFIE = 6;

	// 巡线暂停记录
	List<Xunxianzanting> xunxianzantingList = new ArrayList<Xunxianzanting>();

	/**
	 * Format of every server time string here. parse returns milliseconds, so callers divide by
	 * 1000 to compare with CommonUtil.getCurrentTime seconds.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// 巡线开始时间（单位：秒）
	private long xunxainBeginTime = 0;
	// 第一个点标志
	boolean isFirstPoint = true;
	// 是否已获取过轨迹数据
	boolean hasFirstGetHistoryTrack = false;

	// 控制路径标记绘制.0-15层
	boolean isDrawRouteMarker = true;

	// 控制路径文字绘制
	boolean isDrawRouteMText = false;

	// 轨迹图片map
	Map<String, String> trackImageMap = Collections.synchronizedMap(new HashMap<String, String>());
	Map<String, LatLng> timeLatlngMap = new HashMap<String, LatLng>();
	/**
	 * Boundaries in seconds: begin, then each pause and resume time, plus the current time when
	 * the last pause is resumed. Two values are polled per segment query.
	 */
	LinkedList<Long> xunxainTimeFlowList = new LinkedList<Long>();
	/**
	 * curBeginTime and curEndTime bound the segment in flight. curTag is the tag of the last
	 * handled response and lastGetHistoryTrackTime throttles refreshes in onStart.
	 */
	long curBeginTime = 0;
	long curEndTime = 0;
	int curTag = 0;
	long lastGetHistoryTrackTime = 0;
	// 起点坐标
	String startPathPosition = null;
	// 是否成功获取巡线路径和巡线暂停及恢复
	private boolean isGetDuanluomingxiSuccess = false;
	private boolean isGetZantingSuccess = false;
	// 是否外勤
	boolean isWaiqin = false;
	// 等待基准量详情和暂停数据获取完成
	CountDownLatch countDownLatch;
	Handler handler = new Handler();
	// 是否已完成轨迹查询任务
	boolean hasCompleteGetHistoryTrace = true;

	Runnable cacheRunable;

	NodeBean nodeBean;

	// 外勤
	Waiqin waiqin;
	private final String XUNXIAN_PAUSE = "暂停";
	private final String XUNXIAN_RESUME = "恢复";

	LinkedList<Double> speedList = new LinkedList<Double>();

	/**
	 * Processing options for history queries, replaced from trackConf, the route or the settings
	 * screen.
	 */
	TrackParam trackParam = new TrackParam();
	/**
	 * Set when new parameters arrive from settings, forcing getHistoryTrackAndDistance through the
	 * full-reload branch once.
	 */
	boolean isRefreshTrackparam = false;
	// 没有进行乱点处理时的轨迹，定位请求时间
	long lastNoProcessHistoryTrackTime = 0;

	// 已提醒点
	private List<String> remindedPoints = new ArrayList<String>();

	/**
	 * ratings and markerPaths are parallel by index; initmarkerRatingMap pairs them so a
	 * downloaded icon can be stored under its rating text.
	 */
	String[] ratings = new String[] { "一般", "中等", "重大" };
	String[] markerPaths = new String[] { "/common/images/map/warn_blue64.png",
			"/common/images/map/warn_yellow64.png",
			"/common/images/map/warn_red64.png" };
	Map<String, String> markerPathRatingMap = new HashMap<String, String>();
	/**
	 * Rating text to local icon file; drawYinhuanMarker looks up yinhuan.yinhuandengji here and
	 * falls back to a bundled icon.
	 */
	Map<String, String> markerUrlMap = Collections.synchronizedMap(new HashMap<String, String>());

	List<Yinhuan> yinhuanList = new ArrayList<Yinhuan>();
	private OptionListDialog optionListDialog;
	/**
	 * Yinhuan filter: 0 shows all, 1 unfinished, 2 finished, matching the option order in
	 * onItemClick.
	 */
	int curYinhuanType = 1;
	CountDownLatch yinhuanCountDownLatch;
	// BitmapDescriptor缓存
	Map<String, BitmapDescriptor> bitmapDescriptorMap = new HashMap<String, BitmapDescriptor>();

	/**
	 * Report text, line condition and manual length from the end-of-patrol dialog;
	 * updateXunxianExplain sends them after the selfie upload.
	 */
	String explain = "";
	String xianluqingkuang = "";
	String changdu_manual = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.doutTrack("======进入巡线界面====");
		setContentView(R.layout.activity_start_patrol);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = getIntent();
		// Read before initHead, which chooses the title from isWaiqin.
		isWaiqin = intent.getBooleanExtra(IS_WAIQIN, false);
		if (isWaiqin) {
			LogUtil.doutTrack("======外勤中====");
			waiqin = (Waiqin) getIntent().getSerializableExtra(WAIQIN);
		}
		mContext = this;
		// initHead must run before init: it assigns trackApp, which init reads for the map type
		// and the plan.
		initHead();
		init();
		// 加载侧滑菜单
		BrowserWindow.getInstance().onCreateXunxianMenu();

		// A patrol already started or paused is restored from caches, while a new one fetches the
		// route and pauses. Two callbacks share the latch, and the second one decides whether the
		// start position allows starting.
		if (!isWaiqin) {
			if (trackApp.curXunxianStatus != 0) {
				remindedPoints.clear();
				remindedPoints.addAll(trackApp.curRemindedPoints);
				ReadCacheData();
				startPathPosition = trackApp.trackConf
						.getString(STATR_POINT, null);
				String remindedPositionStr = trackApp.trackConf.getString(
						"reminded_position", null);
				if (remindedPositionStr != null) {
					// Parses the colon-joined list written in onDestroy; "30.1,120.2:30.3,120.4:"
					// yields two keys, and the empty piece after the last colon is skipped.
					String[] remindedPositions = remindedPositionStr.split(":");
					for (String remindedPosition : remindedPositions) {
						if (!TextUtils.isEmpty(remindedPosition)) {
							remindedPoints.add(remindedPosition);
						}
					}
				}
			} else {
				// Requests a location so the start check in parseDuanluomingxi has a current
				// position.
				trackApp.getCurrentLocation(entityListener, trackListener);
				countDownLatch = new CountDownLatch(2);
				ProgressDialog.getInstance(mContext).show("正在获取数据...");
				getDuanluomingxi();
				getXuanxianzanting();
			}
		} else {
			// A field trip has no route or pauses, so only the track is queried.
			getHistoryTrackAndDistance();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PatrolFragment.START_WAIQIN_SUCCESS);
		intentFilter.addAction(PatrolFragment.START_WAIQIN_FAILURE);
		intentFilter.addAction(XUNXIAN_MENU);
		localReceiver = new LocalReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(localReceiver, intentFilter);
		// Receives one-shot location fixes; onReceiveLocation uses them to run finishXunxian.
		BDLocationUtil.getInstance().addLocationListener(this);
		// The rating map must be filled before the download threads start, because each thread
		// looks up its rating by path.
		initmarkerRatingMap();
		getMarkerIamges();
	}

	private void initmarkerRatingMap() {
		for (int i = 0; i < ratings.length; i++) {
			markerPathRatingMap.put(markerPaths[i], ratings[i]);
		}
	}

	/**
	 * Fetches yinhuan rows inside a box of 0.3 degrees each way around the current location; a
	 * longitude of 120.0 gives the strict range 119.7 to 120.3. It is called once, by the last
	 * marker-icon download thread.
	 */
	private void getYinhuan() {
		GetBean getBean = new GetBean();
		getBean.tableName = "my_yinhuan";
		getBean.beginRow = 0;
		getBean.rowCount = 100000;
		JSONArray jsonArray = new JSONArray();

		double longitude = CurrentLocation.longitude;
		double latitude = CurrentLocation.latitude;
		LogUtil.doutTrack("获取隐患数据realLongitude=" + longitude + ",realLatitude="
				+ latitude);

		try {
			JSONObject filterJSONObject = new JSONObject();
			filterJSONObject.put("fieldName", "longitude");
			filterJSONObject.put("operand", longitude - 0.3);
			filterJSONObject.put("operator", ">");
			jsonArray.put(filterJSONObject);

			filterJSONObject = new JSONObject();
			filterJSONObject.put("fieldName", "longitude");
			filterJSONObject.put("operand", longitude + 0.3);
			filterJSONObject.put("operator", "<");
			jsonArray.put(filterJSONObject);

			filterJSONObject = new JSONObject();
			filterJSONObject.put("fieldName", "latitude");
			filterJSONObject.put("operand", latitude - 0.3);
			filterJSONObject.put("operator", ">");
			jsonArray.put(filterJSONObject);

			filterJSONObject = new JSONObject();
			filterJSONObject.put("fieldName", "latitude");
			filterJSONObject.put("operand", latitude + 0.3);
			filterJSONObject.put("operator", "<");
			jsonArray.put(filterJSONObject);
		} catch (Exception e) {

		}
		getBean.filterArray = jsonArray;
		RequestPostHelper.getTableInfoContent(this, getBean,
				new ServerClient.ExcuteFinish() {

					@Override
					public void onFailed() {
						ProgressDialog.clearAll();
						LogUtil.doutTrack("获取隐患数据失败");
						ToastUtil.showToast("获取隐患数据失败");
					}

					// The list is replaced only when rows come back; an empty result keeps the old
					// markers, and the map is redrawn either way.
					@Override
					public void onFinished(Object param) {
					    LogUtil.doutTrack("获取隐患数据dataArray-param:" + param);
					    ProgressDialog.clearAll();
					    try {
					        ResultBean.Result[] results = ResultBean.getResult(param);
					        if (null != results) {
					            if (results.length > 0) {
					                ResultBean.Result result = results[0];
					                Map<String, Integer> map = result.map;
					                JSONArray dataArray = result.dataArray;
					                if (null != dataArray) {
					                    if (dataArray.length() > 0) {
					                        yinhuanList.clear();
					                        for (int i = 0; i < dataArray.length(); i++) {
					                            JSONArray json = (JSONArray) dataArray.get(i);
					                            Yinhuan yinhuan = Yinhuan.toYinhuan(json, map);
					                            yinhuanList.add(yinhuan);
					                        }
					                    }
					                }
					                refreshBaiduMap();
					            }
					        }
					    } catch (Exception e) {
					        e.printStackTrace();
					        LogUtil.doutTrack("解析隐患数据失败");
					        ToastUtil.showToast("解析隐患数据失败");
					    }
					}
				});

	}

	private void getMarkerIamges() {
		yinhuanCountDownLatch = new CountDownLatch(markerPaths.length);
		for (String path : markerPaths) {
			getMarkerDrawable(path);
		}
	}

	/**
	 * Downloads one rating icon on its own thread. A failed download leaves that rating without an
	 * icon, but still counts down, so getYinhuan runs regardless.
	 */
	private void getMarkerDrawable(final String path) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = GInfo.getInstance().getRootUrl() + path;
				String iconPath = FileUtil.getHttpCachePath(url);
				String icon = BitmapUtils.getTrackImageByNetStream(mContext,
						url, iconPath);
				if (icon != null) {
					if (markerUrlMap != null) {
						markerUrlMap.put(markerPathRatingMap.get(path), icon);
					}
				}
				boolean isLastIcon;
				// Count-down and check are done under one lock, so exactly one thread sees zero
				// and starts getYinhuan.
				synchronized (yinhuanCountDownLatch) {
					yinhuanCountDownLatch.countDown();
					isLastIcon = yinhuanCountDownLatch.getCount() == 0;
				}
				// 全部图标下载完成后再获取隐患
				if (isLastIcon) {
					getYinhuan();
				}
			}
		}).start();

	}

	/**
	 * Restores a running patrol. The track cache is rebuilt and drawn in a runnable posted to the
	 * main handler, and its removal in onDestroy stops a pending restore. The route and pause
	 * caches are read at once; missing ones are fetched, and the history query waits for both.
	 */
	void ReadCacheData() {
		cacheRunable = new Runnable() {

			@Override
			public void run() {
				LogUtil.doutTrack("===读取轨迹缓存");
				try {
					HashMap<Integer, List<MyLatLng>> map = (HashMap<Integer, List<MyLatLng>>) CacheUtil
							.readCache(mContext, CacheUtil.TYPE_TRACK,
									CacheUtil.TYPE_TRACK_NAME);
					if (map == null) {
						return;
					}
					HashMap<Integer, ArrayList<LatLng>> tempmap = new HashMap<Integer, ArrayList<LatLng>>();
					HashMap<Integer, ArrayList<Integer>> tempcolormap = new HashMap<Integer, ArrayList<Integer>>();
					int segmentCount = 0;
					// saveCache drops empty segments, so keys can have gaps. Keys {0, 4} give
					// segmentCount 3, and key 2 is filled with an empty list so the i*2 loops see
					// contiguous keys.
					for (int key : map.keySet()) {
						segmentCount = Math.max(segmentCount, key / 2 + 1);
					}
					for (int i = 0; i < segmentCount; i++) {
						List<MyLatLng> list = map.get(i * 2);
						if (list == null) {
							list = new ArrayList<MyLatLng>();
						}
						ArrayList<LatLng> myLatLngs = new ArrayList<LatLng>();
						ArrayList<Integer> colors = new ArrayList<Integer>();
						for (int j = 0; j < list.size(); j++) {
							myLatLngs.add(new LatLng(list.get(j).lat, list
									.get(j).lng));
							colors.add(list.get(j).color);
						}
						tempmap.put(i * 2, myLatLngs);
						tempcolormap.put(i * 2, colors);
					}
					// Key 0 becomes curWorkingList itself, so later live points extend the
					// restored newest segment.
					if (tempmap.size() > 0) {
						curWorkingList = tempmap.get(0);
						curWorkingColorList = tempcolormap.get(0);
						if (curWorkingList != null) {
							LogUtil.doutTrack("===轨迹缓存curWorkingList="
									+ curWorkingList.size());
						}
					}
					xunxianPointMap = tempmap;
					xunxianPointColorMap = tempcolormap;
					// The last segment is drawn with true and the others only when non-empty; i ==
					// 0 marks the newest segment.
					for (int i = 0; i < xunxianPointMap.size(); i++) {
						if (i == xunxianPointMap.size() - 1) {
							mapUtil.drawHistoryTrack(
									xunxianPointMap.get(i * 2),
									xunxianPointColorMap.get(i * 2), true,
									i == 0);
						} else {
							if (xunxianPointMap.get(i * 2).size() > 0) {
								mapUtil.drawHistoryTrack(
										xunxianPointMap.get(i * 2),
										xunxianPointColorMap.get(i * 2), false,
										i == 0);
							}
						}
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showParamValue();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.post(cacheRunable);
		Duanluomingxi cacheDuanluomingxi = (Duanluomingxi) CacheUtil
				.readCache(mContext, CacheUtil.TYPE_XUNXIAN_LUXIAN,
						CacheUtil.TYPE_XUNXIAN_LUXIAN_NAME);
		List<Xunxianzanting> tempXunxianzantingList = (ArrayList<Xunxianzanting>) CacheUtil
				.readCache(mContext, CacheUtil.TYPE_XUNXIAN_ZANTING,
						CacheUtil.TYPE_XUNXIAN_ZANTING_NAME);
		// Counts missing caches to size the latch. Zero means both were cached and the track can
		// be queried at once.
		int count = 0;
		if (cacheDuanluomingxi == null) {
			LogUtil.doutTrack("===线段详情缓存为空");
			count++;
		} else {
			isGetDuanluomingxiSuccess = true;
			duanluomingxi = cacheDuanluomingxi;
			trackApp.curDuanluomingxi = cacheDuanluomingxi;
			initTrackParam();
		}
		if (tempXunxianzantingList == null) {
			LogUtil.doutTrack("===巡线暂停数据缓存为空");
			count++;
		} else {
			isGetZantingSuccess = true;
			xunxianzantingList = tempXunxianzantingList;
		}
		if (count == 0) {
			parseDuanluomingxi();
			getHistoryTrackAndDistance();
		} else {
			countDownLatch = new CountDownLatch(count);
			ProgressDialog.getInstance(mContext).show("正在获取数据...");
			if (cacheDuanluomingxi == null) {
				getDuanluomingxi();
			}
			if (tempXunxianzantingList == null) {
				getXuanxianzanting();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.doutTrack("========巡线屏幕点亮============");
		App.isOnXunxianActivity = true;
		// Refreshes the track on return only if one query has already run and more than 10 seconds
		// have passed since it.
		if (((App) getApplicationContext()).isNetworkAvailable()
				&& (hasFirstGetHistoryTrack && CommonUtil.getCurrentTime()
						- lastGetHistoryTrackTime > 10)) {
			getHistoryTrackAndDistance();
		}
		if (trackApp.mTraceClient == null) {
			return;
		}
		// While visible and running, or on a field trip, the trace client gets intervals (2, 6)
		// and the poll runs every 6 seconds; onStop slows these to (5, 15) and stops the poll.
		if (trackApp.curXunxianStatus == 1 || isWaiqin) {
			trackApp.mTraceClient.setInterval(2, 6);
			startRealTimeLoc(6);
		}
	}

	private void initHead() {
		TextView txtTitle = (TextView) findViewById(R.id.title);
		if (isWaiqin) {
			txtTitle.setText("外勤中");
		} else {
			txtTitle.setText("巡线中");
		}
		findViewById(R.id.back).setOnClickListener(this);
		mRightBtn = (ImageView) findViewById(R.id.right);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setImageResource(R.drawable.add_selector);
		findViewById(R.id.rightLayout).setOnClickListener(this);
		titlePopup = new TitlePopup(this,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titlePopup.setItemOnClickListener(this);
		// trackApp is assigned here and is read by init and most later steps.
		trackApp = (App) this.getApplicationContext();
		boolean isShowNormalMap = trackApp.trackConf.getBoolean(
				IS_SHOW_NORMA_MAP, true);
		// The first menu item offers the map type not currently shown, and onItemClick flips its
		// title after switching.
		if (isShowNormalMap) {
			titlePopup.addAction(new ActionItem(SHOW_SATELLITE_MAP, null));
		} else {
			titlePopup.addAction(new ActionItem(SHOW_NORMA_MAP, null));
		}
		titlePopup.addAction(new ActionItem(SHOW_TRACK_SETTING, null));
		titlePopup.addAction(new ActionItem(YIN_HUAN_NO_FINISH, null));
		titlePopup.addAction(new ActionItem(PAI_ZHAO_DIAN_GEN_JIN, null));
		titlePopup.addAction(new ActionItem(YIN_HUAN_GEN_JIN, null));
		titlePopup.addAction(new ActionItem(CUR_XUN_XIAN_INFO, null));
	}

	private void init() {
		BaiduBitmapUtil.init();
		initListener();
		mMapView = (MapView) findViewById(R.id.tracing_mapView);
		takePhoto = (ImageView) findViewById(R.id.takePhoto);
		disance = (TextView) findViewById(R.id.disance);
		speed = (TextView) findViewById(R.id.speed);
		curSpeed = (TextView) findViewById(R.id.curSpeed);
		startOrPause = (TextView) findViewById(R.id.startOrPause);
		time = (TextView) findViewById(R.id.time);
		complete = (TextView) findViewById(R.id.complete);
		mBaiduMap = mMapView.getMap();
		boolean isShowNormalMap = trackApp.trackConf.getBoolean(
				IS_SHOW_NORMA_MAP, true);
		if (isShowNormalMap) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
		// 未开始巡线时，将当前轨迹列表放入map
		if (trackApp.curXunxianStatus == 0) {
			xunxianPointMap.put(0, curWorkingList);
			xunxianPointColorMap.put(0, curWorkingColorList);
		}
		viewUtil = new BaiduViewUtil();
		mapUtil = new MapUtil();
		mapUtil.init(mMapView);
		mapUtil.setCenter(trackApp);
		// Posted because the view has no height until layout.
		mMapView.post(new Runnable() {

			@Override
			public void run() {
				mapUtil.setMapViewHeight(mMapView.getHeight());
				LogUtil.doutTrack("===mMapView.getHeight()="
						+ mMapView.getHeight());
			}
		});
		takePhoto.setOnClickListener(this);
		startOrPause.setOnClickListener(this);
		complete.setOnClickListener(this);
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus status) {

			}

			@Override
			public void onMapStatusChangeStart(MapStatus status, int reason) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				LogUtil.doutTrack("=====zoom=" + status.zoom);
				// Redraws everything on each zoom or pan end, because marker and label visibility
				// and the in-bounds filters depend on zoom and bounds.
				if (status.zoom >= 16) {
					isDrawRouteMarker = true;
				} else {
					isDrawRouteMarker = false;
				}
				if (status.zoom >= 19.6245) {
					isDrawRouteMText = true;
				} else {
					isDrawRouteMText = false;
				}
				refreshBaiduMap();
			}

			@Override
			public void onMapStatusChange(MapStatus status) {

			}

		});
		// Only yinhuan markers carry a "yinhuan" extra, and the details open only when
		// is_show_advanced is set. Returning false leaves the marker click to the map's default
		// handling.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle bundle = marker.getExtraInfo();
				if (bundle == null) {
					return false;
				}
				Yinhuan yinhuan = (Yinhuan) bundle.getSerializable("yinhuan");
				if (null == yinhuan) {
					return false;
				}
				if (!trackApp.trackConf.getBoolean("is_show_advanced", false)) {
					ToastUtil.showToast("显示高级功能后才可以查看隐患详情");
					return false;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("yinhuan_id", yinhuan.id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BrowserWindow.getInstance().openYinhuanDetail(json);
				return false;
			}
		});
		// Status 1 means running and 2 paused, as set by the start, pause and resume callbacks,
		// and the button text chosen here is what onClick reads back.
		if (trackApp.curXunxianStatus == 1) {
			startOrPause.setText(XUNXIAN_PAUSE);
		} else if (trackApp.curXunxianStatus == 2) {
			startOrPause.setText(XUNXIAN_RESUME);
		}
		String beginTime = null;
		if (!isWaiqin) {
			xunxianjihua = trackApp.curXunxian;
			if (xunxianjihua == null) {
				ToastUtil.showToast("数据异常");
				finish();
			} else {
				beginTime = xunxianjihua.beginTime;
			}
		} else {
			if (waiqin == null) {
				finish();
				ToastUtil.showToast("数据异常");
			} else {
				beginTime = waiqin.begin_time;
			}
			startOrPause.setVisibility(View.GONE);
			takePhoto.setVisibility(View.GONE);
		}
		// Server times are parsed from "yyyy-MM-dd HH:mm:ss". A missing or "null" begin time uses
		// now minus 60 s, so the query still covers the last minute.
		if (TextUtils.isEmpty(beginTime) || "null".equals(beginTime)) {
			xunxainBeginTime = CommonUtil.getCurrentTime() - 60;
		} else {
			try {
				xunxainBeginTime = format.parse(beginTime).getTime() / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
				ToastUtil.showToast("解析巡线开始时间异常");
			}
		}
		LogUtil.doutTrack("====beginTime=" + beginTime + ", 轨迹startTime="
				+ xunxainBeginTime + ", 轨迹endTime=" + endTime);

		// A saved parameter string marks the parameters as custom; otherwise defaults are used
		// until initTrackParam copies the route's settings.
		String trackParamStr = trackApp.trackConf.getString(
				PatrolSettingActivity.TYPE_TRACK_PARAM_NAME, "");
		trackParam = TrackParam.parseTrackParam(trackParamStr);
		LogUtil.doutTrack("===获取保存的巡线参数trackParam=" + trackParam);
		if (trackParam == null) {
			isCustomTrackParam = false;
			trackParam = new TrackParam();
		} else {
			isCustomTrackParam = true;
		}
	}

	/**
	 * Builds the processing options and picks the time range. Unprocessed mode queries only what
	 * is new since the last tag-0 query and appends it. Processed mode, or a parameter change,
	 * clears every segment and queries from the patrol begin. With pauses, the first pair of
	 * boundaries is queried and the callback chains the rest.
	 */
	private void getHistoryTrackAndDistance() {
		LogUtil.doutTrack("===trackParam=" + trackParam);
		hasCompleteGetHistoryTrace = false;
		hasFirstGetHistoryTrack = true;
		lastGetHistoryTrackTime = CommonUtil.getCurrentTime();
		ProcessOption p = new ProcessOption();
		p.setRadiusThreshold(trackParam.radiusThreshold);
		p.setNeedDenoise(trackParam.needDenoise);
		p.setNeedVacuate(trackParam.needVacuate);
		p.setNeedMapMatch(trackParam.needMapmatch);
		historyTrackRequest.setProcessOption(p);
		historyTrackRequest.setSortType(SortType.asc);
		historyTrackRequest.setCoordTypeOutput(CoordType.bd09ll);
		historyTrackRequest.setProcessed(trackParam.needProcessed);
		if (!isRefreshTrackparam && !trackParam.needProcessed) {
			if (xunxianzantingList.size() == 0) {
				// 没有暂停时，从上一次未处理轨迹的请求时间开始查询
				if (lastNoProcessHistoryTrackTime == 0) {
					curBeginTime = xunxainBeginTime;
				} else {
					curBeginTime = lastNoProcessHistoryTrackTime;
				}
				curEndTime = CommonUtil.getCurrentTime();
				queryHistoryTrack(0);
			} else {
				getXunxainTimeFlowList();
				if (lastNoProcessHistoryTrackTime != 0) {
					// Drops boundaries already covered. Even positions are segment starts and odd
					// positions ends. With [100, 200, 300, 500] and last 350, 100, 200 and 300 are
					// dropped, and 350 is inserted before 500, giving [350, 500]. With last 250
					// the loop stops at 300, giving [300, 500].
					for (int i = 0; !xunxainTimeFlowList.isEmpty(); i++) {
						long time = xunxainTimeFlowList.peek();
						if (i % 2 == 0) {
							if (lastNoProcessHistoryTrackTime > time) {
								xunxainTimeFlowList.poll();
							} else {
								break;
							}
						} else {
							if (lastNoProcessHistoryTrackTime > time) {
								xunxainTimeFlowList.poll();
							} else {
								xunxainTimeFlowList.add(0,
										lastNoProcessHistoryTrackTime);
								break;
							}
						}
					}
				}
				// The tag is the count left after taking two; [100, 200, 300, 500] sends 100..200
				// with tag 2.
				curBeginTime = xunxainTimeFlowList.poll();
				curEndTime = xunxainTimeFlowList.poll();
				queryHistoryTrack(xunxainTimeFlowList.size());
			}
		} else {
			if (isRefreshTrackparam) {
				// 重置标识
				isRefreshTrackparam = false;
			}
			// Everything is refetched, so raw points and all segments are cleared first;
			// curWorkingList keeps its identity, so key 0 still tracks it once reassigned.
			trackPoints.clear();
			// 选择处理的轨迹，清空地图
			curWorkingList.clear();
			xunxianPointMap.clear();
			curWorkingColorList.clear();
			xunxianPointColorMap.clear();
			if (xunxianzantingList.size() == 0) {
				curBeginTime = xunxainBeginTime;
				curEndTime = CommonUtil.getCurrentTime();
				queryHistoryTrack(0);
			} else {
				getXunxainTimeFlowList();
				curBeginTime = xunxainTimeFlowList.poll();
				curEndTime = xunxainTimeFlowList.poll();
				queryHistoryTrack(xunxainTimeFlowList.size());
			}
		}
	}

	@Override
	public void onClick(View v) {
		String str = "";
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightLayout:
			titlePopup.show(mRightBtn);
			break;
		// 暂停恢复
		case R.id.startOrPause:
			// The button text, set by init and the pause and resume callbacks, decides whether the
			// photo flow pauses or resumes.
			String state = startOrPause.getText().toString();
			str = "暂停巡线需要填写备注并拍照上传";
			if (XUNXIAN_PAUSE.equals(state)) {
				photoFlag = FLAG_PAUSE;
			} else if (XUNXIAN_RESUME.equals(state)) {
				photoFlag = FLAG_RESUME;
				str = "恢复巡线需要填写备注并拍照上传";
			}
			if (null != editDialog && editDialog.isShowing()) {
				editDialog.dismiss();
			}
            // A remark from 1 to 199 characters is required before the camera opens; cancel resets
            // photoFlag so a later upload starts nothing.
            editDialog = new EditDialog(mContext, str, "拍照", "取消");
			editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
				@Override
				public void doConfirm(String extra) {
					if (!TextUtils.isEmpty(extra)) {
						if (extra.length() >= 200) {
                            ToastUtil.showToast("备注长度不能超过200字");
							return;
						}
						photoRemark = extra;
						ChatUtil.takePhotoForCameraNew((Activity) mContext);
					} else {
						ToastUtil.showToast("备注不能为空");
					}
				}

				@Override
				public void doCancel() {
					editDialog.dismiss();
					photoFlag = FLAG_NOTHING;
				}
			});
			editDialog.show();
			break;
		// 完成
		case R.id.complete:
			// A field trip checks stations first; a patrol gets a fresh location fix, and
			// onReceiveLocation then runs finishXunxian.
			if (isWaiqin) {
				getMyTaizhan();
			} else {
				DialogUtil.createYesOrNoDialog(mContext, "提示",
						"是否确认结束本次巡线？", "取消", "确认", false,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isClickFinishXunxian = true;
								BDLocationUtil.getInstance().start(mContext);
								dialog.dismiss();
							}
						}).show();
			}
			break;
		case R.id.takePhoto:
			if (null != editDialog && editDialog.isShowing()) {
				editDialog.dismiss();
			}
			editDialog = new EditDialog(mContext, "上传照片需填写备注", "拍照", "取消");
			editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
				@Override
				public void doConfirm(String extra) {
					if (!TextUtils.isEmpty(extra)) {
						if (extra.length() >= 200) {
                            ToastUtil.showToast("备注长度不能超过200字");
							return;
						}
						photoRemark = extra;
						photoFlag = FLAG_TAKE_PHOTO;
						ChatUtil.takePhotoForCamera((Activity) mContext);
					} else {
						ToastUtil.showToast("备注不能为空");
					}
				}

				@Override
				public void doCancel() {
					editDialog.dismiss();
					photoFlag = FLAG_NOTHING;
				}
			});
			editDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Custom parameters win. Otherwise plans with xunxianfangshi "徒步" or "混合" take the route's
	 * tubu settings, and all others take jidonghua settings; nothing changes until both plan and
	 * route exist.
	 */
	private void initTrackParam() {
		if (isCustomTrackParam) {
			return;
		}
		if (xunxianjihua != null && duanluomingxi != null) {
			if ("徒步".equals(xunxianjihua.xunxianfangshi)
					|| "混合".equals(xunxianjihua.xunxianfangshi)) {
				trackParam.needDenoise = duanluomingxi.tubu_need_denoise;
				trackParam.needMapmatch = duanluomingxi.tubu_need_mapmatch;
				trackParam.needProcessed = duanluomingxi.tubu_is_processed;
				trackParam.needVacuate = duanluomingxi.tubu_need_vacuate;
				trackParam.radiusThreshold = duanluomingxi.tubu_radius_threshold;
			} else {
				trackParam.needDenoise = duanluomingxi.jidonghua_need_denoise;
				trackParam.needMapmatch = duanluomingxi.jidonghua_need_mapmatch;
				trackParam.needProcessed = duanluomingxi.jidonghua_is_processed;
				trackParam.needVacuate = duanluomingxi.jidonghua_need_vacuate;
				trackParam.radiusThreshold = duanluomingxi.jidonghua_radius_threshold;
			}
		}

	}

	/**
	 * 完成巡线
	 */
	private void finishXunxian() {
		// Ends normally when within 0.2 of an end point other than the start point (0.2 of the
		// unit getDistance returns, which showParamValue labels km); otherwise a remark-and-photo
		// dialog is required. With points [A, B] and start A, standing at A skips A and reaches B
		// as the last point, giving the dialog, while standing at B ends normally.
		if ((duanluomingxi != null) && (duanluomingxi.pathList.size() > 0)) {
			// 获取实际坐标
			LatLng shijiLatlng = new LatLng(CurrentLocation.latitude,
					CurrentLocation.longitude);
			LogUtil.doutTrack("结束巡线shijiLatlng=(" + CurrentLocation.latitude + ","
					+ CurrentLocation.longitude + ")");
			// 获取所有基准量终点
			for (int i = 0; i < duanluomingxi.endPoints.size(); i++) {
				PathPosition pathPosition = duanluomingxi.endPoints.get(i);
				double jishuLat = pathPosition.lat;
				double jishuLng = pathPosition.lng;
				LatLng jishuLatLng = new LatLng(jishuLat, jishuLng);
				LogUtil.doutTrack("结束巡线jihuaLatLng=(" + jishuLat + "," + jishuLng
						+ ")");
				// 小于200m
				double distance = BaiduViewUtil.getDistance(jishuLatLng,
						shijiLatlng);
				if (distance <= 0.2) {
					// 获取起点
					if (startPathPosition != null) {
						LogUtil.doutTrack("startPathPosition=" + startPathPosition);
						double qidianLat = Double.parseDouble(startPathPosition
								.split(",")[0]);
						double qidianLng = Double.parseDouble(startPathPosition
								.split(",")[1]);
						// Exact comparison works because startPathPosition was built from these
						// same doubles, and Double parsing returns the value its string came from.
						if ((pathPosition.lat == qidianLat)
								&& (pathPosition.lng == qidianLng)) {
							// 与起点重合的端点不作为终点
							if (i == duanluomingxi.endPoints.size() - 1) {
								stopXunxianShowDialog();
							}
							continue;
						}
					}
					// 到达终点
					stopXunxianjihua();
					return;
				}
				if (i == duanluomingxi.endPoints.size() - 1) {
					// 不与任何终点重合
					stopXunxianShowDialog();
				}
			}

		} else {
			stopXunxianShowDialog();
		}
	}

	/**
	 * 结束巡线的提示框
	 */
	private void stopXunxianShowDialog() {
		// Sets FLAG_COMPLETE on confirm, so the uploaded photo leads to stopXunxianjihua.
		if (null != editDialog && editDialog.isShowing()) {
			editDialog.dismiss();
		}
		LogUtil.doutTrack("显示结束巡线弹框");
        editDialog = new EditDialog(mContext,
                "不在指定位置结束巡线，要继续结束巡线请先填写备注并拍照上传", "拍照", "取消");
		editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {

			@Override
			public void doConfirm(String extra) {
				if (!TextUtils.isEmpty(extra)) {
					if (extra.length() >= 200) {
                        ToastUtil.showToast("备注长度不能超过200字");
						return;
					}
					photoRemark = extra;
					photoFlag = FLAG_COMPLETE;
					ChatUtil.takePhotoForCameraNew((Activity) mContext);
				} else {
					ToastUtil.showToast("备注不能为空");
				}
			}

			@Override
			public void doCancel() {
				LogUtil.doutTrack("取消结束巡线弹框");
				editDialog.dismiss();
				photoFlag = FLAG_NOTHING;
			}
		});
		editDialog.show();
	}

	/**
	 * 绘制标注点
	 */
	private void drawPointIcon(LatLng ponit, int resId) {
		// 构建BitmapDescriptor
		BitmapDescriptor endBd = BitmapDescriptorFactory.fromResource(resId);
		// 构建markerOption， 用于在地图上添加Marker
		MarkerOptions markerOptions = new MarkerOptions().position(ponit)
				.icon(endBd);
		// 在地图上添加Marker， 并显示
		mBaiduMap.addOverlay(markerOptions);
	}

	/**
	 * Draws nothing until getRouteDrawable's download has stored the icon; the next refresh picks
	 * it up.
	 */
	private void drawTrackImage(LatLng ponit, String resId, String typeName) {
		String iconPath = trackImageMap.get(resId);
		if (TextUtils.isEmpty(iconPath)) {
			return;
		}
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
				.fromPath(iconPath);
		if (bitmapDescriptor == null) {
			return;
		}
		BitmapDescriptor bitmapDescriptor1;
		// Reuses a cached bitmap when the icon, name and label setting match; otherwise
		// getViewBitmap builds and caches one.
		bitmapDescriptor1 = bitmapDescriptorMap
				.containsKey(getBitmapDescriptorMapKey(iconPath, typeName)) ? bitmapDescriptorMap
				.get(getBitmapDescriptorMapKey(iconPath, typeName))
				: getViewBitmap(typeName, iconPath);
		// 构建markerOption， 用于在地图上添加Marker
		MarkerOptions markerOptions = new MarkerOptions().position(ponit)
				.anchor(0.5f, 0.5f)
				.icon(bitmapDescriptor1);
		// 在地图上添加Marker， 并显示
		mBaiduMap.addOverlay(markerOptions);
	}

	/**
	 * 绘制隐患图标
	 */
	private void drawYinhuanMarker() {
		int curType = curYinhuanType;
		if (!isDrawRouteMarker) {
			return;
		}
		for (int i = 0; i < yinhuanList.size(); i++) {
			Yinhuan yinhuan = yinhuanList.get(i);
			// Filter on curYinhuanType: 0 passes all, 1 only unfinished, 2 only finished. Only
			// markers inside the visible bounds are added, keeping overlays few when zoomed in.
			if (curType == 0
					|| (curType == 1 && !yinhuan.yinhuan_finished || (curType == 2 && yinhuan.yinhuan_finished))) {
				LatLng ponit = new LatLng(yinhuan.latitude,
						yinhuan.longitude);
				MapStatus status = mBaiduMap.getMapStatus();
				if (status.bound.contains(ponit)) {
					String iconPath = markerUrlMap
							.get(yinhuan.yinhuandengji);
					BitmapDescriptor bitmapDescriptor = null;
					if (null == iconPath) {
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_gcoding);
					} else {
						bitmapDescriptor = BitmapDescriptorFactory
								.fromPath(iconPath);
					}
					Bundle infoBundle = new Bundle();
					infoBundle.putSerializable("yinhuan", yinhuan);
					MarkerOptions markerOptions = new MarkerOptions()
							.position(ponit).extraInfo(infoBundle)
							.anchor(0.5f, 0.5f).icon(bitmapDescriptor);
					mBaiduMap.addOverlay(markerOptions);
				}
			}
		}
	}

	/**
	 * 通过View获取Bitmap
	 * 
	 * @param name
	 *            名称
	 * @param path
	 *            图标
	 * @return
	 */
	private BitmapDescriptor getViewBitmap(String name, String path) {
		// Renders the marker layout off-screen into a bitmap and caches it. The name appears only
		// when labels are on and a name exists; otherwise the text view is hidden and the icon's
		// top margin set to 0.
		View view = getLayoutInflater().inflate(R.layout.icon_marker, null);
		// 获取需要显示的组件
		TextView textView = (TextView) view.findViewById(R.id.name);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (TextUtils.isEmpty(name) || !isDrawRouteMText) {
			// 隐藏不需要的组件
			textView.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
					.getLayoutParams();
			layoutParams.topMargin = 0;
			imageView.setLayoutParams(layoutParams);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(name);
		}

		imageView.setImageURI(Uri.parse(path));
		// 设置绘图缓存为可用
		view.setDrawingCacheEnabled(true);
		// UNSPECIFIED lets the layout take its natural size before it is laid out and drawn into
		// the cache.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 设置视图布局
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// 缓存视图获取bitmap
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		bitmapDescriptorMap.put(getBitmapDescriptorMapKey(path, name),
				BitmapDescriptorFactory.fromBitmap(bitmap));
		return bitmapDescriptorMap.get(getBitmapDescriptorMapKey(path, name));
	}

	/**
	 * Concatenates name, path and label flag: "A", "/p.png" and true give "A/p.pngtrue", so
	 * labelled and bare versions are cached apart.
	 */
	private String getBitmapDescriptorMapKey(String path, String name) {
		return name + path + isDrawRouteMText;
	}

	/**
	 * tag is the count of boundaries still pending after this segment. The response
	 * carries it back.
	 */
	private void queryHistoryTrack(int tag) {
		LogUtil.doutTrack("===历史轨迹startTime=" + curBeginTime + ", endTime="
				+ curEndTime + ",tag=" + curTag);
		// Skips the query when either bound is 0, for example when the time flow list ran out and
		// poll returned nothing.
		if (curBeginTime == 0 || curEndTime == 0) {
			return;
		}
		trackApp.initRequest(historyTrackRequest);
		historyTrackRequest.setEntityName(String.valueOf(GInfo.getInstance().uid));
		historyTrackRequest.setStartTime(curBeginTime);
		historyTrackRequest.setEndTime(curEndTime);
		// 以剩余时间段个数作为tag
		historyTrackRequest.setTag(tag);
		// 第几页
		historyTrackRequest.setPageIndex(pageIndex);
		// 每页展示量
		historyTrackRequest.setPageSize(PAGE_SIZE);
		if (trackApp.mTraceClient != null) {
			trackApp.mTraceClient.queryHistoryTrack(historyTrackRequest,
					trackListener);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// 获取位置信息
	@Override
	public void onReceiveLocation(BDLocation location) {
		// Each fix is treated as one-shot: the location request is cancelled, the shared location
		// is updated, and a pending finish runs.
		BDLocationUtil.getInstance().cancel();
		if (location != null) {
			CurrentLocation.latitude = location.getLatitude();
			CurrentLocation.longitude = location.getLongitude();
			CurYinyanLocation.locTime = System.currentTimeMillis();
			CurYinyanLocation.latitude = location.getLatitude();
			CurYinyanLocation.longitude = location.getLongitude();
			CurYinyanLocation.describe = location.getLocationDescribe();
			CurYinyanLocation.radius = location.getRadius();
			CurYinyanLocation.save(mContext);
		}
		if (isClickFinishXunxian) {
			isClickFinishXunxian = false;
			finishXunxian();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	public void startRealTimeLoc(int interval) {
		// Removes any earlier runnable so only one poll chain exists, then starts a new one
		// immediately.
		if (null != realTimeHandler && null != realTimeLocRunnable) {
			realTimeHandler.removeCallbacks(realTimeLocRunnable);
		}
		isRealTimeRunning = true;
		realTimeLocRunnable = new RealTimeLocRunnable(interval);
		realTimeHandler.post(realTimeLocRunnable);
	}

	/**
	 * Clears the flag before removing the runnable, so a run already in progress does not repost
	 * itself.
	 */
	public void stopRealTimeLoc() {
		isRealTimeRunning = false;
		if (null != realTimeHandler && null != realTimeLocRunnable) {
			realTimeHandler.removeCallbacks(realTimeLocRunnable);
		}
		if (trackApp.mTraceClient != null) {
			trackApp.mTraceClient.stopRealTimeLoc();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.doutTrack("==requestCode=" + requestCode + "，resultCode=" + resultCode);
		switch (requestCode) {
		case REQUEST_TRACK_PARAM:
			if (resultCode == RESULT_TRACK_PARAM_FINISHED) {
				TrackParam newTrackParam = (TrackParam) data
						.getSerializableExtra(PatrolSettingActivity.TYPE_TRACK_PARAM_NAME);
				// An unchanged or missing parameter set is ignored; a change forces a full reload.
				if (newTrackParam == null || newTrackParam.equals(trackParam)) {
					return;
				}
				isRefreshTrackparam = true;
				trackParam = newTrackParam;
				getHistoryTrackAndDistance();
			}
			return;
		case ChatUtil.REQUEST_CODE_TAKE_PICTURE:
		case ChatUtil.REQUEST_CODE_TAKE_PICTURE_NEW:

			// 通过resultCode来判别操作
			switch (resultCode) {
			case RESULT_OK:
				if (null != editDialog && editDialog.isShowing()) {
					editDialog.dismiss();
				}
				// The random URL only serves as a unique key for FileUtil.getHttpCachePath; the
				// camera file is moved there and sendImageAndSave compresses and uploads it.
				String url = "http://" + UUID.randomUUID().toString();
				// 从缓存中复制到缩略图缓存
				copyFile(ChatUtil.PHOTO_TAKE_PATH, url);
				urlList.clear();
				urlList.add(url);
				// 发送图片
				sendImageAndSave();
				break;
			default:
				photoFlag = FLAG_NOTHING;
				break;
			}
			break;
		}
	}

	/**
	 * Copies the photo to the cache path for url and deletes the original.
	 */
	private void copyFile(String photoPath, String url) {
		String endPath = FileUtil.getHttpCachePath(url);
		FileUtil.copyAFile(photoPath, endPath);
		FileUtil.deleteFile(photoPath);
	}

	private void initListener() {
		trackListener = new OnTrackListener() {
			// 历史轨迹回调
			@Override
			public void onHistoryTrackCallback(
					HistoryTrackResponse historyTrackResponse) {
				MobclickAgent.onEvent(mContext, "track_query_hostory");
				if (!isRealTimeRunning || trackPoints == null
						|| mBaiduMap == null || isFinishing()) {
					return;
				}
				Log.i(TAG, "====onHistoryTrackCallback");
				// The tag sent with the request comes back in the response and identifies the
				// segment being filled.
				int total = historyTrackResponse.getTotal();
				int tag = historyTrackResponse.getTag();
				if (historyTrackResponse.getStatus() != 0) {
					viewUtil.showToast(StartPatrolActivity.this, "百度地图："
							+ historyTrackResponse.getMessage());
					LogUtil.doutTrack(">>>>>百度鹰眼获取轨迹失败！！！！！"
							+ historyTrackResponse.toString());
					// On failure the chain stops: remaining segments are not queried, and live
					// points resume because the query is marked complete.
					curTag = tag;
					hasCompleteGetHistoryTrace = true;
					return;
				}
				if (total != 0) {
					LogUtil.doutTrack("====百度鹰眼获取轨迹成功！total="
							+ historyTrackResponse.getTotal());
					List<TrackPoint> points = historyTrackResponse
							.getTrackPoints();
					if (null != points) {
						for (TrackPoint trackPoint : points) {
							com.baidu.trace.model.LatLng location = trackPoint
									.getLocation();
							if (!CommonUtil.isZeroPoint(
									location.getLatitude(),
									location.getLongitude())) {
								trackPoints.add(trackPoint);
							} else {
								LogUtil.doutTrack("====坐标不合法=trackPoint="
										+ trackPoint.toString());
							}
						}
					}
				}
				// More pages remain while total exceeds the pages read; the same tag is sent again
				// with the next pageIndex.
				if (total > PAGE_SIZE * pageIndex) {
					// 开始下一页
					pageIndex += 1;
					queryHistoryTrack(tag);
				} else {
					pageIndex = 1;
					LogUtil.doutTrack("===去躁前curWorkingList="
							+ curWorkingList.size());
					// Processed tracks, and queries starting at the patrol begin, replace the
					// list; an incremental unprocessed query appends to it instead.
					if (trackParam.needProcessed
							|| (!trackParam.needProcessed && curBeginTime == xunxainBeginTime)) {
						// 需要处理轨迹或从巡线开始时间查询时，清空当前轨迹
						curWorkingList.clear();
						curWorkingColorList.clear();
					}
					// 去除躁点
					removeNoisePoint();
					LogUtil.doutTrack("===去躁后curWorkingList="
							+ curWorkingList.size());
					trackPoints.clear();
					// Older segments get a copy, and the live list is cleared for the next
					// segment. The tag-0 segment, and a field trip, store the live list itself so
					// later points extend it.
					if (tag != 0 && !isWaiqin) {
						ArrayList<LatLng> points = new ArrayList<LatLng>();
						points.addAll(curWorkingList);
						xunxianPointMap.put(tag, points);
						curWorkingList.clear();
						ArrayList<Integer> colors = new ArrayList<Integer>();
						colors.addAll(curWorkingColorList);
						xunxianPointColorMap.put(tag, colors);
						curWorkingColorList.clear();
					} else {
						xunxianPointMap.put(tag, curWorkingList);
						xunxianPointColorMap.put(tag, curWorkingColorList);
					}
					// 还有未查询的时间段
					if (tag >= 1) {
						curBeginTime = xunxainTimeFlowList.poll();
						curEndTime = xunxainTimeFlowList.poll();
						queryHistoryTrack(xunxainTimeFlowList.size());
					} else {
						// The map is drawn only for a started patrol or field trip; for a new
						// patrol parseDuanluomingxi has already drawn the route.
						if (trackApp.curXunxianStatus != 0
								|| isWaiqin) {
							refreshBaiduMap();
							showParamValue();
						}
						hasCompleteGetHistoryTrace = true;
					}

				}
				// After a tag-0 segment its end becomes the start of the next incremental query.
				curTag = tag;
				if (curTag == 0) {
					lastNoProcessHistoryTrackTime = curEndTime;
				}
			}

			// 实时定位回调
			@Override
			public void onLatestPointCallback(LatestPointResponse response) {
				MobclickAgent.onEvent(mContext, "track_latest_point");
				if (!isRealTimeRunning || trackPoints == null
						|| mBaiduMap == null || isFinishing()) {
					return;
				}
				// 丢弃第一次定位结果
				if (isFirstPoint) {
					isFirstPoint = false;
					return;
				}
				Log.i(TAG, "====onLatestPointCallback");
				if (response.getStatus() != 0) {
					LogUtil.doutTrack(">>>>百度地图定位状态异常response.getStatus()="
							+ response.toString());
					return;
				}
				LatestPoint point = response.getLatestPoint();
				if (point == null
						|| CommonUtil.isZeroPoint(point.getLocation()
								.getLatitude(), point.getLocation()
								.getLongitude())) {
					LogUtil.doutTrack(">>>>>百度地图定位坐标不合法===="
							+ response.toString());
					return;
				}
				LatLng currentLatLng = MapUtil.convertTrace2Map(point
						.getLocation());
				if (null == currentLatLng) {
					LogUtil.doutTrack(">>>>>百度地图定位返回坐标为空===="
							+ response.toString());
					return;
				}
				LogUtil.doutTrack("====百度鹰眼onLatestPoint定位成功"
						+ response.toString());
				CurrentLocation.locTime = point.getLocTime();
				CurrentLocation.latitude = currentLatLng.latitude;
				CurrentLocation.longitude = currentLatLng.longitude;
				CurYinyanLocation.locTime = System.currentTimeMillis();
				CurYinyanLocation.latitude = currentLatLng.latitude;
				CurYinyanLocation.longitude = currentLatLng.longitude;
				CurYinyanLocation.describe = "";
				CurYinyanLocation.radius = 0;
				CurYinyanLocation.save(mContext);
				// Points are appended only while running, or on a field trip, and once no history
				// query is running; the history result is the base the live points extend.
				if (((trackApp.curXunxianStatus == 1) || isWaiqin)
						&& hasCompleteGetHistoryTrace) {
					mBaiduMap.clear();
					if (mapUtil != null) {
						mapUtil.updateStatus(currentLatLng, true);// 地图自动更新
					}
					curWorkingList.add(currentLatLng);
					curWorkingColorList.add(MapUtil
							.getGradientColorValue((float) point.getSpeed()));
					// The map is redrawn only when the last history response's tag is at most 1;
					// otherwise the point is kept but not shown.
					if (curTag <= 1) {
						refreshBaiduMap();
						showParamValue();
						// Speeds of 150 and above are shown as "未知" and kept out of speedList.
						// GPS/北斗定位 fixes show their own speed, and other modes show the mean of
						// recent speeds.
						if (point.getSpeed() < 150) {
							if (speedList.size() >= SPEED_NUM) {
								speedList.poll();
							}
							speedList.add(point.getSpeed());
							String locateMode = point.getColumns()
									.get("locate_mode");
							if ("GPS/北斗定位".equals(locateMode)) {
								curSpeed.setText(String.format("%.2f",
										point.getSpeed()) + " km/h");
							} else {
								curSpeed.setText(String.format("%.2f",
										getCurSpeed()) + " km/h");
							}
						} else {
							curSpeed.setText("未知");
						}
					} else {
						LogUtil.doutTrack("tag不为0，丢弃");
					}
				}
				// Reminds once for each route point that needs a photo or has type CAMERA, when it
				// comes within 0.2: it vibrates and shows a dialog, and the point is recorded in
				// remindedPoints.
				if (duanluomingxi != null && duanluomingxi.pathList != null) {
					for (List<PathPosition> pathList : duanluomingxi.pathList) {
						for (PathPosition pathPosition : pathList) {
							// 不需要拍照上传
							if (!pathPosition.need_photo
									&& !CAMERA.equals(pathPosition.type)) {
								continue;
							}
							String point1 = pathPosition.lat
									+ ","
									+ pathPosition.lng;
							if (remindedPoints.contains(point1)) {
								LogUtil.doutTrack("====到达提醒点附近,已提醒过=" + point1);
							} else {
								LatLng latLng1 = new LatLng(pathPosition.lat,
										pathPosition.lng);
								double distance = BaiduViewUtil.getDistance(
										latLng1, currentLatLng);
								if (distance <= 0.2) {
									Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									if (vibrator.hasVibrator()) {
										// 等待800毫秒后震动1000毫秒，不重复
										vibrator.vibrate(new long[] { 800, 1000, },
												-1);
									}
									LogUtil.doutTrack("====到达提醒点附近，开始提醒=" + point1);
									remindedPoints.add(point1);
									DialogUtil.createInfoDialog(mContext, "",
											"已到达拍照点附近，请注意拍照",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
								}
							}

						}
					}
				}
			}

		};
		// 轨迹监听器(用于接收纠偏后实时位置回调)
		entityListener = new OnEntityListener() {
			// Handles the corrected location callback the same way as the latest-point one, minus
			// the first-point skip, the locate-mode choice and the photo reminders.
			@Override
			public void onReceiveLocation(TraceLocation location) {
				if (!isRealTimeRunning || trackPoints == null
						|| mBaiduMap == null || isFinishing()) {
					return;
				}
				Log.i(TAG, "====entityListener");
				if (location.getStatus() != 0) {
					LogUtil.doutTrack(">>>>>百度地图entityListener定位失败===="
							+ location.toString());
					return;
				}
				if (CommonUtil.isZeroPoint(location.getLatitude(),
						location.getLongitude())) {
					LogUtil.doutTrack(">>>>>百度地图entityListener定位失败===="
							+ location.toString());
					return;
				}
				LatLng currentLatLng = MapUtil
						.convertTraceLocation2Map(location);
				if (currentLatLng == null) {
					return;
				}
				LogUtil.doutTrack("====百度鹰眼entityListener定位成功"
						+ location.toString());
				CurrentLocation.locTime = CommonUtil.toTimeStamp(location
						.getTime());
				CurrentLocation.latitude = currentLatLng.latitude;
				CurrentLocation.longitude = currentLatLng.longitude;
				CurYinyanLocation.locTime = System.currentTimeMillis();
				CurYinyanLocation.latitude = currentLatLng.latitude;
				CurYinyanLocation.longitude = currentLatLng.longitude;
				CurYinyanLocation.describe = "";
				CurYinyanLocation.radius = 0;
				CurYinyanLocation.save(mContext);
				if (((trackApp.curXunxianStatus == 1) || isWaiqin)
						&& hasCompleteGetHistoryTrace) {
					mBaiduMap.clear();
					if (mapUtil != null) {
						mapUtil.updateStatus(currentLatLng, true);// 地图自动更新
					}
					curWorkingList.add(currentLatLng);
					curWorkingColorList.add(MapUtil
							.getGradientColorValue(location.getSpeed()));
					if (curTag <= 1) {
						refreshBaiduMap();
						showParamValue();
						if (location.getSpeed() < 150) {
							if (speedList.size() >= SPEED_NUM) {
								speedList.poll();
							}
							speedList.add((double) location.getSpeed());
							curSpeed.setText(String.format("%.2f",
									location.getSpeed()) + " km/h");
						} else {
							curSpeed.setText("未知");
						}
					} else {
						LogUtil.doutTrack("tag不为0，丢弃");
					}
				}
			}
		};
	}

	/**
	 * 去除躁点：GPS定位点之后出现的网络定位点，若偏离过远则丢弃
	 */
	private void removeNoisePoint() {
		// Drops network fixes that jump away from a GPS track. Only points 1 to size-2 are
		// examined. A GPS point followed by a network point starts a run of non-GPS points up to
		// the next GPS point. If ab - ac exceeds 5, the run is dropped when it has at most 2
		// points, or when its first and last points are within 0.5 of each other.
		List<TrackPoint> trackPointsTemp = new ArrayList<TrackPoint>();
		List<Integer> noisePointIndexs = new ArrayList<Integer>();
		trackPointsTemp.addAll(trackPoints);
		for (int i = 0; i < trackPoints.size(); i++) {
			TrackPoint trackPoint = trackPoints.get(i);
			LatLng point = null;
			if (noisePointIndexs.contains(i)) {
				LogUtil.doutTrack("====丢弃躁点trackPoint(" + i + ")=" + trackPoint);
			} else {
				if (i >= 1 && i <= trackPoints.size() - 2) {
					String locateMode = trackPoint.getColumns().get(
							"locate_mode");
					TrackPoint lastTrackPoint = trackPoints.get(i - 1);
					String lastLocateMode = lastTrackPoint.getColumns()
							.get("locate_mode");
					if ("GPS/北斗定位".equals(lastLocateMode)
							&& "网络定位"
									.equals(locateMode)) {
						// GPS点之后是连续的网络定位点
						int lateIndex = i;
						List<Integer> noisePointIndexsTemp = new ArrayList<Integer>();
						// Scans the unchanged copy for the next GPS fix. With none, lateIndex
						// stays i and c is the current point itself.
						for (int j = i; j < trackPointsTemp.size(); j++) {
							TrackPoint lateTrackPoint1 = trackPointsTemp.get(j);
							String lateLocateMode = lateTrackPoint1
									.getColumns().get("locate_mode");
							if ("GPS/北斗定位"
									.equals(lateLocateMode)) {
								lateIndex = j;
								break;
							} else {
								noisePointIndexsTemp.add(j);
							}
						}
						TrackPoint lateTrackPoint = trackPoints.get(lateIndex);
						Log.i(TAG, "===lastTrackPoint=" + lastTrackPoint);
						Log.i(TAG, "===lateTrackPoint=" + lateTrackPoint);
						LatLng b_latLng = new LatLng(trackPoint.getLocation()
								.getLatitude(), trackPoint.getLocation()
								.getLongitude());
						LatLng a_latLng = new LatLng(lastTrackPoint
								.getLocation().getLatitude(), lastTrackPoint
								.getLocation().getLongitude());
						LatLng c_latLng = new LatLng(lateTrackPoint
								.getLocation().getLatitude(), lateTrackPoint
								.getLocation().getLongitude());
						double ab = BaiduViewUtil.getDistance(b_latLng,
								a_latLng);
						double ac = BaiduViewUtil.getDistance(a_latLng,
								c_latLng);
						// ab is how far the network point strayed from the last GPS fix and ac how
						// far the track really moved. With ab 8 and ac 1 the difference is 7,
						// above 5, so a one-point run is dropped.
						double distance = ab - ac;
						if (distance > 3.0) {
							LogUtil.doutTrack("===ab=" + ab + " ,ac=" + ac
									+ " ,distance=" + distance);
						}
						if (distance > 5.0) {
							LogUtil.doutTrack("====丢弃躁点noisePointIndexsTemp="
									+ noisePointIndexsTemp.toString());
							if (noisePointIndexsTemp.size() <= 2) {
								noisePointIndexs.addAll(noisePointIndexsTemp);
								LogUtil.doutTrack("====丢弃躁点noisePointIndexs="
										+ noisePointIndexs.toString());
								// continue skips adding the current point; the other indices in
								// the run are skipped on later iterations through
								// noisePointIndexs.
								continue;
							} else {
								TrackPoint noisePoint1 = trackPoints
										.get(noisePointIndexsTemp.get(0));
								TrackPoint noisePoint2 = trackPoints
										.get(noisePointIndexsTemp
												.get(noisePointIndexsTemp
														.size() - 1));
								LatLng noisePoint1LatLng = new LatLng(
										noisePoint1.getLocation().getLatitude(),
										noisePoint1.getLocation().getLongitude());
								LatLng noisePoint2LatLng = new LatLng(
										noisePoint2.getLocation().getLatitude(),
										noisePoint2.getLocation().getLongitude());
								distance = BaiduViewUtil.getDistance(
										noisePoint1LatLng, noisePoint2LatLng);
								if (distance < 0.5) {
									noisePointIndexs
											.addAll(noisePointIndexsTemp);
									LogUtil.doutTrack("====丢弃躁点noisePointIndexs="
											+ noisePointIndexs.toString());
									continue;
								}
							}
						}
					}
				}
				com.baidu.trace.model.LatLng location = trackPoint
						.getLocation();
				// Colour and point are appended together so both lists keep the same length.
				if (curWorkingColorList != null) {
					curWorkingColorList.add(MapUtil
							.getGradientColorValue((float) trackPoint
									.getSpeed()));
				}
				if (curWorkingList != null) {
					point = new LatLng(location.getLatitude(),
							location.getLongitude());
					curWorkingList.add(point);
				}
			}
		}
	}

	/**
	 * Builds the boundary list from the begin time and each pause. Pauses 9:00–9:30 and an
	 * unresumed 10:00 after begin 8:00 give [8:00, 9:00, 9:30, 10:00]. The current time is
	 * appended only when the last pause has a resume time.
	 */
	private void getXunxainTimeFlowList() {
		xunxainTimeFlowList.clear();
		// 加入巡线开始时间
		xunxainTimeFlowList.add(xunxainBeginTime);
		timeLatlngMap.clear();
		for (int i = 0; i < xunxianzantingList.size(); i++) {
			Xunxianzanting curZanting = xunxianzantingList.get(i);
			long curZantingBeginTime = 0;
			try {
				curZantingBeginTime = format.parse(curZanting.zanting_time)
						.getTime() / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
				ToastUtil.showToast("解析巡线暂停和恢复时间异常zanting_time="
						+ curZanting.zanting_time);
			}
			xunxainTimeFlowList.add(curZantingBeginTime);
			timeLatlngMap.put(curZanting.zanting_time, new LatLng(
					curZanting.zanting_latitude, curZanting.zanting_longitude));
			if (!TextUtils.isEmpty(curZanting.huifu_time)
					&& !"null".equals(curZanting.huifu_time)) {
				long curZantingEndTime = 0;
				try {
					curZantingEndTime = format.parse(curZanting.huifu_time)
							.getTime() / 1000;
				} catch (ParseException e) {
					e.printStackTrace();
					ToastUtil.showToast("解析巡线恢复时间异常huifu_time="
							+ curZanting.huifu_time);
				}
				xunxainTimeFlowList.add(curZantingEndTime);
				if (i == xunxianzantingList.size() - 1) {
					xunxainTimeFlowList.add(CommonUtil.getCurrentTime());
				}
				timeLatlngMap.put(curZanting.huifu_time, new LatLng(
						curZanting.huifu_latitude, curZanting.huifu_longitude));
			}
		}
		LogUtil.doutTrack("巡线暂停恢复时间流xunxainTimeFlowList="
				+ xunxainTimeFlowList);
	}

	@Override
	protected void onResume() {
		LogUtil.doutTrack("=====onResume=====");
		super.onResume();
		mapUtil.onResume();
	}

	@Override
	protected void onPause() {
		LogUtil.doutTrack("=====onPause=====");
		super.onPause();
		mapUtil.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.doutTrack("======巡线屏幕熄灭=======");
		App.isOnXunxianActivity = false;
		// Slows the trace intervals and stops the poll while the screen is hidden.
		if ((trackApp.curXunxianStatus != 0)
				&& (realTimeLocRunnable != null) || isWaiqin) {
			stopRealTimeLoc();
			trackApp.mTraceClient.setInterval(5, 15);
		}
		// Cached on a background thread so the next onCreate can restore the track without a full
		// refetch.
		if (!isWaiqin && trackApp.curXunxianStatus != 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						saveCache();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Serializes every non-empty segment as MyLatLng with its colour, then saves or clears the
	 * route and pause caches according to whether their fetch succeeded.
	 */
	private void saveCache() {
		LogUtil.doutTrack("===saveCache");
		HashMap<Integer, List<MyLatLng>> map = new HashMap<Integer, List<MyLatLng>>();
		for (int i : xunxianPointMap.keySet()) {
			List<LatLng> list = xunxianPointMap.get(i);
			List<Integer> colorList = xunxianPointColorMap.get(i);
			if (list.size() > 0) {
				List<MyLatLng> myLatLngs = new ArrayList<MyLatLng>();
				for (int j = 0; j < list.size(); j++) {
					// The MyLatLng constructor takes longitude first, so the argument order here
					// must match it.
					myLatLngs.add(new MyLatLng(list.get(j).longitude, list
							.get(j).latitude, colorList.get(j)));
				}
				map.put(i, myLatLngs);
			}
		}
		CacheUtil.save(mContext, CacheUtil.TYPE_TRACK,
				CacheUtil.TYPE_TRACK_NAME, map);
		if (isGetDuanluomingxiSuccess) {
			LogUtil.doutTrack("===保存线段明细");
			CacheUtil.save(mContext, CacheUtil.TYPE_XUNXIAN_LUXIAN,
					CacheUtil.TYPE_XUNXIAN_LUXIAN_NAME, duanluomingxi);
			trackApp.curDuanluomingxi = duanluomingxi;
		} else {
			LogUtil.doutTrack("===清除线段明细");
			CacheUtil.clear(mContext, CacheUtil.TYPE_XUNXIAN_LUXIAN,
					CacheUtil.TYPE_XUNXIAN_LUXIAN_NAME);
			trackApp.curDuanluomingxi = null;
			trackApp.curRemindedPoints.clear();
		}
		if (isGetZantingSuccess) {
			CacheUtil.save(mContext, CacheUtil.TYPE_XUNXIAN_ZANTING,
					CacheUtil.TYPE_XUNXIAN_ZANTING_NAME, xunxianzantingList);
		} else {
			CacheUtil.clear(mContext, CacheUtil.TYPE_XUNXIAN_ZANTING,
					CacheUtil.TYPE_XUNXIAN_ZANTING_NAME);
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.doutTrack("======退出巡线界面=======");
		super.onDestroy();
		// Stops every listener and the poll, and sets trackPoints to null so any late callback
		// returns early.
		localBroadcastManager.unregisterReceiver(localReceiver);
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.getInstance().cancel();
		stopRealTimeLoc();
		if (trackPoints != null) {
			trackPoints.clear();
			trackPoints = null;
		}
		trackListener = null;
		entityListener = null;
		if (handler != null && cacheRunable != null) {
			handler.removeCallbacks(cacheRunable);
		}
		// Saves reminders as a colon-joined string, e.g. "30.1,120.2:30.3,120.4:", which onCreate
		// splits back.
		if (remindedPoints.size() > 0) {
			StringBuilder remindedPositionStr = new StringBuilder();
			for (String str : remindedPoints) {
				remindedPositionStr.append(str);
				remindedPositionStr.append(":");
			}
			SharedPreferences.Editor editor = trackApp.trackConf.edit();
			editor.putString("reminded_position", remindedPositionStr.toString());
			editor.apply();
		}
	}

	@Override
	public void onItemClick(final ActionItem item, int position) {
		// Dispatches on the current item title; toggle items are retitled after acting so the next
		// tap does the opposite.
		String title = item.mTitle;
		if (SHOW_SATELLITE_MAP.equals(title)) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			item.mTitle = SHOW_NORMA_MAP;
			SharedPreferences.Editor editor = trackApp.trackConf.edit();
			editor.putBoolean(IS_SHOW_NORMA_MAP, false);
			editor.apply();
		} else if (SHOW_NORMA_MAP.equals(title)) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			item.mTitle = SHOW_SATELLITE_MAP;
			SharedPreferences.Editor editor = trackApp.trackConf.edit();
			editor.putBoolean(IS_SHOW_NORMA_MAP, true);
			editor.apply();
		} else if (SHOW_TRACK_SETTING.equals(title)) {
			Intent intent = new Intent(this, PatrolSettingActivity.class);
			intent.putExtra(PatrolSettingActivity.TYPE_TRACK_PARAM_NAME,
					trackParam);
			startActivityForResult(intent, REQUEST_TRACK_PARAM);
		} else if (YIN_HUAN_All.equals(title) || YIN_HUAN_FINISH.equals(title)
				|| YIN_HUAN_NO_FINISH.equals(title)) {
			optionListDialog = new OptionListDialog();
			ArrayList<String> options = new ArrayList<String>();
			options.add("全部隐患");
			options.add("未消除");
			options.add("已消除");
			optionListDialog.createDialog(this, options);
			optionListDialog
					.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
						@Override
						public void onClick(Object obj, int position) {
							// position is 0 all, 1 unfinished, 2 finished, matching
							// drawYinhuanMarker's filter, and the item title follows the choice.
							curYinhuanType = position;
							refreshBaiduMap();
							switch (position) {
							case 0:
								item.mTitle = YIN_HUAN_All;
								break;
							case 1:
								item.mTitle = YIN_HUAN_NO_FINISH;
								break;
							case 2:
								item.mTitle = YIN_HUAN_FINISH;
								break;
							default:
								break;
							}
						}
					});
			optionListDialog.show();
		} else if (PAI_ZHAO_DIAN_GEN_JIN.equals(title)) {
			BrowserWindow.getInstance().onClickPaizhaodianGenjin();
		} else if (YIN_HUAN_GEN_JIN.equals(title)) {
			BrowserWindow.getInstance().onClickYinhuanGenjin();
		} else if (CUR_XUN_XIAN_INFO.equals(title)) {
			BrowserWindow.getInstance().onCalcCurrentXunxianInfo();
		} else {
			// Items added from the XUNXIAN_MENU broadcast carry their onClick string, which is
			// handed back as funcIndex.
			if (null != item.mOnMenuclick) {
				JSONObject json = new JSONObject();
				try {
					json.put("funcIndex", item.mOnMenuclick);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BrowserWindow.getInstance().runCallbackFunc(json);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// 进行网络访问
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * 获取基准量详情
	 */
	private void getDuanluomingxi() {
		// Fetches the route rows for the plan's duanluoId and xunxianfangshi, caches the first
		// row, and takes part in the two-callback latch with getXuanxianzanting.
		if (xunxianjihua == null) {
			return;
		}
		GetBean getBean = new GetBean();
		getBean.tableName = "duanluomingxi";
		getBean.beginRow = 0;
		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("id", xunxianjihua.duanluoId);
			paramJson.put("xunxianfangshi",
					xunxianjihua.xunxianfangshi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getBean.paraValue = paramJson;
		RequestPostHelper.getTableInfoContent(this, getBean,
				new ServerClient.ExcuteFinish() {

					@Override
					public void onFinished(Object param) {
						LogUtil.doutTrack("===获取线段明细dataArray-param:" + param);
						// Counts down before parsing, so getCount reaches zero on whichever of the
						// two callbacks finishes second.
						countDownLatch.countDown();
						if (countDownLatch.getCount() == 0) {
							ProgressDialog.clearAll();
						}
						try {
							ResultBean.Result[] results = ResultBean
									.getResult(param);
							if (null != results && results.length > 0) {
								ResultBean.Result result = results[0];
								Map<String, Integer> map = result.map;
								JSONArray dataArray = result.dataArray;
								if (null != dataArray && dataArray.length() > 0) {
									JSONArray json = (JSONArray) dataArray
											.get(0);
									duanluomingxi = Duanluomingxi
											.toDuanluomingxi(json, map);
									trackApp.curDuanluomingxi = duanluomingxi;
									LogUtil.doutTrack("===保存线段明细");
									CacheUtil.save(mContext,
											CacheUtil.TYPE_XUNXIAN_LUXIAN,
											CacheUtil.TYPE_XUNXIAN_LUXIAN_NAME,
											duanluomingxi);
								} else if (trackApp.curXunxianStatus == 0) {
									LogUtil.doutTrack("未获取到基准量详情");
									startXunxianShowDialog();
									return;
								}
							}
							isGetDuanluomingxiSuccess = true;
						} catch (Exception e) {
							isGetDuanluomingxiSuccess = false;
							e.printStackTrace();
							LogUtil.doutTrack("解析基准量详情数据失败");
							ToastUtil.showToast("解析基准量详情数据失败");
						}
						if (countDownLatch.getCount() == 0) {
							parseDuanluomingxi();
							if (trackApp.curXunxianStatus != 0) {
								getHistoryTrackAndDistance();
							}
						}
					}

					@Override
					public void onFailed() {
						// Failure counts down too, so the pause fetch can still finish the latch;
						// a new patrol then needs a start photo.
						countDownLatch.countDown();
						if (countDownLatch.getCount() == 0) {
							ProgressDialog.clearAll();
						}
						isGetDuanluomingxiSuccess = false;
						LogUtil.doutTrack("获取基准量详情失败");
						ToastUtil.showToast("获取基准量详情失败");
						ProgressDialog.clearAll();
						if (trackApp.curXunxianStatus == 0) {
							LogUtil.doutTrack("(未开始巡线)获取基准量详情失败,弹框提示拍照开始巡线");
							startXunxianShowDialog();
						} else {
							LogUtil.doutTrack("(已开始巡线)获取基准量详情失败");
						}
					}
				});
	}

	private void parseDuanluomingxi() {
		// Without path lists no start check can run. A new patrol that has other geometry gets the
		// start dialog; otherwise an info dialog comes first, followed by the start dialog for a
		// new patrol.
		if ((duanluomingxi == null) || (duanluomingxi.pathList == null)
				|| (duanluomingxi.pathList.size() == 0)) {
			if (trackApp.curXunxianStatus == 0) {
				ToastUtil.showToast("未获取到巡线路径");
			}
			if ((duanluomingxi != null)
					&& ((duanluomingxi.polylines != null && duanluomingxi.polylines
							.size() != 0)
							|| (duanluomingxi.endPoints != null && duanluomingxi.endPoints
									.size() != 0) || (duanluomingxi.pathList != null && duanluomingxi.pathList
							.size() != 0))) {
				if (trackApp.curXunxianStatus == 0) {
					// 未开始巡线
					startXunxianShowDialog();
				}
			} else {
				DialogUtil.createInfoDialog(mContext, "提示", "该基准量未设置AB点，请联系抢修队长设置",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (trackApp.curXunxianStatus == 0) {
									startXunxianShowDialog();
								}
							}
						}).show();
			}
			return;
		}
		// Parameters are set before drawing so the later history query uses the route's settings.
		initTrackParam();
		drawRoute();
		if (trackApp.curXunxianStatus != 0) {
			return;
		}
		LatLng shijiLatlng = new LatLng(CurrentLocation.latitude,
				CurrentLocation.longitude);
		Log.i(TAG, "shijiLatlng=(" + CurrentLocation.latitude + ","
				+ CurrentLocation.longitude + ")");
		// A new patrol starts at once when within 0.2 of an end point; that point is saved as the
		// start and cannot also serve as the finish. If no end point is near, the start dialog
		// shows after the last one.
		for (int i = 0; i < duanluomingxi.endPoints.size(); i++) {
			PathPosition pathPosition = duanluomingxi.endPoints.get(i);
			double startPathPositionLat = pathPosition.lat;
			double startPathPositionLng = pathPosition.lng;
			LatLng jishuLatLng = new LatLng(startPathPositionLat,
					startPathPositionLng);
			Log.i(TAG, "jishuLatLng=(" + startPathPositionLat + ","
					+ startPathPositionLng + ")");
			// 小于200m
			double distance = BaiduViewUtil.getDistance(jishuLatLng,
					shijiLatlng);
			if (distance <= 0.2) {
				// 记录起点并开始巡线
				startPathPosition = startPathPositionLat + ","
						+ startPathPositionLng;
				SharedPreferences.Editor editor = trackApp.trackConf.edit();
				editor.putString(STATR_POINT, startPathPosition);
				editor.apply();
				startXunxianjihua();
				break;
			} else if (i == duanluomingxi.endPoints.size() - 1) {
				startXunxianShowDialog();
			}
		}
	}

	/**
	 * Leaves photoFlag at FLAG_NOTHING, so the uploaded photo leads to startXunxianjihua;
	 * cancelling leaves the screen.
	 */
	private void startXunxianShowDialog() {
		// 显示拍照界面重新开始巡线
		if (null != editDialog && editDialog.isShowing()) {
			editDialog.dismiss();
		}
		LogUtil.doutTrack("显示开始巡线弹框");
		editDialog = new EditDialog(mContext,
				"不在指定位置开始巡线，要继续巡线请先填写备注并拍照上传", "拍照", "取消");
		editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {

			@Override
			public void doConfirm(String extra) {
				if (!TextUtils.isEmpty(extra)) {
					if (extra.length() >= 200) {
                        ToastUtil.showToast("备注长度不能超过200字");
						return;
					}
					photoRemark = extra;
					ChatUtil.takePhotoForCameraNew((Activity) mContext);
				} else {
					ToastUtil.showToast("备注不能为空");
				}
			}

			@Override
			public void doCancel() {
				LogUtil.doutTrack("取消开始巡线弹框");
				editDialog.dismiss();
				onBackPressed();
			}
		});
		editDialog.show();
	}

	/**
	 * 获取图标
	 * 
	 * @param resid
	 */
	private void getRouteDrawable(final String resid) {
		// Starts a download only for ids not yet stored; until it finishes, drawTrackImage skips
		// that icon.
		if (!trackImageMap.containsKey(resid)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = GInfo.getInstance().getRootUrl()
							+ "/common/images/map/" + resid
							+ ".png";
					String iconPath = FileUtil.getHttpCachePath(url);
					String icon = BitmapUtils.getTrackImageByNetStream(mContext, url, iconPath);
					if (icon != null) {
						if (trackImageMap != null) {
							trackImageMap.put(resid, icon);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 绘制巡线路段
	 */
	private void drawRoute() {
		// Draws the base route lines and icons; refreshBaiduMap calls it after every clear.
		if (duanluomingxi != null) {
			LogUtil.doutTrack("=========绘制路径===============");
			LogUtil.doutTrack("PathPosition");
			drawRoutePath();
			LogUtil.doutTrack("结束绘制基准量PathPosition，开始绘制基准量polylines");
			drawRoutePolylines();
			LogUtil.doutTrack("结束绘制基准量polylines");
			LogUtil.doutTrack("=========结束路径绘制===============");
		}
	}

	/**
	 * 绘制巡线路段
	 */
	private void drawRoutePath() {
	    // Requests icons for all point types and photo points first, then draws each path list as
	    // a line.
	    for (List<PathPosition> pathList : duanluomingxi.pathList) {
	        for (PathPosition pathPosition : pathList) {
	            String type = pathPosition.type;
	            if (!TextUtils.isEmpty(type)) {
	                getRouteDrawable(type);
	            }
	            if (pathPosition.need_photo) {
	                getRouteDrawable(CAMERA);
	            }
	        }
	    }
		for (List<PathPosition> pathList : duanluomingxi.pathList) {
			startDrawLine(0xaa0000ff, pathList);
		}
	}

	/**
	 * 绘制巡线路段 Polylines
	 */
	private void drawRoutePolylines() {
		// Polylines with fewer than two points or no colour are not drawn, and the colour string
		// must parse with Color.parseColor.
		if (duanluomingxi.polylines == null) {
			return;
		}
		for (MyPolyline polyline : duanluomingxi.polylines) {
			List<PathPosition> pathList = polyline.path;
			if (pathList == null) {
				continue;
			}
            for (PathPosition pathPosition : pathList) {
                String type = pathPosition.type;
                if (!TextUtils.isEmpty(type)) {
                    getRouteDrawable(type);
                }
                if (pathPosition.need_photo) {
                    getRouteDrawable(CAMERA);
                }
            }
		}

		for (MyPolyline polyline : duanluomingxi.polylines) {
			List<PathPosition> pathList = polyline.path;
			if (pathList == null || pathList.size() < 2
					|| TextUtils.isEmpty(polyline.color)) {
				continue;
			}
			startDrawLine(Color.parseColor(polyline.color), pathList);
		}
	}

	private void startDrawLine(final int color,
			final List<PathPosition> list) {
		// Expects at least one point, since the first and last become the start and end icons.
		// Point icons are drawn only when markers are on and the point is inside the visible
		// bounds.
		final List<LatLng> points = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			PathPosition pathPosition = list.get(i);
			LatLng latLng = new LatLng(pathPosition.lat,
					pathPosition.lng);
			points.add(latLng);
		}
		Log.i(TAG, "drawRoute points=" + points.size());
		PolylineOptions ooPolyline = new PolylineOptions().width(10)
				.color(color).points(points);
		mBaiduMap.addOverlay(ooPolyline);

		// 起点终点
		drawPointIcon(points.get(0), R.drawable.icon_start);
		drawPointIcon(points.get(points.size() - 1), R.drawable.icon_end);
		// 图片
		if (!isDrawRouteMarker) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			PathPosition curPathPosition = list.get(i);
			LatLng ponit = new LatLng(curPathPosition.lat,
					curPathPosition.lng);
			MapStatus status = mBaiduMap.getMapStatus();
			if (status.bound.contains(ponit)) {
				if (curPathPosition.need_photo) {
					drawTrackImage(new LatLng(curPathPosition.lat,
							curPathPosition.lng), CAMERA,
							curPathPosition.name);
				} else {
					if (!TextUtils.isEmpty(curPathPosition.type)
							&& !"null".equals(curPathPosition.type)) {
						drawTrackImage(new LatLng(curPathPosition.lat,
								curPathPosition.lng), curPathPosition.type,
								curPathPosition.name);
					}
				}
			}

		}
	}

	/**
	 * 刷新地图
	 */
	private void refreshBaiduMap() {
		// Clears all overlays and redraws segments, route and yinhuan, so every change of zoom,
		// filter or track goes through here.
		if (xunxianPointMap == null) {
			return;
		}
		mBaiduMap.clear();

		LogUtil.doutTrack("======xunxianPointMap.size=" + xunxianPointMap.size());
		// Walks keys 0, 2, 4 up to the map size; the last index is drawn with true and index 0 is
		// flagged as the newest segment.
		for (int i = 0; i < xunxianPointMap.size(); i++) {
			int key = i * 2;
			if (xunxianPointMap.get(key) != null) {
				LogUtil.doutTrack("======xunxianPointMap.get(" + key + ")="
						+ xunxianPointMap.get(key).size());
				if (i == xunxianPointMap.size() - 1) {
					if (xunxianPointMap.get(key).size() > 0) {
						mapUtil.drawHistoryTrack(xunxianPointMap.get(key),
								xunxianPointColorMap.get(key), true, i == 0);
					}
				} else {
					if (xunxianPointMap.get(key).size() > 0) {
						mapUtil.drawHistoryTrack(xunxianPointMap.get(key),
								xunxianPointColorMap.get(key), false, i == 0);
					}
				}
			}
		}
		drawRoute();
		drawYinhuanMarker();
	}

	/**
	 * 根据ID获取巡视人员中文名
	 */
	private void getXunshirenyuanName() {
		// The user's NodeBean supplies xunshirenyuan_names. When it is missing, contacts are
		// reloaded once and looked up again; if the reload fails, the photo ids are dropped and
		// the screen closes.
		int adminCid = GInfo.getInstance().getAdminCid();
		nodeBean = ContactList.getInstance().getNodeBeanByUid(
				GInfo.getInstance().uid, adminCid);
		if (nodeBean == null) {
			RequestHelper.firstInit(this, new ServerClient.ExcuteFinish() {

				@Override
				public void onFailed() {
					LogUtil.doutTrack("===获取巡线人员中文名失败");
					fileId2PathMap.clear();
					ProgressDialog.clearAll();
					onBackPressed();
				}

				@Override
				public void onFinished(Object param) {
					LogUtil.doutTrack("===获取巡线人员中文名成功");
					nodeBean = ContactList.getInstance().getNodeBeanByUid(
							GInfo.getInstance().uid, adminCid);
					dostartXunxianjihua();
				}
			});
		} else {
			dostartXunxianjihua();
		}
	}

	/**
	 * 开始巡线计划
	 */
	private void startXunxianjihua() {
		// Does not save directly: it broadcasts a request, and the START_WAIQIN_SUCCESS reply
		// received by LocalReceiver continues with dostartXunxianjihua.
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		Intent sendIntent = new Intent(PatrolFragment.QUEST_START_WAIQIN);
		localBroadcastManager.sendBroadcast(sendIntent);
	}

	private void dostartXunxianjihua() {
		// Inserts the patrol row with the plan fields, start remark, time, location and device id,
		// and attaches the start photo.
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxian";
		sb.operate = "insert";
		JSONObject json = new JSONObject();
		try {
			json.put("riqi", xunxianjihua.riqi);
			json.put("daqu_id", xunxianjihua.daquId);
			json.put("daqu_name", xunxianjihua.daquName);
			json.put("weihuqu_id", xunxianjihua.weihuquId);
			json.put("weihuqu_name", xunxianjihua.weihuquName);
			json.put("taizhan_id", xunxianjihua.taizhanId);
			json.put("taizhan_name", xunxianjihua.taizhanName);
			if (nodeBean == null) {
				json.put("xunshirenyuan_names", " ");
			} else {
				json.put("xunshirenyuan_names", nodeBean.user_name);
			}
			json.put("xunshirenyuan", GInfo.getInstance().uid);
			json.put("zhongjiduan_id", xunxianjihua.zhongjiduanId);
			json.put("zhongjiduan_name", xunxianjihua.zhongjiduanName);
			json.put("duanluo_id", xunxianjihua.duanluoId);
			json.put("duanluo_name", xunxianjihua.duanluoName);
			json.put("changdu", xunxianjihua.changdu);
			json.put("xunxianfangshi", xunxianjihua.jihuaxunxianfangshi);
			if (TextUtils.isEmpty(xunxianjihua.beizhu)
					|| "null".equals(xunxianjihua.beizhu)) {
				json.put("beizhu", "");
			} else {
				json.put("beizhu", xunxianjihua.beizhu);
			}
			// A positive id links the row to an existing plan; id 0 marks a plan with no row yet.
			if (xunxianjihua.id > 0) {
				Log.i(TAG, "xunxianjihua.id=" + xunxianjihua.id);
				json.put("xunxianjihua_id", xunxianjihua.id);
			}
			json.put("begin_desc", photoRemark);
			json.put("begin_time", TimeUtil.getNowFormat());
			json.put("begin_longitude", CurrentLocation.longitude);
			json.put("begin_latitude", CurrentLocation.latitude);
			json.put("shoujibiaoshi", DeviceIdUtil.getDeviceId(mContext));
			LogUtil.doutTrack("===手机唯一标识=" + DeviceIdUtil.getDeviceId(mContext));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.doutTrack("===" + e.getMessage());
		}
		sb.newFieldValue = json;
		// fileId2PathMap must already hold the uploaded photo. It is cleared in both callbacks.
		addPhotoParams(sb, "begin_file_content");
		LogUtil.doutTrack("===开始巡线=" + json.toString());
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===开始巡线param=" + param);
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
							hasFirstGetHistoryTrack = true;
							JSONObject rootJson = paramJson
									.optJSONObject("newPrimaryKeyValue");
							if (null != rootJson) {
								// 开始巡线完成
								BrowserWindow.getInstance().onKaishixunxian();
								trackApp.curXunxianStatus = 1;
								xunxianjihua.status = 1;
								xunxianjihua.beginTime = TimeUtil
										.getNowFormat();
								// Checked before id is overwritten below: an unsaved plan is added
								// to the front of trackApp.xunxianList.
								if (xunxianjihua.id == 0) {
									trackApp.xunxianList.add(0, xunxianjihua);
								}
								xunxianjihua.id = rootJson.optInt("id");
								ToastUtil.showToast("开始巡线成功");
								Log.i(TAG, "xunxianjihua.id=" + xunxianjihua.id);
								// 为了确保能获取到本次巡线的点，开始时间提前30秒
								xunxainBeginTime = CommonUtil.getCurrentTime() - 30;
								trackApp.getCurrentLocation(entityListener,
										trackListener);
								trackApp.mTraceClient.setInterval(2, 6);
								startRealTimeLoc(6);
							}
						} else {
							// A rejected start resets the status to not started and leaves the
							// screen, after the server message if there is one.
							trackApp.curXunxianStatus = 0;
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
								DialogUtil.createInfoDialog(mContext,
										"开始巡线失败",	errMsg, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												onBackPressed();
											}
										}).show();
							} else {
								onBackPressed();
								ToastUtil.showToast("上传巡线任务失败"+errMsg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						onBackPressed();
						ToastUtil.showToast("解析上传巡线任务返回数据失败");
						LogUtil.doutTrack("解析上传巡线任务返回数据失败");
					}
				}
			}

			@Override
			public void onFailed() {
				fileId2PathMap.clear();
				onBackPressed();
				ProgressDialog.clearAll();
				LogUtil.doutTrack("上传巡线任务失败");
				ToastUtil.showToast("上传巡线任务失败"); 
			}

		});
	}

	/**
	 * 完结巡线
	 */
	private void stopXunxianjihua() {
		// Updates the patrol row with end remark, time and location. On success it clears all
		// three caches and opens the report dialog, whose confirm takes a selfie with FLAG_SELFIE.
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxian";
		sb.operate = "update";
		JSONObject json = new JSONObject();
		try {
			json.put("end_desc", photoRemark);
			json.put("end_time", TimeUtil.getNowFormat());
			json.put("end_longitude", CurrentLocation.longitude);
			json.put("end_latitude", CurrentLocation.latitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		JSONObject idJson = new JSONObject();
		try {
			idJson.put("id", xunxianjihua.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.oldPrimaryKeyValue = idJson;
		addPhotoParams(sb, "end_file_content");
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				LogUtil.doutTrack("===结束巡线param=" + param);
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						JSONObject rootNewFieldValueJson = paramJson
								.optJSONObject("newFieldValue");
						String xunxian_info = null;
						String buhegeyuanyin = null;
						if (null != rootNewFieldValueJson) {
							xunxian_info = rootNewFieldValueJson
									.optString("xunxian_info");
							buhegeyuanyin = rootNewFieldValueJson
									.optString("buhegeyuanyin");
						}
						if (errCode == 0) {
							Log.i(TAG,
									"结束巡线" + paramJson.toString());
							xunxianjihua.status = 3;
							trackApp.curXunxianStatus = 0;
							ToastUtil.showToast("巡线结束成功");
							CacheUtil.clear(mContext,
									CacheUtil.TYPE_XUNXIAN_LUXIAN,
									CacheUtil.TYPE_XUNXIAN_LUXIAN_NAME);
							CacheUtil.clear(mContext,
									CacheUtil.TYPE_XUNXIAN_ZANTING,
									CacheUtil.TYPE_XUNXIAN_ZANTING_NAME);
							CacheUtil.clear(mContext, CacheUtil.TYPE_TRACK,
									CacheUtil.TYPE_TRACK_NAME);
							trackApp.curDuanluomingxi = null;
							trackApp.curRemindedPoints.clear();

							if (null != editDialog && editDialog.isShowing()) {
								editDialog.dismiss();
							}
							editDialog = new EditDialog(StartPatrolActivity.this.mContext,xunxian_info, true);
									editDialog	.setClicklistener(new EditDialog.ClickListenerInterface() {

										@Override
										public void doConfirm(String s) {
											// The report needs fewer than 200 characters and a
											// non-empty line length. explain is assigned after the
											// camera opens, which is fine because the upload only
											// starts from onActivityResult.
											if (s.length() < 200) {
												changdu_manual = editDialog.getLineLengthEditText().getText().toString().trim();
												if (TextUtils.isEmpty(changdu_manual)) {
                                                    ToastUtil.showToast("请输入线路长度");
													return;
												}
												xianluqingkuang = editDialog.getExtraTipEditText().getText().toString().trim();
												photoFlag = FLAG_SELFIE;
												ChatUtil.takePhotoForCameraNew((Activity) mContext);
												explain = s;
												editDialog.dismiss();
											} else {
                                                ToastUtil.showToast("内容长度不能超过200字");
											}
										}

										@Override
										public void doCancel() {
											editDialog.dismiss();
										}
									});
							editDialog.show();
							editDialog.getTitleText().setText("巡线日报");
							// The extra tip field shows only when the server returned a
							// buhegeyuanyin value.
							if (TextUtils.isEmpty(buhegeyuanyin)) {
								editDialog.getTipEditText().setVisibility(View.GONE);
							} else {
								editDialog.getTipEditText().setVisibility(View.VISIBLE);
								editDialog.getTipEditText().setLines(3);
							}
						} else {
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
								DialogUtil.createInfoDialog(mContext,
										"结束巡线失败", errMsg, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
							} else {
                                ToastUtil.showToast("巡线结束失败");
								LogUtil.doutTrack("巡线结束失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed() {
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
                ToastUtil.showToast("巡线结束失败");
				LogUtil.doutTrack("巡线结束失败");
			}
		});
	}

	/**
	 * 将照片编号和路径添加至参数中
	 * 
	 * @param sb
	 * @param fiedName
	 */
	private void addPhotoParams(SaveBean sb, String fiedName) {
		// Same as the three-argument form with the default "fileName" key.
		addPhotoParams(sb, fiedName, null);
	}

	/**
	 * 将照片编号和路径添加至参数中
	 * 
	 * @param sb
	 * @param fiedName
	 */
	private void addPhotoParams(SaveBean sb, String fiedName, String nameField) {
		// Each uploaded photo becomes {"id": fileId, "fileName": name + ".jpg"} under fiedName.
		// All photos share one key in file_json, so only the last one remains; with one photo per
		// upload that is the photo.
		if (fileId2PathMap != null && fileId2PathMap.size() > 0) {
			JSONArray fileArray = new JSONArray();
			JSONObject file_json = new JSONObject();
			try {
				for (Iterator<String> iterator = fileId2PathMap.keySet()
						.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					String value = fileId2PathMap.get(key);
					JSONObject fileJson = new JSONObject();
					fileJson.put("id", key);
					if (TextUtils.isEmpty(nameField)) {
						fileJson.put(
								"fileName",
								new File(value).getName()
										+ ".jpg");
					} else {
						fileJson.put(
								nameField,
								new File(value).getName()
										+ ".jpg");
					}
					file_json.put(fiedName, fileJson);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileArray.put(file_json);
			sb.fileArray = fileArray;
		}
	}

	/**
	 * Sends the report fields and the current position with the selfie; after success it leaves
	 * the screen, with a reminder dialog first when PatrolFragment.isWaiqin is set.
	 */
	private void updateXunxianExplain() {
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxian";
		sb.operate = "update";
		JSONObject json = new JSONObject();
		try {
			json.put("explain", explain + "");
			json.put("xianluqingkuang", xianluqingkuang);
			json.put("changdu_manual", changdu_manual);
			json.put("zipai_longitude", CurrentLocation.longitude);
			json.put("zipai_latitude", CurrentLocation.latitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		JSONObject idJson = new JSONObject();
		try {
			idJson.put("id", xunxianjihua.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.oldPrimaryKeyValue = idJson;
		addPhotoParams(sb, "zipai_file_content");
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===上传巡线警告备注param=" + param);
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
							ToastUtil.showToast("上传成功");
							if (PatrolFragment.isWaiqin) {
								DialogUtil
										.createInfoDialog(mContext, "温馨提示",
												"到达台站后，请及时结束外勤",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														onBackPressed();
													}
												}).show();
							} else {
								onBackPressed();
							}
						} else {
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
							} else {
                                ToastUtil.showToast("上传巡线警告备注失败");
								LogUtil.doutTrack("上传巡线警告备注失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed() {
				ProgressDialog.clearAll();
                ToastUtil.showToast("上传巡线警告备注失败");
				LogUtil.doutTrack("上传巡线警告备注失败");
			}
		});
	}

	/**
	 * 上传巡线照片
	 */
	private void uploadXunxianPhoto() {
		// Inserts one xunxianzhaopian row tied to the patrol id with the current position and
		// remark. fileId2PathMap is not cleared here; sendImageAndSave clears it before the next
		// upload.
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxianzhaopian";
		sb.operate = "insert";
		JSONObject json = new JSONObject();
		try {
			json.put("xunxian_id", xunxianjihua.id);
			json.put("time", TimeUtil.getNowFormat());
			json.put("longitude", CurrentLocation.longitude);
			json.put("latitude", CurrentLocation.latitude);
			json.put("desc", photoRemark);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		addPhotoParams(sb, "file_content");
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===上传照片param=" + param);
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
                            ToastUtil.showToast("上传照片成功");
						} else {
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
							} else {
                                ToastUtil.showToast("上传照片失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed() {
				ProgressDialog.clearAll();
				LogUtil.doutTrack("上传照片失败");
                ToastUtil.showToast("上传照片失败");
			}
		});
	}

	/**
	 * 暂停巡线
	 */
	private void xunjianPause() {
		// Inserts a pause row. On success the status becomes 2, the button shows resume, and a
		// local pause record is added.
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxianzanting";
		sb.operate = "insert";
		JSONObject json = new JSONObject();
		try {
			json.put("xunxian_id", xunxianjihua.id);
			json.put("zanting_desc", photoRemark);
			json.put("zanting_time", TimeUtil.getNowFormat());
			json.put("zanting_longitude", CurrentLocation.longitude);
			json.put("zanting_latitude", CurrentLocation.latitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		addPhotoParams(sb, "zanting_file_content");
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===暂停巡线param=" + param);
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
							JSONObject rootJson = paramJson
									.optJSONObject("newPrimaryKeyValue");
							if (null != rootJson) {
								xunxianzantingId = rootJson.optInt("id");
								Log.i(TAG,
										"xunxianzantingId=" + xunxianzantingId);
							}
							ToastUtil.showToast("巡线已暂停");
							xunxianjihua.status = 2;
							xunxianjihua.xunxianzantingId = xunxianzantingId;
							trackApp.curXunxianStatus = 2;
							// 开始新的暂停
							Xunxianzanting curZanting = new Xunxianzanting();
							curZanting.zanting_time = TimeUtil.getNowFormat();
							curZanting.zanting_latitude = CurrentLocation.latitude;
							curZanting.zanting_longitude = CurrentLocation.longitude;
							xunxianzantingList.add(curZanting);
							startOrPause.setText(XUNXIAN_RESUME);
							curSpeed.setText("0");
							getHistoryTrackAndDistance();
							stopRealTimeLoc();
							speedList.clear();
						} else {
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
							} else {
                                ToastUtil.showToast("暂停巡线失败");
								LogUtil.doutTrack("暂停巡线失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed() {
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
                ToastUtil.showToast("暂停巡线失败");
			}
		});
	}

	/**
	 * 恢复巡线
	 */
	private void xunjianContinue() {
		// Updates the open pause row with resume time, position and remark, then restarts the
		// poll.
		ProgressDialog.getInstance(mContext).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "xunxianzanting";
		sb.operate = "update";
		JSONObject json = new JSONObject();
		String huifuTime = TimeUtil.getNowFormat();
		try {
			json.put("xunxian_id", xunxianjihua.id);
			json.put("huifu_time", huifuTime);
			json.put("huifu_longitude", CurrentLocation.longitude);
			json.put("huifu_latitude", CurrentLocation.latitude);
			json.put("huifu_desc", photoRemark);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		JSONObject idJson = new JSONObject();
		try {
			// Prefers the pause id from this session and falls back to the plan's stored one after
			// a restart; with neither, the key is empty.
			if (xunxianzantingId > 0) {
				idJson.put("id", xunxianzantingId);
			} else if (xunxianjihua.xunxianzantingId > 0) {
				idJson.put("id", xunxianjihua.xunxianzantingId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.oldPrimaryKeyValue = idJson;
		addPhotoParams(sb, "huifu_file_content");
		RequestPostHelper.saveTableContent(mContext, sb, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===恢复巡线param=" + param);
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
							ToastUtil.showToast("巡线已恢复");
							xunxianjihua.status = 1;
							trackApp.curXunxianStatus = 1;
							startOrPause.setText(XUNXIAN_PAUSE);
							// Completing the last local pause makes the rebuilt time flow end with
							// now, so the new segment is queried.
							if (xunxianzantingList.size() > 0) {
								xunxianzantingList
										.get(xunxianzantingList.size() - 1).huifu_time = huifuTime;
								xunxianzantingList
										.get(xunxianzantingList.size() - 1).huifu_latitude = CurrentLocation.latitude;
								xunxianzantingList
										.get(xunxianzantingList.size() - 1).huifu_longitude = CurrentLocation.longitude;
							}
							getHistoryTrackAndDistance();
							startRealTimeLoc(6);
							trackApp.mTraceClient.setInterval(2, 6);
						} else {
							String errMsg = paramJson
									.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.showToast(errMsg);
							} else {
                                LogUtil.doutTrack("恢复巡线失败");
                                ToastUtil.showToast("恢复巡线失败");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed() {
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				LogUtil.doutTrack("恢复巡线失败");
                ToastUtil.showToast("恢复巡线失败");
			}
		});
	}

	/**
	 * 获取巡线暂停数据
	 */

	private void getXuanxianzanting() {
		// Loads pause rows for the patrol, sorted by zanting_time so boundaries come out in time
		// order, and appends them to xunxianzantingList.
		GetBean gb = new GetBean();
		gb.tableName = "xunxianzanting";
		gb.beginRow = 0;
		JSONArray filterArray = new JSONArray();
		try {
			JSONObject filterJson = new JSONObject();
			filterJson.put("fieldName", "xunxian_id");
			filterJson.put("operand", xunxianjihua.id);
			filterJson.put("operator", "=");
			filterArray.put(filterJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gb.filterArray = filterArray;
		gb.sortArray = getSortArray("zanting_time");
		RequestPostHelper.getTableInfoContent(mContext, gb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("==根据巡线ID获取暂停记录dataArray-param:" + param);
				try {
					ResultBean.Result[] results = ResultBean.getResult(param);
					if (null != results) {
						if (results.length > 0) {
							ResultBean.Result result = results[0];
							Map<String, Integer> map = result.map;
							JSONArray dataArray = result.dataArray;
							if (null != dataArray) {
								if (dataArray.length() > 0) {
									for (int i = 0; i < dataArray.length(); i++) {
										JSONArray json = (JSONArray) dataArray
												.get(i);
										Xunxianzanting xunxianzanting = Xunxianzanting
												.toXunxianzanting(json, map);
										xunxianzantingList.add(xunxianzanting);
									}
								}
							}
						}
					}
					isGetZantingSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
					isGetZantingSuccess = false;
					LogUtil.doutTrack("解析巡线暂停数据失败");
					ToastUtil.showToast("解析巡线暂停数据失败");
				}
				// Counts down after parsing; the second finisher runs parseDuanluomingxi and, for
				// a started patrol, the history query.
				countDownLatch.countDown();
				if (countDownLatch.getCount() == 0) {
					ProgressDialog.clearAll();
					parseDuanluomingxi();
					if (trackApp.curXunxianStatus != 0) {
						getHistoryTrackAndDistance();
					}
				}
			}

			@Override
			public void onFailed() {
				isGetZantingSuccess = false;
				countDownLatch.countDown();
				if (countDownLatch.getCount() == 0) {
					ProgressDialog.clearAll();
				}
				LogUtil.doutTrack("获取巡线暂停数据失败");
                ToastUtil.showToast("获取巡线暂停数据失败");
			}
		});
	}

	/**
	 * 获取外勤所属台站
	 */

	private void getMyTaizhan() {
		// Ends a field trip directly when within 0.2 (strictly) of an owned station with
		// coordinates, or when no stations exist. Otherwise a remark-and-photo dialog follows the
		// last station.
		ProgressDialog.getInstance(this).show("正在获取台站数据...");
		GetBean getBean = new GetBean();
		getBean.tableName = "my_taizhan";
		getBean.beginRow = 0;
		getBean.rowCount = 100000;
		RequestPostHelper.getTableInfoContent(this, getBean,
				new ServerClient.ExcuteFinish() {

					@Override
					public void onFailed() {
						ProgressDialog.clearAll();
                        ToastUtil.showToast("获取所属台站数据失败");
						LogUtil.doutTrack("获取所属台站数据失败");
					}

					@Override
					public void onFinished(Object param) {
						LogUtil.doutTrack("我的所属台站（外勤）-dataArray-param:" + param);
						ProgressDialog.clearAll();
						try {
							ResultBean.Result[] results = ResultBean
									.getResult(param);
							if (null != results && results.length > 0) {
								ResultBean.Result result = results[0];
								Map<String, Integer> map = result.map;
								JSONArray dataArray = result.dataArray;
								if (null != dataArray && dataArray.length() > 0) {
									// 获取实际坐标
									LatLng shijiLatlng = new LatLng(
											CurrentLocation.latitude,
											CurrentLocation.longitude);
									// Stations at (0, 0) or with NaN coordinates cannot match;
									// when such a station is last, the dialog appears.
									for (int i = 0; i < dataArray
											.length(); i++) {
										JSONArray json = (JSONArray) dataArray
												.get(i);
										MyTaizhan data = MyTaizhan
												.toMyTaizhan(json, map);
										// 判断当前坐标是否为台站坐标
										if (((data.latitude == 0) && (data.longitude == 0))
												|| Double
														.isNaN(data.latitude)
												|| Double
														.isNaN(data.longitude)) {
											// 台站无经纬度
											LogUtil.doutTrack(data.name
													+ "无外勤地址");
											if (i == dataArray.length() - 1) {
												// 最后一条，弹框结束外勤
												StopWaiqinWithDialog();
											}
										} else {
											LatLng jihuaLatLng = new LatLng(
													data.latitude,
													data.longitude);
											Log.i(TAG, "===外勤jihuaLatLng="
													+ jihuaLatLng
													+ " ,shijiLatlng="
													+ shijiLatlng);
											// 计算当前位置和台站之间的距离
											double distance = BaiduViewUtil
													.getDistance(
															jihuaLatLng,
															shijiLatlng);
											if (distance < 0.2) {
												stopWaiqin(true);
												break;
											} else {
												if (i == dataArray
														.length() - 1) {
													StopWaiqinWithDialog();
												}
											}
										}

									}
								} else {
									// 无所属台站
									stopWaiqin(true);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 结束外勤弹框
	 */
	private void StopWaiqinWithDialog() {
		// photoFlag is set when the dialog opens, so the photo leads to stopWaiqin(false).
		photoFlag = FLAG_FINISH_WAIQIN;
		if (null != editDialog && editDialog.isShowing()) {
			editDialog.dismiss();
		}
		editDialog = new EditDialog(this,
				"不在指定位置结束外勤，要继续结束外勤请先填写备注并拍照上传", "拍照", "取消");
		editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
			@Override
			public void doConfirm(String extra) {
				if (!TextUtils.isEmpty(extra)) {
					photoRemark = extra;
					ChatUtil.takePhotoForCameraNew((Activity) mContext);
				} else {
                    ToastUtil.showToast("备注不能为空");
				}
			}

			@Override
			public void doCancel() {
				editDialog.dismiss();
			}
		});
		editDialog.show();
	}

	/**
	 * 结束外勤
	 */
	private void stopWaiqin(boolean isEndMatch) {
		// Updates the field-trip row. is_end_match tells the server whether the end was at a
		// station, and the photo is attached only when it was not.
		ProgressDialog.getInstance(this).show("正在上传数据...");
		SaveBean sb = new SaveBean();
		sb.tableName = "waiqin";
		sb.operate = "update";
		JSONObject json = new JSONObject();
		try {
			json.put("end_time", TimeUtil.getNowFormat());
			json.put("is_end_match", isEndMatch);
			json.put("end_desc", photoRemark);
			json.put("end_time", TimeUtil.getNowFormat());
			json.put("end_longitude", CurrentLocation.longitude);
			json.put("end_latitude", CurrentLocation.latitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.newFieldValue = json;
		JSONObject idJson = new JSONObject();
		try {
			idJson.put("id", waiqin.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.oldPrimaryKeyValue = idJson;
		if (fileId2PathMap != null && fileId2PathMap.size() > 0
				&& !isEndMatch) {
			JSONArray fileArray = new JSONArray();
			JSONObject file_json = new JSONObject();
			try {
				for (Iterator<String> iterator = fileId2PathMap.keySet()
						.iterator(); iterator.hasNext();) {
					JSONObject fileJson = new JSONObject();
					String key = iterator.next();
					String value = fileId2PathMap.get(key);
					fileJson.put("id", key);
					fileJson.put("fileName",
							new File(value).getName() + ".jpg");
					file_json.put("end_file_content", fileJson);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			fileArray.put(file_json);
			sb.fileArray = fileArray;
		}
		RequestPostHelper.saveTableContent(this, sb, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object param) {
				LogUtil.doutTrack("===结束外勤param=" + param);
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				JSONObject paramJson = (JSONObject) param;
				if (null != paramJson) {
					try {
						int errCode = paramJson
								.getInt("errCode");
						if (errCode == 0) {
							Intent sendIntent = new Intent(
									PatrolFragment.FINISH_WAIQIN_UI);
							LocalBroadcastManager
									.getInstance(StartPatrolActivity.this.mContext)
									.sendBroadcast(sendIntent);
							onBackPressed();
                            ToastUtil.showToast("已结束外勤");
						} else {
							String errMsg = paramJson
									.optString("errMsg");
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
				fileId2PathMap.clear();
				ProgressDialog.clearAll();
				LogUtil.doutTrack("结束外勤失败");
                ToastUtil.showToast("结束外勤失败");
			}
		});
	}

	/**
	 * Sums consecutive point distances within each segment, never across segments. A, B, C with
	 * gaps 0.3 and 0.4 give 0.7.
	 */
	private double getDistance() {
		double distance = 0;
		for (int i = 0; i < xunxianPointMap.size(); i++) {
			ArrayList<LatLng> points = xunxianPointMap.get(i * 2);
			if (points.size() <= 1) {
				continue;
			}
			for (int j = 0; j < points.size() - 1; j++) {
				LatLng latLng = points.get(j);
				LatLng latLng1 = points.get(j + 1);
				distance += BaiduViewUtil.getDistance(latLng, latLng1);
			}
		}
		return distance;
	}

	/**
	 * Mean of speedList, the last 10 accepted speeds; an empty list or all zeros gives 0.
	 */
	public double getCurSpeed() {
		if (speedList.size() == 0) {
			return 0;
		}
		double counts = 0;
		for (int i = 0; i < speedList.size(); i++) {
			counts += speedList.get(i);
		}
		if (counts == 0) {
			return 0;
		}
		return counts / speedList.size();
	}

	/**
	 * Elapsed seconds minus paused seconds, with an open pause counted up to now. Begin 1000, now
	 * 5000 and a pause 2000–2600 give 4000 - 600 = 3400.
	 */
	private long getTime() {
		long pauseTime = 0;
		long zantingBeginTime = 0;
		long zantingEndTime = 0;
		for (Xunxianzanting xunxianzanting : xunxianzantingList) {
			try {
				if (!TextUtils.isEmpty(xunxianzanting.zanting_time)
						&& !"null".equals(xunxianzanting.zanting_time)) {
					zantingBeginTime = format.parse(xunxianzanting.zanting_time)
							.getTime() / 1000;
				} else {
					ToastUtil.showToast("巡线暂停时间异常");
				}
				if (TextUtils.isEmpty(xunxianzanting.huifu_time)
						|| "null".equals(xunxianzanting.huifu_time)) {
					// 尚未恢复，按当前时间计算
					zantingEndTime = CommonUtil.getCurrentTime();
				} else {
					zantingEndTime = format.parse(xunxianzanting.huifu_time)
							.getTime() / 1000;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				ToastUtil.showToast("解析巡线暂停时间异常");
			}
			pauseTime += zantingEndTime - zantingBeginTime;
		}
		long time = (CommonUtil.getCurrentTime() - xunxainBeginTime) - pauseTime;
		if (time > 0) {
			return time;
		}
		return 0;
	}

	private void showParamValue() {
		disance.setText(String.format("%.2f", getDistance()) + " km");
		time.setText(TimeUtil.formatMillis(getTime() * 1000));
		// Distance over hours: 3.4 in 3400 s gives 3.6 km/h. Zero time gives Infinity or NaN,
		// shown as 0.00, and 150 or more shows "未知".
		double ave = getDistance() / (getTime() / 3600f);
		// 设置最大的平均速度
		if (Double.isInfinite(ave) || Double.isNaN(ave)) {
			speed.setText("0.00 km/h");
		} else if (ave >= 150) {
			speed.setText("未知");
		} else {
			speed.setText(String.format("%.2f", ave) + " km/h");
		}
	}

	/**
	 * Uploads the photos off the UI thread. Back on the UI thread, photoFlag chooses the save; a
	 * failed start photo leaves the screen. The return value is always false.
	 */
	private boolean sendImageAndSave() {
		ProgressDialog.getInstance(this).show("正在上传图片..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = true;
				// Cleared so addPhotoParams sends only the photos of this upload.
				fileId2PathMap.clear();
				for (String url : urlList) {
					// 压缩后的本地路径
					String path = getCompressFile(url);
					ret = sendImage(path);
					if (!ret) {
						break;
					}
				}
				urlList.clear();
				final boolean retfinal = ret;
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (retfinal) {
							LogUtil.doutTrack("图片上传成功");
							if (photoFlag == FLAG_COMPLETE) {
								LogUtil.doutTrack("上传结束巡线..");
								stopXunxianjihua();
							} else if (photoFlag == FLAG_TAKE_PHOTO) {
								LogUtil.doutTrack("上传巡线过程照片..");
								uploadXunxianPhoto();
							} else if (photoFlag == FLAG_PAUSE) {
								LogUtil.doutTrack("上传巡线暂停照片..");
								xunjianPause();
							} else if (photoFlag == FLAG_RESUME) {
								LogUtil.doutTrack("上传巡线恢复照片..");
								xunjianContinue();
							} else if (photoFlag == FLAG_NOTHING) {
								LogUtil.doutTrack("上传开始巡线..");
								startXunxianjihua();
							} else if (photoFlag == FLAG_FINISH_WAIQIN) {
								LogUtil.doutTrack("上传外勤结束巡线..");
								stopWaiqin(false);
							} else if (photoFlag == FLAG_SELFIE) {
								LogUtil.doutTrack("上传自拍图片..");
								updateXunxianExplain();
							}
						} else {
							ProgressDialog.clearAll();
                            ToastUtil.showToast("上传照片失败");
							if (photoFlag == FLAG_NOTHING) {
								onBackPressed();
							}
						}
						// Reset after every upload, so a later photo must set its flag again.
						photoFlag = FLAG_NOTHING;
					}
				});

			}
		}).start();
		return false;
	}

	/**
	 * Compresses the cached photo, deletes the uncompressed copy and returns the path in the image
	 * folder.
	 */
	private String getCompressFile(String url) {
		// 照片的缓存路径
		String filePath = FileUtil.getHttpCachePath(url);
		String fileName = FileUtil.compressFile(filePath, 4);
		FileUtil.deleteFile(filePath);
		return FileUtil.getImageFolder() + fileName;
	}

	/**
	 * Returns false when the upload gives no id, which stops the loop in sendImageAndSave.
	 */
	private boolean sendImage(String path) {
		Uri uri = Uri.fromFile(new File(path));
		String id = RequestPostHelper.uploadFile(mContext, uri);
		if (id == null) {
			return false;
		}
		fileId2PathMap.put(id, path);
		return true;
	}

	/**
	 * Required by BDLocationUtil.OnLocationListener; POI results are not used here.
	 */
	@Override
	public void onGetPoiResult(List<PoiInfo> resultList) {

	}

	/**
	 * One ascending sort entry on the named field; null if building the JSON fails.
	 */
	private JSONArray getSortArray(String name) {
		try {
			JSONArray arrSort = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("fieldName", name);
			json.put("ascendent", "true");
			arrSort.put(json);
			return arrSort;
		} catch (Exception e) {
		}
		return null;
	}

	private LocalBroadcastManager localBroadcastManager;
	LocalReceiver localReceiver;

	/**
	 * Only used to post and remove RealTimeLocRunnable; it has no messages of its own.
	 */
	static class RealTimeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * Requests the current location from trackApp and reposts itself every interval seconds while
	 * isRealTimeRunning is true.
	 */
	class RealTimeLocRunnable implements Runnable {

		private int interval = 0;

		public RealTimeLocRunnable(int interval) {
			this.interval = interval;
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}

		@Override
		public void run() {
			if ((!isRealTimeRunning) || (trackPoints == null)
					|| (mBaiduMap == null)) {
				return;
			}
			trackApp.getCurrentLocation(entityListener, trackListener);
			if (isRealTimeRunning) {
				realTimeHandler.postDelayed(this, interval * 1000);
			}
		}
	}

	/**
	 * Serializable point used for the track cache; lat, lng and color mirror one entry of a
	 * segment and its colour list.
	 */
	static class MyLatLng implements Serializable {
		public double lat;
		public double lng;
		public int color;

		public MyLatLng() {

		}

		public MyLatLng(double lng, double lat, int color) {
			this.lat = lat;
			this.lng = lng;
			this.color = color;
		}
	}

	/**
	 * START_WAIQIN_SUCCESS, the reply to startXunxianjihua's broadcast, continues the start with
	 * the user name; START_WAIQIN_FAILURE closes the screen; XUNXIAN_MENU adds items parsed from
	 * the "menuItem" array.
	 */
	private class LocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PatrolFragment.START_WAIQIN_SUCCESS.equals(action)) {
				if (nodeBean == null) {
					getXunshirenyuanName();
				} else {
					dostartXunxianjihua();
				}
			} else if (PatrolFragment.START_WAIQIN_FAILURE.equals(action)) {
				finish();
			} else if (XUNXIAN_MENU.equals(action)) {
				String functionMenu = intent.getStringExtra("menu");
				if (functionMenu == null) {
					return;
				}
				try {
					JSONObject rootJsonObject = new JSONObject(functionMenu);
					JSONArray menuArray = rootJsonObject
							.getJSONArray("menuItem");
					for (int i = 0; i < menuArray.length(); i++) {
						JSONObject json = menuArray.getJSONObject(i);
						String text = json.optString("text");
						String onClick = json.optString("onClick");
						titlePopup.addAction(new ActionItem(text, onClick));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
