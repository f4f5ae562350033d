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
import com.zaldalio.gzk.bean.AppBean.AppItemBean;
import com.zaldalio.gzk.db.AppDao;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home app grid: app items delivered by BrowserWindow (setAppList, appListType 0). Until the first
 * delivery it shows the rows saved by AppDao.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AppFragment extends WebFragment
        implements BrowserWindow.OnAppDataChangeListener, PullToRefreshBase.OnRefreshListener, WebFragment.onReloadListener {

    /**
     * 数据列表
     */
    protected List<AppItemBean> appList = new ArrayList<>();
    /**
     * 列表适配器
     */
    protected AppAdapter adatper;
    /**
     * 下拉刷新列表控件
     */
    protected PullToRefreshListView mRefreshList;

    /**
     * This field is static, so it is shared across instances and survives recreation of the
     * fragment. onDestroy, reload and onReload(true) reset it to null.
     */
    public static AppBean mAppBean;

    private MyBroadcastReceiver myBroadcastReceiver;

    private Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = 2;
        reloadListenerList.add(this);
        myBroadcastReceiver = new MyBroadcastReceiver();
        // A local STORAGE_PERMISSION_GRANTED broadcast triggers the same refresh as a pull; see
        // MyBroadcastReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                myBroadcastReceiver,
                new IntentFilter(BaseActivity.STORAGE_PERMISSION_GRANTED));
    }

    @Override
    public void onCreateView() {
        LogUtil.dout("start AppFragment onCreateView");
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app, null);
        initViews();
        LogUtil.dout("after start AppFragment onCreateView");
    }

    /**
     * Earlier callbacks are dropped first, so only one timeout is pending. If setAppList has
     * not cancelled it with new data after 30000 ms, the spinner stops and a toast is shown.
     */
    private void setRefreshing(){
        mRefreshList.setRefreshing();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(getString(R.string.drop_refresh));
                mRefreshList.onRefreshComplete();
            }
        }, 30000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the list when it was emptied while the cached data is still present.
        if (mAppBean !=null && appList!=null && appList.size()==0){
            setAppList(mAppBean);
        }
    }

    protected void initViews() {
        mControlId = "-2";
        initHead("应用");
        mRefreshList = (PullToRefreshListView) rootView
                .findViewById(R.id.my_list);
        ListView listview = mRefreshList.getAdapterView();
        listview.setCacheColorHint(0x00000000);
        listview.setHeaderDividersEnabled(true);
        listview.setSelector(R.color.transparent);
        listview.setDividerHeight(0);
        mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
        mRefreshList.setPullLabel(getString(R.string.refresh_success));
        // In-memory data wins. Otherwise the rows stored by the last non-empty setAppList are
        // shown.
        if (mAppBean != null) {
            appList.clear();
            addAll(mAppBean.itemList);
        } else {
            appList.clear();
            List<AppItemBean> list = AppDao.getItemList(getActivity());
            appList.addAll(list);
        }
        adatper = new AppAdapter(getActivity(), appList, 0);
        listview.setAdapter(adatper);
        mRefreshList.setOnRefreshListener(this);
        mRefreshList.hasMore(false);

        // clear() unregisters this listener again.
        BrowserWindow.getInstance().setOnAppDataChangeListener(this);
    }

    @Override
    public void onRefresh() {
        if (mAppBean != null) {
            setRefreshing();
            runCallBack(mAppBean.onRefreshData);
        }
        else {
            reload();
        }
    }

    @Override
    protected void reload(){
        notifyReload(1,true);
        // Clearing mAppBean makes the timeout below fire unless setAppList delivers new data
        // within 30000 ms.
        mAppBean = null;
        BrowserWindow.getInstance().reloadUrl();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAppBean==null){
                    notifyReload(1,false);
                    ToastUtil.showToast(getString(R.string.drop_refresh));
                    mRefreshList.onRefreshComplete();
                }
            }
        }, 30000);
    }

    public void clear() {
        BrowserWindow.getInstance().setOnAppDataChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myBroadcastReceiver!=null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    myBroadcastReceiver);
        }
        appList.clear();
        clear();
        mHandler.removeCallbacksAndMessages(null);
        reloadListenerList.remove(this);
        if (mRefreshList != null) {
            mRefreshList.removeAllViews();
            mRefreshList = null;
        }
        mAppBean = null;
    }

    private void addAll(List<AppItemBean> list) {
        appList.addAll(list);
    }

    @Override
    public void setAppList(AppBean appBean) {
        try {
            // Data has arrived, so any pending refresh timeout is cancelled.
            mHandler.removeCallbacksAndMessages(null);
            LogUtil.dout("start AppFragment setAppList");
            appList.clear();

            mAppBean = appBean;

            // Only a non-empty list is written to AppDao. An empty delivery empties the
            // screen but keeps the stored rows.
            if (mAppBean.itemList != null && mAppBean.itemList.size()>0){
                // The home grid leads with the built-in attendance app, as BrowserWindow adds it
                // when no grid is listening.
                if (SystemUtility.needKaoqinqiandao(getActivity()) && !"考勤签到".equals(mAppBean.itemList.get(0).app_id)) {
                    AppItemBean sign = new AppItemBean();
                    sign.app_id = sign.app_name = "考勤签到";
                    sign.icon_url = R.drawable.kaoqinqiandao + "";
                    mAppBean.itemList.add(0, sign);
                }
                addAll(mAppBean.itemList);
                AppDao.addAll(getActivity(), appList);
            }

            if (adatper != null) {
                adatper.notifyDataSetChanged();
            }
            if (mRefreshList != null){
                mRefreshList.onRefreshComplete();
            }
            LogUtil.dout("after AppFragment setAppList");
        } catch (Exception e) {
        }
    }

    @Override
    public void onReload(boolean status) {
        // True starts a reload: the cached data is dropped and the spinner is shown. False stops
        // the spinner.
        if (status){
            mAppBean = null;
            mRefreshList.setRefreshing();
            adatper.notifyDataSetChanged();
        } else {
            mRefreshList.onRefreshComplete();
        }
    }

    @Override
    public void setAppUnreadCount(String appId, int count) {
        for (AppItemBean item : appList){
            // Only the first item with a matching app_id is updated.
            if (item.app_id.equals(appId)){
                item.unreadCount = count;
                adatper.notifyDataSetChanged();
                break;
            }
        }
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same rule as onRefresh: with data present it asks for a refresh, otherwise it does a
            // full reload.
            if (mAppBean != null){
                setRefreshing();
                runCallBack(mAppBean.onRefreshData);
            } else {
                reload();
            }
        }
    }
}
