/*
 * Shows colleagues' last reported positions on a Baidu map around the device's own location, and
 * lets the user act on one of them. A location fix from BDLocationUtil centres the map, adds a
 * marker for the device and requests the first page of rows from the my_user_gps table. Each
 * returned row becomes a CUserBean in mlist and gets its own marker. Tapping a marker, or picking
 * a row in NearUserListActivity, stores that bean in mBean and fills the bottom panel, whose
 * buttons call, navigate to or open the profile of that colleague. Dragging the map far enough
 * reloads the list, and isLoading allows only one request at a time.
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
import com.zaldalio.gzk.UserInfoActivity;
import com.zaldalio.gzk.customer.bean.CUserBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.NavigationUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 	附近用户
 */
public class NearUserActivity extends NearBaseActivity implements View.OnClickListener,BDLocationUtil.OnLocationListener{

	/**
	 * Users from the latest responses, in server order; a first-page load replaces them, and the
	 * whole list is handed to the list screen.
	 */
	private ArrayList<CUserBean> mlist=new ArrayList<CUserBean>();
	/**
	 * Colleague currently shown in the bottom panel, or null before any selection; the call,
	 * navigation and profile actions all read it.
	 */
	private CUserBean mBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_customer);
		initHead();
		initViews();
		initBottomViews();
		
		// The shared location helper is torn down before this activity registers and starts it;
		// onDestroy removes the listener and then runs the same teardown.
		BDLocationUtil.destory();
		BDLocationUtil.getInstance().addLocationListener(this);
		BDLocationUtil.getInstance().start(this);
	}

	private void initHead(){
		((TextView)findViewById(R.id.title)).setText("附近同事");
		findViewById(R.id.back).setOnClickListener(this);
		Button right=(Button) findViewById(R.id.rightBtn);
		right.setVisibility(View.VISIBLE);
		right.setText("列表");
		right.setOnClickListener(this);
		progressBar=(ProgressBar) findViewById(R.id.progressbar);
	}
	
	private void initBottomViews(){
		findViewById(R.id.customer_layout).setOnClickListener(this);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		findViewById(R.id.phone_layout).setOnClickListener(this);
		
		bottomView=findViewById(R.id.bottom_layout);
		// The panel stays hidden until setUserBean is called with isShowBottomView true.
		bottomView.setVisibility(View.GONE);
		
		tvFrom=(TextView) findViewById(R.id.from);
		tvSubject=(TextView) findViewById(R.id.subject);
		
	}
	
	private void initViews() {
		mapView = (MapView) findViewById(R.id.mapview_location);
		baiduMap = mapView.getMap();
		baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {  
            @Override  
            public boolean onMyLocationClick() {  
                // Returning true marks taps on the own-location icon as handled, so they do
                // nothing further.
                return true;  
            }  
        });  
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
					// Only a drag of more than 20 pixels on either axis reloads: down at (100,100)
					// and up at (130,105) gives 30 > 20 and reloads, while a tap that moves (5,5)
					// does not.
					if (Math.abs(event.getX() - downX) > 20 || Math.abs(event.getY() - downY) > 20) {
						hideCurrentBean();
						getNearUserList(true);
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
				// The title is parsed as an integer id and looked up in mlist; when no bean has
				// that id, the panel is left unchanged.
				int id=Integer.parseInt(marker.getTitle());
				CUserBean bean=getCUserById(id);
				if(bean!=null){
					setUserBean(bean,true);
				}
				return true;
			}
		});
		findViewById(R.id.request).setOnClickListener(this);
		baiduMap.setMyLocationEnabled(false);
		initBaiduMap();
	}
	
	/**
	 * Stores the bean as the selection and fills the panel's name and distance lines; pass false
	 * to update the text without reopening a hidden panel.
	 */
	private void setUserBean(CUserBean bean,boolean isShowBottomView){
		mBean=bean;
		if(isShowBottomView){
			bottomView.setVisibility(View.VISIBLE);
		}
		// The display name comes from the shared avatar cache by user id, and is blank when the
		// cache has no entry.
		AvatarMap.ShortInfo shortInfo=AvatarMap.getInstance().getShortInfo(bean.uid);
		if(shortInfo!=null){
			tvFrom.setText(shortInfo.user_name);
		}else{
			tvFrom.setText("");
		}
		if(!StringUtil.isEmpty(bean.distance)){
			// The distance string is shown as the server sent it, followed by the kilometre unit.
			tvSubject.setText("距离当前位置:"+bean.distance+"公里");
		}else{
			tvSubject.setText("");
		}
	}
	
	/**
	 * Linear search that returns the first bean with a matching id, or null.
	 */
	private CUserBean getCUserById(int id){
		for(CUserBean bean:mlist){
			if(bean.id==id){
				return bean;
			}
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.request:
			BDLocationUtil.getInstance().start(this);
			break;
		case R.id.rightBtn:
			startNearUserListActivity();
			break;
		case R.id.customer_layout:
			startUserInfoActivity();
			break;
		case R.id.phone_layout:
			doCall();
			break;
		case R.id.navigation_layout:
			// Navigation opens a choice dialog instead of routing directly.
			mDialog.setTitle("导航", "");
			mDialog.show();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void navigation(int type){
		// Routes from the last location fix to the selected colleague's coordinates, passing the
		// stored address along; with no selection it does nothing.
		if(mBean==null){
			return;
		}
		LatLng latLng=new LatLng(mBean.latitude, mBean.longitude);
		NavigationUtil.navigation(this, type, currentLatLng, latLng,mBean.address);
	}
	
	private void doCall(){
		if(mBean==null||StringUtil.isEmpty(mBean.mobile)){
			ToastUtil.showToast("没有设置电话");
			return ;
		}
		SystemUtility.doCall(this, mBean.mobile);
	}
	
	private void startUserInfoActivity(){
		if(mBean==null){
			return ;
		}
		// The profile opens only when the colleague's user id is found in the contact list;
		// otherwise the tap is ignored.
		NodeBean nodeBean = ContactList.getInstance().getNodeBeanByUid(mBean.uid);
		if(nodeBean==null){
			return ;
		}
		Intent intent=new Intent(this,UserInfoActivity.class);
		intent.putExtra("NODE_BEAN", nodeBean);
		startActivity(intent);
	}
	
	private void startNearUserListActivity(){
		Intent intent=new Intent(this,NearUserListActivity.class);
		intent.putExtra("CUSER_LIST",  mlist);
		// Request code 0 is the one onActivityResult handles by showing the chosen bean.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.destory();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if(location==null){
			return;
		}
		// Each fix recentres the map, marks the device and reloads the first page.
		currentLatLng=new LatLng(location.getLatitude(),location.getLongitude());
		showMap(currentLatLng);
		// The device's marker uses id -1, which getCUserById matches only if a row carries that
		// id.
		addMarker(-1, currentLatLng);
		hideCurrentBean();
		getNearUserList(true);
	}

	private void hideCurrentBean(){
		if(mBean!=null){
			hideCurrentBean(mBean.id);
		}
	}
	
	private void getNearUserList(final boolean isFirst){
		// A request still running makes later calls return at once, so overlapping touch and
		// location events send one request.
		if(isLoading){
			return ;
		}
		isLoading=true;
		GetBean getBean=new GetBean();
		getBean.tableName="my_user_gps";
		if(isFirst){
			getBean.beginRow=0;
		}else{
			// A follow-up page starts after the rows already held: with 100 beans loaded, beginRow
			// is 100.
			getBean.beginRow=mlist.size();
		}
		getBean.rowCount=100;
		getBean.paraValue=getParaValue();
		
		JSONArray array=new JSONArray();
		array.put("id");
		array.put("user_id");
		array.put("longitude");
		array.put("latitude");
		array.put("addressTV");
		array.put("mobile");
		array.put("gps_time");
		array.put("distance");
		getBean.givenField=array;
		
		progressBar.setVisibility(View.VISIBLE);
		RequestPostHelper.getTableInfoContent(this, getBean, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object result) {
				progressBar.setVisibility(View.GONE);
				isLoading=false;
				try{
					ResultBean.Result[] results=ResultBean.getResult(result);
					if(results!=null&&results.length>0){
						// The old list is cleared only after a non-empty result arrives, so a
						// failed or empty reload keeps the previous users.
						if(isFirst){
							mlist.clear();
						}
						Map<String, Integer> map=results[0].map;
						JSONArray  array=results[0].dataArray;
						if(array!=null){
							for(int i=0;i<array.length();i++){
								CUserBean bean=toBean((JSONArray) array.get(i), map);
								mlist.add(bean);
								LatLng latLng=new LatLng(bean.latitude, bean.longitude);
								addMarker(bean.id, latLng);
								// When the selected colleague comes back in the new rows, the
								// panel text is refreshed from the newer data while staying in its
								// current visibility state.
								if(mBean!=null&&mBean.id==bean.id){
									setUserBean(bean,false);
								}
							}
						}
					}
				}catch(Exception e){
					
				}
			}

			@Override
			public void onFailed() {
				// Both outcomes hide the spinner and clear isLoading, so the next drag or fix can
				// request again.
				progressBar.setVisibility(View.GONE);
				isLoading=false;
			}

		});
	}
	
	
	private CUserBean toBean(JSONArray array,Map<String, Integer> map){
		CUserBean bean=new CUserBean();
		// Column positions come from the response's name-to-index map; the org.json opt getters
		// return 0, NaN or an empty string when a cell is missing or cannot be converted.
		bean.id=array.optInt(ResultBean.getIndex(map, "id"));
		bean.uid=array.optInt(ResultBean.getIndex(map, "user_id"));
		bean.longitude=array.optDouble(ResultBean.getIndex(map, "longitude"));
		bean.latitude=array.optDouble(ResultBean.getIndex(map, "latitude"));
		bean.address=array.optString(ResultBean.getIndex(map, "addressTV"));
		bean.mobile=array.optString(ResultBean.getIndex(map, "mobile"));
		bean.updateTime=TimeUtil.formatTime(array.optString(ResultBean.getIndex(map, "gps_time")));
		bean.distance=array.optString(ResultBean.getIndex(map, "distance"));
		return bean;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of -100 from a child screen closes this screen as well.
		if(resultCode==-100){
			finish();
			return ;
		}
		if(resultCode!=RESULT_OK){
			return;
		}
		if(requestCode==0){
			// Request code 0 is the list screen; the chosen colleague is selected, the panel opens
			// and the map centres on them.
			CUserBean bean=(CUserBean) data.getSerializableExtra("CUSER_BEAN");
			if(bean!=null){
				setUserBean(bean,true);
				LatLng latLng=new LatLng(bean.latitude, bean.longitude);
				showMap(latLng);
			}
		}else if(requestCode==1){
			// Request code 1 reloads the first page.
			getNearUserList(true);
		}
	}

	@Override
	public void onGetPoiResult(List<PoiInfo> poiInfoList) {
		
	}
	
}
