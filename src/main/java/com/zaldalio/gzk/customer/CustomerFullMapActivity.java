/*
 * Shows a location on a map in one of two modes, chosen by whether the intent carries an
 * onSelectLocation callback. In viewing mode there is an address bar and a navigation picker. In
 * picking mode the user pans the map to choose a point, optionally limited to a radius, and the
 * reverse-geocoded choice is sent to the browser window's callback. An optional JSON path string
 * is parsed into a Duanluomingxi of route lists, coloured polylines and standalone points, drawn
 * as polylines and icon markers and redrawn after each zoom-in. Fixes from BDLocationUtil reach
 * onReceiveLocation, where flags set by clicks decide between opening the navigation dialog and
 * recentring the map.
 */
package com.zaldalio.gzk.customer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.Duanluomingxi;
import com.zaldalio.gzk.bean.MyPolyline;
import com.zaldalio.gzk.bean.PathPosition;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.NavigationUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.OptionListDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler and location listener; the listener is removed after every fix, so
 * each path that wants a fix registers it again.
 */
public class CustomerFullMapActivity extends BaseActivity implements View.OnClickListener, BDLocationUtil.OnLocationListener{
	/**
	 * Icon name for points whose need_photo is set; used both as the trackImageMap key and as the
	 * file name fetched from the server.
	 */
	public static final String CAMERA = "camera";


	TextView addressTV;
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	String address;
	private PoiInfo mInfo;
	protected OptionListDialog mDialog;
	ImageView locationImg;

	/**
	 * Zoom at the start of each map gesture, compared at its end so the route is redrawn only when
	 * the zoom rose by more than 0.01.
	 */
	private float lastZoom;
	/**
	 * JSON route text; when the intent passes "by_static_path", the real text is taken from
	 * BrowserWindow.openMapPath instead.
	 */
	private String path;
	View request;
	View navigationLayout;
	LinearLayout fromLayout;
	View useLocationLayout;
	/**
	 * onSelectLocation 点击选择地址,然后浏览器回调需要的参数
	 */
	String onSelectLocation;
	/**
	 * Allowed distance from curLocLatLng in picking mode; zero or less turns off both the circle
	 * and the check in verifyLocation.
	 */
	double maxMoveDistance;

	//当前定位或传入的坐标
	LatLng curLocLatLng;
	//已经选择的坐标
	LatLng curSelectedLatLng;

	/**
	 * 段落明细
	 */
	Duanluomingxi duanluomingxi;
	/**
	 * 当到达zoom到达一定程度,才会显示
	 */
	boolean isDrawRouteMarker = true;
	/**
	 *缺省时不显示 路径点的文字
	 */
	boolean isDrawRouteMText = false;
	/**
	 * Set by the navigation click so the next fix opens the travel-mode dialog instead of moving
	 * the map.
	 */
	boolean isClickedNav = false;
	boolean isClickedLocation = false;
	/**
	 * Makes the first fix after start recentre the map even though no button was pressed.
	 */
	boolean isInit = true;
	/**
	 * Maps an icon name to its downloaded local file; written by download threads and read on the
	 * UI thread, hence the synchronized wrapper. An absent key means the icon is not ready, and
	 * markers using it are skipped.
	 */
	Map<String,String> trackImageMap = Collections.synchronizedMap(new HashMap<String,String>());
	private void initHead() {
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText("查看位置");
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.right).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInfo = getIntent().getParcelableExtra("POI_INFO");
		path = getIntent().getStringExtra("path");
		address = getIntent().getStringExtra("address");
		maxMoveDistance = getIntent().getDoubleExtra("maxMoveDistance",0);
		onSelectLocation = getIntent().getStringExtra("onSelectLocation");
		// The static route text is reset to null once read, so it is consumed by a single open.
		if("by_static_path".equals(path)) {
			path = BrowserWindow.openMapPath;
			BrowserWindow.openMapPath = null;
		}
		// With neither a POI nor a callback there is nothing to show or pick, so the activity
		// closes before inflating its layout.
		if(mInfo == null && TextUtils.isEmpty(onSelectLocation)){
			finish();
			return;
		}
		setContentView(R.layout.activity_customer_full_map);
		initHead();
		mapView = (MapView) findViewById(R.id.mapview_location);
		baiduMap = mapView.getMap();
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			@Override
			public boolean onMyLocationClick() {
				return false;
			}
		});
		baiduMap.setMyLocationEnabled(true);

		addressTV = (TextView) findViewById(R.id.from);
		fromLayout = (LinearLayout)findViewById(R.id.fromLayout);
		if(!TextUtils.isEmpty(address)){
			addressTV.setText(address);
		}else{
			addressTV.setText("无名地址");
		}
		useLocationLayout = this.findViewById(R.id.useLocationLayout);
		navigationLayout = this.findViewById(R.id.navigation_layout);
		// One emptiness test switches the modes: picking shows the use-location button and the
		// centre pin image, viewing shows the address and navigation.
		useLocationLayout.setVisibility(TextUtils.isEmpty(onSelectLocation)?View.GONE:View.VISIBLE);
		fromLayout.setVisibility(TextUtils.isEmpty(onSelectLocation)?View.VISIBLE:View.GONE);
		navigationLayout.setVisibility(TextUtils.isEmpty(onSelectLocation)?View.VISIBLE:View.GONE);
		request = findViewById(R.id.request);
		locationImg = (ImageView)findViewById(R.id.locationImg);
		request.setOnClickListener(this);
		navigationLayout.setOnClickListener(this);
		useLocationLayout.setOnClickListener(this);
		locationImg.setVisibility(TextUtils.isEmpty(onSelectLocation)?View.GONE:View.VISIBLE);
		initDialog();
		BDLocationUtil.getInstance().addLocationListener(this);

		// A POI without coordinates, or with latitude or longitude at or below zero, counts as
		// missing, so a fix is requested and onReceiveLocation sets curLocLatLng later; otherwise
		// the POI becomes the centre and, in picking mode, the allowed circle is drawn at once.
		if(mInfo == null ||
				mInfo.location == null ||
				mInfo.location.latitude <= 0 ||
				mInfo.location.longitude <= 0){
    		//未包含位置信息,强制取一次当前位置
			BDLocationUtil.getInstance().start(CustomerFullMapActivity.this);
		} else {
			showMap(mInfo.location);
			curLocLatLng = mInfo.location;
			if(!TextUtils.isEmpty(onSelectLocation)) {
				drawCircle();
			}
		}
		// Runs after the centre is set; its drawRoute clears the map and draws the circle again,
		// so the circle above is replaced, not doubled.
		handlePathBusiness();
	}
	/**
	 * With a path it parses and draws the route once, makes markers that carry an onclick string
	 * run that JavaScript in the browser window, and updates the draw flags on every gesture end;
	 * without a path only the picking check runs.
	 */
	private void handlePathBusiness(){
		if(!TextUtils.isEmpty(path)){
			parsePath();
			drawRoute();
			baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override public boolean onMarkerClick(Marker marker) {
					if(marker != null && marker.getExtraInfo() != null){
						String onclick = marker.getExtraInfo().getString("onclick");
						if(!TextUtils.isEmpty(onclick)) {
							BrowserWindow.getInstance().runJSCode(onclick);
						}
					}
					return false;
				}
			});

			baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
				@Override
				public void onMapStatusChangeStart(MapStatus mapStatus) {
					lastZoom = mapStatus.zoom;
				}

				@Override
				public void onMapStatusChange(MapStatus mapStatus) {
				}

				@Override
				public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
					lastZoom = mapStatus.zoom;
				}

				@Override
				public void onMapStatusChangeFinish(MapStatus mapStatus) {
					LogUtil.doutTrack("=====zoom="+mapStatus.zoom);
					// Icons appear from zoom 16 and labels from 19.6245. Going from 15.5 to 16.2
					// sets isDrawRouteMarker and, since 0.7 exceeds 0.01, redraws; going from 17
					// to 16.5 only updates the flags, so the markers already drawn remain until
					// the next zoom-in.
					if(mapStatus.zoom >= 16) {//draw icon for marker
						isDrawRouteMarker = true;
					} else {
						isDrawRouteMarker = false;
					}

					if(mapStatus.zoom >= 19.6245) {//draw text for marker
						isDrawRouteMText = true;
					} else {
						isDrawRouteMText = false;
					}
					if(mapStatus.zoom - lastZoom > 0.01d){
						drawRoute();
					}
					if(!TextUtils.isEmpty(onSelectLocation)){
						verifyLocation();
					}
				}
			});
		} else {
			baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
				@Override public void onMapStatusChangeStart(MapStatus mapStatus) {
					lastZoom = mapStatus.zoom;
				}
				@Override public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
					lastZoom = mapStatus.zoom;
				}
				@Override public void onMapStatusChangeFinish(MapStatus mapStatus) {
					if(!TextUtils.isEmpty(onSelectLocation)){
						verifyLocation();
					}
				}
				@Override public void onMapStatusChange(MapStatus mapStatus) {}
			});
		}
	}

	/**
	 * Converts the map status's target screen point to a coordinate and measures its distance from
	 * curLocLatLng. Within range it becomes curSelectedLatLng; beyond range a toast is shown and
	 * the map animates back. With maxMoveDistance 500, a point 620 away is rejected and the last
	 * accepted point is kept.
	 */
	private void verifyLocation(){
		if(maxMoveDistance <= 0){
			return;
		}
		android.graphics.Point curPoint = baiduMap.getMapStatus().targetScreen;
		if(curPoint == null){
			return;
		}
		Projection projection = baiduMap.getProjection();
		if(projection == null){
			return;
		}
		LatLng targetLatLng = baiduMap.getProjection().fromScreenLocation(curPoint);
		DecimalFormat df=new DecimalFormat("0.000000");
		double distance = DistanceUtil.getDistance(targetLatLng,curLocLatLng);
		if(distance <= maxMoveDistance){
			if(targetLatLng != null){
				curSelectedLatLng = targetLatLng;
				LogUtil.doutTrack("curSelectedLatLng="+curSelectedLatLng);
			}
		} else {
			ToastUtil.showToast("位置不合法，请重新选择");
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(curLocLatLng);
			baiduMap.animateMapStatus(msu);
		}

	}

	//解析路径
	private void parsePath(){
		duanluomingxi = new Duanluomingxi();
		try {
			JSONObject jsonObject = new JSONObject(path);
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				String jsonStr =jsonObject.get(key).toString();
				if(TextUtils.isEmpty(key)){
				} else if("polylines".equals(key)){
					duanluomingxi.polylines = JSONArray.parseArray(jsonStr, MyPolyline.class);
				} else if(key.contains("path")){
					List<PathPosition> tempList = JSONArray.parseArray(jsonStr, PathPosition.class);
					if(tempList != null && tempList.size() >= 2){
						duanluomingxi.pathList.add(tempList);
						duanluomingxi.endPoints.add(tempList.get(0));
						duanluomingxi.endPoints.add(tempList.get(tempList.size()-1));
						LogUtil.doutTrack(key+" = " + jsonStr);
					}
				} else if("points".equals(key)){
					List<PathPosition> tempList = JSONArray.parseArray(jsonStr, PathPosition.class);
					if(tempList != null){
						duanluomingxi.onlyPoints.addAll(tempList);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts one download thread for a name not yet in the map, using an icon URL built from the
	 * root URL and the name. A null result leaves the name absent, so a later draw asks for it
	 * again.
	 */
	private void getRouteDrawable(final String name){
		if(!trackImageMap.containsKey(name)) {
			new Thread(new Runnable() {
				@Override public void run() {
					String iconUrl = GInfo.getInstance().getRootUrl() + "/common/images/map/" + name + ".png";
					String filePath = FileUtil.getHttpCachePath(iconUrl);
					String realPath = BitmapUtils.getTrackImageByNetStream(CustomerFullMapActivity.this, iconUrl, filePath);
					if(realPath != null && trackImageMap != null){
						trackImageMap.put(name, realPath);
					}
				}
			}).start();
		}
	}

	//创建段落路
	private void drawRoute(){
		// clear() removes every overlay, the circle included, so the location dot is set again
		// from curLocLatLng and the circle is added back last.
		baiduMap.clear();
		if(curLocLatLng != null){
			MyLocationData locData = new MyLocationData.Builder()
					.latitude(curLocLatLng.latitude)
					.longitude(curLocLatLng.longitude)
					.build();
			// 设置定位数据
			baiduMap.setMyLocationData(locData);
		}
		if(duanluomingxi != null) {
			LogUtil.doutTrack("===绘制段落路径开始");
			drawRoutePath();
			drawRoutePolylines();
			drawOnlyPoint();
			LogUtil.doutTrack("===绘制段落路径结束");
		}
		drawCircle();
	}

	/**
	 * The first loop only starts icon downloads; the second draws points inside the visible
	 * bounds. need_photo wins over type, and an empty or literal "null" type draws nothing. Unlike
	 * route points, these ignore isDrawRouteMarker and carry their onclick.
	 */
	private void drawOnlyPoint(){
		LogUtil.doutTrack("===drawOnlyPoint开始");
		//cache
		for(PathPosition pathPosition:duanluomingxi.onlyPoints){
			String type = pathPosition.type;
			if(!TextUtils.isEmpty(type))
				getRouteDrawable(type);
			if(pathPosition.need_photo)
				getRouteDrawable(CAMERA);
		}
		//draw
		for(PathPosition pathPosition:duanluomingxi.onlyPoints){
			LatLng latLng = new LatLng(pathPosition.lat, pathPosition.lng);
			if(baiduMap.getMapStatus().bound.contains(latLng)){
				if(pathPosition.need_photo){
					drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), CAMERA, null, pathPosition.onclick);
				}else if(TextUtils.isEmpty(pathPosition.type) || "null".equals(pathPosition.type)){
				} else {
					drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), pathPosition.type, pathPosition.name, pathPosition.onclick);
				}
			}
		}
		LogUtil.doutTrack("==drawOnlyPoint结束");
	}
	/**
	 * Icons for every route point are requested first, then each list is drawn as a line in one
	 * fixed colour.
	 */
	private void drawRoutePath(){
		LogUtil.doutTrack("===drawRoutePath开始");
		//cache
		for(List<PathPosition> tempList:duanluomingxi.pathList){
			for(PathPosition pathPosition:tempList){
				String type = pathPosition.type;
				if(!TextUtils.isEmpty(type))
					getRouteDrawable(type);
				if(pathPosition.need_photo)
					getRouteDrawable(CAMERA);
			}
		}
		//draw
		for(List<PathPosition> pathPositionList:duanluomingxi.pathList){
			LogUtil.doutTrack("===duanluomingxi.pathList=" + pathPositionList.size());
			startDrawLine(0xAA0000FF, pathPositionList);
		}
		LogUtil.doutTrack("===drawRoutePath结束");
	}
	/**
	 * Polylines without a colour string or with fewer than two points are skipped, although icons
	 * for their points are still requested.
	 */
	private void drawRoutePolylines(){
		LogUtil.doutTrack("===drawRoutePolylines开始");
		if(duanluomingxi.polylines == null){
			return;
		}
		//cache
		for(MyPolyline myPolyline : duanluomingxi.polylines){
			List<PathPosition> pathPositions = myPolyline.path;
			if(pathPositions == null){
				continue;
			}
			for(PathPosition pathPosition:pathPositions){
				String type = pathPosition.type;
				if(!TextUtils.isEmpty(type))
					getRouteDrawable(type);
				if(pathPosition.need_photo)
					getRouteDrawable(CAMERA);
			}
		}

		//draw
		for(MyPolyline myPolyline : duanluomingxi.polylines){
			List<PathPosition> pathPositions = myPolyline.path;
			if(pathPositions != null && pathPositions.size() >= 2 && !TextUtils.isEmpty(myPolyline.color)){
				startDrawLine(Color.parseColor(myPolyline.color), pathPositions);
				LogUtil.doutTrack("===myPolyline=" + pathPositions.size());
			}
		}
		LogUtil.doutTrack("===drawRoutePolylines结束");
	}
	/**
	 * Draws the line at width 10, then adds markers only when zoomed in far enough and only for
	 * points inside the visible bounds; these markers carry no onclick.
	 */
	private void startDrawLine(int color, List<PathPosition> points){
		List<LatLng> llList  = new ArrayList<LatLng>();
		for(int i=0;i<points.size();i++){
			PathPosition position = points.get(i);
			llList.add(new LatLng(position.lat, position.lng));
		}
		OverlayOptions options = new PolylineOptions()
				.width(10)
				.color(color)
				.points(llList);
		Polyline polyline = (Polyline)baiduMap.addOverlay(options);
		if(isDrawRouteMarker){
			for(PathPosition pathPosition:points){
				LatLng latLng = new LatLng(pathPosition.lat, pathPosition.lng);
				if(baiduMap.getMapStatus().bound.contains(latLng)){
					if(pathPosition.need_photo){
						drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), CAMERA, null);
					}else if(TextUtils.isEmpty(pathPosition.type) || "null".equals(pathPosition.type)){
					} else {
						drawTrackImage(new LatLng(pathPosition.lat, pathPosition.lng), pathPosition.type, pathPosition.name);
					}
				}
			}
		}
	}
	private void drawPointIcon(LatLng location, int drawableId){
		BitmapDescriptor pointDescriptor = BitmapDescriptorFactory.fromResource(drawableId);
		OverlayOptions options = new MarkerOptions()
				.position(location)
				.icon(pointDescriptor);
		baiduMap.addOverlay(options);
	}
	private void drawTrackImage(LatLng location, String iconName, String title){
		drawTrackImage(location, iconName,title, null);
	}
	/**
	 * Skips silently while the icon is not downloaded. The descriptor from the path is used only
	 * as a check; the marker's image comes from getViewBitmap, which can add the label. A non-null
	 * onclick goes into the marker's extra info, where the marker click listener reads it.
	 */
	private void drawTrackImage(LatLng location, String iconName, String title, String onclick){
		String realImgPath = trackImageMap.get(iconName);
		if(TextUtils.isEmpty(realImgPath)) return;
		BitmapDescriptor pointDescriptor = BitmapDescriptorFactory.fromPath(realImgPath);
		if(pointDescriptor == null) return;
		OverlayOptions options = new MarkerOptions()
				.position(location)
				.anchor(0.5f,0.5f)
				.icon(getViewBitmap(title, realImgPath));
		Marker marker = (Marker) baiduMap.addOverlay(options);
		if(onclick != null){
			Bundle bundle = new Bundle();
			bundle.putString("onclick", onclick);
			marker.setExtraInfo(bundle);
		}
	}
	/**
	 * 从view得到图片
	 * @param stationName 显示的文字内容
	 * @param realPath 图标的本地路径
	 */
	private BitmapDescriptor getViewBitmap(String stationName, String realPath){
		// The label shows only when a name is given and the zoom allows text; otherwise it is
		// hidden and the icon's top margin is dropped so no gap remains above it.
		View view = getLayoutInflater().inflate(R.layout.icon_marker, null);
		TextView nameTextView = (TextView) view.findViewById(R.id.name);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (!TextUtils.isEmpty(stationName) && isDrawRouteMText) {
			nameTextView.setText(stationName);
		} else {
			nameTextView.setVisibility(View.GONE);
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
			lParams.topMargin = 0;
			icon.setLayoutParams(lParams);
		}
		icon.setImageURI(Uri.parse(realPath));

		view.setDrawingCacheEnabled(true);
		// UNSPECIFIED specs let the view take its natural size, which layout() then applies before
		// the drawing cache is built.
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		// The drawing cache is copied into a new bitmap before being wrapped as the marker icon.
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(
				Bitmap.createBitmap(view.getDrawingCache()));
		return bitmap;
	}
	/**
	 * Options 0 to 2 map to navigation types 0 to 2; option 3 matches no case, so it only closes
	 * the dialog without navigating.
	 */
	private void initDialog() {
		mDialog = new OptionListDialog();
		ArrayList<String> datas = new ArrayList<String>();
		datas.add("步行导航");
		datas.add("驾车导航");
		datas.add("公交导航");
		datas.add("取消");
		mDialog.createDialog(this, datas);
		mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
			@Override
			public void onClick(Object val, int position) {
				switch(position){
					case 0:
						navigation(0);
						break;
					case 1:
						navigation(1);
						break;
					case 2:
						navigation(2);
						break;
				}
			}
		});
	}


	/**
	 * Routes from the latest fix in currentLoc to the POI location; the navigation click sets
	 * currentLoc by requesting a fix before the dialog opens.
	 */
	protected void navigation(int type){
		NavigationUtil.navigation(CustomerFullMapActivity.this,
				type,
				new LatLng(currentLoc.getLatitude(),currentLoc.getLongitude()),
				new LatLng(mInfo.location.latitude,mInfo.location.longitude),
				address);
	}

	/**
	 * Location updates are stopped before the map is torn down; the route-plan, navigation and
	 * location-layer calls sit in a try so a failure there still lets super.onDestroy and
	 * mapView.onDestroy run.
	 */
	@Override
	protected void onDestroy() {
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.getInstance().cancel();
		BDLocationUtil.destory();

		try{
			BaiduMapRoutePlan.finish(CustomerFullMapActivity.this);
			BaiduMapNavigation.finish(CustomerFullMapActivity.this);
			baiduMap.setMyLocationEnabled(false);
		} catch(Exception e){
			//nothing
		}
		super.onDestroy();
		if(mapView != null) {
			mapView.onDestroy();
		}
		mapView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must receive the activity's resume and pause calls to manage its rendering.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			// The dialog is not shown here; it opens in onReceiveLocation once a fix arrives, so
			// currentLoc is set for navigation.
			case R.id.navigation_layout:
				isClickedNav = true;
				BDLocationUtil.getInstance().start(this);
				BDLocationUtil.getInstance().addLocationListener(this);
				break;
			case R.id.request:
				isClickedLocation = true;
				BDLocationUtil.getInstance().start(this);
				BDLocationUtil.getInstance().addLocationListener(this);
				break;
			case R.id.useLocationLayout:
				// curSelectedLatLng stays null when verifyLocation never ran, for example with
				// maxMoveDistance at or below zero, so the current map target is used.
				if(curSelectedLatLng == null){
					curSelectedLatLng = baiduMap.getMapStatus().target;
				}
				getSelectedLatLngStr(curSelectedLatLng);
				break;
		}
	}
	@Override
	public void onGetPoiResult(List<com.baidu.mapapi.search.core.PoiInfo> poiList) {
		//不需要
	}


	//反查选中坐标的地址,并回调给浏览器
	private void getSelectedLatLngStr(LatLng latLng){
		final GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				if (geoCodeResult != null && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
				}
			}
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				String subAddress = addressTV.getText().toString();
				LogUtil.doutTrack("ReverseGeoCodeResult="+reverseGeoCodeResult);
				if (reverseGeoCodeResult != null) {
					ArrayList<PoiInfo> poiInfoList = (ArrayList<PoiInfo>) reverseGeoCodeResult.getPoiList();
					if (poiInfoList != null && poiInfoList.size() > 0) {
						PoiInfo poiInfo = poiInfoList.get(0);
						subAddress = poiInfo.address;
					}
				}
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("funcIndex", onSelectLocation);
					jsonObject.put("longitude", curSelectedLatLng.longitude);
					jsonObject.put("latitude", curSelectedLatLng.latitude);
					jsonObject.put("address", subAddress);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				geoCoder.destroy();
				BrowserWindow.getInstance().runCallbackFunc(jsonObject);
				finish();
			}
		};

		geoCoder.setOnGetGeoCodeResultListener(listener);

		geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
				.location(latLng));
	}

	private BDLocation currentLoc;
	/**
	 * Cancels locating after each fix, so every request yields one update. A pending navigation
	 * click takes precedence over a location click or the first fix.
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		//释放定位请求
		BDLocationUtil.getInstance().cancel();
		if(location == null)
			return;
		currentLoc = location;
		// Same missing-coordinate test as in onCreate: curLocLatLng is replaced by the fix only
		// when the POI has no usable location, so in picking mode a POI keeps the circle centred
		// on itself.
		boolean needLocation = mInfo == null ||
				mInfo.location == null ||
				mInfo.location.latitude <= 0 ||
				mInfo.location.longitude <= 0;
		if (isClickedNav) {
			//进入导航,弹框
			mDialog.show();
			isClickedNav = false;
		} else if (isClickedLocation || isInit){
			isClickedLocation = false;
			isInit = false;
			if(needLocation){
				curLocLatLng = new LatLng(location.getLatitude(),location.getLongitude());
			}
			showMap(location);
		}
		BDLocationUtil.getInstance().removeLocationListener(this);
	}

	/**
	 * The location dot shows the fix with its accuracy radius and a direction of 100, but the
	 * camera moves to curLocLatLng at zoom 16, which may be the POI and not the fix.
	 */
	private void showMap(BDLocation location) {
		if(!TextUtils.isEmpty(path)){
			drawRoute();
		} else {
			baiduMap.clear();
		}
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius()).direction(100)
				.latitude(location.getLatitude())
				.longitude(location.getLongitude())
				.build();
		// 设置定位数据
		baiduMap.setMyLocationData(locData);

		// Zoom 16 equals the icon threshold, so route markers are drawable after this move.
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(curLocLatLng, 16);
		baiduMap.animateMapStatus(msu);
		// clear() and drawRoute() both remove every overlay; drawRoute() adds the circle again
		// itself, so it is added here only after clear().
		if(TextUtils.isEmpty(path)){
			drawCircle();
		}
	}

	/**
	 * Clears the map, places the location dot on the given point and centres there at zoom 16; it
	 * adds no circle, so onCreate draws it afterwards in picking mode.
	 */
	private void showMap(LatLng ll) {
		MyLocationData locData = new MyLocationData.Builder()
				.latitude(ll.latitude)
				.longitude(ll.longitude)
				.build();
		// 设置定位数据
		baiduMap.clear();
		baiduMap.setMyLocationData(locData);
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(ll, 16);
		baiduMap.animateMapStatus(msu);
	}


    /**
     * 画圆
     */
    public void drawCircle(){
		// Needs both a centre and a positive radius; the radius is cut to an int, so 120.7 becomes
		// 120, and the fill colour 0 leaves the circle's interior clear.
		if(curLocLatLng != null
				&& maxMoveDistance > 0){
			OverlayOptions ooCircle = new CircleOptions().center(curLocLatLng)
					.radius((int)maxMoveDistance)
					.stroke(new Stroke(5, 0xAAff0000))
					.fillColor(0);
			baiduMap.addOverlay(ooCircle);
		}
    }
}
