/*
 * Shows a Baidu map and a list of nearby places so the user can choose where to sign. The list
 * starts from BDLocationUtil's cached currentPList; when that is empty a delayed handler message
 * asks for a nearby search, and results arrive through onGetPoiResult. Location callbacks recentre
 * the map. Picking a row stores it as BDLocationUtil's currentPoiInfo, resets currentRadio to 0,
 * and finishes with RESULT_OK, which SignActivity handles as request 0 by reading that shared
 * field.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.adapter.MapAdapter;
import com.zaldalio.gzk.util.BDLocationUtil;

import java.util.ArrayList;
import java.util.List;

public class SignMapActivity extends Activity implements View.OnClickListener, BDLocationUtil.OnLocationListener {
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private ListView listView;
	private MapAdapter adapter;
	private List<PoiInfo> mPList = new ArrayList<PoiInfo>();
	/**
	 * Any message starts a nearby search; only initData sends one, and onDestroy removes pending
	 * ones.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			BDLocationUtil.getInstance().searchNearByBD();
		}
	};

	private void showMap(BDLocation location) {
		// Uses the fix's radius as accuracy and a fixed direction of 100, then animates to the
		// point at zoom 16.
		MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		baiduMap.setMyLocationData(locData);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16);
		baiduMap.animateMapStatus(u);
	}

	/**
	 * POI variant: no accuracy or direction, same zoom 16.
	 */
	private void showMap(LatLng l) {
		MyLocationData locData = new MyLocationData.Builder().latitude(l.latitude).longitude(l.longitude).build();
		baiduMap.setMyLocationData(locData);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(l, 16);
		baiduMap.animateMapStatus(u);
	}

	private void initHead() {
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getString(R.string.select_address));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_map);
		initHead();
		findViewById(R.id.center).setVisibility(View.GONE);
		mapView = (MapView) findViewById(R.id.mapview_location);
		baiduMap = mapView.getMap();
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {

			@Override
			public boolean onMyLocationClick() {
				return false;
			}
		});
		findViewById(R.id.request).setOnClickListener(this);
		adapter = new MapAdapter(this, mPList);
		listView = (ListView) findViewById(R.id.my_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mPList, the list the adapter was built on.
				PoiInfo poi = mPList.get(position);
				if (poi != null) {
					showMap(poi.location);
					setResult(poi);
				}
			}
		});
		baiduMap.setMyLocationEnabled(true);
		initData();
		BDLocationUtil.getInstance().addLocationListener(this);
	}

	private void initData() {
		PoiInfo poi = BDLocationUtil.getInstance().currentPoiInfo;
		if (poi != null) {
			showMap(poi.location);
		}
		// This local list shadows the field; its items are copied into the field's list so the
		// adapter keeps the same list instance.
		List<PoiInfo> mPList = BDLocationUtil.getInstance().currentPList;
		if (mPList != null && mPList.size() > 0) {
			this.mPList.clear();
			this.mPList.addAll(mPList);
			adapter.notifyDataSetChanged();
		} else {
			// With no cached places, the search is requested after 1000 ms.
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void setResult(PoiInfo poi) {
		BDLocationUtil.getInstance().currentRadio = 0;
		BDLocationUtil.getInstance().currentPoiInfo = poi;
		// The choice itself travels through BDLocationUtil, not through an Intent.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.getInstance().cancel();
		// Pending search messages are dropped so none runs after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		baiduMap.setMyLocationEnabled(false);
		super.onDestroy();
		mapView.onDestroy();
		mapView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location is checked again on every resume, alongside the map's own lifecycle call.
		BDLocationUtil.getInstance().startWithCheck(this);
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
			BDLocationUtil.getInstance().start(this);
			break;
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		showMap(location);
	}

	@Override
	public void onGetPoiResult(List<PoiInfo> mPList) {
		// A null result is ignored; an empty list clears the shown places.
		if (mPList != null) {
			this.mPList.clear();
			this.mPList.addAll(mPList);
			adapter.notifyDataSetChanged();
		}
	}

}
