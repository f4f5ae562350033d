/*
 * Lets the user pick an address for a customer from a Baidu map and a list of nearby places.
 * onCreate resets the shared BDLocationUtil, registers this activity as its location listener and
 * starts a keyword search within a city taken from the extras. Results arrive in onGetPoiResult,
 * which fills mPList behind a "地图中心位置" (map center) entry and refreshes the list. Dragging the
 * map, or locating the device with the request button, searches around the new map center instead.
 * Tapping a place centers the map on it and returns it to the caller as POI_INFO.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.MapAdapter;
import com.zaldalio.gzk.global.GArea;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomerMapActivity extends BaseActivity implements
		View.OnClickListener,BDLocationUtil.OnLocationListener{

	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	
	private String customerName;
	private String shengShiQu;
	private String keyword;
	private String city = "";
	private ListView listView;
	private MapAdapter adapter;
	private List<PoiInfo> mPList = new ArrayList<PoiInfo>();
	
	private double longitude = 0;
	private double latitude = 0;
	
	private String from = "";
	
	private ProgressBar progressBar;
	
	/**
	 * Counts empty keyword searches; each one trims one more character off the keyword, and a
	 * value above 10 stops the retries.
	 */
	private int searchTime = 0;  //查询不准确，重复搜索的次数
	/**
	 * Records how the latest search was made, which decides how onGetPoiResult builds the center
	 * entry; once set to 2 it stays 2.
	 */
	private int type = 1;//1 为百度地图本身搜索 ，2为百度按地图中心点搜索
	
	/**
	 * Touch-down position, compared on release to tell a drag from a tap.
	 */
	protected float downX;
	protected float downY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		from = getIntent().getStringExtra("FROM");
		// Destroying and then recreating the shared instance gives this screen a fresh location
		// helper, on which ifMatchAddress is cleared.
		BDLocationUtil.destory();
		BDLocationUtil.getInstance().ifMatchAddress = false;
		
		customerName = getIntent().getStringExtra("CUSTOMER_NAME");
		// 地址格式为“省-市-区/县”
		shengShiQu = getIntent().getStringExtra("SHENG_SHI_QU");
		keyword = getIntent().getStringExtra("KEYWORD");
		// Missing coordinates read as 0, and later checks treat 0 or NaN as no coordinate.
		longitude = getIntent().getDoubleExtra("LONGITUDE",0);
		latitude = getIntent().getDoubleExtra("LATITUDE",0);
		
		setContentView(R.layout.activity_sign_map);
		initHead();
		mapView = (MapView) findViewById(R.id.mapview_location);
		baiduMap = mapView.getMap();
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {

			@Override
			public boolean onMyLocationClick() {
				return false;
			}
		});
		
		baiduMap.setMyLocationEnabled(false);
		
		findViewById(R.id.request).setOnClickListener(this);
		
		adapter = new MapAdapter(this, mPList);
		adapter.setShowCheck(false);
		
		listView = (ListView) findViewById(R.id.my_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a row ends the screen at once with that place as the result.
				PoiInfo poi = mPList.get(position);
				if (poi != null) {
					showMap(poi.location);
					setResult(poi);
				}
			}
		});
		
		BDLocationUtil.initBaiduMap(this, baiduMap);
		initData();
		BDLocationUtil.getInstance().addLocationListener(this);
		
		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// A release more than 20 pixels from the press on either axis counts as a drag
					// and searches around the new center; smaller moves search nothing.
					if (Math.abs(event.getX() - downX) > 20
							|| Math.abs(event.getY() - downY) > 20) {
						searchByCenterBaiduMap();
					}
					break;
				}
			}
		});
		
		if(!Double.isNaN(longitude) && longitude != 0 && !Double.isNaN(latitude) && latitude != 0){
			LatLng  latLng = new LatLng(latitude, longitude);
			showMap(latLng);
		}
		
	}  
	
	/*
	 * 按地图中心来搜索
	 */
	private void searchByCenterBaiduMap(){
		
		try{
			// Takes the current map center as the new search point.
			latitude = baiduMap.getMapStatus().target.latitude;
			longitude = baiduMap.getMapStatus().target.longitude;
			progressBar.setVisibility(View.VISIBLE);
			// Setting searchTime above 10 makes an empty nearby result stop at once instead of
			// trimming the keyword.
			searchTime = 100; //大于10即可退出
			BDLocationUtil.getInstance().searchNeayBy(latitude,longitude);
			type = 2;  //按地图中心搜索
		}catch(Exception e){
			
		}
		
	}
	
	
	/**
	 * Builds the map center entry placed at the top of the list. For type 1 it uses the stored
	 * coordinates when both are set, otherwise the first result's location, and centers the map
	 * there; for type 2 it uses the live map center. The entry is added either way.
	 */
	private void addMapCenter(int type,LatLng l){
		try{
			PoiInfo w = new PoiInfo();
			w.address = "地图中心位置";
			w.name = "地图中心位置";
			if(type == 1){
				if(!Double.isNaN(longitude) && longitude != 0 && !Double.isNaN(latitude) && latitude != 0){
					w.location = new LatLng(latitude, longitude);
					showMap(w.location);
				}else if(l != null){
					w.location = l;
					showMap(w.location);
				}
			}else if(type == 2){
				latitude = baiduMap.getMapStatus().target.latitude;
				longitude = baiduMap.getMapStatus().target.longitude;
				w.location = new LatLng(latitude, longitude);
			}
			mPList.add(w);
		}catch(Exception e){
			
		}
	}
	
	public void showMap(LatLng location) {
		
		// A null location leaves the map untouched.
		if (location == null) {
			return;
		}
		MyLocationData locData = new MyLocationData.Builder()
				.latitude(location.latitude).longitude(location.longitude)
				.build();
		// Clears earlier overlays, sets the new point, then zooms to level 16 around it.
		baiduMap.clear();
		baiduMap.setMyLocationData(locData);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
				location, 16);
		baiduMap.setMapStatus(u);
		baiduMap.animateMapStatus(u);

	}

	private void initHead() {
		TextView titleTxt = (TextView) findViewById(R.id.title);
		if (from != null && from.equals("CustomerDetailActivity")) {
			titleTxt.setText("选择地址");
		} else {
			titleTxt.setText("选择地址");
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
	}

	private void initData() {
		if (!StringUtil.isEmpty(shengShiQu)) {
			// For input like "A-B-C", city becomes B and district becomes C; with only "A-B" the
			// district stays empty.
			String[] s = shengShiQu.split("-");
			String district = "";
			if(s.length>=2){
				city = s[1];
			}
			if (s.length >= 3) {
				district = s[2];
			}
			
			// When no keyword was passed in, the search uses the district, or the city if there is
			// no district.
			if(StringUtil.isEmpty(keyword)){
				if(!StringUtil.isEmpty(district)){
					keyword = district;
				}else{
					keyword = city;
				}
			}
			
			progressBar.setVisibility(View.VISIBLE);
			BDLocationUtil.getInstance().searchInCity(this, city, keyword);
		}else {
			// Without a province-city-district string, the city is looked up from the keyword and
			// then from the customer name; if neither gives one, no search starts.
			city = GArea.getArea().getCity(keyword);
			if(city ==null){
				city = GArea.getArea().getCity(customerName);
			}
			if(city != null ){
				progressBar.setVisibility(View.VISIBLE);
				BDLocationUtil.getInstance().searchInCity(this, city, keyword);
			}
		}
	}

	private void setResult(PoiInfo obj) {
		Intent intent = new Intent();
		intent.putExtra("POI_INFO", obj);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unregisters and cancels before destroying the shared helper, so no result reaches this
		// closing screen.
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.getInstance().cancel();
		BDLocationUtil.destory();

		baiduMap.setMyLocationEnabled(false);
		super.onDestroy();
		// The MapView is destroyed after super.onDestroy and then dropped.
		mapView.onDestroy();
		mapView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.request:
			// Starts a location request; the fix arrives in onReceiveLocation.
			BDLocationUtil.getInstance().start(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if(location == null){
			return;
		}
		// Centers the map on the fix, then searches around the new map center.
		showMap(new LatLng(location.getLatitude(), location.getLongitude()));
		searchByCenterBaiduMap();
	}

	@Override
	public void onGetPoiResult(List<PoiInfo> list) {
		
		if(list != null && list.size()>0 ){
		
			progressBar.setVisibility(View.GONE);
			// Only a non-empty result replaces the list.
			mPList.clear();
			if(type == 1){   //百度地图搜索结果 首条是中心位置
				if(list.size()>0 &&list.get(0).location != null){
					addMapCenter(1,list.get(0).location);
				}
			}else{
				addMapCenter(2,null);  //按地图中心位置搜索
			}
			mPList.addAll(list);
			adapter.notifyDataSetChanged();
		}else{  //搜索结果为空，则去除尾字后重新搜索
			searchTime ++;
			if(searchTime>10){
				progressBar.setVisibility(View.GONE);
				return;
			}
			// Each empty result drops one more trailing character. A 5-character keyword is
			// retried as its first 4, 3, 2 and 1 characters, and retrying stops when the length
			// reaches 0 or after 10 retries.
			int length = keyword.length() - searchTime;
			if(length<=0){
				progressBar.setVisibility(View.GONE);
				return;
			}
			String shortKeyword = keyword.substring(0, length);
			BDLocationUtil.getInstance().searchInCity(this, city, shortKeyword);
		}
	}
}
