/*
 * Shows hazard records on a Baidu map as clustered markers, with a slide-up panel that shows the
 * selected record's address and links to its details and to external navigation. onCreate builds
 * the rating-to-image-path map, sizes a CountDownLatch to the marker image count and starts one
 * download thread per image. The last thread to count down calls getYinhuan, which queries rows
 * inside a box around the center point and then calls refreshMap to draw the unfinished records.
 * Marker and cluster taps set curYinhuan and show the panel; map taps hide it. The detail and
 * navigation actions read curYinhuan.
 */
package com.zaldalio.gzk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.Yinhuan;
import com.zaldalio.gzk.clusterutil.clustering.Cluster;
import com.zaldalio.gzk.clusterutil.clustering.ClusterItem;
import com.zaldalio.gzk.clusterutil.clustering.ClusterManager;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BaiduBitmapUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.CommonUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.MapNavigationUtil;
import com.zaldalio.gzk.util.MapUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.OptionListDialog;
import com.zaldalio.gzk.widget.TitlePopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the header back and add buttons and the panel's detail and
 * navigation views, and as the title popup's item listener; onClick dispatches by view id and
 * onItemClick by item title.
 */
public class HiddenDangerActivity extends BaseActivity implements View.OnClickListener, TitlePopup.OnItemOnClickListener {
	Context mContext;
	private BaiduMap mBaiduMap;
	private ImageView mRightBtn;
	private LinearLayout addressLayout;
	private TextView address, detail, navigation;

	private OptionListDialog mDialog;
	private TitlePopup titlePopup;
	private MapView mMapView;

	/**
	 * The three filter titles keep their leading space and trailing " >" because onItemClick both
	 * compares against them and writes them back, so the popup entry still matches after every
	 * filter change.
	 */
	private static final String NEW_YIN_HUAN = "新建隐患";
	private static final String YIN_HUAN_All = " 全部隐患 >";
	private static final String YIN_HUAN_FINISH = " 已消除 >";
	private static final String YIN_HUAN_NO_FINISH = " 未消除 >";
	
	
	/**
	 * Center taken from the intent extras; 0 is the default for a missing extra and makes
	 * centering and the query fall back to CurrentLocation.
	 */
	double latitude;
	double longitude;
	/**
	 * Set by marker and cluster taps, then read by the detail and navigation actions.
	 */
	private Yinhuan curYinhuan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.doutTrack("===隐患地图界面");
		super.onCreate(savedInstanceState);
		mContext = this;
		handler = new Handler();
		setContentView(R.layout.activity_hidden_danger);
		latitude= this.getIntent().getDoubleExtra("latitude",0);
		longitude= this.getIntent().getDoubleExtra("longitude",0);
		initView();
		initmarkerRatingMap();
		// One count per marker image, so the third countDown triggers the data load; the latch
		// must exist before getMarkerIamges starts threads that count it down.
		countDownLatch = new CountDownLatch(markerPaths.length);
		ProgressDialog.getInstance(this).show("正在获取数据..");
		getMarkerIamges();
		initMap();
		enterTime = System.currentTimeMillis();
		
		BDLocationUtil.getInstance().start(this);
	}

	private void initView() {
		initHead();
		addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
		address = (TextView) findViewById(R.id.address);
		detail = (TextView) findViewById(R.id.detail);
		navigation = (TextView) findViewById(R.id.navigation);


		detail.setOnClickListener(this);
		navigation.setOnClickListener(this);
	}
	
	/**
	 * ratings and markerPaths are parallel by index, so warn_red64.png maps to the third rating;
	 * the download threads use this map to store each file under its rating.
	 */
	private void initmarkerRatingMap(){
		for (int i = 0, len = ratings.length; i < len; i++) {
			markerPathRatingMap.put(markerPaths[i], ratings[i]);
		}
	}
	

	MapStatus ms;

	private MapUtil mapUtil = null;


	@SuppressWarnings("deprecation")
	private void initMap()
	{

		mMapView = (MapView) findViewById(R.id.mapView);
		BaiduBitmapUtil.init();
		mBaiduMap = mMapView.getMap();
		mClusterManager = new ClusterManager<MyItem>(this, mBaiduMap);
		// The cluster manager receives status changes so clusters are recomputed on pan and zoom,
		// and marker clicks so taps reach the item and cluster listeners below.
		mBaiduMap.setOnMapStatusChangeListener(mClusterManager);
		mBaiduMap.setOnMarkerClickListener(mClusterManager);
		
		mClusterManager
		.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
			@Override
			public boolean onClusterItemClick(final MyItem item) {
				curYinhuan = item.yinhuan;
				if (curYinhuan != null) {
					address.setText(curYinhuan.yinhuandianweizhi);
					// A running hide animation leaves the panel VISIBLE until it ends. Cancelling
					// it sets GONE, so the check below replays the slide-in rather than letting
					// the hide finish over the new address.
					cancelHide();
					if (addressLayout.getVisibility() != View.VISIBLE) {
						addressLayout.setVisibility(View.VISIBLE);
						// Slides the panel up from 350 px below its place over 400 ms, the reverse
						// of hideAddressLayout.
						ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 350, 0);
						animator.setDuration(400);
						animator.start();
					}
				}

				return false;
			}
		});			
		
		

		trackApp = (App) getApplicationContext();
 		
		mapUtil = new MapUtil();
		mapUtil.init(mMapView);
		refresshMapCenter();
		
		// 百度地图Click事件
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapPoiClick(MapPoi arg0) {
				hideAddressLayout();
			}
			
			@Override
			public void onMapClick(LatLng arg0) {
				hideAddressLayout();
			}
		});

		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
			@Override
			public boolean onClusterClick(Cluster<MyItem> cluster) {

				// Only near max zoom, where clusters can no longer split, is the panel shown: with
				// max 21 and zoom 20.9 the gap 0.1 is at most 0.2, so the first item is shown; at
				// zoom 20 the gap is 1 and the method returns at once.
				if (mBaiduMap.getMaxZoomLevel() - mBaiduMap.getMapStatus().zoom > 0.2)
					return false;

				// At (near) max zoom, show the first item of the cluster
				Iterator<MyItem> it = cluster.getItems().iterator();
				if (it.hasNext()) {
					MyItem item = it.next();
					curYinhuan = item.yinhuan;
					if (curYinhuan != null) {
						address.setText(curYinhuan.yinhuandianweizhi);
						cancelHide();
						if (addressLayout.getVisibility() != View.VISIBLE) {
							addressLayout.setVisibility(View.VISIBLE);
							ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 350, 0);
							animator.setDuration(400);
							animator.start();
						}
					}

				}

				return false;
			}

		});

	}

	/**
	 * Centers the map on the intent point, or else on CurrentLocation when it is not the zero
	 * point; with neither, the map is left where it is.
	 */
	private void refresshMapCenter() {
		// Toggle zoom slightly so that the status update is always applied
		if (defaultZoom - 16 < 0.01) {
			defaultZoom = 16.02f;
		} else {
			defaultZoom = 16f;
		}
		if (this.longitude != 0 && this.latitude != 0) {
			ms = new MapStatus.Builder().target(new LatLng(this.latitude, this.longitude)).zoom(defaultZoom).build();
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
		}
		
		else if (!CommonUtil.isZeroPoint(CurrentLocation.latitude, CurrentLocation.longitude)) {
			ms = new MapStatus.Builder().target(new LatLng(CurrentLocation.latitude, CurrentLocation.longitude)).zoom(defaultZoom).build();
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
		}
	}
	/**
	 * Only a visible panel is animated; the animator is kept in hideAnimator so cancelHide can
	 * stop it before its end listener sets GONE.
	 */
	private void hideAddressLayout() {
		if (addressLayout.getVisibility() == View.VISIBLE) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 0, 350);
			hideAnimator = animator;
			animator.setDuration(400);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					addressLayout.setVisibility(View.GONE);
					hideAnimator = null;
				}
			});
			animator.start();
		}
	}

	private ObjectAnimator hideAnimator;

	/**
	 * Removing the listeners before cancel keeps the end callback from also running; the panel is
	 * left GONE so a caller can show it again from a known state.
	 */
	private void cancelHide() {
		if (hideAnimator != null) {
			hideAnimator.removeAllListeners();
			hideAnimator.cancel();
			hideAnimator = null;
			addressLayout.setVisibility(View.GONE);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.doutTrack("===退出隐患界面");
		// Pairs with BaiduBitmapUtil.init in initMap.
		BaiduBitmapUtil.clear();
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("隐患地图");
		findViewById(R.id.back).setOnClickListener(this);
		mRightBtn = (ImageView) findViewById(R.id.right);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setImageResource(R.drawable.add_selector);
		findViewById(R.id.rightLayout).setOnClickListener(this);

		titlePopup = new TitlePopup(mContext, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titlePopup.setItemOnClickListener(this);
		// The popup starts on the unfinished filter, matching the refreshMap(1) call after the
		// first load.
		titlePopup.addAction(new ActionItem(NEW_YIN_HUAN, null));
		titlePopup.addAction(new ActionItem(YIN_HUAN_NO_FINISH, null));
	}

	@Override
	public void onClick(View v) {
		JSONObject param;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightLayout:
			titlePopup.show(mRightBtn);
			break;
		case R.id.detail: // 查看隐患详情
			// Details open only when the app config flag is_show_advanced is true; otherwise a
			// toast is shown and nothing is sent.
			if (!trackApp.trackConf.getBoolean("is_show_advanced", false)) {
				ToastUtil.showToast("显示高级功能后才可以查看隐患详情");
				return;
			}

			param = new JSONObject();
			try {
				param.put("yinhuan_id", curYinhuan.id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BrowserWindow.getInstance().openYinhuanDetail(param);
			break;
		case R.id.navigation: // 导航
			mDialog = new OptionListDialog();
			final ArrayList<String> data = new ArrayList<String>();
			// mapList is rebuilt in the same order as data, so the dialog index picks the matching
			// app name; with no app detected, a toast is shown and no dialog opens.
			mapList.clear();
			if (MapNavigationUtil.haveBaiduMap(mContext)) {
				data.add("百度地图");
				mapList.add("百度地图");
			}
			if (MapNavigationUtil.haveGaodeMap(mContext)) {
				data.add("高德地图");
				mapList.add("高德地图");
			}
			if (MapNavigationUtil.haveTencentMap(mContext)) {
				data.add("腾讯地图");
				mapList.add("腾讯地图");
			}
			if(mapList.size() == 0){
				ToastUtil.showToast("未找到相应地图应用");
				return;
			}
			mDialog.createDialog(this, data);
			mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
				@Override
				public void onClick(Object object, int which) {
					// which indexes mapList, which lines up with the list shown in the dialog.
					String mapFlag = mapList.get(which);
					LatLng currLatLng = new LatLng(curYinhuan.latitude, curYinhuan.longitude);
					switch (mapFlag) {
					case "百度地图":
						MapNavigationUtil.openBaiduMap(mContext, currLatLng, curYinhuan.yinhuandianweizhi);
						break;
					case "高德地图":
						MapNavigationUtil.openGaodeMap(mContext, currLatLng, curYinhuan.yinhuandianweizhi);
						break;
					case "腾讯地图":
						MapNavigationUtil.openTentcentMap(mContext, currLatLng, curYinhuan.yinhuandianweizhi);
						break;
					default:
						break;
					}
				}
			});
			mDialog.show();
			break;
		}
	}

	List<Yinhuan> yinhuanList = new ArrayList<Yinhuan>();

	/**
	 * Runs on the last image download thread. It fetches up to 100000 rows of my_yinhuan inside a
	 * 0.6 by 0.6 degree box, parses them into yinhuanList and draws them.
	 */
	private void getYinhuan() {
		GetBean getBean = new GetBean();
		getBean.tableName = "my_yinhuan";
		getBean.beginRow = 0;
		getBean.rowCount = 100000;
		JSONArray filterArray = new JSONArray();
		 
		double realLongitude = longitude;
		double realLatitude = latitude;
		// If either intent coordinate is 0, both are replaced by CurrentLocation.
		if(longitude==0 || latitude==0){
			realLongitude = CurrentLocation.longitude;
			realLatitude = CurrentLocation.latitude;
		}
		LogUtil.doutTrack("获取隐患数据realLongitude=" + realLongitude + ",realLatitude=" + realLatitude);
		try {
			JSONObject obj;

			obj = new JSONObject();
			obj.put("fieldName", "longitude");
			// The half-width is 0.3 degrees, so a longitude of 116.4 keeps rows strictly between
			// 116.1 and 116.7; latitude is bounded the same way.
			obj.put("operand", realLongitude - 0.6 / 2);
			obj.put("operator", ">");
			filterArray.put(obj);
			obj = new JSONObject();
			obj.put("fieldName", "longitude");
			obj.put("operand", realLongitude + 0.6 / 2);
			obj.put("operator", "<");
			filterArray.put(obj);
			obj = new JSONObject();
			obj.put("fieldName", "latitude");
			obj.put("operand", realLatitude - 0.6 / 2);
			obj.put("operator", ">");
			filterArray.put(obj);
			obj = new JSONObject();
			obj.put("fieldName", "latitude");
			obj.put("operand", realLatitude + 0.6 / 2);
			obj.put("operator", "<");
			filterArray.put(obj);
		} catch (Exception e) {
		}
		getBean.filterArray = filterArray;
		RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {
			public void onFinished(Object dataArray) {
				LogUtil.doutTrack("获取隐患数据dataArray-param:" + dataArray);
				// The progress dialog opened in onCreate is cleared on both success and failure.
				ProgressDialog.clearAll();
				try {

					ResultBean.Result[] resultArray = ResultBean.getResult(dataArray);
					if (resultArray != null && resultArray.length > 0) {
						// Only the first result is read; its header map is passed to
						// Yinhuan.toYinhuan with each row array to build a record.
						Map<String, Integer> head = resultArray[0].map;
						JSONArray rows = resultArray[0].dataArray;
						if (rows != null && rows.length() > 0) {
							LogUtil.doutTrack("获取隐患数据 dataArray.length()=" + rows.length());

							for (int i = 0; i < rows.length(); i++) {
								Yinhuan tmp = Yinhuan.toYinhuan((JSONArray) rows.get(i), head);
								// Rows are appended without clearing the list, since the load runs
								// once per activity.
								yinhuanList.add(tmp);
							}
						}
						// Draws with filter 1 (not eliminated) whenever a result arrives, even
						// with no rows, which leaves an empty map.
						refreshMap(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.doutTrack("解析隐患数据失败");
					ToastUtil.showToast("解析隐患数据失败");
				}

			}

			public void onFailed() {
				ProgressDialog.clearAll();
				LogUtil.doutTrack("获取隐患数据失败");
				ToastUtil.showToast("获取隐患数据失败");
			}
		});
	}

	/**
	 * Cluster item that pairs a position with its record so that click listeners can get back to
	 * the record.
	 */
	public class MyItem implements ClusterItem {
		private final LatLng mPosition;
		private final Yinhuan yinhuan;

		public MyItem(LatLng latLng, Yinhuan yinhuan) {
			mPosition = latLng;
			this.yinhuan = yinhuan;
		}

		@Override
		public LatLng getPosition() {
			return mPosition;
		}

		@Override
		public BitmapDescriptor getBitmapDescriptor() {
			// Looks up the downloaded file by the record's rating; a rating with no file, because
			// of a failed download or an unknown value, gets the bundled icon_gcoding marker.
			String path = markerUrlMap.get(yinhuan.yinhuandengji);
			if(path == null)
			{
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
			}else{
				return BitmapDescriptorFactory.fromPath(path);
			}
		}
	}

	private App trackApp;
	private List<String> mapList = new ArrayList<String>();
	

	String[] ratings = {"一般","中等","重大"};
	/**
	 * Paths are relative to the server root URL and are joined to it in getMarkerDrawable.
	 */
	String[] markerPaths = {
			"/common/images/map/warn_blue64.png",
			"/common/images/map/warn_yellow64.png",
			"/common/images/map/warn_red64.png"
	};
	Map<String,String> markerPathRatingMap = new HashMap<String, String>();
	/**
	 * Maps each rating to the local file path of its downloaded marker image; download threads
	 * write it while holding its lock.
	 */
	Map<String,String> markerUrlMap = new HashMap<String, String>();
	

	Handler handler;
	long enterTime;
	long MIN_INTERVAL_TIME = 10 * 1000;
	ClusterManager<MyItem> mClusterManager;
	float defaultZoom = 16;
	CountDownLatch countDownLatch;
	

	/**
	 * Rebuilt by refreshMap with the coordinates that pass the current filter.
	 */
	List<LatLng> points = new ArrayList<LatLng>();

	private void getMarkerIamges() {
		for (String markerPath:markerPaths) {
			getMarkerDrawable(markerPath);
		}
	}

	/**
	 * Downloads one marker image on its own thread, records its cached path under the image's
	 * rating, then counts down the shared latch.
	 */
	private void getMarkerDrawable(final String path) {
		Thread imageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = GInfo.getInstance().getRootUrl() + path;
				String cachePath = FileUtil.getHttpCachePath(url);

				String savePath = BitmapUtils.getTrackImageByNetStream(mContext, url, cachePath);

				// A null save path adds no entry, so markers of that rating use the fallback icon.
				if (savePath != null) {
					if (markerUrlMap != null)
						synchronized (markerUrlMap) {
							markerUrlMap.put(markerPathRatingMap.get(path), savePath);
						}
				}
				
				// Load the hazard data once all marker images are fetched
				synchronized (countDownLatch) {
					// Decrement and check run under one lock, so only the thread that brings the
					// count to 0 sees 0, and getYinhuan runs once even when downloads finish
					// together.
					countDownLatch.countDown();
					if(countDownLatch.getCount() == 0){
						getYinhuan();
					}
				}
			}
		});
		imageThread.start();
	}
	
	@Override
	public void onItemClick(ActionItem item, int position) {
		String itemText = item.mTitle;

		if (NEW_YIN_HUAN.equals(itemText)) {
			// Opens the new-record form in the browser window and closes this map.
			BrowserWindow.getInstance().newYinhuan();
			finish();
		} else if (YIN_HUAN_All.equals(itemText) || YIN_HUAN_FINISH.equals(itemText) || YIN_HUAN_NO_FINISH.equals(itemText)) {
			mDialog = new OptionListDialog();
			final ArrayList<String> data = new ArrayList<String>();
			data.add("全部隐患");
			data.add("未消除");
			data.add("已消除");
			mDialog.createDialog(this, data);
			mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
				@Override
				public void onClick(Object object, int which) {
					// The dialog order all, not eliminated, eliminated matches the filterType
					// codes in refreshMap; the chosen title is then written back to the popup
					// item.
					refreshMap(which);
					switch (which) {
					case 0:
						item.mTitle = YIN_HUAN_All;
						break;
					case 1:
						item.mTitle = YIN_HUAN_NO_FINISH;
						break;
					case 2:
						item.mTitle = YIN_HUAN_FINISH;
						break;
					}
				}
			});
			mDialog.show();
		}

	}
	
	/**
	 * Clears all map overlays and cluster items, then adds back the records that match filterType.
	 */
	private void refreshMap(int filterType ){
		mBaiduMap.clear();
		points.clear();
		mClusterManager.clearItems();
		List<MyItem> items = new ArrayList<MyItem>();

		// With an empty list the map stays cleared and is not re-centered.
		if (yinhuanList != null && yinhuanList.size() != 0) {
			for (int i = 0, len = yinhuanList.size(); i < len; i++) {
				Yinhuan yinhuan = yinhuanList.get(i);
				
				// 0: all, 1: not eliminated, 2: eliminated
				if ((filterType == 0) || (filterType == 1 && !yinhuan.yinhuan_finished) || (filterType == 2 && yinhuan.yinhuan_finished)) {
					LatLng point = new LatLng(yinhuan.latitude, yinhuan.longitude);

					points.add(point);

					items.add(new MyItem(point, yinhuan));

				}
			}
			
			// Re-centers before adding items, so clusters are built for the new map status.
			refresshMapCenter();
			mClusterManager.addItems(items);
			
		}
	}
}
