/*
 * Lets the user search customers as they type and returns the tapped one to the caller. Each text
 * change posts a message through MyHandler, and getCustomerList then builds a filtered, sorted
 * query for the kehu or my_kehu table depending on the FROM extra. Matching rows are converted
 * into CustomerBean objects in mList, which backs the adapter. Scrolling to the end requests the
 * next page through the same path. Tapping a row finishes with RESULT_OK and the bean under
 * CUSTOMER_BEAN.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.adapter.CustomerAdapter;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.TimeUtil;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCustomerActivity extends BaseActivity implements View.OnClickListener,OnLoadMoreListener{
	private EditText mSearchEditText;
	
	private PullToRefreshListView mRefreshList;
	private ListView mListView;
	private CustomerAdapter mAdapter;
	private List<CustomerBean> mList=new ArrayList<CustomerBean>();
	/**
	 * Caller tag from the FROM extra; it chooses the table and the extra filters.
	 */
	private String mFrom;
	/**
	 * Trimmed current search text, read when a request is built and again when its response
	 * arrives.
	 */
	private String searchStr="";
	/**
	 * Created on the thread that builds the activity, so requests are started from that thread's
	 * message queue.
	 */
	private MyHandler handler=new MyHandler();
	private TextView mActionBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrom=getIntent().getStringExtra("FROM");
		setContentView(R.layout.activity_search_customer);
		mSearchEditText=(EditText) findViewById(R.id.search_edit);
		mSearchEditText.addTextChangedListener(mTextWatcher);
		mSearchEditText.requestFocus();
		mActionBtn=(TextView) findViewById(R.id.action_btn);
		mActionBtn.setOnClickListener(this);
		mRefreshList=(PullToRefreshListView) findViewById(R.id.my_list);
		mRefreshList.setOnLoadMoreListener(this);
		// Pull-to-refresh is off, and load-more stays off until a response reports more rows.
		mRefreshList.setPullToRefreshEnabled(false);
		mRefreshList.setOnLoadMoreListener(this);
		mRefreshList.hasMore(false);
		mListView=mRefreshList.getAdapterView();
		mListView.setCacheColorHint(0x00000000);
        mListView.setHeaderDividersEnabled(true);
        mListView.setSelector(R.drawable.list_item_selector);
        mListView.setDivider(this.getResources().getDrawable(R.color.line_color));
        mListView.setDividerHeight(2);
		mAdapter=new CustomerAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped customer is returned to the caller and the screen closes.
				CustomerBean bean=mList.get(position);
				Intent intent=new Intent();
				intent.putExtra("CUSTOMER_BEAN", bean);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void getCustomerList(final boolean isFirst) {
		// The query text is captured here so that onFinished can compare it with the text at the
		// moment the response arrives.
		final String query=searchStr;
		GetBean bean=new GetBean();
		// "gonghai" searches the kehu table; any other caller, including a null tag, searches
		// my_kehu.
		if(mFrom!=null&&mFrom.equals("gonghai")){
			bean.tableName="kehu";
		}else{
			bean.tableName="my_kehu";
		}
		if(isFirst){
			bean.beginRow=0;
		}else{
			// A follow-up page starts after the rows already shown: with 20 customers listed,
			// beginRow is 20.
			bean.beginRow=mList.size();
		}
		// Results are sorted by zuijingenjinshijian in descending order, because getSortArray
		// sorts ascending only for kehujibie.
		bean.sortArray = getSortArray("zuijingenjinshijian");
		try {
			JSONArray filterArray=new JSONArray();
			JSONObject jo1=new JSONObject();
			// Every search matches search_info against the text and keeps only rows whose deleted
			// field is "false".
			jo1.put("fieldName", "search_info");
			jo1.put("operand", searchStr);
			jo1.put("operator", "contains with");
			filterArray.put(jo1);
			
			JSONObject jo2=new JSONObject();
			jo2.put("fieldName", "deleted");
			jo2.put("operand","false");
			jo2.put("operator", "=");
			filterArray.put(jo2);

			if (mFrom != null&&mFrom.equals("BrowserWindow")) {
				// For BrowserWindow, two conditions on dingshi_genjin keep rows whose value is at
				// or before the current time and is not empty.
				JSONObject jo3=new JSONObject();
				jo3.put("fieldName", "dingshi_genjin");
				jo3.put("operand", TimeUtil.formatTimeStamp1(System.currentTimeMillis()));
				jo3.put("operator", "<=");
				filterArray.put(jo3);
				
				JSONObject jo4=new JSONObject();
				jo4.put("fieldName", "dingshi_genjin");
				jo4.put("operand", "");
				jo4.put("operator", "!=");
				filterArray.put(jo4);
			}else if(mFrom!=null&&mFrom.equals("gonghai")){
				// For gonghai, only rows with an empty zhuyewuyuan are kept.
				JSONObject jo=new JSONObject();
				jo.put("fieldName", "zhuyewuyuan");
				jo.put("operand", "");
				jo.put("operator", "=");
				filterArray.put(jo);
			}
			// If building a filter throws, filterArray stays unset and the request goes out
			// without filters.
			bean.filterArray = filterArray;
		} catch (Exception e) {
		}
		JSONArray array=new JSONArray();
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
		bean.givenField=array;

		RequestPostHelper.getTableInfoContent(this, bean, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object result) {
				try{
					ResultBean.Result[] results=ResultBean.getResult(result);
					// Results count only when they are non-empty and the text has not changed
					// since the request was built; for a first page they replace the list.
					if(results!=null&&results.length>0&&query.equals(searchStr)){
						if(isFirst){
							mList.clear();
						}
						Map<String, Integer> map=results[0].map;
						JSONArray  array=results[0].dataArray;
						if(array!=null){
							for(int i=0;i<array.length();i++){
								CustomerBean customerBean=toBean((JSONArray) array.get(i), map);
								mList.add(customerBean);
							}
						}
						// The server's hasMore flag decides whether scrolling to the end offers
						// another page.
						mRefreshList.hasMore(results[0].hasMore);
						mAdapter.notifyDataSetChanged();
					}
				}catch(Exception e){
					
				}
				// Load-more completion is signalled in every case, including stale, empty or
				// unparsable responses, so the list never stays in its loading state.
				mRefreshList.onLoadMoreComplete();
			}

			@Override
			public void onFailed() {
				mRefreshList.onLoadMoreComplete();
			}
		});
	}
	
	private CustomerBean toBean(JSONArray array,Map<String, Integer> map){
		CustomerBean bean=new CustomerBean();
		// Columns are found by name through the response map, not by their order in givenField;
		// the org.json opt getters return 0, NaN or an empty string when a cell is missing.
		bean.id=array.optInt(ResultBean.getIndex(map, "id"));
		bean.company_name=array.optString(ResultBean.getIndex(map, "company_name"));
		bean.followContent=array.optString(ResultBean.getIndex(map, "zuijingenjinjilu"));
		bean.updateTime=TimeUtil.formatTime(array.optString(ResultBean.getIndex(map, "zuijingenjinshijian")));
		bean.fallowStatus=array.optString(ResultBean.getIndex(map, "genjinzhuangtai"));
		bean.lianxiren=array.optString(ResultBean.getIndex(map, "lianxiren_name"));
		bean.mobile=array.optString(ResultBean.getIndex(map, "mobile"));
		bean.phone=array.optString(ResultBean.getIndex(map, "phone"));
		bean.shengshiqu=array.optString(ResultBean.getIndex(map, "shengshiqu"));
		bean.xiangxidizhi=array.optString(ResultBean.getIndex(map, "xiangxidizhi"));
		bean.longitude=array.optDouble(ResultBean.getIndex(map, "longitude"));
		bean.latitude=array.optDouble(ResultBean.getIndex(map, "latitude"));
		return bean;
	}
	
	@Override
	public void onLoadMore() {
		// Loading more goes through the same handler path, with isFirst false so rows are
		// appended.
		sendMessage(false);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any text change, including an edit that leaves the trimmed text the same, starts a
			// new first-page search.
			searchStr=s.toString().trim();
			// Clearing the text empties the list without a request. A response already in flight
			// for earlier text is ignored.
			if(!TextUtils.isEmpty(searchStr)){
				sendMessage(true);
			}else{
				mList.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private JSONArray getSortArray(String str){
		try{
			JSONArray array=new JSONArray();
			JSONObject jo=new JSONObject();
			jo.put("fieldName", str);
			// Only kehujibie sorts ascending; every other field sorts descending. The flag is sent
			// as the string "true" or "false".
			if(str.equals("kehujibie")){
				jo.put("ascendent", "true");
			}else{
				jo.put("ascendent", "false");
			}
			array.put(jo);
			return array;
		}catch(Exception e){
			return null;
		}
	}
	
	private void sendMessage(boolean isFirst){
		Message msg=Message.obtain();
		msg.obj=isFirst;
		// Any message still waiting in the queue is dropped, so only the latest request is run
		// when several are posted before the handler runs.
		handler.removeCallbacksAndMessages(null);
		handler.sendMessage(msg);
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// The Boolean that sendMessage stored is unboxed to choose between first-page and
			// next-page loading.
			boolean isFirst=(Boolean)msg.obj;
			getCustomerList(isFirst);
		}
	}
	
}
