/*
 * Shows a paged, pull-to-refresh list of patrol records fetched from the server table
 * "my_xunxian", newest first by begin_time. onCreate builds the header and list, then requests the
 * first page at once. A pull-down refresh asks again from row 0, and load-more asks from the
 * current list size, so the shared xList is both the adapter's data and the paging offset. Each
 * reply clears the list only when it answers a row-0 request, appends the parsed records, and
 * decides whether more pages exist by comparing the returned count with pageSize. Tapping a row
 * opens the history trace screen for that record.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.PatrolRecordAdapter;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolRecordActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener, OnLoadMoreListener {

    /**
     * Extra key for a boolean flag passed to the trace screen, marking that it was opened from
     * this list.
     */
    public static final String FROM_PATROL = "PatrolRecordActivity";
    /**
     * Extra key under which the tapped record is passed to the trace screen.
     */
    public static final String XUNXIAN = "xunxain";

    private Context mContext;
    private PullToRefreshListView mRefreshList;
    PatrolRecordAdapter adatper;

    /**
     * Backing list shared with the adapter; its size is also the beginRow of the next load-more
     * request, so it must hold only rows from consecutive pages.
     */
    private List<Xunxianjihua> xList = new ArrayList<>();
    private EmptyView mEmptyView;
    /**
     * Rows requested per page; a reply with fewer rows than this turns load-more off.
     */
    int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_record);
        mContext = this;
        initHead();
        initView();
    }

    private void initView() {
        mRefreshList = (PullToRefreshListView) findViewById(R.id.my_list);
        ListView listView = mRefreshList.getAdapterView();
        listView.setCacheColorHint(0);
        listView.setHeaderDividersEnabled(true);
        listView.setSelector(R.drawable.list_item_selector);
        // getDrawable on a color resource yields a ColorDrawable, which is used as the divider.
        listView.setDivider(mContext.getResources().getDrawable(R.color.line_color));
        listView.setDividerHeight(2);
        adatper = new PatrolRecordAdapter(mContext, xList);
        listView.setAdapter(adatper);
        mRefreshList.setOnRefreshListener(this);
        mRefreshList.setOnLoadMoreListener(this);
        mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
        mRefreshList.setPullLabel(getString(R.string.refresh_success));
        // Shows the refresh indicator before the first request, so that onFinished or onFailed
        // closes it.
        mRefreshList.setRefreshing();
        getXuanxianList(0);

        // The empty view's text is set only when a reply or a failure leaves xList empty.
        mEmptyView = new EmptyView(mContext, mRefreshList, "");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.doutTrack("===巡线历史轨迹position=" + position);
                Intent intent = new Intent(PatrolRecordActivity.this, PatrolHistoryTraceActivity.class);
                // putExtra needs the record to be Serializable or Parcelable; position indexes
                // xList directly.
                intent.putExtra(XUNXIAN, xList.get(position));
                intent.putExtra(FROM_PATROL, true);
                startActivity(intent);
            }
        });
    }

    private void initHead() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("巡线记录");

        findViewById(R.id.back).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The offset equals the rows already held: after two full pages of 10, the next request
        // starts at row 20.
        getXuanxianList(xList.size());
    }

    @Override
    public void onRefresh() {
        // Restarts from row 0; onFinished clears the old rows when it sees beginRow 0.
        getXuanxianList(0);
    }

    /**
     * Builds a request for pageSize rows starting at beginRow, sorted by begin_time descending,
     * and merges the reply into xList.
     */
    private void getXuanxianList(final int beginRow) {

        GetBean bean = new GetBean();
        bean.tableName = "my_xunxian";
        bean.beginRow = beginRow;
        bean.rowCount = pageSize;
        bean.sortArray = getSortArray("begin_time");

        RequestPostHelper.getTableInfoContent(mContext, bean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object object) {
                LogUtil.doutTrack("===巡线历史dataArray-param:" + object);
                // Both completion calls run whatever the request type was, so whichever indicator
                // is showing gets closed.
                mRefreshList.onLoadMoreComplete();
                mRefreshList.onRefreshComplete();
                // The list is cleared in the callback, not when the request is sent, so old rows
                // stay visible until new data arrives.
                if (beginRow==0){
                    xList.clear();
                }
                try {
                    ResultBean.Result[] resultBeans = ResultBean.getResult(object);
                    if (resultBeans!=null&&resultBeans.length > 0) {
                        // Map from column name to index, which toXunxianjihua uses to read each
                        // row array.
                        Map<String , Integer> cloMap=resultBeans[0].map;
                        JSONArray array = resultBeans[0].dataArray;
                        if (array!=null){
                            if (array.length()==0){
                                mRefreshList.hasMore(false);
                            }else{
                                // With pageSize 10, a reply of 7 rows marks the last page. Exactly
                                // 10 rows leaves load-more on, and if nothing remains the next
                                // call returns 0 rows and turns it off.
                                if (array.length()<pageSize){
                                    mRefreshList.hasMore(false);
                                }else{
                                    mRefreshList.hasMore(true);
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    // Each row is itself a JSONArray of column values; a cast or
                                    // parse error jumps to the catch and stops adding the rest of
                                    // the page.
                                    Xunxianjihua xunxian = Xunxianjihua.toXunxianjihua((JSONArray) array.get(i),cloMap);
                                    xList.add(xunxian);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a parse exception, so rows added before the failure are shown.
                adatper.notifyDataSetChanged();
                if (xList.size()==0){
                    mEmptyView.setContent("没有巡线记录");
                }
            }

            @Override
            public void onFailed() {
                LogUtil.doutTrack("===巡线历史记录获取失败");
                mRefreshList.onLoadMoreComplete();
                mRefreshList.onRefreshComplete();
                // On failure the existing rows are kept; the message appears only when nothing is
                // shown.
                if (xList.size()==0){
                    mEmptyView.setContent("加载失败，请下拉刷新");
                }
            }
        });
    }

    /**
     * Builds a one-entry sort spec [{"fieldName": field, "ascendent": "false"}], with the flag as
     * a string; returns null if building the JSON throws.
     */
    private JSONArray getSortArray(String fieldName) {
        try {
            JSONArray sortArray = new JSONArray();
            JSONObject jObj = new JSONObject();
            jObj.put("fieldName", fieldName);
            jObj.put("ascendent", "false");
            sortArray.put(jObj);
            return sortArray;
        } catch (Exception e) {
            return null;
        }
    }

}
