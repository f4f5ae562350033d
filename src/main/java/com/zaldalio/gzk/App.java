/*
 * Holds process-wide state for the patrol module, both in static lists and in instance fields. On
 * creation it runs the helpers every screen relies on (density, toasts, the lock, the keep-alive
 * service) and installs a lifecycle hook that keeps activityStack current. Track calls go through
 * one LBSTraceClient and one Trace per user. initBaiduTrack must run before getCurrentLocation,
 * which otherwise returns without calling either listener. Every request built here or passed
 * through initRequest gets the fixed service id and a tag from an atomic counter that rises by one
 * per request.
 */
package com.zaldalio.gzk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.BaseRequest;
import com.baidu.trace.model.ProcessOption;
import com.xdandroid.hellodaemon.DaemonEnv;
import com.zaldalio.gzk.bean.Daqu;
import com.zaldalio.gzk.bean.Duanluo;
import com.zaldalio.gzk.bean.Duanluomingxi;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Zhongjiduan;
import com.zaldalio.gzk.lock.LockApp;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;

import android.apps.ImageApp;

/**
 * The application: global state of the patrol (track) module and the initialisers every screen relies on.
 */
public class App extends Application {

	/** Service id of the track service. */
	public static final long TRACE_SERVICE_ID = 1;

	/**
	 * Set to the application itself in onCreate, so it is null before then and stays valid for the
	 * whole process.
	 */
	public static Context gContext;
	public static List<Daqu> DaquList = new ArrayList<Daqu>();
	public static List<Zhongjiduan> ZhongjiduanList = new ArrayList<Zhongjiduan>();
	public static List<Duanluo> DuanluoList = new ArrayList<Duanluo>();
	/** Relay segment id -> its base segments. */
	public static Map<Integer, List<Duanluo>> duanluoMap = new HashMap<Integer, List<Duanluo>>();
	/** The last positions, one a minute, for the stay check. */
	public static List<LatLng> recentLatLangList = new LinkedList<LatLng>();
	public static LatLng halfHourBeforeLatLang;
	public static boolean isOnXunxianActivity;
	/** Activities alive, the one created last on top. */
	public static Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Private preferences file "track_conf", opened once in onCreate.
	 */
	public SharedPreferences trackConf;
	public LBSTraceClient mTraceClient;
	public Trace mTrace;
	/**
	 * getCurrentLocation uses the latest track point only when this flag and isGatherStarted are
	 * both true and the network is up.
	 */
	public boolean isTraceStarted;
	public boolean isGatherStarted;
	public boolean isRegisterReceiver;
	/** 0 no patrol, 1 running, 2 paused. */
	public int curXunxianStatus;
	public int curDingshouStatus;
	public List<Xunxianjihua> xunxianList = new ArrayList<Xunxianjihua>();
	public List<Xunxianjihua> xunxianPlanList = new ArrayList<Xunxianjihua>();
	public Xunxianjihua curXunxian;
	public Duanluomingxi curDuanluomingxi;
	public List<String> curRemindedPoints = new ArrayList<String>();

	/**
	 * Starts at 0, so the first tag is 1. incrementAndGet is atomic, so callers on different
	 * threads never get the same tag, until the value wraps past Integer.MAX_VALUE into negatives.
	 */
	private final AtomicInteger mSequenceGenerator = new AtomicInteger();

	@Override
	public void onCreate() {
		super.onCreate();
		gContext = this;
		trackConf = getSharedPreferences("track_conf", MODE_PRIVATE);
		DisplayUtil.initDensity(this);
		ImageApp.initDensity(this);
		ToastUtil.setApplicationContext(this);
		LockApp.init(this);
		DaemonEnv.initialize(this, TraceServiceImpl.class, null);
		// Push on create and remove on destroy. Stack.remove(Object) drops the matching entry
		// wherever it sits, so activities destroyed out of order still leave the stack. The top is
		// always the most recently created activity that is still alive.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activityStack.push(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activityStack.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** Whether this build carries the patrol (track) module: the manifest's CONTAINS_TRACK meta-data. */
	public boolean isContainsTrack() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, and getBoolean gives false
			// when the key is absent or not a boolean, so both cases read as no track module.
			return info.metaData != null && info.metaData.getBoolean("CONTAINS_TRACK");
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Binds the track service to the user's entity. */
	public void initBaiduTrack(int uid) {
		// The client is created once and never replaced, even when the user changes.
		if (mTraceClient == null) {
			mTraceClient = new LBSTraceClient(getApplicationContext());
		}
		// The Trace is rebuilt only when the entity name differs from the uid's decimal text. For
		// example, uid 42 followed by 42 keeps the same Trace, while 43 replaces it.
		if (mTrace == null || !mTrace.getEntityName().equals(String.valueOf(uid))) {
			mTrace = new Trace(TRACE_SERVICE_ID, String.valueOf(uid));
		}
	}

	public boolean isNetworkAvailable() {
		return SystemUtility.isNetWorking(this);
	}

	/**
	 * The current position: the latest denoised track point while the track is gathered and the network is up,
	 * otherwise a real-time fix.
	 */
	public void getCurrentLocation(OnEntityListener entityListener, OnTrackListener trackListener) {
		// Before initBaiduTrack has run, neither listener is ever called.
		if (mTraceClient == null || mTrace == null) {
			return;
		}
		// Only one of the two listeners is called, depending on this branch, so callers must
		// handle both kinds of result.
		if (isNetworkAvailable() && isTraceStarted && isGatherStarted) {
			LatestPointRequest request = new LatestPointRequest(getTag(), TRACE_SERVICE_ID, mTrace.getEntityName());
			ProcessOption processOption = new ProcessOption();
			processOption.setNeedDenoise(true);
			processOption.setRadiusThreshold(100);
			request.setProcessOption(processOption);
			mTraceClient.queryLatestPoint(request, trackListener);
		} else {
			mTraceClient.queryRealTimeLoc(new LocRequest(TRACE_SERVICE_ID), entityListener);
		}
	}

	/**
	 * Stamps a request built elsewhere with a fresh tag and the service id; call it before sending
	 * the request.
	 */
	public void initRequest(BaseRequest request) {
		request.setTag(getTag());
		request.setServiceId(TRACE_SERVICE_ID);
	}

	private int getTag() {
		return mSequenceGenerator.incrementAndGet();
	}
}
