/*
 * Wraps the Baidu location SDK as a lazily created singleton that processes one fix for each start
 * and then stops the client. start, startQuiet and startQuietBack check the fine-location
 * permission, reset the first-fix gate and start the client. MyLocationListener publishes that fix
 * to CurrentLocation and preferences and, when a sign request is pending, asks the server to match
 * an address before running a nearby POI search. Results reach registered OnLocationListener
 * objects through a main-looper handler: message 1 delivers currentLocation and message 2 delivers
 * currentPList. The flags isFirstLoc, isSign and isBack are shared state that the start paths set
 * before the listener reads them.
 */
package com.zaldalio.gzk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.NativeTrack;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestGetHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.service.TraceServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BDLocationUtil implements EasyPermissions.PermissionCallbacks {
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    private BDLocation currentLocation;
    private Context mContext;
    private static BDLocationUtil locationUtil;
    /**
     * A copy-on-write list makes each loop in onLocation and onGetResult walk a snapshot, so a
     * listener can add or remove itself inside its own callback without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OnLocationListener> mListenerList = new CopyOnWriteArrayList<>();
    /**
     * Lets only the first callback after a start be handled; every start path sets it back to
     * true.
     */
    private boolean isFirstLoc = true;
    /**
     * Millis of the last fix taken with address matching on; startWithCheck compares against it,
     * and the initial 0 makes the first check always start.
     */
    private long locationTime = 0;

    /**
     * Filled by poiSearchListener and handed to listeners as the same list object, so a listener
     * holding it sees it cleared and refilled by the next search.
     */
    public List<PoiInfo> currentPList = new ArrayList<>();
    public float currentRadio = 0;
    /**
     * Reset to null before each message 1, and set only when the server returns a non-empty
     * address.
     */
    public String matchAddress = "";
    /**
     * Keeps the last non-empty server datetime, so a failed request leaves the previous value.
     */
    public String serverDate = "";
    /**
     * When false, a sign fix is delivered at once, with no server request and no nearby search.
     */
    public boolean ifMatchAddress = true;
    /**
     * Set by start and startWithCheck, cleared in runCallBack once a successful fix has been
     * handled.
     */
    public boolean isSign = false;
    /**
     * Marks a background start, which suppresses failure toasts and dialog closing; cleared after
     * every callback.
     */
    public boolean isBack;
    /**
     * Stands in for currentLocation as the first POI entry and as the search centre when no fix is
     * stored.
     */
    public PoiInfo currentPoiInfo;

    /**
     * The three permission callbacks only write a trace log; none of them starts locating.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogUtil.doutTrack("BDLocationUtil->onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LogUtil.doutTrack("BDLocationUtil->onPermissionsGranted");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.doutTrack("BDLocationUtil->onRequestPermissionsResult");
    }

    /**
     * Both callbacks are invoked from mMainHandler, so they run on the main thread.
     */
    public interface OnLocationListener {
        public void onReceiveLocation(BDLocation loc);

        public void onGetPoiResult(List<PoiInfo> pInfo);
    }

    /**
     * Creates and configures the instance on first use; after destory() the next call builds a new
     * client and search object.
     */
    public static BDLocationUtil getInstance() {
        if (locationUtil == null) {
            locationUtil = new BDLocationUtil();
            locationUtil.init();
        }
        return locationUtil;
    }

    public void addLocationListener(OnLocationListener listener) {
        mListenerList.add(listener);
    }

    public void removeLocationListener(OnLocationListener listener) {
        mListenerList.remove(listener);
    }

    private BDLocationUtil() {
    }

    /**
     * Only configures the client and the POI search; nothing is located until one of the start
     * methods runs.
     */
    private void init() {
        mContext = App.gContext;
        mLocationClient = new LocationClient(mContext);     //声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // The 1000 ms scan span would keep producing fixes, but the listener stops the client
        // after the first one it handles.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(true);
        option.setEnableSimulateGps(false);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        mLocationClient.setLocOption(option);

        // Nearby and city searches both report through poiSearchListener.
        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(poiSearchListener);
    }

    /**
     * Shows the locating dialog and marks a sign request; without permission it asks only when the
     * context is an Activity, otherwise nothing happens.
     */
    public void start(Context context) {
        checkPermForStart(context);
    }

    /**
     * Shows no dialog and requests no permission; isSign is left as it is, so listeners hear of
     * this fix only if an earlier call set it.
     */
    public void startQuiet(Activity activity){
        checkPermForStartQuiet(activity);
    }

    /**
     * Uses the stored context and sets isBack, so failures stay silent.
     */
    public void startQuietBack(){
        checkPermForStartQuietBack();
    }

    @AfterPermissionGranted(101)
    private void checkPermForStart(Context context) {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(context, perms)) {
            BDLocationUtil.getInstance().isSign = true;
            // The dialog is closed by the listener's failure branches, by matchAddress or by
            // poiSearchListener.
            ProgressDialog.getInstance(mContext).show(mContext.getString(R.string.locating));
            isFirstLoc = true;
            mLocationClient.start();
        } else {
            // A permission request needs an Activity; for any other context there is neither a
            // request nor a fix.
            if (context instanceof Activity) {
                EasyPermissions.requestPermissions((Activity) context, "请授予APP定位权限以获取当前位置信息"
                        , 101, perms);
            }
        }
    }


    @AfterPermissionGranted(101)
    private void checkPermForStartQuiet(Activity activity) {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            isFirstLoc = true;
            mLocationClient.start();
        }
    }

    @AfterPermissionGranted(101)
    private void checkPermForStartQuietBack(){
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            isBack = true;
            isFirstLoc = true;
            mLocationClient.start();
        }
    }

    /**
     * Sets isSign even when it returns false, so the next fix from any start path runs the sign
     * flow. Example: a fix 3 minutes ago gives 180000, which is not above 300000, so it returns
     * false; after 6 minutes it starts and returns true.
     */
    public boolean startWithCheck(Context context) {
        BDLocationUtil.getInstance().isSign = true;
        if ((System.currentTimeMillis() - locationTime) > 5 * 60 * 1000) {
            start(context);
            return true;
        }
        return false;
    }

    /**
     * Stops the client, destroys the search, drops pending handler messages and clears the
     * singleton so getInstance rebuilds everything.
     */
    public static void destory() {
        if (locationUtil != null) {
            if (locationUtil.mLocationClient != null) {
                locationUtil.mLocationClient.stop();
                locationUtil.mLocationClient.unRegisterLocationListener(locationUtil.mMyLocationListener);
            }
            if (locationUtil.poiSearch != null) {
                locationUtil.poiSearch.destroy();
            }
            if (locationUtil.mMainHandler != null) {
                locationUtil.mMainHandler.removeCallbacksAndMessages(null);
            }
            locationUtil = null;
        }
    }

    private void onLocation(BDLocation location) {
        for (OnLocationListener listener : mListenerList) {
            listener.onReceiveLocation(location);
        }
    }

    private void onGetResult(List<PoiInfo> pInfo) {
        for (OnLocationListener listener : mListenerList) {
            listener.onGetPoiResult(pInfo);
        }
    }

    /**
     * Each call starts a new thread; searchNeayBy is synchronized, so overlapping requests are
     * sent one at a time, and results arrive through poiSearchListener.
     */
    private void searchNeayByBD(final double latitude, final double longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchNeayBy(latitude, longitude);
            }
        }).start();
    }

    /**
     * Searches within 1000 m, nearest first, 30 per page; an exception here is swallowed, and then
     * no message 2 reaches the listeners.
     */
    public synchronized void searchNeayBy(double latitude, double longitude) {
        try {
            PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
            nearbySearchOption.keyword("写字楼");
            nearbySearchOption.sortType(PoiSortType.distance_from_near_to_far);
            LatLng latLng = new LatLng(latitude, longitude);
            nearbySearchOption.location(latLng);
            nearbySearchOption.radius(1000);
            nearbySearchOption.pageCapacity(30);
            poiSearch.searchNearby(nearbySearchOption);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a pseudo-POI for the fix itself; when the SDK gave no address, the coordinates go
     * into the address text, e.g. 31.2 and 121.5 produce text ending in "(31.2,121.5)".
     */
    public static PoiInfo getCurrentInfo(BDLocation location) {
        PoiInfo currentInfo = new PoiInfo();
        currentInfo.name = "当前地址";
        String address = location.getAddrStr();
        if (TextUtils.isEmpty(address)) {
            address = "当前地址经纬度(" + location.getLatitude() + "," + location.getLongitude() + ")";
        }
        currentInfo.address = address;
        currentInfo.location = new LatLng(location.getLatitude(), location.getLongitude());
        return currentInfo;
    }


    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // The client keeps running and isFirstLoc stays true, so the next callback is still
            // handled.
            if (location == null) {
                ProgressDialog.getInstance(mContext).cancel();
                isBack = false;
                return;
            }
            // Any callbacks from the scan that arrive before the stop takes effect are ignored
            // here.
            if (isFirstLoc) {
                isFirstLoc = false;
                try {
                    int errorCode = location.getLocType();
                    // GPS, network and offline fixes count as success; network exceptions, server
                    // or criteria errors and every other type count as failure.
                    if (errorCode == BDLocation.TypeGpsLocation) {
                        runCallBack(location);
                    } else if (errorCode == BDLocation.TypeNetWorkLocation
                            || errorCode == BDLocation.TypeOffLineLocation) {
                        runCallBack(location);
                    } else if (errorCode == BDLocation.TypeNetWorkException) {
                        // Failure is reported and the dialog closed only for foreground starts.
                        if (!isBack) {
                            ToastUtil.showToast("网络问题，定位失败");
                            ProgressDialog.getInstance(mContext).cancel();
                        }
                    } else if (errorCode == BDLocation.TypeServerError ||
                            errorCode == BDLocation.TypeCriteriaException) {
                        if (!isBack) {
                            ToastUtil.showToast("定位失败, 请检查应用定位权限是否开启");
                            ProgressDialog.getInstance(mContext).cancel();
                        }
                    } else {
                        if (!isBack) {
                            ToastUtil.showToast("定位失败, 请检查应用定位权限是否开启");
                            ProgressDialog.getInstance(mContext).cancel();
                        }
                    }
                } catch (Exception ignored) {
                    ProgressDialog.getInstance(mContext).cancel();
                } finally {
                    // Stopping in finally means each start yields at most one handled fix,
                    // whatever the outcome.
                    mLocationClient.stop();
                    isBack = false;
                }
            }
            // Cleared on every callback, including ones ignored by the gate.
            isBack = false;
        }


        /**
         * Writes locTime in seconds, adds a track point when the trace list exists, and saves the
         * coordinates that initBaiduMap later reads.
         */
        private void runCallBack(BDLocation location) {
            CurrentLocation.locTime = System.currentTimeMillis() / 1000;
            CurrentLocation.latitude = location.getLatitude();
            CurrentLocation.longitude = location.getLongitude();

            if(TraceServiceImpl.nativeTrackList != null){
                NativeTrack tr = new NativeTrack();
                tr.setValue(CurrentLocation.locTime, location.getLongitude(), location.getLatitude(), location.getRadius());
                TraceServiceImpl.nativeTrackList.add(tr);
            }

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            Prefutil.setlatlng(mContext, latLng);
            currentLocation = location;
            // Only sign requests notify listeners; a quiet fix without isSign updates shared state
            // but sends no message.
            if (isSign) {
                // With matching on, the dialog stays open and the chain runs matchAddress, then
                // message 1, then the nearby search, then message 2.
                if (ifMatchAddress) {
                    currentRadio = location.getRadius();
                    locationTime = System.currentTimeMillis();
                    currentPoiInfo = getCurrentInfo(location);
                    matchAddress(currentLocation.getLatitude(), currentLocation.getLongitude(), currentRadio);
                } else {
                    ProgressDialog.getInstance(mContext).cancel();
                    matchAddress = null;
                    mMainHandler.sendEmptyMessage(1);
                }
                isSign = false;
            }
        }
    }


    private PoiSearch poiSearch;

    private OnGetPoiSearchResultListener poiSearchListener = new OnGetPoiSearchResultListener() {
        @Override
        public void onGetPoiResult(PoiResult result) {
            // Every result, success or not, closes all progress dialogs.
            ProgressDialog.clearAll();
            // Not-found and other errors empty the list but still send message 2, so each SDK
            // result reaches listeners, possibly as an empty list.
            if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                currentPList.clear();
                mMainHandler.sendEmptyMessage(2);
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                currentPList.clear();
                // The fix itself goes first, then the SDK's POIs; 30 POIs found give 31 entries.
                if (currentLocation != null) {
                    currentPList.add(getCurrentInfo(currentLocation));
                } else if (currentPoiInfo != null) {
                    currentPList.add(currentPoiInfo);
                }
                List<PoiInfo> pList = result.getAllPoi();
                currentPList.addAll(pList);

                mMainHandler.sendEmptyMessage(2);
            } else {
                currentPList.clear();
                mMainHandler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
            // Shows the POI's name and address, or a not-found toast on error.
            if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                ToastUtil.showToast("抱歉，未找到结果");
            } else {
                ToastUtil.showToast(result.getName() + ": " + result.getAddress());
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

        }
    };


    /**
     * Only closes progress dialogs; the location client and searches keep running.
     */
    public void cancel() {
        ProgressDialog.clearAll();
    }

    /**
     * Posting to the main looper makes listener callbacks run on the UI thread, even though the
     * nearby search is started from a worker thread.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onLocation(currentLocation);
                    break;
                case 2:
                    onGetResult(currentPList);
                    break;
            }
        }
    };

    /**
     * If there is no root URL, nothing is requested; the dialog closes and message 1 is sent with
     * matchAddress null.
     */
    private void matchAddress(double latitude, double longitude, float radius) {
        // The request sends user id, current cid, coordinates and accuracy radius, with
        // ifQianDao=false.
        int userid = GInfo.getInstance().uid;
        int oacid = GInfo.getInstance().currentOACid;
        String urlAPI = GInfo.getInstance().getRootUrl();
        if (urlAPI == null) {
            ProgressDialog.getInstance(mContext).cancel();
            matchAddress = null;
            mMainHandler.sendEmptyMessage(1);
            return;
        }
        String url = "";
        try {
            url = urlAPI + "/qiandao?user_id=" + userid + "&cid=" + oacid
                    + "&latitude=" + latitude + "&longitude=" + longitude + "&accuracy=" + radius
                        + "&ifQianDao=false";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success and failure both close the dialog, send message 1 and then start the nearby
        // search, so listeners get onReceiveLocation before onGetPoiResult.
        RequestGetHelper.processRequestWithGet(App.gContext, url, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object result) {
                ProgressDialog.getInstance(mContext).cancel();
                // Reset before parsing, so an unsuccessful or unreadable reply leaves null.
                matchAddress = null;
                JSONObject jsObject = (JSONObject) result;
                if (jsObject != null) {
                    try {
                        // getBoolean and getString throw on a missing key, and the empty catch
                        // keeps what was already set; a successful reply with an address but no
                        // datetime keeps the address.
                        if (jsObject.getBoolean("success")) {
                            String address = jsObject.getString("address");
                            if (!TextUtils.isEmpty(address)) {
                                matchAddress = address;
                            }
                        }
                        String serverData = jsObject.getString("datetime");
                        if (!TextUtils.isEmpty(serverData)) {
                            serverDate = serverData;
                        }
                    } catch (Exception e) {
                    }
                }
                mMainHandler.sendEmptyMessage(1);
                // currentLocation was set in runCallBack before this request went out.
                searchNeayByBD(currentLocation.getLatitude(), currentLocation.getLongitude());
            }

            @Override
            public void onFailed() {
                ProgressDialog.getInstance(mContext).cancel();
                matchAddress = null;
                mMainHandler.sendEmptyMessage(1);
                searchNeayByBD(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        });
    }

    /**
     * Searches again around the last fix, else around currentPoiInfo; with neither, nothing
     * happens.
     */
    public void searchNearByBD() {
        if (currentLocation != null) {
            searchNeayByBD(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else if (currentPoiInfo != null) {
            searchNeayByBD(currentPoiInfo.location.latitude, currentPoiInfo.location.longitude);
        }
    }

    //搜索城市内的POI
    public void searchInCity(Context context, String city, String subject) {
        // Results come through poiSearchListener, so the list still begins with the current fix
        // when one exists and goes out as message 2.
        try {
            PoiCitySearchOption nearbySearchOption = new PoiCitySearchOption();
            nearbySearchOption.city(city);
            nearbySearchOption.keyword(subject);
            nearbySearchOption.pageCapacity(30);
            poiSearch.searchInCity(nearbySearchOption);
        } catch (Exception e) {

        }
    }

    /**
     * Centres the map on the last saved coordinates at zoom 16 and places the my-location marker
     * there; setMapStatus jumps, then animateMapStatus animates to the same status.
     */
    public static void initBaiduMap(Context context, BaiduMap baiduMap) {
        LatLng latLng = Prefutil.getlatlng(context);
        MyLocationData locData = new MyLocationData.Builder().latitude(latLng.latitude)
                .longitude(latLng.longitude).build();
        baiduMap.setMyLocationData(locData);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLng, 16);
        baiduMap.setMapStatus(u);
        baiduMap.animateMapStatus(u);
    }
}
