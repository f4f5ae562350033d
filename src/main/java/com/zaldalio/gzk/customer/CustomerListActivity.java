/*
 * Shows a pageable, sortable and filterable customer list inside a BaseWindow. The list is read
 * from a cache kept per entry point (mFrom) and then refreshed from the server. Sort and filter
 * choices are turned into JSON arrays that getCustomerList sends with each page request. Filter
 * edits change mConditionList; mConditionTempList holds a snapshot that is restored when the
 * filter panel closes without confirming. The sort name, the conditions and the first page are
 * written back to the cache after each successful refresh.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.adapter.ConditionAdapter;
import com.zaldalio.gzk.customer.adapter.CustomerAdapter;
import com.zaldalio.gzk.customer.adapter.CustomerFilterAdapter;
import com.zaldalio.gzk.customer.adapter.SecondaryCustomerFilterAdapter;
import com.zaldalio.gzk.customer.bean.ConditionBean;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.FilterBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.BaseWindow;
import com.zaldalio.gzk.global.Constants;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerListActivity extends BaseWindow implements View.OnClickListener, OnLoadMoreListener, PullToRefreshBase.OnRefreshListener{  
	private PullToRefreshListView mRefreshList;
	private ListView mListView;
	private CustomerAdapter mAdapter;
	private List<CustomerBean> mlist;
	private List<FilterBean> mSortList;
	private List<FilterBean> mFilterList;
	private List<FilterBean> mSecondFilterList;
	private CustomerFilterAdapter mFilterAdapter;
	private SecondaryCustomerFilterAdapter mSecondFilterAdapter;
	private CustomerFilterAdapter mSortadapter;
	private ListView mSortListView;
	private ListView mFilterListView;
	private ListView mSecondFilterListView;
	private View filterView;
	private View sortView;
	private Animation in;
	private Animation out;
	private JSONArray sortArray;
	private JSONArray filterArray;
	private ImageView ivSort;
	private ImageView ivFilter;
	private TextView tvSort;
	private TextView tvFilter;
	private String sortName;
	private List<ConditionBean> mConditionTempList = new ArrayList<ConditionBean>();
	private List<ConditionBean> mConditionList;
	private HorizontalListView conditionListView;
	private View conditionView;
	private ConditionAdapter mConditionAdapter;
	private String mFrom;
	private EmptyView mEmptyView;
	private boolean isLoading = false;
	private int mRequestId = 0;
	
	public CustomerListActivity(Context context) {
		super(context);
	}
	
	/**
	 * Sets mAction and the source tag. mFrom chooses the title, the table, extra server conditions
	 * and the cache keys. The one-argument constructor leaves mFrom null, so string concatenation
	 * makes the cache keys end in "null".
	 */
	public CustomerListActivity(Context context, String from){
		super(context);
		mAction = "com.zaldalio.gzk.customer.CustomerListActivity";
		this.mFrom = from;
	}
	
	@Override
	public void show() {
		initfill();
		super.show();
	}

	@Override
	public void setContentView() {
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.activity_customer_list, null);
		onCreate();
	}
	
	/**
	 * The order of steps matters. sortName must be read before initViews, because initSortList
	 * uses getSortPos. setOnTouchListener assigns filterView and sortView before anything shows or
	 * hides them. initViews fills mConditionList from the cache, and only then does getFilterArray
	 * turn it into the conditions for the first request.
	 */
	protected void onCreate() {
		initHead();
		
		// getSortArray also stores its argument in sortName, so sortName always names the sort
		// that is sent.
		sortName = (String) CacheUtil.readCache(mContext, CacheUtil.TYPE_SORT_STRING + mFrom, "");
		if(sortName != null)
			sortArray = getSortArray(sortName);
		else
			sortArray = getSortArray("zuijingenjinshijian");
			
		// Item listeners are set only after initViews, because they use the list views and
		// adapters that it creates.
		setOnTouchListener();
		initViews();
		setOnItemClickListener();
		
		// The empty view is attached to the pull-to-refresh list before the first request starts.
		mEmptyView = new EmptyView(mContext, mRefreshList, "没有客户");
		mEmptyView.addView();
		
		filterArray = getFilterArray(mConditionList);
		getCustomerList(true);
    }
	
	/**
	 * The title depends on mFrom: "BrowserWindow" and "gonghai" get their own titles, and any
	 * other value, null included, gets the default. The add button is hidden for those two
	 * sources.
	 */
	private void initHead(){
		TextView tvname = (TextView) mContentView.findViewById(R.id.title);
		if(mFrom != null && mFrom.equals("BrowserWindow"))
			tvname.setText("跟进提醒客户");
		else if(mFrom != null && mFrom.equals("gonghai"))
			tvname.setText("公海客户");
		else
			tvname.setText("客户");
		mContentView.findViewById(R.id.back).setOnClickListener(this);
		ImageButton rightButton = (ImageButton) mContentView.findViewById(R.id.rightImageBtn);
		if(mFrom != null && (mFrom.equals("gonghai") || mFrom.equals("BrowserWindow"))){
			rightButton.setVisibility(View.GONE);
		}else{
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setImageResource(R.drawable.add_selector);
		}
		
		ImageView ivSearch = (ImageView) mContentView.findViewById(R.id.right);
		ivSearch.setImageResource(R.drawable.c_search);
		ivSearch.setVisibility(View.VISIBLE);
		ivSearch.setOnClickListener(this);
	}
	
	/**
	 * Rows cached from the last refresh for this mFrom are shown at once, before the network reply
	 * arrives.
	 */
	private void initViews(){
		mRefreshList = (PullToRefreshListView) mContentView.findViewById(R.id.my_list);
		mListView = mRefreshList.getAdapterView();
		// A cache colour hint of 0 is transparent. The divider height is in pixels.
		mListView.setCacheColorHint(0);
        mListView.setHeaderDividersEnabled(true);
        mListView.setSelector(R.drawable.list_item_selector);
        mListView.setDivider(mContext.getResources().getDrawable(R.color.line_color));
        mListView.setDividerHeight(2);
        
        mlist = new ArrayList<CustomerBean>();
        
        List<CustomerBean> cache = (List<CustomerBean>) CacheUtil.readCache(mContext, CacheUtil.TYPE_CUSTOMER_LIST + mFrom, "");
        if(cache != null)
        	mlist.addAll(cache);
        
        mAdapter = new CustomerAdapter(mContext, mlist);
        mListView.setAdapter(mAdapter);
		
		mRefreshList.setOnRefreshListener(this);
		mRefreshList.setOnLoadMoreListener(this);
		mRefreshList.setReleaseLabel(mContext.getString(R.string.release_refresh));
		mRefreshList.setPullLabel(mContext.getString(R.string.refresh_success));
		
		in = AnimationUtils.loadAnimation(mContext, R.anim.popu_enter);
		out = AnimationUtils.loadAnimation(mContext, R.anim.popu_exit);
		
		initSortList();
		initFilterList();
		initSecondFilterList();
		initConditionList();
		
		mContentView.findViewById(R.id.sort).setOnClickListener(this);
		mContentView.findViewById(R.id.filter).setOnClickListener(this);
		mContentView.findViewById(R.id.clear).setOnClickListener(this);
		mContentView.findViewById(R.id.confirm).setOnClickListener(this);
		
		tvSort = (TextView) mContentView.findViewById(R.id.sort_desc);
		ivSort = (ImageView) mContentView.findViewById(R.id.sort_img);
		tvFilter = (TextView) mContentView.findViewById(R.id.filter_desc);
		ivFilter = (ImageView) mContentView.findViewById(R.id.filter_img);
		
		// Both header buttons start in their unselected colours.
		setSelected("sort", false);
		setSelected("filter", false);
		
		// The sort label is changed only when a cached sort name exists. Otherwise the layout's
		// default text stays.
		if(!TextUtils.isEmpty(sortName)){
			FilterBean bean = mSortList.get(getSortPos());
			if(bean != null)
				tvSort.setText(bean.filter);
		}
	}
	
	/**
	 * A refresh starts at row 0 and a load-more starts at the current row count; with 20 rows
	 * shown, beginRow is 20. While a request is running, a load-more call returns at once; a
	 * refresh starts anyway, and the result of the earlier request is then ignored.
	 */
	private void getCustomerList(final boolean isFirst){
		if(isLoading && !isFirst)
			return;
		
		if(isFirst)
			mRefreshList.setRefreshing();
			
		isLoading = true;
		// Each call takes a new id. A reply whose id is no longer the latest is dropped. For
		// example, if refresh 1 is still in flight when refresh 2 starts, reply 1 sees 1 != 2 and
		// changes nothing.
		final int requestId = ++mRequestId;
		GetBean bean = new GetBean();
		// Public-pool customers ("gonghai") come from "kehu". Every other source reads "my_kehu".
		if(mFrom != null && mFrom.equals("gonghai"))
			bean.tableName = "kehu";
		else
			bean.tableName = "my_kehu";
		if(isFirst)
			bean.beginRow = 0;
		else
			bean.beginRow = mlist.size();
		
		if(sortArray != null)
			bean.sortArray = sortArray;
		
		if(filterArray != null)
			bean.filterArray = filterArray;
		
		// These are the columns the request asks for. toBean reads the same names from the reply,
		// so a new column must be added in both places.
		JSONArray array = new JSONArray();
		array.put("id");
		array.put("company_name");
		array.put("zuijingenjinjilu");
		array.put("zuijingenjinshijian");
		array.put("genjinzhuangtai");
		array.put("lianxiren_name");
		array.put("mobile");
		array.put("phone");
		array.put("shengshiqu");
		array.put("xiangxidizhi");
		array.put("longitude");
		array.put("latitude");
		array.put("zuijingenjinren_uid");
		array.put("zhuyewuyuan");
		bean.givenField = array;
		
		RequestPostHelper.getTableInfoContent(mContext, bean, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object data) {
				if(requestId != mRequestId){
					// A stale load-more still ends the footer animation. isLoading is left alone
					// because the newer request owns it.
					if(!isFirst)
						mRefreshList.onLoadMoreComplete();
					return;
				}
				isLoading = false;
				try{
					ResultBean.Result[] results = ResultBean.getResult(data);
					// An empty or missing result keeps the current rows. The list is cleared only
					// when a first page actually arrives.
					if(results != null && results.length > 0){
						if(isFirst)
							mlist.clear();
						
						Map<String, Integer> map = results[0].map;
						JSONArray datas = results[0].dataArray;
						if(datas != null){
							for(int i = 0; i < datas.length(); i++){
								JSONArray des = (JSONArray) datas.get(i);
								CustomerBean lb = toBean(des, map);
								mlist.add(lb);
							}
						}
						
						// Only a first-page refresh is cached, so the cache never holds appended
						// pages.
						if(isFirst)
							saveList();
						
						mAdapter.notifyDataSetChanged();
						// hasMore from the first result decides whether further load-more calls
						// are allowed.
						mRefreshList.hasMore(results[0].hasMore);
					}
				}catch(Exception e){
					
				}
				// Refresh or load-more completion is signalled even if parsing threw, so the pull
				// indicator never stays spinning.
				if(isFirst)
	            	mRefreshList.onRefreshComplete();
	            else
	            	mRefreshList.onLoadMoreComplete();
			}
			
			@Override
			public void onFailed() {
				if(requestId != mRequestId){
					if(!isFirst)
						mRefreshList.onLoadMoreComplete();
					return;
				}
				isLoading = false;
				if(isFirst)
	            	mRefreshList.onRefreshComplete();
	            else
	            	mRefreshList.onLoadMoreComplete();
			}
		});
	}
	
	/**
	 * Converts one positional row into a CustomerBean. Each column's position is looked up by name
	 * in the reply's map, so the row works with whatever column order the server returns. The
	 * follow-up time is reformatted by TimeUtil before display.
	 */
	private CustomerBean toBean(JSONArray des, Map<String, Integer> map){
		CustomerBean bean = new CustomerBean();
		bean.id = des.optInt(ResultBean.getIndex(map, "id"));
		bean.company_name = des.optString(ResultBean.getIndex(map, "company_name"));
		bean.followContent = des.optString(ResultBean.getIndex(map, "zuijingenjinjilu"));
		bean.updateTime = TimeUtil.formatTime(des.optString(ResultBean.getIndex(map, "zuijingenjinshijian")));
		bean.fallowStatus = des.optString(ResultBean.getIndex(map, "genjinzhuangtai"));
		bean.lianxiren = des.optString(ResultBean.getIndex(map, "lianxiren_name"));
		bean.mobile = des.optString(ResultBean.getIndex(map, "mobile"));
		bean.phone = des.optString(ResultBean.getIndex(map, "phone"));
		bean.shengshiqu = des.optString(ResultBean.getIndex(map, "shengshiqu"));
		bean.xiangxidizhi = des.optString(ResultBean.getIndex(map, "xiangxidizhi"));
		bean.longitude = des.optDouble(ResultBean.getIndex(map, "longitude"));
		bean.latitude = des.optDouble(ResultBean.getIndex(map, "latitude"));
		bean.zuijingenjinren_uid = des.optInt(ResultBean.getIndex(map, "zuijingenjinren_uid"));
		bean.zhuyewuyuan = des.optInt(ResultBean.getIndex(map, "zhuyewuyuan"));
		return bean;
	}
	
	/**
	 * Restores the filter chips saved for this mFrom. The chip strip is visible only when at least
	 * one condition was cached.
	 */
	private void initConditionList(){
		conditionView = mContentView.findViewById(R.id.condition_view);
		conditionListView = (HorizontalListView) mContentView.findViewById(R.id.filter_condition_list);
		mConditionList = new ArrayList<ConditionBean>();
		List<ConditionBean> cache = (List<ConditionBean>) CacheUtil.readCache(mContext, CacheUtil.TYPE_FILTER_CONDITION + mFrom, "");
		if(cache != null && cache.size() > 0){
			conditionView.setVisibility(View.VISIBLE);
			mConditionList.addAll(cache);
		}else
			conditionView.setVisibility(View.GONE);
		mConditionAdapter = new ConditionAdapter(mContext, mConditionList);
		conditionListView.setAdapter(mConditionAdapter);
	}

	private void initSortList(){
		mSortListView = (ListView)mContentView.findViewById(R.id.sort_list);
		mSortList = Constants.getSortList();
		mSortadapter = new CustomerFilterAdapter(mContext, mSortList);
		mSortadapter.setSeletion(getSortPos());
		mSortListView.setAdapter(mSortadapter);
	}
	
	/**
	 * Maps the active sort field to its row in Constants.getSortList: follow-up time is 0, create
	 * time is 1, level is 2. null and unknown names fall back to 0. These indices must match the
	 * list order, or the highlighted row and the label will not match the sort in use.
	 */
	private int getSortPos(){
		if(sortName == null){
			return 0;
		}else if(sortName.equals("zuijingenjinshijian")){
			return 0;
		}else if(sortName.equals("create_time")){
			return 1;
		}else if(sortName.equals("kehujibie")){
			return 2;
		}
		return 0;
	}
	
	/**
	 * The first category starts selected, which matches initSecondFilterList loading the values
	 * for category 0.
	 */
	private void initFilterList(){
		mFilterListView = (ListView) mContentView.findViewById(R.id.filter_list);
		mFilterList = Constants.getFilterList();
		mFilterAdapter = new CustomerFilterAdapter(mContext, mFilterList);
		mFilterListView.setAdapter(mFilterAdapter);
		mFilterListView.setSelection(0);
	}
	
	private void initSecondFilterList(){
		mSecondFilterListView = (ListView) mContentView.findViewById(R.id.filter_value_list);
		mSecondFilterList = Constants.getSecondFilterList(0);
		mSecondFilterAdapter = new SecondaryCustomerFilterAdapter(mContext, mSecondFilterList);
		mSecondFilterListView.setAdapter(mSecondFilterAdapter);
	}
	
	private void showSortList(){
		sortView.setVisibility(View.VISIBLE);
		sortView.startAnimation(in);
		setSelected("sort", true);
	}
	
	/**
	 * The panel is hidden and unselected only when the exit animation ends. Because `out` is
	 * shared, this call replaces any end listener that hideFilterList set earlier.
	 */
	private void hideSortList(){
		sortView.startAnimation(out);
		out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setSelected("sort", false);
				sortView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Recolours the text and swaps the icon of the sort or filter header button. Any other type
	 * string changes nothing.
	 */
	private void setSelected(String type, boolean isTouch){
		if(type.equals("sort")){
			if(isTouch){
				tvSort.setTextColor(Color.parseColor("#6aa5e8"));
				ivSort.setImageResource(R.drawable.sort_pressed);
			}else{
				tvSort.setTextColor(Color.parseColor("#b1b1b1"));
				ivSort.setImageResource(R.drawable.sort_normal);
			}
		}else if(type.equals("filter")){
			if(isTouch){
				tvFilter.setTextColor(Color.parseColor("#6aa5e8"));
				ivFilter.setImageResource(R.drawable.filter_pressed);
			}else{
				tvFilter.setTextColor(Color.parseColor("#b1b1b1"));
				ivFilter.setImageResource(R.drawable.filter_normal);
			}
		}
	}
	
	/**
	 * Opening or closing the sort panel always closes the filter panel first. Unconfirmed filter
	 * edits are discarded then, so the chips show the last confirmed set again.
	 */
	private void showOrHideSortView(){
		if(filterView.getVisibility() == View.VISIBLE){
			// restore the conditions saved when the filter panel was opened
			copyList(mConditionTempList, mConditionList);
			showOrHideConditionView();
			mConditionAdapter.notifyDataSetChanged();
		}
		filterView.setVisibility(View.GONE);
		setSelected("filter", false);
		if(sortView.getVisibility() == View.VISIBLE){
			hideSortList();
		}else{
			showSortList();
		}
	}
	
	/**
	 * The end listener restores the snapshot taken when the panel opened. Edits made without
	 * pressing confirm are therefore undone when the panel closes.
	 */
	private void hideFilterList(){
		filterView.startAnimation(out);
		out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				filterView.setVisibility(View.GONE);
				setSelected("filter", false);
				
				// restore the conditions saved when the filter panel was opened
				copyList(mConditionTempList, mConditionList);
				showOrHideConditionView();
				mConditionAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void showFilterList(){
		filterView.setVisibility(View.VISIBLE);
		filterView.startAnimation(in);
		setSelected("filter", true);
	}
	
	/**
	 * Opening the filter panel takes a snapshot of mConditionList into mConditionTempList, and it
	 * does so before any edits. It also preselects the value already chosen for the current
	 * category.
	 */
	private void showOrHideFilterView(){
		showOrHideConditionView();
		sortView.setVisibility(View.GONE);
		setSelected("sort", false);
		if(filterView.getVisibility() == View.VISIBLE){
			hideFilterList();
		}else{
			copyList(mConditionList, mConditionTempList);
			setSecondFilterSeletion();
			showFilterList();
		}
	}
	
	private void showOrHideConditionView(){
		if(mConditionList.size() > 0)
			conditionView.setVisibility(View.VISIBLE);
		else
			conditionView.setVisibility(View.GONE);
	}
	
	/**
	 * All three entries are keyed by mFrom, so each entry point keeps its own list, sort and
	 * conditions.
	 */
	private void saveList(){
		CacheUtil.save(mContext, CacheUtil.TYPE_CUSTOMER_LIST + mFrom, "", mlist);
		CacheUtil.save(mContext, CacheUtil.TYPE_SORT_STRING + mFrom, "", sortName);
		CacheUtil.save(mContext, CacheUtil.TYPE_FILTER_CONDITION + mFrom, "", mConditionList);
	}
	
	/**
	 * Each panel view consumes every touch that reaches it by returning true, so the list behind
	 * it gets no touches. A touch-down there closes the panel.
	 */
	private void setOnTouchListener(){
		filterView = mContentView.findViewById(R.id.filter_view);
		filterView.setVisibility(View.GONE);
		filterView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideFilterList();
	            }
				return true;
			}
		});
		
		sortView = mContentView.findViewById(R.id.sort_view);
		sortView.setVisibility(View.GONE);
		sortView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSortList();
	            }
				return true;
			}
		});
	}
	
	private void startCustomerDetailActivity(CustomerBean bean){
		CustomerDetailActivity act = new CustomerDetailActivity(mContext, mFrom, bean);
		act.show();
	}
	
	/**
	 * Returns the value of the first condition whose category matches, or null if that category
	 * has no condition.
	 */
	private String getFilterValue(String name){
		for(ConditionBean bean : mConditionList){
			if(bean.filterName.equals(name)){
				return bean.filterValue;
			}
		}
		return null;
	}
	
	/**
	 * Wires the customer list, the two filter lists, the sort list and the chip strip.
	 */
	private void setOnItemClickListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomerBean bean = mlist.get(position);
				if(bean != null)
					startCustomerDetailActivity(bean);
			}
		});
		
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This closes the sort panel, which is open because its row was just tapped. The
				// sort and the list reload are updated afterwards.
				showOrHideSortView();
				FilterBean bean = mSortList.get(position);
				if(bean != null){
					// Rows are matched by label. A label not listed here changes the text but
					// keeps the previous sort and does not reload.
					if(bean.filter.equals("跟进时间")){
						sortArray = getSortArray("zuijingenjinshijian");
						getCustomerList(true);
					}else if(bean.filter.equals("创建时间")){
						sortArray = getSortArray("create_time");
						getCustomerList(true);
					}else if(bean.filter.equals("客户等级")){
						sortArray = getSortArray("kehujibie");
						getCustomerList(true);
					}
				}
				tvSort.setText(bean.filter);
				
				mSortadapter.setSeletion(getSortPos());
				mSortadapter.notifyDataSetChanged();
			}
		});
		
		mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mFilterAdapter.setSeletion(position);
				mFilterAdapter.notifyDataSetChanged();
				
				FilterBean bean = mFilterList.get(position);
				// The value highlight is set before the value list is refilled for the tapped
				// category. It shows the category's current condition, or "不限" when it has none.
				String clientGrade = getFilterValue(bean.filter);
				if(clientGrade != null)
					mSecondFilterAdapter.setSeletion(clientGrade);
				 else
					mSecondFilterAdapter.setSeletion("不限");
				 
				mSecondFilterList.clear();
				mSecondFilterList.addAll(Constants.getSecondFilterList(position));
				mSecondFilterAdapter.notifyDataSetChanged();
			}
		});
		
		mSecondFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The category is taken from the first-level selection, not from this row. "不限"
				// removes that category's condition; any other value adds or replaces it. Nothing
				// is sent until confirm.
				int id_ = mFilterAdapter.getSeletdItemId();
				FilterBean bean = mFilterList.get(id_);
				
				FilterBean filterValue = mSecondFilterList.get(position);
				if(filterValue != null && filterValue.filter.equals("不限")){
					removeConditionBean(bean.filter);
				}else{
					addConditionBean(bean.filter, filterValue.filter);
				}
				
				mSecondFilterAdapter.setSeletion(filterValue.filter);
				mSecondFilterAdapter.notifyDataSetChanged();
			}
		});
		
		conditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removing a chip reloads at once only while the filter panel is closed. With the
				// panel open, the change waits for confirm or is undone on close.
				mConditionList.remove(position);
				showOrHideConditionView();
				mConditionAdapter.notifyDataSetChanged();
				
				if(filterView.getVisibility() == View.GONE){
					filterArray = getFilterArray(mConditionList);
					getCustomerList(true);
				}
			}
		});
	}
	
	/**
	 * Each category keeps at most one condition. A second value for the same category overwrites
	 * the first bean in place, and the chip strip is forced visible.
	 */
	private void addConditionBean(String filterBean, String filterValue){
		boolean isExit = false;
		for(ConditionBean bean : mConditionList){
			if(bean.filterName.equals(filterBean)){
				bean.filterValue = filterValue;
				isExit = true;
				break;
			}
		}
		
		if(!isExit){
			ConditionBean bean = new ConditionBean();
			bean.filterName = filterBean;
			bean.filterValue = filterValue;
			mConditionList.add(bean);
		}
		conditionView.setVisibility(View.VISIBLE);
		mConditionAdapter.notifyDataSetChanged();
	}
	
	private void removeConditionBean(String filterBean){
		for(ConditionBean bean : mConditionList){
			if(bean.filterName.equals(filterBean)){
				// The loop breaks right after removing, so the for-each iterator is never advanced
				// over the changed list and cannot throw ConcurrentModificationException.
				mConditionList.remove(bean);
				break;
			}
		}
		showOrHideConditionView();
		mConditionAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBack();
			break;
		case R.id.sort:
			showOrHideSortView();
			break;
		case R.id.filter:
			showOrHideFilterView();
			break;
		// The snapshot is cleared too, so the restore that runs when the panel closes keeps the
		// list empty. Filtering falls back to the base conditions that getFilterArray always adds.
		case R.id.clear:
			mConditionList.clear();
			mConditionTempList.clear();
			
			showOrHideFilterView();
			filterArray = getFilterArray(null);
			getCustomerList(true);
			break;
		case R.id.confirm:
			// The snapshot is updated before the panel closes, so the restore at the end of the
			// animation keeps the confirmed conditions.
			copyList(mConditionList, mConditionTempList);
			
			showOrHideFilterView();
			filterArray = getFilterArray(mConditionList);
			getCustomerList(true);
			break;
		case R.id.rightImageBtn:
			startCustomerAcitivity();
			break;
		case R.id.right:
			startSearchCustomerAcitivity();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The request codes 2 here and 1 below are the codes that onNewReceive checks.
	 */
	private void startSearchCustomerAcitivity(){
		Intent intent = new Intent(mContext, SearchCustomerActivity.class);
		intent.putExtra("FROM", mFrom);
		((Activity) mContext).startActivityForResult(intent, 2);
	}
	
	private void startCustomerAcitivity(){
		Intent intent = new Intent(mContext, CustomerActivity.class);
		((Activity) mContext).startActivityForResult(intent, 1);
	}
	
	@Override
	public void onLoadMore() {
		getCustomerList(false);
	}
	
	/**
	 * Builds a one-element sort array and records the field in sortName. Customer level sorts
	 * ascending; every other field sorts descending. The flag is sent as a string. If JSON
	 * building throws, the result is null and getCustomerList leaves the request's sort unset.
	 */
	private JSONArray getSortArray(String value){
		try{
			JSONArray array = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("fieldName", value);
			if(value.equals("kehujibie"))
				obj.put("ascendent", "true");
			else
				obj.put("ascendent", "false");
			array.put(obj);
			sortName = value;
			return array;
		}catch (Exception e) {
		}
		return null;
	}
	
	// builds the server-side filter conditions from the selected filters and the window's source
	private JSONArray getFilterArray(List<ConditionBean> list){
		try{
			JSONArray array = new JSONArray();
			if(list != null){
				// Each selected category adds one or two field conditions. Categories with no
				// branch here add nothing.
				for(ConditionBean bean : list){
					if(bean.filterName.equals("客户职责")){
						if(bean.filterValue.equals("我负责的客户")){
							int uid = GInfo.getInstance().uid;
							JSONObject obj = new JSONObject();
							obj.put("fieldName", "zhuyewuyuan");
							obj.put("operand", uid);
							obj.put("operator", "=");
							array.put(obj);
						}else if(bean.filterValue.equals("我参与的客户")){
							int uid = GInfo.getInstance().uid;
							JSONObject obj = new JSONObject();
							obj.put("fieldName", "canyurenyuan");
							obj.put("operand", uid);
							obj.put("operator", "contains with");
							array.put(obj);
						}
					}
					
					if(bean.filterName.equals("客户级别")){
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "kehujibie");
						obj.put("operand", bean.filterValue);
						obj.put("operator", "=");
						array.put(obj);
					}
					
					if(bean.filterName.equals("跟进状态")){
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "genjinzhuangtai");
						obj.put("operand", bean.filterValue);
						obj.put("operator", "=");
						array.put(obj);
					}
					
					// The cutoff is now minus the chosen span. For "最近三天" that is 3 × 86,400,000 =
					// 259,200,000 ms. An unlisted value leaves time at 0, which is the epoch.
					if(bean.filterName.equals("跟进时间")){
						long time = 0;
						if(bean.filterValue.equals("最近三天")){
							time = System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 3;
						}else if(bean.filterValue.equals("最近一周")){
							time = System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 7;
						}else if(bean.filterValue.equals("最近一个月")){
							time = System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 30;
						}
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "zuijingenjinshijian");
						obj.put("operand", TimeUtil.formatTimeStamp(time));
						obj.put("operator", ">=");
						array.put(obj);
					}
					
					// A range becomes a lower bound plus an upper bound. For example, "10~49人"
					// gives >= 10 and <= 49. The open-ended "1000人以上" sets max to -1, which fails
					// max > 0, so only >= 1000 is sent.
					if(bean.filterName.equals("总人数")){
						int min = 0;
						int max = 0;
						if(bean.filterValue.equals("10人以内")){
							min = 0;
							max = 9;
						}else if(bean.filterValue.equals("10~49人")){
							min = 10;
							max = 49;
						}else if(bean.filterValue.equals("50~99人")){
							min = 50;
							max = 99;
						}else if(bean.filterValue.equals("100~499人")){
							min = 100;
							max = 499;
						}else if(bean.filterValue.equals("500~999人")){
							min = 500;
							max = 999;
						}else if(bean.filterValue.equals("1000人以上")){
							min = 1000;
							max = -1;
						}
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "zongrenshu");
						obj.put("operand", min);
						obj.put("operator", ">=");
						array.put(obj);
						
						if(max > 0){
							JSONObject obj_1 = new JSONObject();
							obj_1.put("fieldName", "zongrenshu");
							obj_1.put("operand", max);
							obj_1.put("operator", "<=");
							array.put(obj_1);
						}
					}
					
					// Works the same way as the headcount ranges. "5000~2万元" gives >= 5000 and <=
					// 19999. "5万以上" gives only >= 50000.
					if(bean.filterName.equals("销售额")){
						int min = 0;
						int max = 0;
						if(bean.filterValue.equals("0~5000元")){
							min = 0;
							max = 4999;
						}else if(bean.filterValue.equals("5000~2万元")){
							min = 5000;
							max = 19999;
						}else if(bean.filterValue.equals("2万~5万")){
							min = 20000;
							max = 49999;
						}else if(bean.filterValue.equals("5万以上")){
							min = 50000;
							max = -1;
						}
						
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "xiaoshoujine");
						obj.put("operand", min);
						obj.put("operator", ">=");
						array.put(obj);
						
						if(max > 0){
							JSONObject obj_1 = new JSONObject();
							obj_1.put("fieldName", "xiaoshoujine");
							obj_1.put("operand", max);
							obj_1.put("operator", "<=");
							array.put(obj_1);
						}
					}
					
					if(bean.filterName.equals("行业")){
						JSONObject obj = new JSONObject();
						obj.put("fieldName", "hangye");
						obj.put("operand", bean.filterValue);
						obj.put("operator", "=");
						array.put(obj);
					}
				}
			}
			
			// Conditions for the source are appended whether or not the list is null. The
			// follow-up reminder view compares dingshi_genjin with the current timestamp and also
			// adds a != condition. The public pool adds an = condition on zhuyewuyuan.
			if(mFrom != null && mFrom.equals("BrowserWindow")){
				JSONObject obj = new JSONObject();
				obj.put("fieldName", "dingshi_genjin");
				obj.put("operand", TimeUtil.formatTimeStamp1(System.currentTimeMillis()));
				obj.put("operator", "<=");
				array.put(obj);
				
				JSONObject obj_1 = new JSONObject();
				obj_1.put("fieldName", "dingshi_genjin");
				obj_1.put("operand", "");
				obj_1.put("operator", "!=");
				array.put(obj_1);
			}else if(mFrom != null && mFrom.equals("gonghai")){
				JSONObject obj = new JSONObject();
				obj.put("fieldName", "zhuyewuyuan");
				obj.put("operand", "");
				obj.put("operator", "=");
				array.put(obj);
			}
			
			// A deleted = "false" condition is added to every request that reaches this point.
			JSONObject obj_2 = new JSONObject();
			obj_2.put("fieldName", "deleted");
			obj_2.put("operand", "false");
			obj_2.put("operator", "=");
			array.put(obj_2);
			return array;
		}catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public void onNewReceive(Intent intent) {
		// Code 1 comes back from the add-customer screen and triggers a full refresh. Code 2 comes
		// back from search and opens the detail window for the returned customer, if one was
		// given.
		int requestCode = intent.getIntExtra("REQUEST_CODE", -1);
		if(requestCode == 1){
			getCustomerList(true);
		}else if(requestCode == 2){
			CustomerBean bean = (CustomerBean) intent.getSerializableExtra("CUSTOMER_BEAN");
			if(bean != null)
				startCustomerDetailActivity(bean);
		}
	}
	
	@Override
	public void onRefresh() {
		getCustomerList(true);
	}
	
	/**
	 * Copies the condition beans field by field into new objects. addConditionBean changes
	 * filterValue in place, so sharing beans would let edits leak into the snapshot. If either
	 * list is null, nothing is copied.
	 */
	private void copyList(List<ConditionBean> originList, List<ConditionBean> tempList){
		if(originList == null || tempList == null)
			return;
		
		tempList.clear();
		for(ConditionBean bean : originList){
			ConditionBean bean_ = new ConditionBean();
			bean_.filterName = bean.filterName;
			bean_.filterValue = bean.filterValue;
			tempList.add(bean_);
		}
	}
	
	/**
	 * Highlights the saved value for the selected category, or "不限" if it has none, before the
	 * filter panel is shown.
	 */
	private void setSecondFilterSeletion(){
		int id_ = mFilterAdapter.getSeletdItemId();
		FilterBean bean = mFilterList.get(id_);
		String filterValue = getFilterValue(bean.filter);
		if(filterValue != null)
			mSecondFilterAdapter.setSeletion(filterValue);
		else
			mSecondFilterAdapter.setSeletion("不限");
		mSecondFilterAdapter.notifyDataSetChanged();
	}
}
