/*
 * Lets the user record one located point on a map, pick its type, fill the form rows for that
 * type, attach photos and videos, and upload it as a new row of the table "weizhidiancaiji".
 * Coordinates come from location fixes delivered through BDLocationUtil, from the map centre after
 * each pan, or from hand entry once the entry toggle switches modes. Station and relay-segment
 * choices feed the distance fields and the distance check. The upload happens in a fixed order:
 * addCoordinate validates the form and builds a SaveBean, sendImageAndSave uploads every file on a
 * worker thread and collects file ids, and save then posts the record with those ids attached.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zaldalio.gzk.adapter.ImageAdapter;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.Zhongjiduan;
import com.zaldalio.gzk.customer.CustomerImageActivity;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.zaldalio.gzk.widget.MapViewLayout;
import com.zaldalio.gzk.widget.OptionListDialog;
import com.zaldalio.gzk.widget.TitlePopup;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view clicks arrive through onClick, the map-type menu through onItemClick, and location
 * fixes through onReceiveLocation.
 */
public class AddCoordinateActivity extends BaseActivity implements View.OnClickListener,
        TitlePopup.OnItemOnClickListener,BDLocationUtil.OnLocationListener {
    /**
     * Used to log the id of the new record after a successful save.
     */
    private String TAG = AddCoordinateActivity.class.getSimpleName();

    /**
     * Request code for SelectTaizhanActivity; its result is handled by the SECECT_TAIZHAN case of
     * onActivityResult.
     */
    static final int SECECT_TAIZHAN = 102;
    private Context mContext;
    private Button upload;
    private TextView typeText, nameText, weizhimiaoshuText, xiujianriqiText, bianhaoText,
            shangcishuaxinriqiText, lijifangjuliText, lijifangjuli2Text, fanglanchangduText, fanglanchangdu2Text, guanglanxinghaoText, fushefangshiText,
            caozuokaishishijianText, caozuojieshushijianText, anzhuangriqiText, biaozhuanghaoText,
            jietouhe_leixingText, renjing_leixingText, diangan_leixingText,taizhanText,taizhan2Text,inputByHand;
    private EditText latitude, longitude, beizhu;
    private HorizontalListView listView;
    private TitlePopup titlePopup;
    /**
     * Preference key that remembers the map type; true or absent means the normal map, false means
     * the satellite map.
     */
    public static final String IS_SHOW_NORMA_MAP_ADD_COORDINATE = "is_show_normal_map_add_coordinate";
    private static final String SHOW_SATELLITE_MAP = "显示卫星地图";//点击会改变为切换的地图名称
    private static final String SHOW_NORMA_MAP = "显示普通地图";
    private boolean isFirstLoc = true;
    /**
     * Zoom level used both when the map finishes loading and when it animates to each location
     * fix.
     */
    private static final float mapZoom = 21f;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private ImageView mRightBtn;
    private ImageAdapter adapter,videoAdapter;
    private LinearLayout bianhaoLayout, nameLayout, weizhimiaoshuLayout, biaozhuanghaoLayout,
            jietouhe_leixingLayout, renjing_leixingLayout, diangan_leixingLayout,
            anzhuangriqiLayout, shangcishuaxinriqiLayout, xiujianriqiLayout,
            caozuokaishishijianLayout, caozuojieshushijianLayout, lijifangjuliLayout, lijifangjuliLayout2,fanglanchangduLayout,fanglanchangduLayout2,
            guanglanxinghaoLayout,fushefangshiLayout;
    private MapViewLayout mapViewLayout;
    private TextView taizhanCommon;
    private HorizontalListView videoListView;
    private ScrollView scrollView;
    /**
     * Ids chosen for the area, station and relay segment; zero means nothing is chosen, and
     * addCoordinate then leaves the matching keys out of the JSON.
     */
    int daqu_id,weihuqu_id,taizhan_id, lijifangjuli_tid , lijifangjuli2_tid,zhongjiduanId;
    String daqu_name,weihuqu_name,taizhan_name,zhongjiduanName;
    ArrayAdapter<String> zhongjiduanAdapter;
    /**
     * Request code for VideoRecorderActivity; its result carries the recorded file path in the
     * extra "url".
     */
    static final int VIDEO_QUEST_FLAG = 100;
    /**
     * Length of the selected relay segment; it stays 0 until a segment is picked, and while it is
     * 0 addCoordinate skips the distance check.
     */
    double changdu;
    private Spinner zhongjiduanSpinner;
    /**
     * Backing list of the spinner adapter; refillZhongjiduanSpinner clears and refills it in
     * place, so the adapter only needs notifyDataSetChanged.
     */
    List<String> zhongjiduanNames = new ArrayList<>();
    /**
     * Set in initHead from getApplicationContext(); initView and initData read trackConf through
     * it, so initHead must run before them.
     */
    private App trackApp = null;
    /**
     * Screen point at the map centre, read again after every pan to turn it into a coordinate.
     */
    Point mCenterPoint;
    LatLng latLng;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The segment list is fetched only when the shared App.ZhongjiduanList is still empty, so
        // it is loaded once and reused across screens. initView must run before initData, because
        // initData uses the spinner and the area text, and before initMap, because initMap uses
        // mMapView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_coordinate);
        mContext = this;
        if (App.ZhongjiduanList.size() == 0) {
            getZhongjiduanList();
        }
        initView();
        initData();
        initMap();
        // initMap has already registered this activity as a listener, so the first fix reaches
        // onReceiveLocation.
        BDLocationUtil.getInstance().start(AddCoordinateActivity.this);
        // The button that toggles manual entry is hidden, so on this screen coordinates come from
        // location fixes or from panning the map.
        inputByHand.setVisibility(View.GONE);
    }

    /**
     * initHead runs first, since it sets trackApp, which the map-type check further down reads.
     */
    private void initView() {
        initHead();
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        inputByHand = findViewById(R.id.inputByHand);
        beizhu = findViewById(R.id.beizhu);
        upload = findViewById(R.id.upload);
        typeText = findViewById(R.id.type);
        bianhaoText = findViewById(R.id.bianhao);
        nameText = findViewById(R.id.name);
        weizhimiaoshuText = findViewById(R.id.weizhimiaoshu);
        biaozhuanghaoText = findViewById(R.id.biaozhuanghao);
        jietouhe_leixingText = findViewById(R.id.jietouhe_leixing);
        renjing_leixingText = findViewById(R.id.renjing_leixing);
        diangan_leixingText = findViewById(R.id.diangan_leixing);
        anzhuangriqiText = findViewById(R.id.anzhuangriqi);
        shangcishuaxinriqiText = findViewById(R.id.shangcishuaxinriqi);
        xiujianriqiText = findViewById(R.id.xiujianriqi);
        caozuokaishishijianText = findViewById(R.id.caozuokaishishijian);
        caozuojieshushijianText = findViewById(R.id.caozuojieshushijian);
        lijifangjuliText = findViewById(R.id.lijifangjuli);
        lijifangjuli2Text = findViewById(R.id.lijifangjuli2);
        taizhanText = findViewById(R.id.taizhan);
        taizhan2Text = findViewById(R.id.taizhan2);
        fanglanchangduText = findViewById(R.id.fanglanchangdu);
        fanglanchangdu2Text = findViewById(R.id.fanglanchangdu2);
        guanglanxinghaoText = findViewById(R.id.guanglanxinghao);
        fushefangshiText = findViewById(R.id.fushefangshi);

        bianhaoLayout = findViewById(R.id.bianhaoLayout);
        nameLayout = findViewById(R.id.nameLayout);
        weizhimiaoshuLayout = findViewById(R.id.weizhimiaoshuLayout);
        biaozhuanghaoLayout = findViewById(R.id.biaozhuanghaoLayout);
        jietouhe_leixingLayout = findViewById(R.id.jietouhe_leixingLayout);
        renjing_leixingLayout = findViewById(R.id.renjing_leixingLayout);
        diangan_leixingLayout = findViewById(R.id.diangan_leixingLayout);
        anzhuangriqiLayout = findViewById(R.id.anzhuangriqiLayout);
        shangcishuaxinriqiLayout = findViewById(R.id.shangcishuaxinriqiLayout);
        xiujianriqiLayout = findViewById(R.id.xiujianriqiLayout);
        caozuokaishishijianLayout = findViewById(R.id.caozuokaishishijianLayout);
        caozuojieshushijianLayout = findViewById(R.id.caozuojieshushijianLayout);
        lijifangjuliLayout = findViewById(R.id.lijifangjuliLayout);
        lijifangjuliLayout2 = findViewById(R.id.lijifangjuliLayout2);
        fanglanchangduLayout = findViewById(R.id.fanglanchangduLayout);
        fanglanchangduLayout2 = findViewById(R.id.fanglanchangduLayout2);
        guanglanxinghaoLayout = findViewById(R.id.guanglanxinghaoLayout);
        fushefangshiLayout = findViewById(R.id.fushefangshiLayout);
        taizhanCommon = findViewById(R.id.taizhanCommon);

        scrollView = findViewById(R.id.scrollView);
        listView =  findViewById(R.id.img_list);
        // Both adapters are bound to the lists created here. doTakePhoto and onActivityResult add
        // to these same list objects and then call notifyDataSetChanged.
        urlList = new CopyOnWriteArrayList<>();
        adapter = new ImageAdapter(this, urlList);
        listView.setAdapter(adapter);
        // Tapping a photo opens it in CustomerImageActivity with request code 1; if that screen
        // returns the URL, onActivityResult removes the photo.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startCustomerImageActivity(urlList.get(position));
            }
        });

        zhongjiduanSpinner = (Spinner) findViewById(R.id.zhongjiduanSpinner);
        // Picking a segment copies its length and both end stations into the form, so the two
        // station rows and their ids come from the segment, not from manual station picks.
        zhongjiduanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View view1, int position, long l) {
                LogUtil.doutTrack("PatrolTask-relayOff:pos=" + position);
                // The position indexes zhongjiduanNames, which refillZhongjiduanSpinner builds
                // from the same shared list searched below.
                String name = zhongjiduanNames.get(position);
                Zhongjiduan zhongjiduan = null;
                // Matches by name and stops at the first hit, so if two segments share a name, the
                // earlier one in App.ZhongjiduanList wins.
                for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
                    Zhongjiduan tempZhongjiduan = App.ZhongjiduanList.get(i);
                    if (tempZhongjiduan.name.equals(name)) {
                        zhongjiduan = tempZhongjiduan;
                        break;
                    }
                }
                // If no segment matches, the earlier selection and the station fields stay as they
                // were.
                if (zhongjiduan != null) {
                    zhongjiduanName = zhongjiduan.name;
                    zhongjiduanId = zhongjiduan.id;
                    changdu = zhongjiduan.changdu;
                    taizhanText.setText(zhongjiduan.fromTaizhanName);
                    taizhan2Text.setText(zhongjiduan.toTaizhanName);
                    // These ids are sent as lijifangjuli_tid and lijifangjuli2_tid, next to the
                    // names shown in the two station rows.
                    lijifangjuli_tid = zhongjiduan.formTaizhanId;
                    lijifangjuli2_tid = zhongjiduan.toTaizhanId;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }
        });

        videoListView = (HorizontalListView) findViewById(R.id.video_list);
        videoUrlList = new CopyOnWriteArrayList<>();
        videoAdapter = new ImageAdapter(this, videoUrlList);
        videoListView.setAdapter(videoAdapter);
        // Each entry in videoUrlList is the path of a thumbnail JPEG; the matching video path is
        // built by replacing "jpg" with "mp4" in that path.
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int curPosition, long l) {
                OptionListDialog dialog = new OptionListDialog();
                final ArrayList<String> items = new ArrayList<>();
                items.add("删除视频");
                items.add("播放视频");
                dialog.createDialog(mContext, items);
                dialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {

                    @Override
                    public void onClick(Object entity, int position) {
                        String value = items.get(position);
                        // curPosition is the tapped row, captured when the dialog opened.
                        final String videoUrl = videoUrlList.get(curPosition);
                        if (videoUrl == null) return;

                        switch (value) {
                            case "删除视频":
                                // Removes the entry from the list, then deletes the thumbnail file
                                // and the video file, so neither is uploaded later.
                                videoUrlList.remove(videoUrl);
                                FileUtil.deleteFile(videoUrl);
                                FileUtil.deleteFile(videoUrl.replace("jpg", "mp4"));
                                videoAdapter.notifyDataSetChanged();
                                break;
                            case "播放视频":
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File file = new File(videoUrl.replace("jpg", "mp4"));
                                intent.setDataAndType(Uri.fromFile(file), "video/*");
                                startActivity(intent);
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
        // Upload stays disabled until a coordinate fills the fields, either from a location fix in
        // showMap or from the end of a map pan.
        upload.setEnabled(false);

        mMapView =  findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        mapViewLayout = findViewById(R.id.mapViewLayout);
        // Restores the map type saved by onItemClick; the default true gives the normal map.
        if(trackApp.trackConf.getBoolean(IS_SHOW_NORMA_MAP_ADD_COORDINATE, true)) {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        } else {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        }

        // Each of these views is handled by a case in onClick, keyed by view id.
        findViewById(R.id.take_photo).setOnClickListener(this);
        findViewById(R.id.videoImg).setOnClickListener(this);
        findViewById(R.id.request).setOnClickListener(this);
        upload.setOnClickListener(this);
        inputByHand.setOnClickListener(this);
        typeText.setOnClickListener(this);
        jietouhe_leixingText.setOnClickListener(this);
        renjing_leixingText.setOnClickListener(this);
        diangan_leixingText.setOnClickListener(this);
        xiujianriqiText.setOnClickListener(this);
        shangcishuaxinriqiText.setOnClickListener(this);
        anzhuangriqiText.setOnClickListener(this);
        fushefangshiText.setOnClickListener(this);
        caozuokaishishijianText.setOnClickListener(this);
        caozuojieshushijianText.setOnClickListener(this);
        taizhanCommon.setOnClickListener(this);
    }

    /**
     * This array runs in parallel with typeIdsArr: index i in one matches index i in the other.
     * For example, index 1 pairs "人井" with "renjing". Both arrays must keep the same order and
     * length, because addCoordinate looks up the id by the label's index.
     */
    String[] typeTextArr = {"接头盒", "人井", "电杆", "标桩", "警示牌", "涵洞", "桥梁", "地牌", "拍照点","其他"};
    String[] typeIdsArr = {"jiexianhe", "renjing", "diangan", "biaozhuang", "jingshipai", "handong", "qiaoliang","dipai", "camera","qitajiedian"};

    /**
     * Restores the area, station and segment saved by the last addCoordinate call, so the next
     * point starts with the same selection.
     */
    private void initData() {
        daqu_id = trackApp.trackConf.getInt("daqu_id", 0);
        daqu_name = trackApp.trackConf.getString("daqu_name", null);
        weihuqu_id = trackApp.trackConf.getInt("weihuqu_id", 0);
        weihuqu_name = trackApp.trackConf.getString("weihuqu_name", null);
        taizhan_id = trackApp.trackConf.getInt("taizhan_id", 0);
        taizhan_name = trackApp.trackConf.getString("taizhan_name", null);

        zhongjiduanId = trackApp.trackConf.getInt("zhongjiduanId", 0);
        zhongjiduanName = trackApp.trackConf.getString("zhongjiduanName", null);

        // The spinner gets its adapter before the early return below, so it can be refilled later
        // even when no station was saved.
        zhongjiduanAdapter = new ArrayAdapter<String> (this, R.layout.simple_spinner_item, zhongjiduanNames);
        zhongjiduanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zhongjiduanSpinner.setAdapter(zhongjiduanAdapter);

        // Without a full area, maintenance-area and station set, the common station text stays
        // blank and the spinner stays empty.
        if(daqu_name == null || weihuqu_name == null || taizhan_name == null) {
            return;
        }

        taizhanCommon.setText(daqu_name + "-" + weihuqu_name + "-" + taizhan_name);

        // Fills the spinner with the segments that touch the restored station and reselects the
        // saved segment.
        refillZhongjiduanSpinner();
    }

    /**
     * Sets the title, back button and right-hand menu. The popup gets one action, whose label
     * offers the map type that is not currently shown.
     */
    private void initHead() {
        TextView title =  findViewById(R.id.title);
        title.setText("位置点采集");
        findViewById(R.id.back).setOnClickListener(this);

        mRightBtn =  findViewById(R.id.right);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setImageResource(R.drawable.add_selector);
        findViewById(R.id.rightLayout).setOnClickListener(this);
        titlePopup = new TitlePopup(this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titlePopup.setItemOnClickListener(this);
        // trackApp must be assigned here, before trackConf is read on the next line and later in
        // initView and initData.
        trackApp = (App) getApplicationContext();
        if(trackApp.trackConf.getBoolean(IS_SHOW_NORMA_MAP_ADD_COORDINATE, true)) {
            titlePopup.addAction(new ActionItem(SHOW_SATELLITE_MAP, null));
        } else {
            titlePopup.addAction(new ActionItem(SHOW_NORMA_MAP, null));
        }
    }

    List<String> urlList = new CopyOnWriteArrayList<>();
    List<String> videoUrlList = new CopyOnWriteArrayList<>();

    /**
     * Request code 1 is handled in onActivityResult, where a returned URL removes that photo from
     * urlList.
     */
    private void startCustomerImageActivity(String url) {
        Intent intent = new Intent(AddCoordinateActivity.this, CustomerImageActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("FROM", AddCoordinateActivity.class.getSimpleName());
        startActivityForResult(intent, 1);
    }

    /**
     * Every click listener set in initView and initHead ends up here and is dispatched by view id;
     * unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.rightLayout:
                titlePopup.show(mRightBtn);
                break;
            case R.id.request:
                // The listener is added again because showMap removes it after it uses a fix, so
                // each tap yields one fresh fix.
                BDLocationUtil.getInstance().start(AddCoordinateActivity.this);
                BDLocationUtil.getInstance().addLocationListener(this);
                break;
            case R.id.upload: {
                addCoordinate();
                break;
            }
            case R.id.take_photo: {
                ChatUtil.takePhotoForCamera(AddCoordinateActivity.this);
                break;
            }
            case R.id.videoImg: {
                Intent intent = new Intent(mContext, VideoRecorderActivity.class);
                intent.putExtra("from", "AddCoordinateActivity");
                startActivityForResult(intent, VIDEO_QUEST_FLAG);
            }
            break;
            case R.id.inputByHand: {
                String text = inputByHand.getText().toString();
                // While the label reads "手工输入坐标", coordinates are filled automatically. Tapping it
                // enables and clears both fields for typing, and the label changes so that showMap
                // stops writing fixes into them.
                if("手工输入坐标".equals(text)){
                    latitude.setEnabled(true);
                    longitude.setEnabled(true);
                    latitude.setText("");
                    longitude.setText("");
                    inputByHand.setText("自动定位坐标");
                }else {
                    // Going back to automatic mode restarts location and locks the fields again;
                    // showMap checks this label before it uses any fix.
                    BDLocationUtil.getInstance().start(AddCoordinateActivity.this);
                    inputByHand.setText("手工输入坐标");
                    latitude.setEnabled(false);
                    longitude.setEnabled(false);
                }
                break;
            }
            case R.id.type: {
                handleClickType();
                break;
            }
            case R.id.jietouhe_leixing: {
                handleOptionsClick(new String[]{"筒式", "卧式"},jietouhe_leixingText);
                break;
            }
            case R.id.renjing_leixing: {
                handleOptionsClick(new String[]{"方水泥人井一页", "方水泥人井两页", "方水泥人井三页", "方铁盖人井一页", "方铁盖人井两页",
                        "方铁盖人井三页", "圆水泥人井", "圆铁盖人井", "复合材料方井一页", "复合材料方井两页", "复合材料方井三页",
                        "复合材料圆井", "城市装饰方人井", "城市装饰圆人井","其他"},renjing_leixingText);
                break;
            }
            case R.id.diangan_leixing: {
                handleOptionsClick(new String[]{"其他"},diangan_leixingText);
                break;
            }
            case R.id.xiujianriqi: {
                handleTimePickerClick(xiujianriqiText,false);
                break;
            }
            case R.id.shangcishuaxinriqi: {
                handleTimePickerClick(shangcishuaxinriqiText,false);
                break;
            }
            case R.id.anzhuangriqi: {
                handleTimePickerClick(anzhuangriqiText,false);
                break;
            }
            case R.id.fushefangshi: {
                handleOptionsClick(new String[]{"管道", "架空", "直埋", "壁挂"},fushefangshiText);
                break;
            }
            case R.id.caozuokaishishijian: {
                handleTimePickerClick(caozuokaishishijianText,true);
                break;
            }
            case R.id.caozuojieshushijian: {
                handleTimePickerClick(caozuojieshushijianText,true);
                break;
            }
            // taizhanType records which field the picked station fills when the result comes back
            // to onActivityResult.
            case R.id.taizhan: {
                LogUtil.doutTrack("==开始选择台站1");
                taizhanType = 0;
                selectTaizhan();
                break;
            }
            case R.id.taizhan2: {
                LogUtil.doutTrack("==开始选择台站2");
                taizhanType = 1;
                selectTaizhan();
                break;
            }
            // Type 2 replaces the whole area, maintenance-area and station set, not just one end
            // of the distance fields.
            case R.id.taizhanCommon:
                LogUtil.doutTrack("==开始选择台站");
                taizhanType = 2;
                selectTaizhan();
                break;
            default:
                break;
        }
    }

    int taizhanType;
    /**
     * The "from" extra tells SelectTaizhanActivity who asked; the result arrives under request
     * code SECECT_TAIZHAN.
     */
    private void selectTaizhan() {
        Intent intent = new Intent(mContext, SelectTaizhanActivity.class);
        intent.putExtra("from", SELECT_TAIZHAN_TYPE);
        startActivityForResult(intent, SECECT_TAIZHAN);
        ((Activity) mContext).overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
    }

    public static final String SELECT_TAIZHAN_TYPE = "java";

    /**
     * Closes the soft keyboard before a picker opens, so the picker is not covered.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(mContext.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // With no focused view there is no window token, so there is nothing to hide.
        if (focus == null) return;
        IBinder token = focus.getWindowToken();
        inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * isShowTime picks both the picker columns and the output format: a date-only value such as
     * 2020-05-01, or a full date and time such as 2020-05-01 08:30:00.
     */
    private void handleTimePickerClick(final TextView textView,final boolean isShowTime) {
        hideKeyboard();
        // The six flags of setType are year, month, day, hour, minute and second; the last three
        // follow isShowTime.
        TimePickerView timePickerView = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                if(isShowTime){
                    textView.setText(timeFormat.format(date));
                }else {
                    textView.setText(dateFormat.format(date));
                }
            }
        }).setType(new boolean[]{true, true, true, isShowTime, isShowTime, isShowTime}).build();
        timePickerView.show();
    }

    /**
     * Shows a single-column picker over the given labels and writes the chosen label into
     * textView.
     */
    private void handleOptionsClick(final String[] options,final TextView textView) {
        hideKeyboard();
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(mContext, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the index of the chosen row in the options array.
                String tx = options[options1];
                textView.setText(tx);
            }
        });
        OptionsPickerView pvOptions = optionsPickerBuilder.build();
        pvOptions.setPicker(Arrays.asList(options));
        pvOptions.show();
    }

    /**
     * Choosing a type rebuilds the form: the rows are hidden and cleared first, then only the rows
     * for that type are shown.
     */
    private void handleClickType() {
        hideKeyboard();
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(mContext, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String type = typeTextArr[options1];
                typeText.setText(type);

                // Rows are hidden before the switch below shows the ones for the new type, so rows
                // from the previous type do not remain visible.
                nameLayout.setVisibility(View.GONE);
                biaozhuanghaoLayout.setVisibility(View.GONE);
                jietouhe_leixingLayout.setVisibility(View.GONE);
                renjing_leixingLayout.setVisibility(View.GONE);
                diangan_leixingLayout.setVisibility(View.GONE);
                anzhuangriqiLayout.setVisibility(View.GONE);
                shangcishuaxinriqiLayout.setVisibility(View.GONE);
                xiujianriqiLayout.setVisibility(View.GONE);
                caozuokaishishijianLayout.setVisibility(View.GONE);
                caozuojieshushijianLayout.setVisibility(View.GONE);
                lijifangjuliLayout.setVisibility(View.GONE);
                lijifangjuliLayout2.setVisibility(View.GONE);
                fanglanchangduLayout.setVisibility(View.GONE);
                fanglanchangduLayout2.setVisibility(View.GONE);
                guanglanxinghaoLayout.setVisibility(View.GONE);
                fushefangshiLayout.setVisibility(View.GONE);

                // Values are cleared as well as hidden, because addCoordinate reads every field
                // whether or not its row is visible; a stale value would otherwise be uploaded
                // under the new type.
                bianhaoText.setText("");
                nameText.setText("");
                weizhimiaoshuText.setText("");
                biaozhuanghaoText.setText("");
                jietouhe_leixingText.setText("");
                renjing_leixingText.setText("");
                diangan_leixingText.setText("");
                anzhuangriqiText.setText("");
                shangcishuaxinriqiText.setText("");
                xiujianriqiText.setText("");
                caozuokaishishijianText.setText("");
                caozuojieshushijianText.setText("");
                lijifangjuliText.setText("");
                lijifangjuli2Text.setText("");
                taizhanText.setText("");
                taizhan2Text.setText("");
                // Station ids go back to zero, so addCoordinate leaves out the station keys until
                // new stations are picked.
                lijifangjuli_tid = 0;
                lijifangjuli2_tid = 0;
                fanglanchangduText.setText("");
                fanglanchangdu2Text.setText("");
                guanglanxinghaoText.setText("");
                fushefangshiText.setText("");

                // Only the labels in typeTextArr can reach this switch, since the picker lists
                // that array.
                switch (type) {
                    case "接头盒":
                        nameLayout.setVisibility(View.VISIBLE);
                        anzhuangriqiLayout.setVisibility(View.VISIBLE);
                        jietouhe_leixingLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        fanglanchangduLayout.setVisibility(View.VISIBLE);
                        fanglanchangduLayout2.setVisibility(View.VISIBLE);
                        jietouhe_leixingText.setText("筒式");
                        break;
                    case "人井":
                        nameLayout.setVisibility(View.VISIBLE);
                        renjing_leixingLayout.setVisibility(View.VISIBLE);
                        xiujianriqiLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        fanglanchangduLayout.setVisibility(View.VISIBLE);
                        fanglanchangduLayout2.setVisibility(View.VISIBLE);
                        break;
                    case "电杆":
                        nameLayout.setVisibility(View.VISIBLE);
                        diangan_leixingLayout.setVisibility(View.VISIBLE);
                        xiujianriqiLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        fanglanchangduLayout.setVisibility(View.VISIBLE);
                        fanglanchangduLayout2.setVisibility(View.VISIBLE);
                        break;
                    case "标桩":
                        nameLayout.setVisibility(View.VISIBLE);
                        biaozhuanghaoLayout.setVisibility(View.VISIBLE);
                        shangcishuaxinriqiLayout.setVisibility(View.VISIBLE);
                        break;
                    case "警示牌":
                        nameLayout.setVisibility(View.VISIBLE);
                        bianhaoLayout.setVisibility(View.VISIBLE);
                        anzhuangriqiLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        break;
                    case "涵洞":
                    case "桥梁":
                    case "地牌":
                        nameLayout.setVisibility(View.VISIBLE);
                        bianhaoLayout.setVisibility(View.VISIBLE);
                        anzhuangriqiLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        break;
                    case "割接":
                    case "中断":
                        nameLayout.setVisibility(View.VISIBLE);
                        bianhaoLayout.setVisibility(View.VISIBLE);
                        caozuokaishishijianLayout.setVisibility(View.VISIBLE);
                        caozuojieshushijianLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout.setVisibility(View.VISIBLE);
                        lijifangjuliLayout2.setVisibility(View.VISIBLE);
                        fanglanchangduLayout.setVisibility(View.VISIBLE);
                        fanglanchangduLayout2.setVisibility(View.VISIBLE);
                        guanglanxinghaoLayout.setVisibility(View.VISIBLE);
                        fushefangshiLayout.setVisibility(View.VISIBLE);
                        break;
                    case "拍照点":
                    case "其他":
                        nameLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
        OptionsPickerView pvOptions = optionsPickerBuilder.build();
        pvOptions.setPicker(Arrays.asList(typeTextArr));
        pvOptions.show();
    }

    /**
     * The map zooms to the last known position once it loads, and the coordinate fields then
     * follow the map centre after every pan.
     */
    private void initMap() {
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        // Registered before onCreate starts location, so the first fix is delivered to
        // onReceiveLocation.
        BDLocationUtil.getInstance().addLocationListener(this);
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener()
        {
            @Override
            public void onMapStatusChangeStart(MapStatus status){}
            @Override
            public void onMapStatusChangeStart(MapStatus status, int reason){}
            @Override
            public void onMapStatusChange(MapStatus status){}
            @Override
            public void onMapStatusChangeFinish(MapStatus status){
                // 获得mapview中心屏幕坐标位置
                mCenterPoint = mBaiduMap.getMapStatus().targetScreen;
                // Early returns cover the moments when the map cannot yet convert a screen point.
                if (mCenterPoint == null) return;
                if (mBaiduMap.getProjection() == null) return;
                // 获得屏幕位置坐标的位置经纬度坐标
                LatLng centerLatLng = mBaiduMap.getProjection()
                        .fromScreenLocation(mCenterPoint);

                // Six decimal places; for example, a longitude of 116.4039 is written as
                // "116.403900".
                DecimalFormat df = new DecimalFormat("0.000000");
                if (centerLatLng != null) {
                    longitude.setText(df.format(centerLatLng.longitude));
                    latitude.setText(df.format(centerLatLng.latitude));
                    // A pan is enough to make the point uploadable, even before any location fix
                    // arrives.
                    upload.setEnabled(true);
                }
            }
        });
        // CurrentLocation holds a position kept elsewhere in the app, so the map can open there
        // before this screen gets its own fix.
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LatLng cenpt = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
                //定义地图状态
                MapStatus mMapStatus = new MapStatus.Builder()
                        .target(cenpt).zoom(mapZoom)
                        .build();
                //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
                MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                mBaiduMap.setMapStatus(msu);
            }
        });
    }

    /**
     * Handles each location fix: clears the map overlays, then, in automatic mode, shows the fix,
     * moves the map to it, and fills the coordinate fields.
     */
    private void showMap(BDLocation location){
        mBaiduMap.clear();
        // In manual mode the fix is ignored, so typed coordinates are not overwritten.
        String text = inputByHand.getText().toString();
        if(!"手工输入坐标".equals(text)){
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(100)
                .latitude(location.getLatitude())
                .longitude(location.getLongitude())
                .build();
        // The location dot uses the fix's accuracy radius and a fixed direction value.
        mBaiduMap.setMyLocationData(locData);
        curLocLatLng = new LatLng(location.getLatitude(),
                location.getLongitude());
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
                curLocLatLng, mapZoom);
        mBaiduMap.animateMapStatus(update);

        // When the map view is not visible, the map still moves but the fields stay as they were
        // and the listener stays registered.
        if (mMapView.getVisibility() != View.VISIBLE) {
            return;
        }
        longitude.setText(String.valueOf(location.getLongitude()));
        latitude.setText(String.valueOf(location.getLatitude()));
        upload.setEnabled(true);
        // After one fix has filled the fields, listening stops; the request button registers the
        // listener again.
        BDLocationUtil.getInstance().removeLocationListener(this);
    }

    LatLng curLocLatLng;

    /**
     * Every fix from BDLocationUtil goes straight to showMap.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        showMap(location);
    }

    /**
     * The listener is removed so the BDLocationUtil singleton does not keep calling showMap on
     * this destroyed activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        BDLocationUtil.getInstance().removeLocationListener(this);
    }

    /**
     * The MapView must receive the activity's resume and pause calls to start and stop its
     * rendering.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * dateFormat serves the date-only pickers and timeFormat the pickers that include a time.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Validates the form, builds the insert request, warns about distance problems, and starts the
     * upload, which runs on after this method returns. The station and segment choices are saved
     * to preferences at the end.
     */
    private void addCoordinate() {
        LogUtil.doutTrack("===位置点采集addCoordinate开始=");
        String longi = longitude.getText().toString();//经度
        String lati = latitude.getText().toString();//纬度
        String beizhuText = beizhu.getText().toString();
        String typeStr = typeText.getText().toString();

        String bianhaoText2 = bianhaoText.getText().toString();
        String nameText2 = nameText.getText().toString();
        String weizhimiaoshuText2 = weizhimiaoshuText.getText().toString();
        String biaozhuanghaoText2 = biaozhuanghaoText.getText().toString();
        String jietouhe_leixingText2 = jietouhe_leixingText.getText().toString();
        String renjing_leixingText2 = renjing_leixingText.getText().toString();
        String diangan_leixingText2 = diangan_leixingText.getText().toString();
        String anzhuangriqiText2 = anzhuangriqiText.getText().toString();
        String shangcishuaxinriqiText2 = shangcishuaxinriqiText.getText().toString();
        String xiujianriqiText2 = xiujianriqiText.getText().toString();
        String caozuokaishishijianText2 = caozuokaishishijianText.getText().toString();
        String caozuojieshushijianText2 = caozuojieshushijianText.getText().toString();
        String lijifangjuliText2 = lijifangjuliText.getText().toString();
        String lijifangjuli2Text2 = lijifangjuli2Text.getText().toString();
        String taizhanText2 = taizhanText.getText().toString();
        String taizhan2Text2 = taizhan2Text.getText().toString();
        String fanglanchangduText2 = fanglanchangduText.getText().toString();
        String fanglanchangdu2Text2 = fanglanchangdu2Text.getText().toString();
        String guanglanxinghaoText2 = guanglanxinghaoText.getText().toString();
        String fushefangshiText2 = fushefangshiText.getText().toString();

        // The checks run in order and stop at the first failure with a toast: coordinates, type,
        // then a remark longer than 200 characters.
        if (TextUtils.isEmpty(longi) || TextUtils.isEmpty(lati)) {
            ToastUtil.showToast("坐标值不能为空");
            return;
        }
        if(TextUtils.isEmpty(typeStr)){
            ToastUtil.showToast("类型不能为空");
            return;
        }
        if(beizhuText.length() > 200){
            ToastUtil.showToast("备注长度不能超过200字");
            return;
        }
        // Points of type "人井" need at least 3 photos; 2 photos stops the upload here.
        if("人井".equals(typeStr) && urlList.size() < 3){
            ToastUtil.showToast("人井类型必须拍摄三张以上照片");
            return;
        }
        // Builds one insert row for the table "weizhidiancaiji"; fields are added even when their
        // rows are hidden, so they go up as empty strings.
        SaveBean saveBean = new SaveBean();
        saveBean.tableName = "weizhidiancaiji";
        saveBean.operate = "insert";
        JSONObject jsonObject = new JSONObject();
        try {
            Double lng = Double.parseDouble(longi);
            Double lat = Double.parseDouble(lati);
            jsonObject.put("lng",lng);
            jsonObject.put("lat",lat);
            jsonObject.put("beizhu",beizhuText);
            jsonObject.put("user_id",GInfo.getInstance().uid);
            jsonObject.put("datetime", TimeUtil.getNowFormat());
//'jiexianhe'接头盒，'renjing'人井，'diangan'电杆，'biaozhuang'标桩，'jingshipai','handong','qiaoliang','dipai'
            int position = Arrays.asList(typeTextArr).indexOf(typeStr);
            jsonObject.put("type",typeIdsArr[position]);

            jsonObject.put("bianhao",bianhaoText2);
            jsonObject.put("name",nameText2);
            jsonObject.put("weizhimiaoshu",weizhimiaoshuText2);
            jsonObject.put("biaozhuanghao",biaozhuanghaoText2);

            jsonObject.put("jietouhe_leixing",jietouhe_leixingText2);
            jsonObject.put("renjing_leixing",renjing_leixingText2);
            jsonObject.put("diangan_leixing",diangan_leixingText2);
            jsonObject.put("anzhuangriqi",anzhuangriqiText2);
            jsonObject.put("shangcishuaxinriqi",shangcishuaxinriqiText2);
            jsonObject.put("xiujianriqi",xiujianriqiText2);
            jsonObject.put("caozuokaishishijian",caozuokaishishijianText2);
            jsonObject.put("caozuojieshushijian",caozuojieshushijianText2);
            jsonObject.put("lijifangjuli",lijifangjuliText2);
            jsonObject.put("lijifangjuli2",lijifangjuli2Text2);
            // Station ids and names are sent only when an id has been set; zero leaves both keys
            // out.
            if(lijifangjuli_tid != 0) {
                jsonObject.put("lijifangjuli_tid", lijifangjuli_tid);
                jsonObject.put("lijifangjuli_tname",taizhanText2);
            }
            if(lijifangjuli2_tid != 0) {
                jsonObject.put("lijifangjuli2_tid", lijifangjuli2_tid);
                jsonObject.put("lijifangjuli2_tname",taizhan2Text2);
            }

            // The area set is sent only when all three ids are nonzero.
            if(daqu_id != 0 && weihuqu_id != 0 && taizhan_id != 0){
                jsonObject.put("daqu_id", daqu_id);
                jsonObject.put("daqu_name", daqu_name);
                jsonObject.put("weihuqu_id", weihuqu_id);
                jsonObject.put("weihuqu_name", weihuqu_name);
                jsonObject.put("taizhan_id", taizhan_id);
                jsonObject.put("taizhan_name",taizhan_name);
            }
            if(zhongjiduanId != 0){
                jsonObject.put("zhongjiduan_id", zhongjiduanId);
                jsonObject.put("zhongjiduan_name",zhongjiduanName);
            }

            jsonObject.put("fanglanchangdu",fanglanchangduText2);
            jsonObject.put("fanglanchangdu2",fanglanchangdu2Text2);
            jsonObject.put("guanglanxinghao",guanglanxinghaoText2);
            jsonObject.put("fushefangshi",fushefangshiText2);
        } catch (Exception e) {
            // When a coordinate does not parse as a number, the exception ends the filling early;
            // the JSON keeps only the keys added so far, and the upload still goes ahead.
            LogUtil.doutTrack("===位置点采集addCoordinate Exception=" + e.toString());
            e.printStackTrace();
        }
        // saveBean is effectively final, so the dialog's button listener can pass it to
        // sendImageAndSave later.
        saveBean.newFieldValue = jsonObject;

        // A non-empty message means the user must confirm before anything is uploaded.
        String message = "";
        if((lijifangjuliLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(lijifangjuliText2)) ||
                (lijifangjuliLayout2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(lijifangjuli2Text2))){
            message = "距离未填完整";
        }

        // The check needs a segment length and both distances. Their sum is compared with changdu:
        // 1.5 and 2.6 against 4.0 gives 0.1 and passes, while 1.5 and 2.8 gives 0.3 and warns.
        if((lijifangjuliLayout.getVisibility() == View.VISIBLE || lijifangjuliLayout2.getVisibility() == View.VISIBLE) &&
                changdu > 0 && TextUtils.isEmpty(message)) {
            double lijiDistance = Double.valueOf(lijifangjuliText2);
            double suidaoDistance = Double.valueOf(lijifangjuli2Text2);
            double jiSui = Math.abs(lijiDistance + suidaoDistance -changdu);
            if(jiSui > 0.2) {
                message = "距离有误差";
            }
        }

        // "继续上传" uploads the same request anyway; "取消" only closes the dialog.
        if (!TextUtils.isEmpty(message)) {
            DialogUtil.createYesOrNoDialog(mContext, "提示",
                    message, "取消", "继续上传",
                    false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendImageAndSave(saveBean);
                            dialog.dismiss();
                        }
                    }).show();
        }else {
            sendImageAndSave(saveBean);
        }

        // Runs as soon as the upload starts or the dialog appears, not after the save result. An
        // unset segment removes the saved keys, so initData will not restore an old one.
        if(daqu_id != 0) {
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putInt("daqu_id", daqu_id);
            editor.putString("daqu_name", daqu_name);
            editor.putInt("weihuqu_id", weihuqu_id);
            editor.putString("weihuqu_name", weihuqu_name);
            editor.putInt("taizhan_id", taizhan_id);
            editor.putString("taizhan_name", taizhan_name);
            if(zhongjiduanId != 0) {
                editor.putInt("zhongjiduanId", zhongjiduanId);
                editor.putString("zhongjiduanName", zhongjiduanName);
            } else {
                editor.remove("zhongjiduanId").remove("zhongjiduanName");
            }
            editor.apply();
        }
        LogUtil.doutTrack("===位置点采集addCoordinate结束====");
    }

    /**
     * Attaches the uploaded file ids, then posts the record. On success it cleans up the media and
     * leaves the screen; on failure it shows the server's message.
     */
    private void save(SaveBean saveBean){
        if(fileId2PathMap != null && fileId2PathMap.size() > 0){
            JSONObject valueObject = new JSONObject();
            try {
                JSONObject photoJson = new JSONObject();
                JSONObject videoJson = new JSONObject();
                // Files are sorted by path: paths ending in ".mp4" go to the video map and all
                // others to the photo map, each keyed by the file id the upload returned.
                for(String key : fileId2PathMap.keySet()){
                    String path = fileId2PathMap.get(key);
                    if(path.endsWith(".mp4")){
                        File file = new File(path);
                        String name = file.getName();
                        videoJson.put(key,name);
                    }else {
                        File file = new File(path);
                        String name = file.getName();
                        // Each photo entry is the compressed file name with ".jpg" added.
                        photoJson.put(key, name + ".jpg");//名字带上扩展名
                    }
                }
                valueObject.put("weizhidiancaijizhaopianfujian",photoJson);
                valueObject.put("weizhidiancaijishipinfujian",videoJson);
            } catch (Exception e) {
            }
            // When attaching fails, valueObject holds whatever was added before the exception.
            saveBean.attachValue = valueObject;
        }

        // The progress dialog is closed in both callbacks before any result is shown.
        ProgressDialog.getInstance(mContext).show("正在上传数据..");
        RequestPostHelper.saveTableContent(mContext, saveBean,
                new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                ProgressDialog.clearAll();
                JSONObject originObj = (JSONObject) param;
                if (originObj != null) {
                    try {
                        // Only errCode 0 together with a newPrimaryKeyValue counts as saved. With
                        // errCode 0 and no key, the dialog closes and nothing else happens.
                        int errCode = originObj.getInt("errCode");
                        if (errCode == 0) {
                            JSONObject newPrimaryKeyValue = originObj.optJSONObject("newPrimaryKeyValue");
                            if (newPrimaryKeyValue != null) {
                                ToastUtil.showToast("上传成功");
                                // The cached photo originals and the media lists are dropped
                                // only after a confirmed save.
                                for (String u : urlList) {
                                    FileUtil.deleteFile(FileUtil.getHttpCachePath(u));
                                }
                                urlList.clear();
                                videoUrlList.clear();
                                onBackPressed();
                                Log.i(TAG, "id=" + newPrimaryKeyValue.optInt("id"));
                            }

                        } else {
                            // A non-zero errCode shows the server's errMsg when one exists,
                            // otherwise a generic failure toast.
                            String errMsg = originObj.optString("errMsg");
                            if(!TextUtils.isEmpty(errMsg)){
                                ToastUtil.showToast(errMsg);
                            }else {
                                ToastUtil.showToast("上传失败");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
                ToastUtil.showToast("上传失败");
            }
        });
    }

    @Override
    public void onItemClick(ActionItem item, int position) {
        String title;
        title = item.mTitle;
        if (SHOW_SATELLITE_MAP.equals(title)) {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            item.mTitle = SHOW_NORMA_MAP;
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(IS_SHOW_NORMA_MAP_ADD_COORDINATE, false);
            editor.apply();
        } else if(SHOW_NORMA_MAP.equals(title)) {
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            item.mTitle = SHOW_SATELLITE_MAP;
            SharedPreferences.Editor editor = trackApp.trackConf.edit();
            editor.putBoolean(IS_SHOW_NORMA_MAP_ADD_COORDINATE, true);
            editor.apply();
        }
    }

    /**
     * Cancelled results are ignored. Each request code has its own case: 1 for the image viewer,
     * the camera code, the video recorder, and the station picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        LogUtil.doutTrack("==requestCode=" + requestCode + "，resultCode=" + resultCode);
        if(resultCode != RESULT_OK) return;
        switch (requestCode) {
            // The image viewer returns a URL only for a photo that should be dropped.
            case 1:
                String url = intent.getStringExtra("URL");
                if(url != null) {
                    urlList.remove(url);
                    adapter.notifyDataSetChanged();
                }
                break;
            case ChatUtil.REQUEST_CODE_TAKE_PICTURE:
                doTakePhoto();
                break;
            case VIDEO_QUEST_FLAG:
                String videoPath = intent.getStringExtra("url");
                Bitmap bmmp = getVideoThumb(videoPath);
                // The thumbnail path is the video path with "mp4" replaced by "jpg"; the player
                // and uploader reverse this to find the video.
                String localPath = videoPath.replace("mp4","jpg");
                BitmapUtils.bitmapToFile(bmmp,localPath);
                if(localPath != null) {
                    videoUrlList.add(localPath);
                    videoAdapter.notifyDataSetChanged();

                    // Scrolls the strip past its end, using the first row's width: 3 videos of 120
                    // px each scroll to 360.
                    if(videoListView.getChildCount() > 0){
                        View item = videoListView.getChildAt(0);
                        int itemWidth = item.getMeasuredWidth();
                        int width = (videoUrlList.size()) * itemWidth;
                        videoListView.scrollTo(width);
                    }
                }
                break;
            // The ids picked fill the field chosen by taizhanType, and only when both a station
            // name and a nonzero id came back.
            case SECECT_TAIZHAN:
                int temp_daqu_id = intent.getIntExtra("daqu_id", 0);
                String temp_daqu_name = intent.getStringExtra("daqu_name");
                int temp_weihuqu_id = intent.getIntExtra("weihuqu_id", 0);
                String temp_weihuqu_name = intent.getStringExtra("weihuqu_name");
                int temp_taizhan_id = intent.getIntExtra("taizhan_id", 0);
                String temp_taizhan_name = intent.getStringExtra("taizhan_name");

                LogUtil.doutTrack("==daqu_id=" + temp_daqu_id +"，daqu_name=" + temp_daqu_name +
                        "，weihuqu_id=" + temp_weihuqu_id + "，weihuqu_name=" + temp_weihuqu_name +
                        "，taizhan_id=" + temp_taizhan_id + "，taizhan_name=" + temp_taizhan_name);

                if(!TextUtils.isEmpty(temp_taizhan_name) && temp_taizhan_id != 0) {
                    if(taizhanType == 0) {
                        taizhanText.setText(temp_taizhan_name);
                        lijifangjuli_tid = temp_taizhan_id;
                    }else if(taizhanType == 1){
                        taizhan2Text.setText(temp_taizhan_name);
                        lijifangjuli2_tid = temp_taizhan_id;
                    }else if(taizhanType == 2) {
                        // Picking the same common station again changes nothing. A different
                        // station clears the segment and its length, then rebuilds the segment
                        // names from the stations at either end.
                        if(temp_taizhan_id != taizhan_id) {
                            daqu_id = temp_daqu_id;
                            daqu_name = temp_daqu_name;
                            weihuqu_id = temp_weihuqu_id;
                            weihuqu_name = temp_weihuqu_name;
                            taizhan_id = temp_taizhan_id;
                            taizhan_name = temp_taizhan_name;
                            zhongjiduanId = 0;
                            zhongjiduanName = null;
                            changdu = 0;
                            taizhanCommon.setText(daqu_name + "-" + weihuqu_name + "-" + taizhan_name);

                            zhongjiduanNames.clear();
                            for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
                                Zhongjiduan zhongjiduan = App.ZhongjiduanList.get(i);
                                if (zhongjiduan.fromTaizhanName.equals(taizhan_name) || zhongjiduan.toTaizhanName.equals(taizhan_name)) {
                                    zhongjiduanNames.add(zhongjiduan.name);
                                }
                            }
                            // A new adapter is made over the same refilled list and set on the
                            // spinner.
                            zhongjiduanAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, zhongjiduanNames);
                            zhongjiduanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            zhongjiduanSpinner.setAdapter(zhongjiduanAdapter);
                            zhongjiduanAdapter.notifyDataSetChanged();
                        }
                    }
                }

                LogUtil.doutTrack("选择台站结束");
                break;
        }
    }

    /**
     * Takes a frame from the video file to use as its thumbnail, or returns null when the file
     * cannot be read.
     */
    public static Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
            return media.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Failures on release are swallowed so they cannot replace the thumbnail or null
                // already returned.
                media.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The camera always writes to ChatUtil.PHOTO_TAKE_PATH. The photo is moved into the cache
     * under a new key, and the key is what the list stores.
     */
    private void doTakePhoto() {
        String shortUrl = "http://" + UUID.randomUUID().toString();//用于唯一标识
        // Moving the file out of the fixed camera path lets the next photo use the same path
        // without overwriting this one.
        copyFile(ChatUtil.PHOTO_TAKE_PATH,shortUrl);

        urlList.add(shortUrl);
        adapter.notifyDataSetChanged();

        // Scrolls the photo strip to its end, then the page to the bottom, so the new photo is in
        // view.
        if(listView.getChildCount() > 0){
            View item = listView.getChildAt(0);
            int itemWidth = item.getMeasuredWidth();
            int width = urlList.size() * itemWidth;
            listView.scrollTo(width);
        }
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.smoothScrollTo(0, scrollView.getHeight());
    }

    private void copyFile(String filePath,String shortUrl){
        FileUtil.copyAFile(filePath,FileUtil.getHttpCachePath(shortUrl));
        // The source is deleted only after the copy call returns.
        FileUtil.deleteFile(filePath);
    }

    /**
     * Compresses the cached photo into the image folder. The cached original is kept until the
     * record is saved. The returned path is the file that gets uploaded.
     */
    private String getCompressFile(String url){
        String compressPath = FileUtil.getHttpCachePath(url);
        String name = FileUtil.compressFile(compressPath, 4);
        // The returned path joins the image folder and the name that compressFile returns.
        compressPath = FileUtil.getImageFolder() + name;
        return compressPath;
    }

    /**
     * Shows a progress dialog and uploads every file on a new thread, stopping at the first
     * failure. It then moves back to the UI thread to save the record or report the failure. The
     * return value is always false; the outcome arrives through save.
     */
    private boolean sendImageAndSave(SaveBean saveBean){
        ProgressDialog.getInstance(AddCoordinateActivity.this).show("正在上传文件..");
        LogUtil.doutTrack("===位置点采集上传图片====");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File ids left from an earlier attempt are dropped, so save attaches only this
                // attempt's files.
                fileId2PathMap.clear();
                // Photos come first and videos after them, so the index alone tells which list an
                // entry came from.
                List<String> pathList = new ArrayList<>();
                pathList.addAll(urlList);
                pathList.addAll(videoUrlList);

                boolean success = true;
                String url;
                for (int i = 0; i < pathList.size(); i++) {
                    url = pathList.get(i);
                    // With 2 photos and 1 video, indices 0 and 1 are photos, which are compressed
                    // before upload. Index 2 is the video, whose thumbnail path is mapped back to
                    // the video file.
                    if(i < urlList.size()) {
                        String compressUrl = getCompressFile(url);
                        success = sendImage(compressUrl);
                    }else {
                        success = sendImage(url.replace("jpg","mp4"));
                    }
                    // A failure stops the loop, so files after it are not sent and no record is
                    // saved.
                    if (!success){
                        LogUtil.doutTrack("=====上传失败url=" + url);
                        break;
                    }
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean finalSuccess = success;
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalSuccess) {
                            LogUtil.doutTrack("图片视频都上传成功");
                            // The media lists are emptied only once save confirms the record.
                            save(saveBean);
                        } else {
                            ProgressDialog.clearAll();
                            ToastUtil.showToast("上传照片视频失败");
                        }
                    }
                });
            }
        }).start();
        return false;
    }

    /**
     * Written by the upload thread and read by save on the UI thread once the uploads finish. Keys
     * are the server's file ids, values are local paths.
     */
    private Map<String,String> fileId2PathMap = new HashMap<>();
    /**
     * Called from the upload thread. A null id from uploadFile counts as failure; otherwise the id
     * and its local path are recorded for save.
     */
    private boolean sendImage(String url){
        Uri uri = Uri.fromFile(new File(url));
        String fieldId = RequestPostHelper.uploadFile(mContext, uri);
        if(fieldId == null){
            return false;
        }else {
            fileId2PathMap.put(fieldId,url);
        }
        return true;
    }

    /**
     * Loads all relay segments into the shared App.ZhongjiduanList and caches them. When the
     * request fails, it falls back to the last cached copy, then refreshes the spinner.
     */
    private void getZhongjiduanList() {
        ProgressDialog.getInstance(this).show("正在获取数据...");
        GetBean getBean = new GetBean();
        getBean.tableName = "zhongjiduan_simple";
        getBean.beginRow = 0;
        // Asks for rows starting at 0, with a rowCount of 100000, in a single request.
        getBean.rowCount = 100000;

        RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("中继段-dataArray-param:" + param);
                ProgressDialog.clearAll();
                // The shared list is cleared before parsing, so a reply that fails to parse leaves
                // it empty.
                App.ZhongjiduanList.clear();
                try {
                    ResultBean.Result[] dataArray = ResultBean.getResult(param);
                    if (dataArray != null && dataArray.length > 0) {
                        // Only the first result set is read; its map and each row array are passed
                        // together to Zhongjiduan.toZhongjiduan.
                        Map<String, Integer> keyMap = dataArray[0].map;
                        JSONArray array = dataArray[0].dataArray;
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONArray data = (JSONArray) array.get(i);
                                Zhongjiduan zhongjiduan = Zhongjiduan.toZhongjiduan(data, keyMap);
                                // Rows marked not valid are skipped.
                                if (zhongjiduan.valid) {
                                    App.ZhongjiduanList.add(zhongjiduan);
                                }
                            }
                            // The cache written here is what onFailed reads when a later request
                            // fails.
                            CacheUtil.save(AddCoordinateActivity.this, CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME, App.ZhongjiduanList);
                            refillZhongjiduanSpinner();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败");
                LogUtil.doutTrack("请求中继段数据失败");
                ProgressDialog.clearAll();

                List<Zhongjiduan> list = (List<Zhongjiduan>) CacheUtil.readCache(AddCoordinateActivity.this, CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME);
                if (list != null) {
                    // The cached segments are appended to the shared list, which is not cleared
                    // first in this path.
                    App.ZhongjiduanList.addAll(list);
                    refillZhongjiduanSpinner();
                }
            }
        });
    }

    /**
     * Rebuilds the spinner names from the shared segment list for the current station, then
     * reselects the remembered segment by name.
     */
    private void refillZhongjiduanSpinner() {
        // With no station chosen there is nothing to filter on, so the list keeps its earlier
        // contents.
        if (taizhan_name == null) return;
        zhongjiduanNames.clear();
        for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
            Zhongjiduan zhongjiduan = App.ZhongjiduanList.get(i);
            // A segment is kept when the station name matches its start or its end.
            if (zhongjiduan.fromTaizhanName.equals(taizhan_name) || zhongjiduan.toTaizhanName.equals(taizhan_name)) {
                zhongjiduanNames.add(zhongjiduan.name);
            }
        }
        zhongjiduanAdapter.notifyDataSetChanged();
        // The remembered name is looked up in the rebuilt list, so the selection follows the name,
        // not its old position.
        if (zhongjiduanName != null) {
            int index = zhongjiduanNames.indexOf(zhongjiduanName);
            zhongjiduanSpinner.setSelection(index);
        }
    }

    /**
     * Draws a 2000-metre circle around the last fix with an unfilled interior; curLocLatLng is set
     * only by showMap, so a fix must arrive first.
     */
    public void drawCircle(){
        OverlayOptions ooCircle = new CircleOptions().center(curLocLatLng)
                .radius(2000).stroke(new Stroke(5, 0xAAFF0000))
                .fillColor(0);
        mBaiduMap.addOverlay(ooCircle);
    }

    @Override
    public void onGetPoiResult(List<PoiInfo> poiInfoList) {

    }
}
