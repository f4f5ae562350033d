/*
 * Shows a pull-to-refresh task list whose content and behaviour come from BrowserWindow callbacks.
 * createList binds the fragment to a WebBean and fills the list; addToDataList, updateListItem and
 * deleteListItem change it only when their controlId matches that bean. Refresh, load-more and
 * item taps go back to BrowserWindow as callback names stored in the bean, with a full reload when
 * no refresh callback is set. setRefreshing and reload each arm a 30-second timeout that stops the
 * spinner and shows a pull hint if createList has not arrived. The fragment registers as a
 * BrowserWindow and reload listener and removes both in onDestroy.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldalio.gzk.adapter.TaskAdapter;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.ClickUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.zaldalio.gzk.widget.TitlePopup;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class TaskFragment extends WebFragment implements BrowserWindow.OnDataChangeListener,
        PullToRefreshBase.OnRefreshListener,
        OnLoadMoreListener, BrowserWindow.OnSetTitleListener,
        View.OnClickListener, TitlePopup.OnItemOnClickListener, WebFragment.onReloadListener {
    /**
     * Set by the first accepted createList. Its controlId filters later callbacks, and its fields
     * name the callbacks for taps, refresh, load-more and the popup menu.
     */
    protected WebBean mBean;
    protected TaskAdapter adatper;
    protected List<WebItemBean> taskList = new ArrayList<WebItemBean>();

    protected PullToRefreshListView mRefreshList;

    private EmptyView mEmptyView;
    private Handler mHandler = new Handler();
    /**
     * Set by createList and reset by reload; the timeout runnables check it to tell whether data
     * arrived within 30 seconds.
     */
    private boolean hasCreateListed = false;
    private ClickUtil clickUtil = new ClickUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = 1;
        // Registering here lets onReload run when the base class notifies its reload listeners.
        reloadListenerList.add(this);
    }

    @Override
    public void onCreateView() {
        rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_task, null);
        initViews();
        mEmptyView = new EmptyView(getActivity(), mRefreshList, "");
    }

    public void setRefreshing() {
        mRefreshList.setRefreshing();
        // Cancels any earlier timeout before arming a new one, so only the latest 30-second window
        // can end the spinner.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasCreateListed) {
                    mEmptyView.setContent(getString(R.string.drop_refresh));
                    mRefreshList.onRefreshComplete();
                }
            }
        }, 30 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adatper != null) {
            adatper.notifyDataSetChanged();
        }
    }

    protected void initViews() {
        LogUtil.dout("start TaskFragment initViews");
        initHead(getString(R.string.task));
        mRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.my_list);
        ListView listView = mRefreshList.getAdapterView();
        listView.setCacheColorHint(0);
        listView.setHeaderDividersEnabled(true);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setDivider(getResources().getDrawable(R.color.line_color));
        listView.setDividerHeight(2);
        adatper = new TaskAdapter(getActivity(), taskList);
        listView.setAdapter(adatper);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing until the bean defines an onClickItem callback, and ClickUtil
                // drops rapid repeats so the callback is not fired twice.
                if (TextUtils.isEmpty(mBean.onClickItem)) {
                    return;
                }
                if (clickUtil.isFastClick()) {
                    return;
                }
                WebItemBean itemBean = taskList.get(position);

                JSONObject funOBJ = new JSONObject();
                try {
                    // The callback receives the bean's function index with the tapped record's ID,
                    // e.g. funcIndex from onClickItem plus recordId "42" for the row whose record
                    // is 42.
                    funOBJ.put("funcIndex", mBean.onClickItem);
                    funOBJ.put("recordId", itemBean.recordId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BrowserWindow.getInstance().runCallbackFunc(funOBJ);
            }
        });
        mRefreshList.setOnRefreshListener(this);
        mRefreshList.setOnLoadMoreListener(this);

        mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
        mRefreshList.setPullLabel(getString(R.string.refresh_success));

        setRefreshing();
        // The data-change listener is added before init, so it is already registered while
        // BrowserWindow initialises.
        BrowserWindow.getInstance().addDataChangeListener(this);
        BrowserWindow.getInstance().init(getActivity());
        LogUtil.dout("after start TaskFragment initViews");
    }

    @Override
    public void deleteListItem(String controlId, String recordId) {
        if (mBean == null || controlId == null
                || !controlId.equals(mBean.controlId)) {
            return;
        }
        // Removes only the first item with the given record ID. The break right after removal is
        // needed because continuing a for-each over an ArrayList after removing from it throws
        // ConcurrentModificationException.
        for (WebItemBean item : taskList) {
            if (item.recordId.equals(recordId)) {
                taskList.remove(item);
                if (taskList.size() == 0) {
                    mEmptyView.setContent(getString(R.string.no_task));
                }
                adatper.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void addToDataList(final WebBean bean, final List<WebItemBean> datalist) {
        LogUtil.dout("start TaskFragment addToDataList");
        // Unlike createList, this ignores data while no bean is bound, so pages are never appended
        // before the list has been created.
        if (mBean == null || !bean.controlId.equals(mBean.controlId)) {
            LogUtil.dout("after TaskFragment addToDataList");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With removeOldData set the page replaces the list; otherwise it is appended
                // after the existing items.
                if (bean.removeOldData) {
                    taskList.clear();
                }
                taskList.addAll(datalist);
                adatper.notifyDataSetChanged();
                mRefreshList.onRefreshComplete();
                mRefreshList.hasMore(bean.hasMoreData);
                mRefreshList.onLoadMoreComplete();
                if (taskList.size() == 0) {
                    mEmptyView.setContent(getString(R.string.no_task));
                }
                LogUtil.dout("after TaskFragment addToDataList ui");
            }
        });

        LogUtil.dout("after TaskFragment addToDataList");
    }

    @Override
    public void createList(final WebBean bean, final List<WebItemBean> datalist) {
        LogUtil.dout("start TaskFragment createList");
        // Set before the controlId check, so even a call for another control counts as an arrival
        // and keeps the timeout from showing the pull hint.
        hasCreateListed = true;
        // With no bean bound, the first createList is accepted whatever its controlId; afterwards
        // only the same control can rebuild the list.
        if (mBean != null && !bean.controlId.equals(mBean.controlId)) {
            LogUtil.dout("after start TaskFragment createList");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Data has arrived, so the pending timeout is cancelled.
                mHandler.removeCallbacksAndMessages(null);
                LogUtil.dout("start TaskFragment createList ui");
                // A null or empty list clears existing items and shows the no-task text; a
                // non-empty list replaces the items further down.
                if (datalist == null || datalist.size() == 0) {
                    taskList.clear();
                    mEmptyView.setContent(getString(R.string.no_task));
                }
                mBean = bean;
                if (mBean.title != null) {
                    titleView.setText(mBean.title);
                }

                if (!TextUtils.isEmpty(mBean.onClickPopupMenu)) {
                    showRightBtn(mBean.onClickPopupMenu);
                } else {
                    hideRightBtn();
                }

                mControlId = mBean.controlId;
                adatper.setWebBean(mBean);
                if (datalist != null && datalist.size() > 0) {
                    taskList.clear();
                    taskList.addAll(datalist);
                }
                adatper.notifyDataSetChanged();
                mRefreshList.onRefreshComplete();
                mRefreshList.hasMore(mBean.hasMoreData);
                mRefreshList.onLoadMoreComplete();
                LogUtil.dout("after start TaskFragment createList ui ");

            }
        });
        LogUtil.dout("after start TaskFragment createList");
    }

    @Override
    public void onLoadMore() {
        // Without a load-more callback, load-more is switched off and completed at once so the
        // footer does not keep spinning.
        if (mBean != null && !TextUtils.isEmpty(mBean.onLoadMoreData)) {
            runCallBack(mBean.onLoadMoreData);
        } else {
            mRefreshList.hasMore(false);
            mRefreshList.onLoadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // Without a refresh callback, the whole page is reloaded through reload.
        if (mBean != null && !TextUtils.isEmpty(mBean.onRefreshData)) {
            runCallBack(mBean.onRefreshData);
        } else {
            reload();
        }
    }


    @Override
    protected void reload() {
        // Reload listeners are told true at the start and false if the 30-second timeout expires
        // without a createList.
        notifyReload(2, true);
        mEmptyView.setContent(getString(R.string.no_task));

        // Reset so that the createList produced by reloadUrl is what cancels the timeout.
        hasCreateListed = false;
        BrowserWindow.getInstance().reloadUrl();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasCreateListed) {
                    notifyReload(2, false);
                    mEmptyView.setContent(getString(R.string.drop_refresh));
                    mRefreshList.onRefreshComplete();
                }
            }
        }, 30 * 1000);
    }

    public void clear() {
        BrowserWindow.getInstance().removeDataChangedListener(this);
    }

    @Override
    public void onReload(boolean reload) {
        // true clears the items and starts the refresh spinner; false stops it and shows the
        // pull-to-refresh hint.
        if (reload) {
            taskList.clear();
            mEmptyView.setContent(getString(R.string.no_task));
            adatper.notifyDataSetChanged();
            mRefreshList.setRefreshing();
        } else {
            mEmptyView.setContent(getString(R.string.drop_refresh));
            mRefreshList.onRefreshComplete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from BrowserWindow and the reload list and cancels the timeout, so those
        // notifications stop and a pending timeout cannot fire.
        clear();
        mHandler.removeCallbacksAndMessages(null);
        reloadListenerList.remove(this);
        if (mRefreshList != null) {
            mRefreshList.removeAllViews();
            mRefreshList = null;
        }
    }

    @Override
    public void updateListItem(final String controlId, final List<WebItemBean> itemList) {
        if (mBean == null || controlId == null
                || !controlId.equals(mBean.controlId)) {
            return;
        }

        // Items are matched by recordId in updateWebItemBean, entries without a match are ignored,
        // and the adapter is refreshed once after all updates.
        for (WebItemBean itemBean : itemList) {
            updateWebItemBean(itemBean);
        }
        adatper.notifyDataSetChanged();
    }

    private void updateWebItemBean(WebItemBean itemBean) {
        for (WebItemBean item : taskList) {
            if (itemBean.recordId.equals(item.recordId)) {
                // The first listed item with the same recordId is passed to WebItemBean.copy with
                // the incoming bean, so the list keeps its existing object instead of swapping in
                // a new one.
                WebItemBean.copy(itemBean, item);
                break;
            }
        }
    }


}
