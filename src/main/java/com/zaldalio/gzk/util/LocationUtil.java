/*
 * Wraps a Baidu LocationClient in a lazily created singleton that is set up for high-accuracy
 * fixes in bd09ll coordinates, with address and location descriptions. The caller sets a function
 * index, then calls start, which can show a "locating" dialog. When a result arrives, the listener
 * closes the dialog. It then either passes latitude, longitude, radius and description as JSON to
 * the BrowserWindow callback, or shows an error toast. Whatever the outcome, destory stops the
 * client and clears the singleton, so the next getInstance builds a new client.
 */
package com.zaldalio.gzk.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机定位
 */
public class LocationUtil {

	public LocationClient mLocationClient = null;
	public MyLocationListener mMyLocationListener;
	private Context mContext;
	/**
	 * Set by getInstance and cleared by destory.
	 */
	private static LocationUtil locationUtil;
	private String mFunIndex;

	private LocationUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * The context from the first call is kept until destory runs, and the arguments of later calls
	 * are ignored.
	 */
	public static LocationUtil getInstance(Context mContext) {
		if (locationUtil == null) {
			locationUtil = new LocationUtil(mContext);
			locationUtil.init();
		}
		return locationUtil;
	}
	
	private void init() {
		mLocationClient = new LocationClient(mContext);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(
				LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		// The scan span is 1000 ms, but the listener destroys the instance after its first result.
		option.setScanSpan(1000);
		
		// 需要地址信息
		option.setIsNeedAddress(true);
		// 设置是否需要返回位置语义化信息，可以在BDLocation.getLocationDescribe()中得到数据，ex:"在天安门附近"，
		// 可以用作地址信息的补充
		option.setIsNeedLocationDescribe(true);

		option.setIsNeedLocationPoiList(true);
		
		option.setOpenGps(true);
		
		// 设置是否当GPS有效时按照1S1次频率输出GPS结果，默认false
		option.setLocationNotify(true);
		
		option.setIgnoreKillProcess(true);
		
		option.setEnableSimulateGps(false);
		mLocationClient.setLocOption(option);
		
	}
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			
			try{
				mLocationClient.getLocOption().setScanSpan(1000);
				
				// The dialog is closed on every result, even when start was called without showing
				// it.
				ProgressDialog.getInstance(mContext).cancel();
				int locType = location.getLocType();
				// Result codes 61, 66 and 161 trigger the callback, 63 shows the no-network toast,
				// and every other code shows the generic locate error.
				if (locType == 66 || locType == 161) {
					runCallBack(location);
				} else if (locType == 167) {
					ToastUtil.showToast(mContext.getString(R.string.locate_error));
					return;
				} else {
					switch (locType) {
					case 61:
						runCallBack(location);
						break;
					case 62:
						ToastUtil.showToast(mContext.getString(R.string.locate_error));
						return;
					case 63:
						ToastUtil.showToast(mContext.getString(R.string.locate_no_network));
						return;
					default:
						ToastUtil.showToast(mContext.getString(R.string.locate_error));
						return;
					}
				}
			}finally{
				// This runs in finally, so it also runs after the early returns and after any
				// exception, which means each instance handles one result and is then dropped.
				LocationUtil.destory();
			}
			
		}


		private void runCallBack(BDLocation location) {
			
			JSONObject ret = new JSONObject();
			try {
				// mFunIndex is whatever was last set through setFunIndex, and it is null if
				// setFunIndex was never called.
				ret.put("funcIndex", mFunIndex);
				ret.put("latitude", location.getLatitude());
				ret.put("longitude", location.getLongitude());
				ret.put("radius", location.getRadius());
				ret.put("describe", location.getLocationDescribe());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BrowserWindow.getInstance().runCallbackFunc(ret);
		}
		
	}
	/**
	 * 定位成功后，H5回调时使用
	 * @param funcIndex
	 */
	public void setFunIndex(String funcIndex) {
		this.mFunIndex = funcIndex;
	}
	
	/**
	  * 开始定位
	  *
	  * @param showLoading 设置是否显示 加载提示“定位中”
	  */
	 public void start(boolean showLoading) {
	  if (showLoading) {
	   ProgressDialog.getInstance(mContext).show(
	     mContext.getString(R.string.locating));
	  }
	  mLocationClient.start();
	 }
	
	/**
	 * Stops the client, unregisters the listener and clears the static reference; it does nothing
	 * when no instance exists.
	 */
	public static void destory() {
		if (locationUtil != null) {
			if (locationUtil.mLocationClient != null) {
				locationUtil.mLocationClient.stop();
				locationUtil.mLocationClient.unRegisterLocationListener(locationUtil.mMyLocationListener);
			}
			locationUtil = null;
		}
	}
}
