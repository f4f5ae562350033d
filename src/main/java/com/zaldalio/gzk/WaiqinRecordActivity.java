/*
 * Lists the logged-in user's waiqin records in a pull-to-refresh list, newest begin_time first,
 * fetched in pages of pageSize rows. Pulling down reloads from row 0. Loading more requests from
 * the current list length, so new pages are appended. Each reply is turned row by row into Waiqin
 * objects in xList, which the adapter shows. Tapping a row opens PatrolHistoryTraceActivity with
 * that record under the WAIQIN key.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.WaiqinRecordAdapter;
import com.zaldalio.gzk.bean.Waiqin;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.global.GInfo;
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

public class WaiqinRecordActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener, OnLoadMoreListener {

	WaiqinRecordAdapter adatper;

	private Context mContext;
	private PullToRefreshListView mRefreshList;
	/**
	 * The adapter's backing list. It is changed in place and then announced with
	 * notifyDataSetChanged.
	 */
	private List<Waiqin> xList = new ArrayList<Waiqin>();
	private EmptyView mEmptyView;
	/**
	 * Rows requested per page. A reply shorter than this marks the end of the data.
	 */
	int pageSize=10;
	public static final String WAIQIN="waiqin";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrol_record);
		mContext = this;
		// 初始化头部
		initHead();
		initView();
	}

	private void initView() {
		mRefreshList = (PullToRefreshListView) findViewById(R.id.my_list);
		ListView plist = mRefreshList.getAdapterView();
		plist.setCacheColorHint(0);
		plist.setHeaderDividersEnabled(true);
		plist.setSelector(R.drawable.list_item_selector);
		plist.setDivider(mContext.getResources().getDrawable(R.color.line_color));
		plist.setDividerHeight(2);

		adatper = new WaiqinRecordAdapter(mContext, xList);
		plist.setAdapter(adatper);

		mRefreshList.setOnRefreshListener(this);
		mRefreshList.setOnLoadMoreListener(this);

		mRefreshList.setReleaseLabel(getString(R.string.release_refresh));
		mRefreshList.setPullLabel(getString(R.string.refresh_success));

		mRefreshList.setRefreshing(); // 自动调起下拉列表刷新
		// The first load starts at row 0, so it behaves like a refresh.
		getWaiqinList(0);
		mEmptyView = new EmptyView(mContext, mRefreshList, "");

		plist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtil.doutTrack("===巡线历史轨迹position=" + position);
				Intent intent=new Intent(WaiqinRecordActivity.this,PatrolHistoryTraceActivity.class);
				// position indexes xList directly, and the record goes out under the WAIQIN key.
				intent.putExtra(WAIQIN, xList.get(position));
				startActivity(intent);
			}
		});
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("外勤记录");
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		}
	}

	@Override
	public void onLoadMore() {
		// The offset equals the rows already held. After two full pages of 10, for example, the
		// next request starts at row 20.
		getWaiqinList(xList.size());
	}

	@Override
	public void onRefresh() {
		getWaiqinList(0);
	}

	/**
	 * Builds a query on table "waiqin": user_id must equal the logged-in uid, and rows are sorted
	 * by begin_time with ascendent "false". beginRow 0 marks a fresh load that replaces the list.
	 */
	private void getWaiqinList(final int beginRow){
		GetBean bean = new GetBean();
		bean.tableName = "waiqin";
		bean.beginRow = beginRow;
		bean.rowCount = pageSize;
		JSONArray filterArray = new JSONArray();
		try {
			JSONObject filterItem = new JSONObject();
			filterItem.put("fieldName", "user_id");
			filterItem.put("operand", GInfo.getInstance().uid);
			filterItem.put("operator", "=");
			filterArray.put(filterItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bean.filterArray = filterArray;
		bean.sortArray = getSortArray("begin_time");

		RequestPostHelper.getTableInfoContent(mContext,bean, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(final Object object) {
				LogUtil.doutTrack("===外勤历史dataArray-param:" + object);
				// Both the refresh and load-more indicators are stopped, whichever one started
				// this request.
				mRefreshList.onLoadMoreComplete();
				mRefreshList.onRefreshComplete();
				// The list is cleared only once the reply arrives, so old rows stay visible during
				// a refresh. The clear still happens if parsing then fails.
				if(beginRow == 0){
					xList.clear();
				}
				try {
					ResultBean.Result[] result = ResultBean.getResult(object);
					if (result != null && result.length > 0) {
						// Only the first result is read, and its map is passed with each row array
						// to Waiqin.toWaiqin.
						Map<String, Integer> map = result[0].map;
						JSONArray dataArray = result[0].dataArray;
						if (dataArray != null) {
							// With pageSize 10, a reply of 0 or 7 rows stops further loading,
							// while 10 rows allows another load.
							if (dataArray.length() == 0) {
								mRefreshList.hasMore(false);
							} else if (dataArray.length() < pageSize) {
								mRefreshList.hasMore(false);
								for (int i = 0; i < dataArray.length(); i++) {
									Waiqin waiqin = Waiqin.toWaiqin((JSONArray) dataArray.get(i),map);
									xList.add(waiqin);
								}
							}else{
								mRefreshList.hasMore(true);
								for (int i = 0; i < dataArray.length(); i++) {
									Waiqin waiqin = Waiqin.toWaiqin((JSONArray) dataArray.get(i),map);
									xList.add(waiqin);
								}
							}
						}
					}
				} catch (Exception e) {
					// A row that fails mid-page leaves the rows added before it in the list.
					e.printStackTrace();
				}
				adatper.notifyDataSetChanged();
				// The empty message appears only when nothing is held after this update.
				if(xList.size() == 0){
					mEmptyView.setContent("没有巡线记录");
				}
			}
			@Override
			public void onFailed() {
				LogUtil.doutTrack("===获取外勤历史记录失败");
				mRefreshList.onLoadMoreComplete();
				mRefreshList.onRefreshComplete();
				// On failure the existing rows are kept. The empty view text changes only when the
				// list is empty.
				if(xList.size() == 0){
					mEmptyView.setContent("加载失败，请下拉刷新");
				}
			}
		});
	}
	/**
	 * Returns a one-item sort array on fieldName with ascendent set to the string "false", or null
	 * if building it throws.
	 */
	private JSONArray getSortArray(String fieldName){
		JSONArray sortArray = null;
		try {
			sortArray = new JSONArray();
			JSONObject sortItem = new JSONObject();
			sortItem.put("fieldName", fieldName);
			sortItem.put("ascendent", "false");
			sortArray.put(sortItem);
		} catch (Exception e) {
			sortArray = null;
		}
		return sortArray;
	}
}
