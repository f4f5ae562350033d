/*
 * Shows one category of records, chosen by the intent's "type" extra (1 to 3), as clustered
 * markers on a Baidu map, with a slide-up panel that names the tapped record and offers detail and
 * navigation buttons. onCreate reads the start point and type, starts a background download of the
 * category icon, builds the map and cluster manager, and a second later calls getData. getData
 * loads the category table into yinhuanList and calls refreshMap, which rebuilds the cluster
 * items. Each MyItem supplies its own marker icon, and type 3 icons fetched by getRouteDrawable
 * trigger another refreshMap when they arrive. The cluster click listeners set curYinhuan, which
 * the detail and navigation buttons then act on.
 */
package com.zaldalio.gzk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
护线宣传：Huxianxuanchuan 1
维护资源：Weihuziyuan 2
位置点采集：Weizhidiancaiji 3
 */
public class FunctionMapActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Records parsed from the server response; getData appends to it and refreshMap turns it into
	 * cluster items.
	 */
	List<Yinhuan> yinhuanList = new ArrayList<>();
	private App trackApp = null;
	private MapUtil mapUtil = null;
	/**
	 * Names of installed navigation apps, rebuilt on each navigation click in the same order as
	 * the dialog options, so a dialog position indexes it directly.
	 */
	private List<String> mapList = new ArrayList<>();
	/**
	 * Category selector that picks the title, table name, marker icon, coordinate fields, panel
	 * label and detail page; onCreate needs 1 to 3 because markerPaths is indexed with type - 1.
	 */
	int type = 1;

	private MapView mMapView;
	Context mContext;
	private BaiduMap mBaiduMap;
	private OptionListDialog mDialog;

	private LinearLayout addressLayout;
	private TextView address, detail, navigation;

	/**
	 * Paths relative to the server root URL, indexed by type - 1, so types 2 and 3 share one path.
	 */
	String [] markerPaths = {"/common/images/map/huxianxuanchuan.png", "/common/images/map/weihuziyuan.png", "/common/images/map/weihuziyuan.png"};
	String markerImgPath;
	/**
	 * Local file path returned by the download in getMarkerDrawable, used by MyItem for types 1
	 * and 2; when fromPath yields nothing, the default resource icon is used.
	 */
	String markerImgUrl;
	/**
	 * Record type name to local icon path; download threads write it while the UI thread reads it
	 * through getRouteDrawable.
	 */
	Map<String, String> trackImageMap = new ConcurrentHashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.doutTrack("===功能地图界面");
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_hidden_danger);
		// Missing extras give 0.0, which initMap treats as no start point because it needs both
		// values at least 0.01.
		latitude = getIntent().getDoubleExtra("latitude", 0.0D);
		longitude = getIntent().getDoubleExtra("longitude", 0.0D);
		type = getIntent().getIntExtra("type", 1);

		// type must already be read here, because initHead, called from initView, picks the title
		// from it.
		initView();
		// Example: type 1 gives index 0, the first path in markerPaths.
		markerImgPath = markerPaths[type - 1];
		getMarkerDrawable(markerImgPath);

		initMap();
		// The Handler is created on the main thread, so getData runs there one second after
		// creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 1000);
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

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.mapView);
		BaiduBitmapUtil.init();

		mBaiduMap = mMapView.getMap();

		trackApp = (App) getApplicationContext();
		mapUtil = new MapUtil();
		mapUtil.init(mMapView);

		// Camera start: the intent coordinates when both are at least 0.01; otherwise
		// CurrentLocation unless it is the zero point; otherwise ms stays null and the camera is
		// not moved.
		if (longitude < 0.01 || latitude < 0.01) {
			if (!CommonUtil.isZeroPoint(CurrentLocation.latitude, CurrentLocation.longitude)) {
				ms = new MapStatus.Builder().target(new LatLng(CurrentLocation.latitude, CurrentLocation.longitude)).zoom(defaultZoom).build();
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
			}
		} else {
			ms = new MapStatus.Builder().target(new LatLng(latitude, longitude)).zoom(defaultZoom).build();
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
		}
		// The cluster manager receives the map's status-change and marker-click events, so it
		// re-clusters after camera moves and routes marker taps to the listeners set below.
		mClusterManager = new ClusterManager<MyItem>(this, mBaiduMap);

		mBaiduMap.setOnMapStatusChangeListener(mClusterManager);
		mBaiduMap.setOnMarkerClickListener(mClusterManager);

		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
			@Override
			public boolean onClusterItemClick(MyItem myItem) {
				// The tapped record becomes curYinhuan for the detail and navigation buttons; type
				// 1 labels it by weizhijieshao, falling back to xingming when that is null.
				curYinhuan = myItem.yinhuan;
				if (type == 1) {
					address.setText(curYinhuan.weizhijieshao != null ? curYinhuan.weizhijieshao : curYinhuan.xingming);
				} else if (type == 2) {
					address.setText(curYinhuan.danweimingcheng);
				} else if (type == 3){
					address.setText(curYinhuan.name);
				}

				// If a hide slide is running, cancelHide stops it and marks the panel GONE, so the
				// check below treats it as hidden and plays the slide-in again.
				cancelHide();
				if (addressLayout.getVisibility() != View.VISIBLE) {
					addressLayout.setVisibility(View.VISIBLE);

					// translationY from 350 to 0 over 400 ms slides the panel up into place;
					// hideAddressLayout plays the reverse.
					ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 350F, 0F);
					animator.setDuration(400);
					animator.start();
				}
				return false;
			}
		});

		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
			@Override
			public boolean onClusterClick(Cluster<MyItem> cluster) {
				// Example: with a max zoom of 21 and a current zoom of 20.5 the gap is 0.5, above
				// 0.2, so the tap leaves the panel unchanged.
				if (mBaiduMap.getMaxZoomLevel() - mBaiduMap.getMapStatus().zoom > 0.2) {
					return false;
				}
				// at maximum zoom, show the first item of the cluster
				for (MyItem item : cluster.getItems()) {
					curYinhuan = item.yinhuan;
					if (type == 1) {
						address.setText(curYinhuan.weizhijieshao != null ? curYinhuan.weizhijieshao : curYinhuan.xingming);
					} else if (type == 2) {
						address.setText(curYinhuan.danweimingcheng);
					} else if (type == 3){
						address.setText(curYinhuan.name);
					}
					cancelHide();
					if (addressLayout.getVisibility() != View.VISIBLE) {
						addressLayout.setVisibility(View.VISIBLE);

						ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 350F, 0F);
						animator.setDuration(400);
						animator.start();
					}
					break;
				}

				return false;
			}
		});

		mClusterManager.setOnMapStatusChangeListener(new ClusterManager.OnMapStatusChangeListener<MyItem>() {
			@Override
			public boolean onMapStatusChangeFinish(MapStatus mapStatus) {
				// Only the first finished status change triggers this; with fromZoom true
				// refreshMap rebuilds the items but leaves the camera where it is.
				if (firstInit) {
					firstInit = false;
					refreshMap(true, mapStatus.zoom + 0.1F);
				}
				return false;
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				hideAddressLayout();
			}

			@Override
			public void onMapPoiClick(MapPoi mapPoi) {
				hideAddressLayout();
			}
		});
	}

	/**
	 * Slides the panel down 350 px and sets it GONE when the animation ends; the animator is kept
	 * in hideAnimator so a marker tap during the slide can cancel it.
	 */
	private void hideAddressLayout() {
		if (addressLayout.getVisibility() == View.VISIBLE) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(addressLayout, "translationY", 0F, 350F);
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
	 * Listeners are removed before cancel() because cancelling would still call onAnimationEnd;
	 * the panel is set GONE here instead.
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
		LogUtil.doutTrack("===退出地图界面");
		// Pairs with BaiduBitmapUtil.init in initMap.
		mMapView.onDestroy();
		BaiduBitmapUtil.clear();
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		if (type == 1) {
			title.setText("护线宣传地图");
		} else if (type == 2) {
			title.setText("维护资源地图");
		} else if (type == 3) {
			title.setText("位置点采集地图");
		}

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.rightLayout).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.detail:
				// Detail requires the "is_show_advanced" setting in trackConf, which defaults to
				// false.
				if (!trackApp.trackConf.getBoolean("is_show_advanced", false)) {
					ToastUtil.showToast("显示高级功能后才可以查看详情");
					return;
				}
				// The JSON key and detail page depend on type; any type other than 1 or 2 takes
				// the weizhidiancaiji key and page.
				JSONObject object = new JSONObject();
				try {
					if (type == 1) {
						object.put("huxianxuanchuan_id", curYinhuan.id);
					} else if (type == 2) {
						object.put("weihuziyuan_id", curYinhuan.id);
					} else {
						object.put("weizhidiancaiji_id", curYinhuan.id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (type == 1) {
					BrowserWindow.getInstance().openHuxianxuanchuanDetail(object);
				} else if (type == 2) {
					BrowserWindow.getInstance().openWeihuziyuanDetail(object);
				} else {
					BrowserWindow.getInstance().openWeizhidiancaijiDetail(object);
				}
				break;
			case R.id.navigation:
				mDialog = new OptionListDialog();
				// list feeds the dialog while mapList, a field, lets the click listener map the
				// chosen position back to an app name.
				ArrayList<String> list = new ArrayList<>();
				mapList.clear();

				if (MapNavigationUtil.haveBaiduMap(mContext)) {
					list.add("百度地图");
					mapList.add("百度地图");
				}
				if (MapNavigationUtil.haveGaodeMap(mContext)) {
					list.add("高德地图");
					mapList.add("高德地图");
				}
				if (MapNavigationUtil.haveTencentMap(mContext)) {
					list.add("腾讯地图");
					mapList.add("腾讯地图");
				}
				// With no supported app installed the method returns before any dialog is created.
				if (mapList.size() == 0) {
					ToastUtil.showToast("未找到相应地图应用");
					return;
				}
				mDialog.createDialog(this, list);
				mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
					@Override
					public void onClick(Object data, int pos) {
						String item = mapList.get(pos);
						LatLng toPoint;
						// Types 1 and 2 carry coordinates in latitude and longitude, type 3 in lat
						// and lng, matching refreshMap; the destination label is the text shown in
						// the panel.
						if (type == 1 || type == 2) {
							toPoint = new LatLng(curYinhuan.latitude, curYinhuan.longitude);
						} else {
							toPoint = new LatLng(curYinhuan.lat, curYinhuan.lng);
						}
						String toAddress = address.getText().toString();
						switch (item) {
							case "百度地图":
								MapNavigationUtil.openBaiduMap(mContext, toPoint, toAddress);
								break;
							case "高德地图":
								MapNavigationUtil.openGaodeMap(mContext, toPoint, toAddress);
								break;
							case "腾讯地图":
								MapNavigationUtil.openTentcentMap(mContext, toPoint, toAddress);
								break;
						}

					}
				});
				mDialog.show();
				break;
		}
	}

	private void getData() {
		// The progress dialog is cleared in both the success and failure callbacks.
		ProgressDialog.getInstance(this).show("正在获取数据..");
		GetBean bean = new GetBean();
		if (type == 1) {
			bean.tableName = "my_huxianxuanchuan";
		} else if (type == 2) {
			bean.tableName = "my_weihuziyuan";
		} else {
			bean.tableName = "my_weizhidiancaiji";
		}
		bean.beginRow = 0;
		// Asks for rows 0 to 100000 of the category table with an empty filter array.
		bean.rowCount = 100000;
		bean.filterArray = new JSONArray();

		RequestPostHelper.getTableInfoContent(this, bean, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(final Object dataString) {
				LogUtil.doutTrack("获取数据dataArray-param:" + dataString);
				ProgressDialog.clearAll();
				try {
					// Only the first result is used; its map is passed with every row to
					// Yinhuan.toYinhuan.
					ResultBean.Result [] results = ResultBean.getResult(dataString);
					if (results != null && results.length > 0) {
						Map<String, Integer> map = results[0].map;
						JSONArray dataArray = results[0].dataArray;
						if (dataArray != null && dataArray.length() > 0) {
							for (int i = 0; i < dataArray.length(); i++) {
								// A row that fails to parse ends the loop through the catch below,
								// so rows already added stay in yinhuanList and refreshMap is not
								// called.
								Yinhuan yinhuan = Yinhuan.toYinhuan((JSONArray) dataArray.get(i), map);
								yinhuanList.add(yinhuan);
							}
						}

						// Not from a zoom, so the camera moves to the first plotted record at zoom
						// 13.9 (14 - 0.1).
						refreshMap(false, defaultZoom - 0.1F);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.doutTrack("解析数据失败");
					ToastUtil.showToast("解析数据失败");
				}
			}

			@Override
			public void onFailed() {
				ProgressDialog.clearAll();
				LogUtil.doutTrack("获取数据失败");
				ToastUtil.showToast("获取数据失败");
			}
		});
	}

	double latitude;
    double longitude;
    MapStatus ms;
	/**
	 * Adds one marker straight to the map, outside the cluster manager, with the record stored in
	 * its extra info; nothing is drawn when the icon file cannot be loaded.
	 */
	private void drawPointMarker(LatLng point, Yinhuan yinhuan, String path) {

		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(path);
		if (bitmapDescriptor == null) {
			return;
		}
		//构建MarkerOption，用于在地图上添加Marker
		MarkerOptions mMarkerOption = new MarkerOptions().position(point).
				anchor(0.5f, 0.5f).icon(bitmapDescriptor);
		mMarkerOption.animateType(MarkerOptions.MarkerAnimateType.jump);
		//在地图上添加Marker，并显示
		Marker mMarker = (Marker) mBaiduMap.addOverlay(mMarkerOption);

		Bundle bundle = new Bundle();
		bundle.putSerializable("yinhuan", yinhuan);
		mMarker.setExtraInfo(bundle);
	}

	/**
	 * Downloads the category icon on a background thread into the HTTP cache path and stores the
	 * local path in markerImgUrl; finishing the download does not refresh the map.
	 */
	private void getMarkerDrawable(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = GInfo.getInstance().getRootUrl() + path;
				LogUtil.doutTrack("=====url=" + url);
				String filePath = FileUtil.getHttpCachePath(url);
				markerImgUrl = BitmapUtils.getTrackImageByNetStream(mContext, url, filePath);
			}
		}).start();
	}

	/**
	 * Returns the cached icon path for a record type name; on a miss it starts a download and
	 * returns null, so MyItem uses the default icon for now.
	 */
	private String getRouteDrawable(final String name) {
		if (!trackImageMap.containsKey(name)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = GInfo.getInstance().getRootUrl()
							+ "/common/images/map/" + name + "64.png";
					String filePath = FileUtil.getHttpCachePath(url);
					String imgUrl = BitmapUtils.getTrackImageByNetStream(mContext, url, filePath);
					// A failed download caches nothing, so a later lookup of the same name tries
					// again.
					if (imgUrl != null && trackImageMap != null) {
						trackImageMap.put(name, imgUrl);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each icon that arrives rebuilds every marker and leaves the
								// camera where it is.
								refreshMap(true, defaultZoom - 0.2F);
							}
						});
					}
				}
			}).start();
			return null;
		} else {
			return trackImageMap.get(name);
		}
	}

	int defaultZoom = 14;
	float lastZoom = defaultZoom;
	/**
	 * Gate that keeps the status-change refresh in initMap to a single run.
	 */
	boolean firstInit = true;

	/**
	 * Clears every overlay, the point list and the cluster items, then re-adds one item per record
	 * with usable coordinates; the camera moves only when fromZoom is false.
	 */
	private void refreshMap(boolean fromZoom, float zoom) {
		mBaiduMap.clear();
		points.clear();
		mClusterManager.clearItems();

		List<MyItem> items = new ArrayList<MyItem>();
		if (yinhuanList != null && yinhuanList.size() != 0) {
			for (int i = 0; i < yinhuanList.size(); i++) {
				Yinhuan yinhuan = yinhuanList.get(i);
				LatLng point;
				if (type == 1 || type == 2) {
					point = new LatLng(yinhuan.latitude, yinhuan.longitude);
				} else {
					point = new LatLng(yinhuan.lat, yinhuan.lng);
				}

				// Every record goes into points, including those filtered out below. The
				// camera centre is taken from the first record that has a marker.
				points.add(point);
				// The 0.01 threshold also drops negative coordinates, so a longitude of -70 gets
				// no marker.
				if (point.longitude > 0.01 && point.latitude > 0.01) {    //去掉（0，0）的点
					items.add(new MyItem(point, yinhuan));
				}
			}

			LogUtil.doutTrack("====itmes=" + items.size());
			mClusterManager.addItems(items);

			// With nothing plottable the map stays cleared and the camera unchanged.
			if (items.size() == 0)
				return;
			else if (!fromZoom) {
				LatLng center = items.get(0).getPosition();
				MapStatus mapStatus = new MapStatus.Builder().target(center).zoom(zoom).build();
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
			}
		}
	}
	private Yinhuan curYinhuan;
	ClusterManager<MyItem> mClusterManager;
	List<LatLng> points = new ArrayList<>();
	/**
	 * Cluster item pairing a position with its record; being an inner class lets it read type,
	 * markerImgUrl and getRouteDrawable of the activity.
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
			// The icon is chosen on each call, so icons that arrive later show up after the next
			// refreshMap.
			BitmapDescriptor mPoint = null;
			if (type == 1 || type == 2) {
				mPoint = BitmapDescriptorFactory.fromPath(markerImgUrl);
			} else {
				String url = getRouteDrawable(yinhuan.type);
				if (!TextUtils.isEmpty(url)) {
					mPoint = BitmapDescriptorFactory.fromPath(url);
				}
			}

			// Falls back to icon_gcoding whenever no path is known or fromPath yields nothing.
			if (mPoint == null) {
				mPoint = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
			}

			return mPoint;
		}
	}
}
