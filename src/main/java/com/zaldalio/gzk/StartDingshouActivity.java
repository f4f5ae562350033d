/*
 * Shows a map for one watch task passed in the intent, marks its hazard location, and opens or
 * resumes a server-side watch record that the user later closes with a remark. onCreate reads the
 * task and builds the header and map. It then requests the hazard row, and the hazard's
 * coordinates feed ShwoMarkerIamges, which downloads a rating icon off the UI thread and hands it
 * to drawPointMarker. Depending on the task status, startDingshou inserts a new record or
 * getDingshouDetail finds the open one; both store its id in curDingshouId, which stopDingshou and
 * the report entry depend on. Outcomes are written back into the App's cached plan list and
 * curDingshouStatus, and map type and feature switches live in trackConf preferences.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.Dingshou;
import com.zaldalio.gzk.bean.Dingshourenwu;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Yinhuan;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.EditDialog;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BaiduBitmapUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.CommonUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.MapUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.TitlePopup;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles header and complete-button clicks through onClick, and popup menu choices through
 * onItemClick.
 */
public class StartDingshouActivity extends BaseActivity implements View.OnClickListener, TitlePopup.OnItemOnClickListener {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private App trackApp = null;
    private MapUtil mapUtil = null;
    /**
     * Preference key read by initHead and initView and written by onItemClick; true, which is also
     * the default when unset, means the normal map is shown.
     */
    public static final String IS_SHOW_NORMA_MAP_START_DINGSHOU = "is_show_normal_map_start_dingshou";
    /**
     * These titles are both the popup labels and the keys onItemClick compares against, so
     * changing a string changes which branch runs.
     */
    private static final String SHOW_NORMA_MAP = "显示普通地图";//显示普通地图或卫星地图
    private static final String SHOW_SATELLITE_MAP ="显示卫星地图";
    private static final String REPORT_DINGSHOU_STATE = "上报盯守情况";
    /**
     * Server id of the open watch record, set from the insert response in startDingshou or from
     * the lookup in getDingshouDetail; it stays 0 until one of those responses arrives, and
     * stopDingshou and the report entry send it as is.
     */
    int curDingshouId;

    private ImageView mRightBtn;    //头部右侧按钮
    private TextView complete;
    private TitlePopup titlePopup;
    double latitude ;
    double longitude ;
    Dingshourenwu dingshourenwu = null;
    String[] ratings = {"一般", "中等", "重大"};
    /**
     * Relative icon paths, indexed in step with ratings; ShwoMarkerIamges prefixes them with the
     * server root URL before downloading.
     */
    String[] markerPaths = {"/common/images/map/warn_blue64.png","/common/images/map/warn_yellow64.png","/common/images/map/warn_red64.png"};
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.doutTrack( "===进入开始盯守界面");
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_start_dingshou);
        // The task must be in the intent, because initView's later calls, getYinhuan and the
        // status check below all read its fields directly and a missing extra ends in a
        // NullPointerException.
        dingshourenwu = (Dingshourenwu) getIntent().getSerializableExtra("dingshourenwu");
        initView();
        // The hazard request is sent whatever the task status, so the marker appears both for a
        // new watch and for a resumed one.
        getYinhuan();
        // "not_start" creates a new record and "doing" looks up the existing open one; these are
        // the same status strings that startDingshou and stopDingshou write back into the cached
        // plan list.
        if ("not_start".equals(dingshourenwu.renwuzhuangtai)) {
            startDingshou();
        }else if("doing".equals(dingshourenwu.renwuzhuangtai)) {
            getDingshouDetail();
        }
    }


    private void initView() {
        // initHead has to run before the preference check below, because that is where trackApp is
        // assigned.
        initHead();

        complete = (TextView) findViewById(R.id.complete);
        complete.setOnClickListener(this);

        initMap();
        // The popup built in initHead offers the opposite type from the one chosen here, and both
        // read the same key with the same default, so they stay consistent.
        if(trackApp.trackConf.getBoolean(IS_SHOW_NORMA_MAP_START_DINGSHOU, true)) {
            //显示普通地图
            this.mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        } else {
            //显示卫星地图
            this.mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        }
    }

    private void initMap() {
        mMapView = (MapView) findViewById(R.id.mapView);
        // Paired with BaiduBitmapUtil.clear in onDestroy.
        BaiduBitmapUtil.init();
        mBaiduMap = mMapView.getMap();
        mapUtil = new MapUtil();
        mapUtil.init(mMapView);
        //移动到自身的位置
        if(!CommonUtil.isZeroPoint(CurrentLocation.latitude, CurrentLocation.longitude)) {
            LatLng latLng = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
            mapUtil.updateStatus(latLng, true);
        }
        // The listener only acts on markers whose extra bundle carries the isYinhuan flag that
        // drawPointMarker sets, and it returns false on every path.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker) {
                Bundle bundle = marker.getExtraInfo();
                if(bundle == null) {
                    return false;
                }
                boolean isYinhuan = bundle.getBoolean("isYinhuan", false);
                if(!isYinhuan) {
                    return false;
                }
                // The same advanced-features switch also gates the report entry in onItemClick.
                boolean isAdvanced = trackApp.trackConf.getBoolean("is_show_advanced",false);
                if(!isAdvanced) {
                    ToastUtil.showToast("显示高级功能后才可以查看隐患详情");
                    return false;
                }
                JSONObject param = new JSONObject();
                try {
                    // Only one hazard marker is drawn, because getYinhuan stops at the first row,
                    // so the task's yinhuan_id identifies the tapped marker.
                    param.put("yinhuan_id",dingshourenwu.yinhuan_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BrowserWindow.getInstance().openYinhuanDetail(param);
                return false;
            }
        });
    }

    /**
     * 管理生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        // MapUtil wraps the map view, so the map lifecycle is forwarded through it.
        mapUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapUtil.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.doutTrack( "===退出盯守界面");
        BaiduBitmapUtil.clear();
    }

    private void initHead() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("盯守中");
        findViewById(R.id.back).setOnClickListener(this);
        //头部右侧按钮
        mRightBtn = (ImageView) findViewById(R.id.right);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setImageResource(R.drawable.add_selector);
        findViewById(R.id.rightLayout).setOnClickListener(this);
        // 弹出选项框
        titlePopup = new TitlePopup(this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titlePopup.setItemOnClickListener(this);
        // Assigned here rather than in onCreate, so everything that reads trackApp has to run
        // after initHead.
        trackApp = (App)getApplicationContext();
        if(trackApp.trackConf.getBoolean(IS_SHOW_NORMA_MAP_START_DINGSHOU, true)) {
            titlePopup.addAction(new ActionItem(SHOW_SATELLITE_MAP, null));
        } else {
            titlePopup.addAction(new ActionItem(SHOW_NORMA_MAP, null));
        }
        titlePopup.addAction(new ActionItem(REPORT_DINGSHOU_STATE, null));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rightLayout:
                titlePopup.show(mRightBtn);
                break;
            case R.id.complete:
                // The remark is required before a record can be closed. An empty text or one of
                // 200 or more characters only shows a toast and leaves the dialog open, so 199
                // characters is the longest accepted; for example, a 200-character remark is
                // rejected.
                final EditDialog editDialog = new EditDialog(mContext, "请填写盯守备注", "确定", "取消");
                editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm(String strEdtext) {
                        if(TextUtils.isEmpty(strEdtext)) {
                            ToastUtil.showToast("备注不能为空");
                        }else if(strEdtext.length() >= 200) {
                            ToastUtil.showToast("备注长度不能超过200字");
                        }else {
                            // The dialog is dismissed as soon as the request is sent, and the
                            // result is reported later through stopDingshou's callback.
                            stopDingshou(strEdtext);
                            editDialog.dismiss();
                        }
                    }
                    @Override
                    public void doCancel() {
                        editDialog.dismiss();
                    }
                });
                editDialog.show();
                break;
        }
    }

    //开始盯守
    private void startDingshou() {
        ProgressDialog.getInstance(mContext).show("正在上传数据...");
        SaveBean saveBean = new SaveBean();
        saveBean.tableName = "dingshou";
        // Inserts a dingshou row holding the task, user, start time and current position; the
        // server's reply carries the new primary key that later identifies this record.
        saveBean.operate = "insert";
        JSONObject newFieldValue = new JSONObject();
        try {
            newFieldValue.put("yinhuan_id", dingshourenwu.yinhuan_id);
            newFieldValue.put("dingshourenwu_id", dingshourenwu.id);
            newFieldValue.put("user_id", GInfo.getInstance().uid);
            newFieldValue.put("kaishishijian", TimeUtil.getNowFormat());
            newFieldValue.put("begin_longitude", CurrentLocation.longitude);
            newFieldValue.put("begin_latitude", CurrentLocation.latitude);
        } catch (Exception e) {
            // The insert is still sent when a field fails to serialize, just without that field.
            e.printStackTrace();
            LogUtil.doutTrack("===" + e.getMessage());
        }
        saveBean.newFieldValue = newFieldValue;

        RequestPostHelper.saveTableContent(mContext, saveBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object obj) {
                LogUtil.doutTrack("===开始盯守param="+obj);
                ProgressDialog.clearAll();
                JSONObject param = (JSONObject) obj;
                if(param != null) {
                    try {
                        int errCode = param.getInt("errCode");
                        // A non-zero errCode means no record exists to close, so the screen is
                        // left after showing the server message or a fallback text.
                        if(errCode != 0) {
                            String reason = param.optString("errMsg");
                            if(!TextUtils.isEmpty(reason)) {
                                ToastUtil.showToast(reason);
                            }else {
                                ToastUtil.showToast("开始盯守任务失败" + reason);
                            }
                            onBackPressed();
                        }else {
                            // When the reply has no newPrimaryKeyValue, curDingshouId stays 0 and
                            // no success toast appears.
                            JSONObject newPrimaryKeyValue = param.optJSONObject("newPrimaryKeyValue");
                            if(newPrimaryKeyValue != null) {
                                curDingshouId = newPrimaryKeyValue.optInt("id");
                                ToastUtil.showToast("开始盯守任务成功");

                                //修改巡线中的对应的本地值
                                for(Xunxianjihua xunxianjihua : trackApp.xunxianList) {
                                    if(xunxianjihua.dingshourenwu != null &&
                                            xunxianjihua.dingshourenwu.id == dingshourenwu.id) {
                                        xunxianjihua.dingshourenwu.renwuzhuangtai = "doing";
                                        //盯守状态,1盯守中,2盯守结束
                                        trackApp.curDingshouStatus = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // getInt throws when errCode is missing or not numeric, so a malformed
                        // reply also ends here and leaves the screen.
                        e.printStackTrace();
                        onBackPressed();
                        ToastUtil.showToast("解析开始盯守任务返回数据失败");
                        LogUtil.doutTrack( "解析开始盯守任务返回数据失败");
                    }
                }
            }
            @Override
            public void onFailed() {
                onBackPressed();
                ProgressDialog.clearAll();
                LogUtil.doutTrack("开始盯守任务失败");
                ToastUtil.showToast("开始盯守任务失败");
            }
        });
    }

    //获取隐患,dingshourenwu对应的隐患,主要是为获取隐患位置.
    private void getYinhuan() {
        ProgressDialog.getInstance(mContext).show("正在获取数据...");
        GetBean param = new GetBean();
        param.tableName = "my_yinhuan";
        // Filters the hazard table on id equal to the task's yinhuan_id, starting from the first
        // row.
        param.beginRow = 0;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fieldName",	"id");
            jsonObject.put("operand", dingshourenwu.yinhuan_id);
            jsonObject.put("operator", "=");
            filterArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        param.filterArray = filterArray;
        RequestPostHelper.getTableInfoContent(mContext, param, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object obj) {
                LogUtil.doutTrack("==根据隐患ID获取隐患详情dataArray-param:" + obj);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(obj);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> map = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            // The loop breaks after the first row, so at most one marker is
                            // requested per call even if several rows come back.
                            for (int i = 0; i < dataArray.length(); i++) {
                                Yinhuan yinhuan = Yinhuan.toYinhuan((JSONArray) dataArray.get(i), map);
                                LatLng latLng = new LatLng(yinhuan.latitude, yinhuan.longitude);
                                ShwoMarkerIamges(latLng);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.doutTrack( "解析盯守记录失败");
                    ToastUtil.showToast("解析盯守记录失败");
                }
                // The progress dialog is cleared on success and on parse failure alike, because
                // this line sits outside the try block.
                ProgressDialog.clearAll();
            }
            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("获取盯守记录失败");
                ToastUtil.showToast("获取盯守记录失败");
            }
        });
    }

    //获取当前未结束的盯守记录ID
    private void getDingshouDetail() {
        ProgressDialog.getInstance(mContext).show("正在获取数据...");
        GetBean param = new GetBean();
        param.tableName = "dingshou";
        param.beginRow = 0;
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            // Three filters select this hazard, the current user and rows with no end time;
            // getSortArray orders them by start time descending, so the newest open record comes
            // first.
            jsonObject.put("fieldName",	"yinhuan_id");
            jsonObject.put("operand", dingshourenwu.yinhuan_id);
            jsonObject.put("operator", "=");
            filterArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("fieldName",	"user_id");
            jsonObject.put("operand", GInfo.getInstance().uid);
            jsonObject.put("operator", "=");
            filterArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("fieldName",	"jieshushijian");
            jsonObject.put("operand", null);
            jsonObject.put("operator", "=");
            filterArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        param.filterArray = filterArray;
        param.sortArray = getSortArray("kaishishijian");
        RequestPostHelper.getTableInfoContent(mContext, param, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object obj) {
                LogUtil.doutTrack("==根据隐患ID获取盯守记录dataArray-param:" + obj);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(obj);
                    if (results != null && results.length > 0) {
                        Map<String, Integer> map = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                Dingshou dingshou = Dingshou.toDingshou((JSONArray) dataArray.get(i), map);
                                //本地最新的记录是未结束,即正在盯守的盯守ID
                                if(TextUtils.isEmpty(dingshou.jieshushijian)) {
                                    curDingshouId = dingshou.id;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.doutTrack( "解析盯守记录失败");
                    ToastUtil.showToast("解析盯守记录失败");
                }
                ProgressDialog.clearAll();
            }
            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                LogUtil.doutTrack("获取盯守记录失败");
                ToastUtil.showToast("获取盯守记录失败");
            }
        });
    }

    /**
     * Builds a one-entry sort list on the given field, sending "ascendent" as the string "false"
     * for descending order, and returns null if building the JSON throws.
     */
    private JSONArray getSortArray(String sortFieldName) {
        try {
            JSONArray sortArray = new JSONArray();
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("fieldName", sortFieldName);
            jsonObject2.put("ascendent", "false");
            sortArray.put(jsonObject2);
            return sortArray;
        } catch (Exception e) {
            return null;
        }
    }

    //结束盯守
    private void stopDingshou(String submitContent) {
        ProgressDialog.getInstance(mContext).show("正在上传数据...");
        SaveBean saveBean = new SaveBean();
        saveBean.tableName = "dingshou";
        // Updates the record selected by oldPrimaryKeyValue, filling in the end time, end position
        // and the user's remark.
        saveBean.operate = "update";
        JSONObject newFieldValue = new JSONObject();
        try {
            newFieldValue.put("jieshushijian", TimeUtil.getNowFormat());
            newFieldValue.put("end_longitude", CurrentLocation.longitude);
            newFieldValue.put("end_latitude", CurrentLocation.latitude);
            newFieldValue.put("dingshoubeizhu", submitContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveBean.newFieldValue = newFieldValue;

        JSONObject oldPrimaryKeyValue = new JSONObject();
        try {
            oldPrimaryKeyValue.put("id", curDingshouId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveBean.oldPrimaryKeyValue = oldPrimaryKeyValue;

        RequestPostHelper.saveTableContent(mContext, saveBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object obj) {
                ProgressDialog.clearAll();
                JSONObject param = (JSONObject) obj;
                LogUtil.doutTrack("===结束盯守param="+obj);
                if(param != null) {
                    try {
                        int errCode = param.getInt("errCode");
                        // On success the cached task is marked "finish" and curDingshouStatus
                        // becomes 2 before leaving; on failure the screen stays open so the user
                        // can submit again.
                        if(errCode == 0) {
                            ToastUtil.showToast("结束盯守成功");
                            //修改巡线中的对应的本地值
                            for(Xunxianjihua xunxianjihua : trackApp.xunxianList) {
                                if(xunxianjihua.dingshourenwu != null &&
                                        xunxianjihua.dingshourenwu.id == dingshourenwu.id) {
                                    xunxianjihua.dingshourenwu.renwuzhuangtai = "finish";
                                    //盯守状态,1盯守中,2盯守结束
                                    trackApp.curDingshouStatus = 2;
                                    break;
                                }
                            }
                            onBackPressed();
                        }else {
                            String reason = param.optString("errMsg");
                            if(!TextUtils.isEmpty(reason)) {
                                ToastUtil.showToast(reason);
                            }else {
                                ToastUtil.showToast("结束盯守失败");
                                LogUtil.doutTrack("结束盯守失败");
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors are only printed here, because the progress dialog was
                        // already cleared at the top of the callback.
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                ToastUtil.showToast("结束盯守失败");
                LogUtil.doutTrack("结束盯守失败");
            }
        });
    }

    /**
     * 画marker
     */
    private void drawPointMarker(LatLng ll, String imgPath) {

        // fromPath loads the icon from the local file that ShwoMarkerIamges downloaded; if it
        // cannot be loaded, no marker is drawn.
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromPath(imgPath);

        if (bitmap == null)
            return;

        // An anchor of 0.5, 0.5 centres the icon on the hazard point instead of placing its corner
        // there.
        OverlayOptions option = new MarkerOptions().position(ll).anchor(0.5f, 0.5f).icon(bitmap);
        ((MarkerOptions) option).animateType(
                MarkerOptions.MarkerAnimateType.jump);

        Marker marker = (Marker) mBaiduMap.addOverlay(option);
        Bundle bundle = new Bundle();
        // This flag is what the marker click listener in initMap checks before opening the hazard
        // detail.
        bundle.putBoolean("isYinhuan", true);
        marker.setExtraInfo(bundle);
    }

    private void ShwoMarkerIamges(final LatLng latLng) {
        // ratings and markerPaths are parallel arrays, so only the three ratings select an icon.
        // For example, "中等" gives index 1, which selects warn_yellow64.png.
        int ratingIndex = Arrays.asList(ratings).indexOf(dingshourenwu.yinhuandengji);
        // A rating outside the three known values is logged and no marker is drawn.
        if (ratingIndex < 0) {
            LogUtil.doutTrack("====未知隐患等级:" + dingshourenwu.yinhuandengji);
            return;
        }
        final String path = markerPaths[ratingIndex];
        // The icon is downloaded on a worker thread, and drawing is posted back with runOnUiThread
        // so the map is only changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = GInfo.getInstance().getRootUrl() + path;
                // The cache file name comes from the URL, and the helper returns the local image
                // path that drawPointMarker loads.
                String fileName = FileUtil.getHttpCachePath(url);
                final String iconPath = BitmapUtils.getTrackImageByNetStream(mContext, url, fileName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.doutTrack(  "====盯守位置latLng=" + latLng.toString());
                        drawPointMarker(latLng, iconPath);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(ActionItem item, int index) {
        String title = item.mTitle;
        if(SHOW_SATELLITE_MAP.equals(title)){
            this.mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            item.mTitle = SHOW_NORMA_MAP;
            //保存状态
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(IS_SHOW_NORMA_MAP_START_DINGSHOU, false);
            editor.apply();
        }else if(SHOW_NORMA_MAP.equals(title)){
            this.mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            item.mTitle = SHOW_SATELLITE_MAP;
            //保存状态
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(IS_SHOW_NORMA_MAP_START_DINGSHOU, true);
            editor.apply();
        }else if(REPORT_DINGSHOU_STATE.equals(title)) {
            // The report page is only opened when the advanced-features switch is on, the same
            // rule the hazard marker uses.
            if(!trackApp.trackConf.getBoolean("is_show_advanced",false)) {
                ToastUtil.showToast("显示高级功能后才可以上报盯守情况");
                return;
            }
            JSONObject param = new JSONObject();
            try {
                // Sends whatever curDingshouId holds at this moment, which is 0 until the start or
                // lookup response has set it.
                param.put("dingshou_id",curDingshouId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BrowserWindow.getInstance().newDingshouqingkuang(param);
            // This screen closes once the report page has been opened.
            finish();
        }
    }
}
