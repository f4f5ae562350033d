/*
 * Map screen that shows customers near the user's location. onCreate resets the location helper,
 * registers this activity as a listener and starts it; each location fix recentres the map, draws
 * the user's marker and reloads customers inside the visible area, as a drag of the map does too.
 * Loaded rows become CustomerBean entries in mlist and markers titled with the customer id;
 * tapping a marker finds the bean by id and shows it in the bottom panel, from which the user can
 * open details, navigate or call. The list button hands mlist to a list screen whose result
 * selects and centres a customer.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.IntentParser;
import com.zaldalio.gzk.util.NavigationUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearCustomerActivity extends NearBaseActivity implements View.OnClickListener, BDLocationUtil.OnLocationListener {
	
	/**
	 * The selected customer, used by navigation, calling and the details view; null until a marker
	 * tap or a list pick sets it.
	 */
	private CustomerBean mBean;
	/**
	 * Customers from the latest loads in server order, searched by id on marker taps and passed
	 * whole to the list screen.
	 */
	private ArrayList<CustomerBean> mlist = new ArrayList<>();
	
	
	private void initHead() {
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("附近客户");
		findViewById(R.id.back).setOnClickListener(this);
		Button rightBtn = (Button)findViewById(R.id.rightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("列表");
		rightBtn.setOnClickListener(this);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_customer);
		initHead();
		initViews();
		initBottomViews();
		// The helper is torn down before this activity registers and starts it; onDestroy undoes
		// both steps in reverse order.
		BDLocationUtil.destory();
		BDLocationUtil.getInstance().addLocationListener(this);
		BDLocationUtil.getInstance().start(this);
	}
	
	private void initBottomViews() {
		findViewById(R.id.customer_layout).setOnClickListener(this);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		findViewById(R.id.phone_layout).setOnClickListener(this);
		// The bottom panel stays hidden until a customer is selected.
		bottomView = findViewById(R.id.bottom_layout);
		bottomView.setVisibility(View.GONE);
		tvFrom = (TextView)findViewById(R.id.from);
		tvSubject = (TextView) findViewById(R.id.subject);
	}

	private void initViews(){
		mapView = (MapView)findViewById(R.id.mapview_location);
		baiduMap = mapView.getMap();
		// Returning true consumes taps on the own-location dot so nothing else handles them.
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			
			@Override
			public boolean onMyLocationClick() {
				return true;
			}
		});
		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			
			@Override
			public void onTouch(MotionEvent event) {
				// ACTION_DOWN records the start point and ACTION_MOVE is ignored; only the
				// distance between down and up decides whether to reload.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A drag of more than 20 pixels reloads the customers in the visible area
					if (Math.abs(event.getX() - downX) > 20 || Math.abs(event.getY() - downY) > 20) {
						// Hides the panel if the selected customer left the view, then reloads
						// from the first row.
						hideCurrentBean();
						getNearCustomerList(true);
					}
					break;
				default:
					break;
				}
			}
		});
		
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The title is the id written by addMarker; the user's own marker has -1, which
				// matches no customer, so tapping it shows nothing. Returning true consumes the
				// click.
				int uid = Integer.parseInt(marker.getTitle());
				CustomerBean bean = getCustomerById(uid);
				if (bean != null) {
					setCustomeBean(bean,true);
				}
				return true;
			}
		});
		findViewById(R.id.request).setOnClickListener(this);
		baiduMap.setMyLocationEnabled(false);
		initBaiduMap();
	}
	
	/**
	 * Stores the selection and fills the panel text; with isShowBottomView false only the text is
	 * refreshed and visibility is left alone, which is how reloaded data replaces the selected
	 * bean. Distance is shown in kilometres only when nonempty.
	 */
	private void setCustomeBean(CustomerBean bean, boolean isShowBottomView){
		this.mBean = bean;
		if (isShowBottomView) {
			bottomView.setVisibility(View.VISIBLE);
		}
		tvFrom.setText(bean.company_name);
		if (!StringUtil.isEmpty(bean.distance)) {
			tvSubject.setText("距离当前位置:"+bean.distance+"公里");
		}else {
			tvSubject.setText("");
		}
	}
	
	/**
	 * Linear search where the first match wins; returns null for ids not in mlist.
	 */
	private CustomerBean getCustomerById(int uid){
		for (CustomerBean bean : mlist) {
			if (bean.id == uid) {
				return bean;
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			startNearCustomerListActivity();
			break;
		case R.id.request:
			// Restarts location; the next fix reaches onReceiveLocation and triggers a full
			// reload.
			BDLocationUtil.getInstance().start(this);
			break;
		case R.id.customer_layout:
			startCustomerDetailActivity();
			break;
		case R.id.navigation_layout:
			// The dialog's options end up in navigation(int) through the listener set in
			// NearBaseActivity.
			mDialog.setTitle("导航", "");
			mDialog.show();
			break;
		case R.id.phone_layout:
			doCall();
			break;
		default:
			break;
		}
	}

	@Override
	protected void navigation(int i) {
		// Needs a selection; the route starts at currentLatLng and ends at the selected customer's
		// coordinates, with its address passed along.
		if (mBean == null) {
			return;
		}
		LatLng endLatLng = new LatLng(mBean.latitude, mBean.longitude);
		NavigationUtil.navigation(this, i, currentLatLng, endLatLng, mBean.xiangxidizhi);
	}
	
	
	private void doCall() {
		// Shows a toast instead of calling when nothing is selected or the phone is empty.
		if (mBean==null || StringUtil.isEmpty(mBean.phone)) {
			ToastUtil.showToast("没有设置电话");
			return;
		}
		SystemUtility.doCall(this, mBean.phone);
	}
	
	private void startCustomerDetailActivity(){
		if (mBean == null) {
			return;
		}
		new CustomerDetailActivity(NearCustomerActivity.this, "NearCustomerActivity", mBean).show();
	}
	
	private void startNearCustomerListActivity(){
		Intent intent = new Intent(this, NearCustomerListActivity.class);
		// mlist goes as an extra and request code 0 brings the chosen customer back in
		// onActivityResult.
		intent.putExtra("CUSTOMER_LIST", mlist);
		startActivityForResult(intent,0);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before the helper is destroyed.
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.destory();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Null fixes are ignored.
		if (location == null) {
			return;
		}
		// currentLatLng is set before the reload because getParaValue reads it for the request.
		currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		showMap(currentLatLng);
		addMarker(-1, currentLatLng);
		hideCurrentBean();
		getNearCustomerList(true);
	}
	

	@Override
	public void onGetPoiResult(List<PoiInfo> data) {
	}

	
	private void hideCurrentBean(){
		if (mBean!=null) {
			hideCurrentBean(mBean.id);
		}
	}
	
	/**
	 * With isFirst true the query starts at row 0 and mlist is cleared on success; with false it
	 * continues from mlist.size(). Each request asks for up to 100 rows, and a call made while one
	 * is running returns at once and is dropped.
	 */
	private void getNearCustomerList(final boolean isFirst) {
		if (isLoading) {
			return;
		}
		isLoading = true;
		GetBean getBean = new GetBean();
		getBean.tableName = "my_nearby_kehu";
		// Example: after 100 rows are loaded, a follow-up call with false asks from beginRow 100.
		if (isFirst) {
			getBean.beginRow = 0;
		}else {
			getBean.beginRow = mlist.size();
		}
		getBean.rowCount = 100;
		getBean.filterArray = getFilterArray();
		getBean.paraValue = getParaValue();
		// Columns requested from the server; toBean reads them by name through the returned index
		// map, so their order here need not match.
		JSONArray array = new JSONArray();
		array.put("id");
		array.put("company_name");
		array.put("zuijingenjinjilu");
		array.put("zuijingenjinshijian");
		array.put("genjinzhuangtai");
		array.put("lianxiren_name");
		array.put("phone");
		array.put("shengshiqu");
		array.put("xiangxidizhi");
		array.put("longitude");
		array.put("latitude");
		array.put("zuijingenjinren_uid");
		array.put("distance");
		getBean.givenField = array;
		
		// The spinner shows until onFinished or onFailed, and both reset isLoading so the next
		// load can run.
		progressBar.setVisibility(View.VISIBLE);
		RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object result) {
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				try {
					ResultBean.Result[] results = ResultBean.getResult(result);
					if (results!=null && results.length>0) {
						// The list is cleared only once a non-empty result arrives, so an empty
						// reply keeps the old customers. Markers are not cleared; addMarker skips
						// ids already visible.
						if (isFirst) {
							mlist.clear();
						}
						ResultBean.Result rs = results[0];
						Map<String, Integer> indexMap = rs.map;
						JSONArray array = rs.dataArray;
						if (array != null) {
							for (int i = 0;i < array.length();i ++) {
								CustomerBean bean = toBean((JSONArray) array.get(i), indexMap);
								mlist.add(bean);
								LatLng latLng = new LatLng(bean.latitude, bean.longitude);
								addMarker(bean.id, latLng);
								// If the selected customer is in the new rows, its bean is swapped
								// for the fresh one without changing panel visibility.
								if (mBean != null) {
									if (mBean.id == bean.id) {
										setCustomeBean(bean, false);
									}
								}
							}
						}
					}
				}catch (Exception e) {
				}
			}
			
			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
				isLoading = false;
			}
		});
	}
	
	/**
	 * Maps one row to a bean by looking up each column's index by name; the opt getters give
	 * defaults rather than throwing when a value is absent or of the wrong type.
	 */
	private CustomerBean toBean(JSONArray array, Map<String, Integer> map){
		CustomerBean bean = new CustomerBean();
		bean.id = array.optInt(ResultBean.getIndex(map, "id"));
		bean.company_name = array.optString(ResultBean.getIndex(map, "company_name"));
		bean.followContent = array.optString(ResultBean.getIndex(map, "zuijingenjinjilu"));
		bean.updateTime = TimeUtil.formatTime(array.optString(ResultBean.getIndex(map, "zuijingenjinshijian")));
		bean.fallowStatus = array.optString(ResultBean.getIndex(map, "genjinzhuangtai"));
		bean.lianxiren = array.optString(ResultBean.getIndex(map, "lianxiren_name"));
		bean.phone = array.optString(ResultBean.getIndex(map, "phone"));
		bean.shengshiqu = array.optString(ResultBean.getIndex(map, "shengshiqu"));
		bean.xiangxidizhi = array.optString(ResultBean.getIndex(map, "xiangxidizhi"));
		bean.longitude = array.optDouble(ResultBean.getIndex(map, "longitude"));
		bean.latitude = array.optDouble(ResultBean.getIndex(map, "latitude"));
		bean.zuijingenjinren_uid = array.optInt(ResultBean.getIndex(map, "zuijingenjinren_uid"));
		bean.distance = array.optString(ResultBean.getIndex(map, "distance"));
		return bean;
	}
	
	/**
	 * A single filter, deleted = "false"; returns null if a JSON put throws.
	 */
	private JSONArray getFilterArray() {
		
		try {
			JSONArray array = new JSONArray();
			JSONObject en = new JSONObject();
			en.put("fieldName", "deleted");
			en.put("operand", "false");
			en.put("operator", "=");
			
			array.put(en);
			return array;
		}catch (Exception e) {
			
		}
		return null;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of -100 from a child screen closes this screen too, and it is checked
		// before RESULT_OK.
		if (resultCode == -100) {
			finish();
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0:{
			// From the list screen: select the returned customer, show the panel and centre the
			// map on it.
			CustomerBean cusBean = (CustomerBean) data.getSerializableExtra("CUSTOMER_BEAN");
			if (cusBean != null) {
				setCustomeBean(cusBean, true);
				LatLng latLng = new LatLng(cusBean.latitude, cusBean.longitude);
				showMap(latLng);
			}
			}
			break;
		default:{
			// Other request codes are handed to IntentParser, and code 3 also reloads customers
			// from the first row.
			IntentParser.parserIntent(NearCustomerActivity.this, requestCode, data);
			if (requestCode == 3) {
				getNearCustomerList(true);
			}
			}
			break;
		}
	}

}
