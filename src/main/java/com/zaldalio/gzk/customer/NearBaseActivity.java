/*
 * Shared map logic for screens that show nearby records around the user. It projects the visible
 * screen rectangle into map coordinates and packs it, with the current position, into request
 * parameters. Markers carry the record uid as their title string so later taps and checks can
 * match them back to records, and uid -1 marks the user's own position. A navigation option dialog
 * is built in onCreate and routes the chosen option to navigation(int), which subclasses override;
 * subclasses assign baiduMap, mapView and bottomView before these helpers or onDestroy use them.
 */
package com.zaldalio.gzk.customer;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.widget.OptionListDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NearBaseActivity extends BaseActivity {
	
	protected BaiduMap baiduMap = null;
	/**
	 * True until the first showMap call, which also sets the zoom; later calls only recentre.
	 */
	protected boolean isFirst = true;
	protected MapView mapView = null;
	/**
	 * Set while a request runs so subclasses can refuse to start another.
	 */
	protected boolean isLoading = false;
	protected ProgressBar progressBar;
	protected View bottomView;
	protected TextView tvFrom;
	protected TextView tvSubject;	
	//记录我的当前位置
	protected LatLng currentLatLng;

	/**
	 * Touch-down position, kept so a later touch-up can measure how far the map was dragged.
	 */
	protected float downX;
	protected float downY;
	protected OptionListDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Navigation and route planning are released before overlays are cleared and the map view
		// is destroyed and dropped.
		BaiduMapNavigation.finish(this);
		
		BaiduMapRoutePlan.finish(this);
		baiduMap.clear();
		mapView.onDestroy();
		mapView = null;
	}
	
	
	/**
	 * Returns {top-left, bottom-right} of the screen as map coordinates, using the DisplayUtil
	 * screen size. If the map or its projection isn't ready, or a corner can't be projected, fixed
	 * fallback points are used, so callers always get two non-null entries.
	 */
	protected LatLng[] getLatLng(){
		LatLng[] result = new LatLng[2];
		
		// Despite its name this point is the screen origin, the top-left corner.
		Point mCenterPoint = new Point(0, 0);
		Point mBottomRightPoint = new Point(DisplayUtil.mWidth, DisplayUtil.mHeight);

		if (baiduMap==null || baiduMap.getProjection()==null) {
			result[0] = new LatLng(0,0);
			result[1] = new LatLng(10000, 10000);
		}else {
			//屏幕左上角
			result[0] = baiduMap.getProjection().fromScreenLocation(mCenterPoint);
			//屏幕右下角
			result[1] = baiduMap.getProjection().fromScreenLocation(mBottomRightPoint);
			if (result[0] == null) {
				result[0] = new LatLng(0,0);
			}
			if (result[1] == null) {
				result[1] = new LatLng(10000, 10000);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the query parameters: the visible box with each begin value at most its end value,
	 * plus the current position only where a coordinate is nonzero and not NaN. Reads
	 * currentLatLng, so a location must be set first; returns null if a JSON put throws.
	 */
	protected JSONObject getParaValue(){
		LatLng[] latLngs = getLatLng();
		LatLng op1 = latLngs[0];
		LatLng op2 = latLngs[1];
		
		// Each pair is ordered by comparison, since screen corners don't give min and max in a
		// fixed order. Example: corners (lat 31.2, lng 121.5) and (lat 31.1, lng 121.6) give
		// latitude 31.1 to 31.2 and longitude 121.5 to 121.6.
		double beginLongitude = op1.longitude > op2.longitude ? op2.longitude : op1.longitude;
		double endLongitude = op1.longitude > op2.longitude ? op1.longitude : op2.longitude;
		double beginLat = op1.latitude > op2.latitude ? op2.latitude : op1.latitude;
		double endLat = op1.latitude > op2.latitude ? op1.latitude : op2.latitude;
		
		try {
			JSONObject json = new JSONObject();
			if( currentLatLng.longitude  != 0 && !Double.isNaN(currentLatLng.longitude)  ){
				json.put("current_longitude", currentLatLng.longitude);
			}
			if( currentLatLng.latitude  != 0 && !Double.isNaN(currentLatLng.latitude)  ){
				json.put("current_latitude", currentLatLng.latitude);
			}
			json.put("begin_longitude", beginLongitude);
			json.put("end_longitude", endLongitude);
			json.put("begin_latitude", beginLat);
			json.put("end_latitude", endLat);
			return json;
		}catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Searches only markers inside the visible bounds, matching each title against the uid as a
	 * string, and stops at the first match.
	 */
	protected boolean isMarkExist(int uid){
		LatLng[] tmp = getLatLng();
		LatLng op1 = tmp[0];
		LatLng op2 = tmp[1];
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(op1).include(op2).build();
		List<Marker> markers = baiduMap.getMarkersInBounds(latLngBounds);
		if (markers != null && markers.size() > 0) {
			for (Marker marker : markers) {
				String title = marker.getTitle();
				if (title.equals(""+uid)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected void addMarker(int uid, LatLng latLng){
		// A uid already shown in view is not added twice, which lets repeated reloads redraw
		// without stacking markers.
		if (isMarkExist(uid)) {
			return;
		}
		BitmapDescriptor bd = null;
		// uid -1 is the user's own position and gets its own icon; every other uid gets the
		// nearby-address icon.
		if (uid == -1) {
			bd = BitmapDescriptorFactory.fromResource(R.drawable.c_loc);
		}else {
			bd = BitmapDescriptorFactory.fromResource(R.drawable.c_near_address);
		}
		MarkerOptions ooA = new MarkerOptions().position(latLng).icon(bd);
		Marker aMarker = (Marker) baiduMap.addOverlay(ooA);
		// The title holds the uid so marker click handlers can parse it back to an id.
		aMarker.setTitle(""+uid);
	}
	
	protected void initBaiduMap() {
		BDLocationUtil.initBaiduMap(this, baiduMap);
	}
	
	protected void showMap(LatLng latLng){
		MyLocationData locData = new MyLocationData.Builder().latitude(latLng.latitude).longitude(latLng.longitude).build();
		baiduMap.setMyLocationData(locData);
		// The first call zooms to level 16 around the point; after that only the centre moves,
		// keeping the user's zoom.
		if (isFirst) {
			MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(latLng, 16f);
			baiduMap.setMapStatus(mapStatus);
			baiduMap.animateMapStatus(mapStatus);
			isFirst = false;
		}else {
			MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(latLng);
			baiduMap.setMapStatus(mapStatus);
			baiduMap.animateMapStatus(mapStatus);
		}		
	}
	
	
	/**
	 * Hides the bottom panel when no visible marker has the given uid, for example after a drag
	 * moves the selected record off screen. Unlike isMarkExist it scans every marker in view
	 * without stopping early.
	 */
	protected void hideCurrentBean(int uid){
		LatLng[] tmp = getLatLng();
		LatLng op1 = tmp[0];
		LatLng op2 = tmp[1];
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(op1).include(op2).build();
		List<Marker> markers = baiduMap.getMarkersInBounds(latLngBounds);
		boolean isFindCurrent = false;
		if (markers != null && markers.size() > 0) {
			for (Marker marker : markers) {
				String title = marker.getTitle();
				if (title.equals(""+uid)) {
					isFindCurrent = true;
				}
			}
		}
		
		if (!isFindCurrent) {
			bottomView.setVisibility(View.GONE);
		}
	}
	
	private void initDialog() {
		mDialog = new OptionListDialog();
		ArrayList<String> aList = new ArrayList<>();
		aList.add("步行导航");
		aList.add("驾车导航");
		aList.add("公交导航");
		aList.add("取消");
		mDialog.createDialog(this, aList);
		mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {

			@Override
			public void onClick(Object obj, int position) {
				// Positions 0 to 2 are the three navigation modes and are passed on unchanged; the
				// last entry, cancel, falls to default and does nothing.
				switch (position) {
				case 0:
					navigation(0);
					break;
				case 1:
					navigation(1);
					break;
				case 2:
					navigation(2);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * No-op here; subclasses override it to start navigation for the chosen mode.
	 */
	protected void navigation(int i) {};
}
