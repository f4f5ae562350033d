/*
 * Shows the line app items as a three-column grid that refreshes on pull, using data the browser
 * window delivers through setAppList or, before any arrives, rows cached by XianluAppDao. The
 * static mAppBean holds the latest data and is shared with AppAdapter. A refresh either runs the
 * bean's refresh callback in the page or reloads the browser URL. Either way it arms a 30-second
 * timeout on mHandler that stops the spinner, and setAppList cancels that timeout when data
 * arrives. A local broadcast for granted storage permission starts the same refresh.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldalio.gzk.adapter.AppAdapter;
import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.db.XianluAppDao;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class XianluAppFragment extends WebFragment implements BrowserWindow.OnXianluAppDataChangeListener, PullToRefreshBase.OnRefreshListener, WebFragment.onReloadListener {
	
	/**
	 * Static, so AppAdapter reads it at click time; null means no data has arrived since the last
	 * reload or destroy.
	 */
	public static AppBean mAppBean;
	protected AppAdapter adatper;   
	/**
	 * Passed to AppAdapter by reference, so it is cleared and refilled in place and never
	 * replaced, or the adapter would keep showing a stale list.
	 */
	protected List<AppBean.AppItemBean> appList =new ArrayList<AppBean.AppItemBean>();;
	protected PullToRefreshListView mRefreshList;
	/**
	 * Holds at most one pending 30-second timeout, because every path that posts one first clears
	 * all callbacks.
	 */
	private Handler mHandler = new Handler();
	private MyBroadcastReceiver myBroadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = 2;
		reloadListenerList.add(this);
		myBroadcastReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager lb = LocalBroadcastManager.getInstance(getActivity()); 
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment.
		lb.registerReceiver(myBroadcastReceiver, new IntentFilter(BaseActivity.STORAGE_PERMISSION_GRANTED));
	}

	@Override
	public void onCreateView() {
        LogUtil.dout("start XianluAppFragment onCreateView");
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app, null);
	    initViews();
   	    LogUtil.dout("after start XianluAppFragment onCreateView");        

	}   

	class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Makes the same choice as onRefresh.
			if (mAppBean != null) {
				setRefreshing();
				runCallBack(mAppBean.onRefreshData);
			}
			else{
				reload();
			}
		}   
	}

	private void setRefreshing() {
		mRefreshList.setRefreshing();
		// Also cancels a timeout that reload posted earlier.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {  
		    @Override  
		    public void run() {  
		    	// After 30 s with still no new data, stop the spinner and show a toast. If data
		    	// did arrive, setAppList has already cancelled this and completed the refresh.
		    	ToastUtil.showToast(getString(R.string.drop_refresh));
		    	mRefreshList.onRefreshComplete();
		    }
		}, 30000);
	}
    @Override
    public void onResume() {
    	super.onResume();
    	// Refills the grid from the held bean when data exists but the list is still empty.
    	if(mAppBean!=null && appList!=null && appList.size()==0)
    		setAppList(mAppBean);
    }
	protected void initViews() {
		mControlId ="-2";
		initHead("线路");
		mRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.my_list);
		ListView adapterView = mRefreshList.getAdapterView();
		adapterView.setCacheColorHint(0);
		adapterView.setHeaderDividersEnabled(true);
		adapterView.setSelector(R.color.transparent);
		adapterView.setDividerHeight(0); 
		mRefreshList.setReleaseLabel(getString(R.string.release_refresh));  
		mRefreshList.setPullLabel(getString(R.string.refresh_success));
		
		// Prefers live data and falls back to the rows setAppList last saved to the database.
		if(mAppBean!=null){
			appList.clear();
			addAll(mAppBean.itemList);
		}
		else{
			appList.clear();
			List<AppBean.AppItemBean> itemList = XianluAppDao.getItemList(getActivity());
			appList.addAll(itemList);
		}
		// Type 1 makes the adapter read XianluAppFragment.mAppBean when an item is clicked.
		adatper = new AppAdapter(getActivity(), appList,1);

		adapterView.setAdapter(adatper);
		mRefreshList.setOnRefreshListener(this);
		
		mRefreshList.hasMore(false);
		// Lets BrowserWindow deliver data to this fragment; clear() removes the listener again.
		BrowserWindow.getInstance().setOnXianluAppDataChangeListener(this);
	}
	
	@Override
	public void onRefresh() {
		if(mAppBean!=null ){
			setRefreshing();
			runCallBack(mAppBean.onRefreshData);
		}
		else{
			reload();	
		}
	}

	@Override
	protected void reload() {
	   notifyReload(1,true);
	   // Clearing the bean here lets the timeout below tell whether setAppList ran within 30
	   // seconds, since setAppList sets it again.
	   mAppBean = null;
	   BrowserWindow.getInstance().reloadUrl();
	   mHandler.removeCallbacksAndMessages(null);
	   mHandler.postDelayed(new Runnable() {  
		    @Override  
		    public void run() {  
		    	if(mAppBean==null){
		    		notifyReload(1, false);
			    	ToastUtil.showToast(getString(R.string.drop_refresh));
			    	mRefreshList.onRefreshComplete();
		    	}
		    }
		}, 30000);
	}

	public void clear(){
		BrowserWindow.getInstance().setOnXianluAppDataChangeListener(null);
	}
	@Override
	public void onDestroy() {	
		super.onDestroy();
		appList.clear();
		clear();
		if(myBroadcastReceiver!=null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myBroadcastReceiver);
		mHandler.removeCallbacksAndMessages(null);
		reloadListenerList.remove(this);
		if(mRefreshList!=null){
			mRefreshList.removeAllViews();
			mRefreshList=null;
		}
		// The field is static, so a later instance would otherwise start from this instance's
		// data.
		mAppBean = null;
	}
	
	private void addAll(List<AppBean.AppItemBean> list) {
		appList.addAll(list);
	}
	
	@Override
	public void setAppList(AppBean appBean) {
		try{
			// Data has arrived, so the pending timeout must not toast or stop the spinner
			// afterwards.
			mHandler.removeCallbacksAndMessages(null);
			LogUtil.dout("start XianluAppFragment setAppList");
			appList.clear();
			mAppBean = appBean;
			// A null or empty item list leaves the grid empty and keeps the cached database rows
			// unchanged.
			if(mAppBean.itemList!=null && mAppBean.itemList.size() > 0){
				addAll(mAppBean.itemList);
				XianluAppDao.addAll(getActivity(), appList);
			}
			if(adatper!=null)
				adatper.notifyDataSetChanged();
			if(mRefreshList!=null)
				mRefreshList.onRefreshComplete();
			LogUtil.dout("after XianluAppFragment setAppList");
		}
		catch(Exception e){
			
		}
	}
	@Override
	public void onReload(boolean isReloading) {
		// True marks a reload in progress, so the bean is dropped and the spinner is shown until a
		// false call or new data.
		if(isReloading){
			mAppBean = null;
			mRefreshList.setRefreshing();
			adatper.notifyDataSetChanged();
		}
		else{
			mRefreshList.onRefreshComplete();
		}
	}

	@Override
	public void setAppUnreadCount(String appId, int unreadCount) {	
		// Matches on app_id and updates only the first matching item.
		for(AppBean.AppItemBean item:appList){
			if(item.app_id.equals(appId)){
				item.unreadCount = unreadCount;
				adatper.notifyDataSetChanged();
				break;
			}
		}		
	}

}
