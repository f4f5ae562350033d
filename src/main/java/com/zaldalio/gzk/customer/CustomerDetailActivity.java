/*
 * Shows one customer in a window: a header with name, contact, phone and address, then a list of
 * follow-up records for that customer, and an input bar for adding text, photo or visit entries.
 * show() runs initfill() before super.show(), and setContentView() inflates the layout and calls
 * onCreate(), which wires the views, builds the title-bar menu and starts the first load. Records
 * load page by page through getGenJinList(), and the first page is cached under the customer id.
 * Results from launched screens come back through onNewReceive() keyed by request code and lead to
 * server inserts or updates. Any successful change sets hasChanged, which clear() reads to notify
 * the customer list.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.BrowserActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SignActivity;
import com.zaldalio.gzk.SignReadActivity;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.ToolModel;
import com.zaldalio.gzk.customer.adapter.DetailAdapter;
import com.zaldalio.gzk.customer.bean.ContactBean;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.DetailBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.BaseWindow;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.CustomerUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.FollowTime;
import com.zaldalio.gzk.util.IntentParser;
import com.zaldalio.gzk.util.SoftKeyboardUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ChatToolView;
import com.zaldalio.gzk.widget.KeybordDetectorLinearLayout;
import com.zaldalio.gzk.widget.TitlePopup;
import com.zaldalio.gzk.widget.ToolManageView;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDetailActivity extends BaseWindow implements View.OnClickListener,
		OnLoadMoreListener,ToolManageView.ChooseToolModelListener,
		KeybordDetectorLinearLayout.IKeyboardChanged,TitlePopup.OnItemOnClickListener{

	/**
	 * Customer being shown; replaced when the edit screen returns (code 3) and read by every
	 * request for its id.
	 */
	private CustomerBean mBean;
	
	/**
	 * Panel of tools (photo, gallery, visit, date); it is never shown together with the soft
	 * keyboard.
	 */
	private ChatToolView mToolView;

	private DetailAdapter mAdapter;
	/**
	 * The same list instance is handed to mAdapter, so changes here appear after
	 * notifyDataSetChanged(); newest records sit at index 0.
	 */
	private List<DetailBean> mList;
	protected PullToRefreshListView mRefreshList;
	protected ListView mListView;
	
	private EditText mTextEditor;
	private Handler mHandler = new Handler();

	private ProgressBar progressBar;
	/**
	 * Set while a list request is in flight, so a second load-more or reload returns at once
	 * instead of overlapping.
	 */
	private boolean isLoading = false;
	/**
	 * Set by any successful save or update; clear() uses it to send the customer-list notification
	 * once.
	 */
	private boolean hasChanged = false;

	private View headerView;
	
	private TextView tvPhone;
	private TextView tvAddress;
	
	/**
	 * Caller tag compared against "gonghai", "BrowserWindow", "openKehuDetail" and
	 * "NearCustomerActivity"; any other value, or null, takes the default branches.
	 */
	private String mFrom;
	
	private TitlePopup titlePopup;
	private ImageView mRightView;
	
	public CustomerDetailActivity(Context context) {
		super(context);
	}

	public CustomerDetailActivity(Context context, String from,
			CustomerBean bean) {
		super(context);
		mFrom = from;
		
		mBean = bean;
		// Sets the base window's action string to this class's full name.
		mAction = "com.zaldalio.gzk.customer.CustomerDetailActivity";
	}
	@Override
	public void show() {
		initfill();
		super.show();
	}
	@Override
	public void setContentView() {
		mContentView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_customer_detail, null);
		onCreate();
	}
	/**
	 * initViews() must run before initDetailData(), because initDetailData() fills views inside
	 * headerView, which initViews() inflates.
	 */
	protected void onCreate() {
		initHead();

		initViews();

		initToolView();

		initDetailData(mBean);

		titlePopup = new TitlePopup(mContext, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 
        titlePopup.setItemOnClickListener(this);
        // The menu titles added here must match the strings onItemClick() compares, because
        // actions are chosen by title text.
        if(mFrom != null && mFrom.equals("gonghai")) {
			titlePopup.addAction(new ActionItem("领取客户", null));
			titlePopup.addAction(new ActionItem("工商查询", null));
        }else{
			titlePopup.addAction(new ActionItem("新建联系人", null));
			//当前用户是主业务员时才可以移至公海
			if(mBean.zhuyewuyuan == GInfo.getInstance().uid) {
				titlePopup.addAction(new ActionItem("移至公海", null));
			}
			titlePopup.addAction(new ActionItem("合同", null));
			titlePopup.addAction(new ActionItem("工商查询", null));
        }
		ProgressDialog.clearAll();

		// Coming from the browser window, the follow-up reminder time is cleared first; that
		// update's callbacks reload the list in both outcomes, so no separate load is needed here.
		if(mFrom != null && mFrom.equals("BrowserWindow")) {
			saveGenJinTiXingTime("");
		}else{
			if(mFrom != null && mFrom.equals("openKehuDetail")) {
				CustomerUtil.getCustomer(this, mContext, mBean.id);
			}
			getGenJinList(true);
		}
	}
	private void initHead() {
		mContentView.findViewById(R.id.back).setOnClickListener(this);
		mRightView = (ImageView) mContentView.findViewById(R.id.right);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setImageResource(R.drawable.c_title_more);
		mRightView.setOnClickListener(this);

		progressBar = (ProgressBar) mContentView.findViewById(R.id.progressbar);
	}
	/**
	 * A field is written only when it is non-empty, so an empty value in a new bean leaves the
	 * earlier text on screen. The phone view prefers mobile and falls back to phone; doCall()
	 * dials whatever it shows.
	 */
	public void initDetailData(CustomerBean bean) {
		TextView textView = (TextView) mContentView.findViewById(R.id.title);
		if(!StringUtil.isEmpty(bean.company_name)) {
			textView.setText(bean.company_name);
		}else{
			textView.setText("客户名称");
		}
		
		textView = (TextView) headerView.findViewById(R.id.contact);
		if(!StringUtil.isEmpty(bean.lianxiren)) {
			textView.setText(bean.lianxiren);
		}
		tvPhone = (TextView) headerView.findViewById(R.id.phone);
		if(!StringUtil.isEmpty(bean.mobile)) {
			tvPhone.setText(bean.mobile);
		}else if(!StringUtil.isEmpty(bean.phone)) {
			tvPhone.setText(bean.phone);
		}
		
		tvAddress = (TextView) headerView.findViewById(R.id.address);
		if(!StringUtil.isEmpty(bean.xiangxidizhi)) {
			tvAddress.setText(bean.xiangxidizhi);
		}
	}
	private void initViews() {
		headerView = LayoutInflater.from(mContext).inflate(R.layout.layout_detail_header, null);
		headerView.findViewById(R.id.detail_layout).setOnClickListener(this);
		headerView.findViewById(R.id.call).setOnClickListener(this);
		headerView.findViewById(R.id.show_address).setOnClickListener(this);
		
		// Callers tagged "NearCustomerActivity" get no reminder entry; every other caller gets its
		// click handler.
		if(mFrom != null && mFrom.equals("NearCustomerActivity")) {
			headerView.findViewById(R.id.remind).setVisibility(View.GONE);
			headerView.findViewById(R.id.remind_split).setVisibility(View.GONE);
		}else{
			headerView.findViewById(R.id.remind).setOnClickListener(this);
		}
		
		mRefreshList = (PullToRefreshListView) mContentView
				.findViewById(R.id.my_list);
		mListView = mRefreshList.getAdapterView();
		mListView.setCacheColorHint(0);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setHeaderDividersEnabled(true);
		mListView.setSelector(R.drawable.list_item_selector);
		
		// The header takes adapter position 0, so every record position is one higher than its
		// index in mList.
		mListView.addHeaderView(headerView);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still scroll and receive clicks after the panel
				// and keyboard are hidden.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideBottomView();
				}
				return false;
			}

		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// A tap on the header gives index -1; the get() throws and the empty catch
					// ignores the tap. Type 1 opens the image and type 2 opens the visit record;
					// text records (type 0) do nothing.
					DetailBean bean = mList.get(position - 1);//去掉headerView占的1
					if(bean != null) {
						if(bean.type == 1) {
							startCustomerImageActivity(bean.id);
						}else if(bean.type == 2) {
    						startSignReadActivity(bean.recordContent);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		// Only load-more is used; hasMore stays false until a server page reports otherwise.
		mRefreshList.setPullToRefreshEnabled(false);
		mRefreshList.setOnLoadMoreListener(this);
		mRefreshList.hasMore(false);

		mList = new ArrayList<DetailBean>();
		// The cached first page is shown at once, before the network result replaces it.
		List<DetailBean> list = (List<DetailBean>) CacheUtil
				.readCache(mContext, CacheUtil.TYPE_DETAIL_LIST, mBean.id+"");
		if (list != null) {
			mList.addAll(list);
		}
		mAdapter = new DetailAdapter(mContext, mList);
		mListView.setAdapter(mAdapter);

		mContentView.findViewById(R.id.add_attach).setOnClickListener(this);
		mContentView.findViewById(R.id.send_button).setOnClickListener(this);
		
		mTextEditor = (EditText) mContentView.findViewById(R.id.embedded_text_editor);
		KeybordDetectorLinearLayout keybordLayout = (KeybordDetectorLinearLayout) mContentView
				.findViewById(R.id.keybord_detetor_linearlayout);
		keybordLayout.setKeyboardStateChangedListener(this);
	}
	//打开签到浏览窗口
	private void startSignReadActivity(String recordString) {
		if(recordString == null) {
			return;
		}
		
		int id = 0;
		try {
			JSONObject object = new JSONObject(recordString);
			id = object.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(mContext, SignReadActivity.class);
		intent.putExtra("QIANDAO_ID", id);
		mContext.startActivity(intent);
	}
	private void startCustomerImageActivity(int itemID) {
		// Built with the same table, column and id as the key in copyFile(), so a picture this
		// window uploaded maps to the same cache entry.
		String url = GInfo.getInstance().getFileUrl("kehu_genjin", "content_file_content", itemID);
		Intent intent = new Intent(mContext, CustomerImageActivity.class);
		intent.putExtra("URL", url);
		mContext.startActivity(intent);
	}
	private void hideBottomView() {
		if (mToolView.getVisibility() == View.VISIBLE) {
			mToolView.setVisibility(View.GONE);
		}
		SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);
	}

	private void initToolView() {
		ViewStub viewStub = (ViewStub) mContentView.findViewById(R.id.tools_view_stub);
		// If the stub is no longer in the hierarchy, the tool view is looked up by id instead.
		if(viewStub != null) {
			mToolView = (ChatToolView) viewStub.inflate();
			mToolView.setVisibility(View.GONE);
		}else{
			mToolView = (ChatToolView) mContentView.findViewById(R.id.detail_view);
		}

		mToolView.setOnChooseListener(this);
	}
	
	/**
	 * Loads follow-up rows for this customer. isFirst starts at row 0 and shows the progress bar;
	 * otherwise the offset is the current list size, so with 20 records loaded the next request
	 * begins at row 20.
	 */
	private void getGenJinList(final boolean isFirst) {
		if (isLoading) {
			return;
		}

		isLoading = true;
		if(isFirst) {
    		progressBar.setVisibility(View.VISIBLE);
		}

		GetBean request = new GetBean();
		request.tableName = "kehu_genjin";
		if(isFirst) {
			request.beginRow = 0;
		}else{
			request.beginRow = mList.size();
		}
		
		JSONArray filterArray = new JSONArray();
		JSONObject object;
		try {
			object = new JSONObject();
			object.put("fieldName", "kehu_id");
			object.put("operand", mBean.id);
			object.put("operator", "=");
			filterArray.put(object);
		} catch (Exception e) {
		}
		request.filterArray = filterArray;

		// The column names requested here are the ones toDetailBean() looks up through the
		// returned index map.
		JSONArray givenArray = new JSONArray();
		givenArray.put("id");
		givenArray.put("kehu_id");
		givenArray.put("content_type");
		givenArray.put("content_text");
		givenArray.put("record_content");
		givenArray.put("content_file_name");
		givenArray.put("content_file_content");
		givenArray.put("creator_uid");
		givenArray.put("create_time");
		request.givenField = givenArray;

		RequestPostHelper.getTableInfoContent(mContext, request,
				new ServerClient.ExcuteFinish() {
					@Override
					public void onFinished(Object result) {
						// Cleared before parsing, so a malformed result still leaves loading
						// possible again.
						isLoading = false;
						try {
							ResultBean.Result[] results = ResultBean
									.getResult(result);
							if (results != null && results.length > 0) {
								// The list is cleared only when a non-empty result arrives, so on
								// an empty first page the cached records stay visible.
								if(isFirst) {
									mList.clear();
									FollowTime.dateMap.clear();
								}
								Map<String, Integer> indexMap = results[0].map;
								JSONArray array = results[0].dataArray;
								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										DetailBean bean = toDetailBean(
												(JSONArray) array.get(i),
												indexMap);
										mList.add(bean);
									}

								}

								// Only the first page is cached, so the cache never holds
								// load-more pages.
								if(isFirst) {
									saveList();
								}
								mRefreshList.hasMore(results[0].hasMore);
								mAdapter.notifyDataSetChanged();
								
							}
						} catch (Exception e) {
						}
						
						// Each branch ends its own indicator: the progress bar for the first load,
						// the footer state for load-more.
						if(isFirst) {
							progressBar.setVisibility(View.GONE);
						}else{
							mRefreshList.onLoadMoreComplete();
						}
					}

					@Override
					public void onFailed() {
						if(isFirst) {
    						progressBar.setVisibility(View.GONE);
						}else{
							mRefreshList.onLoadMoreComplete();
						}
						isLoading = false;
					}

				});

	}
	private void saveList() {
		CacheUtil.save(mContext, CacheUtil.TYPE_DETAIL_LIST, mBean.id+"", mList);
	}
	/**
	 * Maps one result row to a bean by column name; each column's index comes from
	 * ResultBean.getIndex(), and the opt accessors give 0 or an empty string for an index outside
	 * the row.
	 */
	private DetailBean  toDetailBean(JSONArray array, Map<String, Integer> indexMap) {

		DetailBean bean = new DetailBean();

		bean.id = array.optInt(ResultBean.getIndex(indexMap, "id"));
		bean.ke_id = array.optInt(ResultBean.getIndex(indexMap, "kehu_id"));
		bean.type = array.optInt(ResultBean.getIndex(indexMap, "content_type"));
		bean.content = array.optString(ResultBean.getIndex(indexMap, "content_text"));
		bean.recordContent = array.optString(ResultBean.getIndex(indexMap, "record_content"));
		bean.fileName = array.optString(ResultBean.getIndex(indexMap, "content_file_name"));
		bean.fileId = array.optString(ResultBean.getIndex(indexMap, "content_file_content"));
		bean.createUid = array.optInt(ResultBean.getIndex(indexMap, "creator_uid"));
		bean.createTime = array.optString(ResultBean.getIndex(indexMap, "create_time"));
		
		return bean;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBack();
			break;
		case R.id.right:
			titlePopup.show(mRightView);
			break;
		case R.id.detail_layout:
			startCustomerActivity();
			break;
		case R.id.add_attach:// 启动工具界面
			showOrHideToolView();
			break;
		case R.id.send_button:
			sendText();
			break;
		case R.id.call:
			doCall();
			break;
		case R.id.show_address:
			startSignMapActivity();
			break;
		case R.id.remind:
			startRemindActivity();
			break;
		default:
			break;
		}

	}

	/**
	 * Opens the reminder page in the browser window for this customer's row in table kehu; JSON
	 * errors are ignored and nothing opens.
	 */
	private void startRemindActivity() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("foreign_id", mBean.id);
			jsonObject.put("foreign_table", "kehu");
			jsonObject.put("belong_to", "客户");
			jsonObject.put("part_name", "partKehuDetail");
			
			BrowserWindow.getInstance().openTiXing(jsonObject);
		} catch (Exception e) {
		}
	}

	private void startContractPage() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("kehu_id", mBean.id);
			BrowserWindow.getInstance().openHetong(jsonObject);
		} catch (Exception e) {
		}
	}
	private void doCall() {
		String phone = tvPhone.getText().toString();
		if(!StringUtil.isEmpty(phone)) {
			SystemUtility.doCall(mContext, phone);
		}else{
			ToastUtil.showToast("还未设置电话");
		}
	}
	/**
	 * Returns null if either coordinate is 0 or NaN, e.g. latitude 31.2 with longitude 0, so only
	 * a fully set location is shown on the full map.
	 */
	private PoiInfo getPoiInfo(CustomerBean customerBean) {
		if(customerBean == null || customerBean.latitude == 0 || Double.isNaN(customerBean.latitude)
				|| customerBean.longitude == 0 || Double.isNaN(customerBean.longitude)) {
			return null;
		}
		PoiInfo poiInfo = new PoiInfo();
		poiInfo.name = "当前地址";
		poiInfo.address = customerBean.xiangxidizhi;
		poiInfo.location = new LatLng(customerBean.latitude, customerBean.longitude);
		return poiInfo;
	}
	private void startSignMapActivity() {
		if(mBean == null) {
			return;
		}
		
		// Without a usable location, the map picker opens with request code 6, and its result is
		// saved through the case 6 branch of onNewReceive(). With a location, the read-only full
		// map opens and no result returns.
		PoiInfo poiInfo = getPoiInfo(mBean);
		if(poiInfo == null) {
			Activity activity = (Activity) mContext;
			Intent intent = new Intent(mContext, CustomerMapActivity.class);
			intent.putExtra("CUSTOMER_NAME", mBean.company_name);
			intent.putExtra("SHENG_SHI_QU", mBean.shengshiqu);
			intent.putExtra("KEYWORD", mBean.xiangxidizhi);
			intent.putExtra("FROM", "CustomerDetailActivity");
			intent.putExtra("LONGITUDE", mBean.longitude);
			intent.putExtra("LATITUDE", mBean.latitude);
			activity.startActivityForResult(intent, 6);
		}else{
			Intent intent = new Intent(mContext, CustomerFullMapActivity.class);
			intent.putExtra("POI_INFO", poiInfo);
			mContext.startActivity(intent);
		}
	}
	/**
	 * Posts the trimmed editor text as a type 0 record; the editor is cleared only after the
	 * server accepts it.
	 */
	private void sendText() {
		String text = mTextEditor.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			ToastUtil.showToast("输入内容不能为空");
			return;
		}

		ProgressDialog.getInstance(mContext).show("正在保存...");
		
		DetailBean bean = new DetailBean();
		bean.type = 0;
		bean.content = text;
		bean.ke_id = mBean.id;
		save(bean, null);
	}
	
	/**
	 * Stores a visit as a type 2 record whose record_content is a JSON of the visit id and
	 * address, the form startSignReadActivity() parses.
	 */
	private void sendQiandao(int qiandaoID, String address) {
		ProgressDialog.getInstance(mContext).show("正在保存...");

		DetailBean bean = new DetailBean();
		bean.type = 2;
		bean.content = "拜访了该客户";
		JSONObject object = new JSONObject();
		try {
			object.put("id", qiandaoID);
			object.put("address", address);
		} catch (Exception e) {
			e.printStackTrace();
		}

		bean.recordContent = object.toString();
		bean.ke_id = mBean.id;
		save(bean, null);
	}

	/**
	 * Inserts one follow-up row. path is the local image file for type 1 records and null
	 * otherwise. The progress dialog the callers show is cleared in both callbacks.
	 */
	private void save(final DetailBean dBean, final String path) {
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu_genjin";
		saveBean.operate = "insert";

		JSONObject object = new JSONObject();
		try {
			object.put("kehu_id", dBean.ke_id);
			object.put("content_type", dBean.type);
			if(!TextUtils.isEmpty(dBean.content)) {
				object.put("content_text", dBean.content);
			}
			if(!TextUtils.isEmpty(dBean.recordContent)) {
				object.put("record_content", dBean.recordContent);
			}
			// Set on the bean before sending, so the entry added locally already carries the
			// creator.
			dBean.createUid = GInfo.getInstance().uid;
			object.put("creator_uid", dBean.createUid);
		} catch (Exception e) {
		}
		saveBean.newFieldValue = object;

		// Only image records send the file part: the uploaded file id and name under
		// content_file_content.
		if (dBean.type == 1) {
			JSONArray fileArray = new JSONArray();
			JSONObject jsonChild = new JSONObject();
			try {
				JSONObject file = new JSONObject();
				if(!TextUtils.isEmpty(dBean.fileName)) {
					file.put("fileName", dBean.fileName);
				}
				if(!TextUtils.isEmpty(dBean.fileId)) {
					file.put("id", dBean.fileId);
				}
				jsonChild.put("content_file_content", file);
				fileArray.put(jsonChild);
			} catch (Exception e) {
			}
			saveBean.fileArray = fileArray;
		}

		RequestPostHelper.saveTableContent(mContext, saveBean,
				new ServerClient.ExcuteFinish() {
					@Override
					public void onFinished(Object result) {
						ProgressDialog.clearAll();

						JSONObject object = (JSONObject) result;
						if (object != null) {
							try {
								int errCode = object.getInt("errCode");
								if (errCode == 0) {// success
									// The server returns the new row id and create time, and the
									// bean takes both before it is listed; copyFile() needs that
									// id.
									JSONObject keyValue = object.optJSONObject("newPrimaryKeyValue");
                                    if(keyValue != null) {
                                    	int id = keyValue.optInt("id");
										dBean.id = id;
                                    }
									
									JSONObject valueObject = object.optJSONObject("newFieldValue");
                                    if(valueObject != null) {
                                    	dBean.createTime = valueObject.optString("create_time");
                                    }

                                    if(path != null) {
										copyFile(path, dBean.id);
									}
                                    
									hasChanged = true;
									if(dBean.type == 0) {
										mTextEditor.setText("");
									}
									// Added at the top rather than reloaded, then the first page
									// in the cache is rewritten and the list scrolls to show it.
									mList.add(0, dBean);
									saveList();
									FollowTime.dateMap.clear();

									mAdapter.notifyDataSetChanged();
									mListView.setSelection(0);
								} else {
									String error = object.optString("errMsg");
									if (!TextUtils.isEmpty(error)) {
										ToastUtil.showToast(error);
									} else {
										ToastUtil.showToast("保存失败");
									}
								}
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onFailed() {
						ProgressDialog.clearAll();

					}

				});
	}
	
	/**
	 * Copies the local image into the HTTP cache path for the new record's file URL, so viewing
	 * that record can use the file already on the device.
	 */
	private void copyFile(String from, int id) {
		String httpCacheKey = GInfo.getInstance().getFileUrl("kehu_genjin", "content_file_content", id);
		String httpLocalPath = FileUtil.getHttpCachePath(httpCacheKey);
		FileUtil.copyAFile(from, httpLocalPath);
	}

	/**
	 * The panel and keyboard take turns: hiding the panel brings the keyboard back on the UI
	 * thread, and showing the panel hides the keyboard first.
	 */
	private void showOrHideToolView() {
		if (mToolView.getVisibility() == View.VISIBLE) {
			mToolView.setVisibility(View.GONE);
			((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					SoftKeyboardUtil.showSoftKeyboard(mTextEditor);
					mTextEditor.requestFocus();
				}});
		} else {
			showToolView();
		}
	}
	private void showToolView() {
		SoftKeyboardUtil.hideSoftKeyboard(mTextEditor);
		// The 100 ms delay lets the keyboard start closing before the panel appears.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mToolView.setVisibility(View.VISIBLE);
			}
		}, 100);
	}
	
	/**
	 * Request code 3 comes back through onNewReceive(), which takes the edited bean.
	 */
	private void startCustomerActivity() {
		Activity activity = (Activity) mContext;
		Intent intent = new Intent(mContext, CustomerActivity.class);
		intent.putExtra("CUSTOMER_BEAN", mBean);
		activity.startActivityForResult(intent, 3);
	}

	@Override
	public void onLoadMore() {
		getGenJinList(false);
	}
	
	/**
	 * Runs on the worker threads started in onNewReceive(). uploadFile() returns the server file
	 * id or null. On false the caller dismisses the dialog; on success save()'s callback does.
	 */
	private boolean sendImage(String fileName) {
		final String path = FileUtil.getImageFolder() + fileName;
		Uri uri = Uri.fromFile(new File(path));
		String id = RequestPostHelper.uploadFile(mContext, uri);
		if (id == null) {
			return false;
		}
		DetailBean bean = new DetailBean();
		bean.type = 1;
		bean.ke_id = mBean.id;
		bean.content = "图片";
		bean.fileName = fileName;
		bean.fileId = id;
		save(bean, path);
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		if (hasChanged) {
			IntentParser.sendToCustomerList(mContext);
		}
	}
	@Override
	public void onNewReceive(Intent intent) {
		// Request codes: 11 camera photo, 10 gallery image, 3 customer edit, 4 reminder date, 5
		// visit, 6 address chosen on the map; -1 and any other code do nothing.
		int code = intent.getIntExtra("REQUEST_CODE", -1);
		switch(code) {
		case 11:// 选择照相
			ProgressDialog.getInstance(mContext).show("正在保存...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String fileName = ChatUtil.PHOTO_TAKE_PATH;
					// The photo is compressed to a new file name, and that name is what gets
					// uploaded.
					fileName = FileUtil.compressFile(fileName, 4);
					if (!sendImage(fileName)) {
						ProgressDialog.clearAll();
					}
				}
			}).start();
			break;
		case 10:// 选择图片
			ProgressDialog.getInstance(mContext).show("正在保存...");
			// The URI is read before the thread starts, so the worker only uses the final local.
			final Uri uri = intent.getParcelableExtra("URI");
			new Thread(new Runnable() {
				@Override
				public void run() {
					String fileName = FileUtil.saveFile(mContext, uri, 4, true);
					if (fileName != null) {
						if (!sendImage(fileName)) {
							ProgressDialog.clearAll();
						}
					} else {
						ProgressDialog.clearAll();
					}
				}
			}).start();
			break;
		case 3:// 客户详细信息修改返回
			CustomerBean bean = (CustomerBean) intent.getSerializableExtra("CUSTOMER_BEAN");
			if(bean != null) {
				this.mBean = bean;
				initDetailData(mBean);
				hasChanged = true;
			}
			break;
		case 4://客户时间返回
			int year = intent.getIntExtra("year", 0);
			int month = intent.getIntExtra("month", 0);
			int day = intent.getIntExtra("day", 0);
			
			// All three zero means no date was picked. Month and day are not zero-padded, so
			// single-digit values stay one character in the saved string.
			if(year != 0 || month != 0 || day != 0) {
				saveGenJinTiXingTime(year + "-" + month + "-" + day);
			}
			
			break;
		case 5://客户签到返回
			int qiandaoID = intent.getIntExtra("QIANDAO_ID", 0);
			String address = intent.getStringExtra("ADDRESS");
			sendQiandao(qiandaoID, address);
			break;
		case 6://客户地址签到返回
			PoiInfo poiInfo = (PoiInfo) intent.getParcelableExtra("POI_INFO");
			if (poiInfo != null) {
				save(poiInfo.address, poiInfo.location.latitude, poiInfo.location.longitude);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Updates dingshi_genjin on this customer's kehu row. An empty time clears it with no dialog
	 * and no failure toast. Both callbacks reload the first page afterwards.
	 */
	private void saveGenJinTiXingTime(String time) {
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu";
		saveBean.operate = "update";

		JSONObject object = new JSONObject();
		try {
			object.put("dingshi_genjin", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.newFieldValue = object;

		if (saveBean.operate.equals("update")) {
			JSONObject pkObject = new JSONObject();
			try {
				pkObject.put("id", mBean.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			saveBean.oldPrimaryKeyValue = pkObject;
		}

		final Dialog dialog;
		if(!TextUtils.isEmpty(time)) {
			dialog = DialogUtil.createIndeterminateProgressDialog(mContext, "正在保存...", false);
			dialog.show();
		}else{
			dialog = null;
		}
		RequestPostHelper.saveTableContent(mContext, saveBean,
				new ServerClient.ExcuteFinish() {
					@Override
					public void onFinished(Object result) {
						if(dialog != null) {
    						dialog.cancel();
						}

						JSONObject object = (JSONObject) result;
						if (object != null) {
							try {
								int errCode = object.optInt("errCode");
								if (errCode == 0) {// success
									hasChanged = true;
								} else {
									String error = object.optString("errMsg");
									if (!TextUtils.isEmpty(error)) {
										ToastUtil.showToast(error);
									}else{
										ToastUtil.showToast("保存失败");
									}
								}
							} catch (Exception e) {
							}
						}
						
						getGenJinList(true);
					}

					@Override
					public void onFailed() {
						if(dialog != null) {
    						dialog.cancel();
    						ToastUtil.showToast("保存失败");
                        }
						getGenJinList(true);
					}

				});
	}

	@Override
	public void onChoosed(ToolModel model) {
		// Codes 3 and 4 start screens whose results come back with request codes 5 and 4.
		switch(model.actionCode) {
		case 1://照相
			ChatUtil.takePhotoForCamera((Activity)mContext);
			break;
		case 2://选择图片
			ChatUtil.selectImage((Activity)mContext);
			break;
		case 3://签到
			startSignActivity();
			break;
		case 4:
			startCustomerDateActivity();
			break;
		default:
			break;
		}
	}
	private void startSignActivity() {
		Activity activity = (Activity) mContext;
		Intent intent = new Intent(mContext, SignActivity.class);
		intent.putExtra("FROM", "CustomerDetailActivity");
		activity.startActivityForResult(intent, 5);
	}
	private void startCustomerDateActivity() {
		Activity activity = (Activity) mContext;
		Intent intent = new Intent(mContext, CustomerDateActivity.class);
		intent.putExtra("FROM", "CustomerDetailActivity");
		activity.startActivityForResult(intent, 4);
	}
	@Override
	public void onKeyboardShown() {
		// When the keyboard appears, the panel is hidden so the two never share the screen.
		InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			if (im.isActive()) {
				mToolView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onKeyboardHidden() {

	}
	@Override
	public void onItemClick(ActionItem item, int position) {
		if(item.mTitle.equals("新建联系人")) {
		  startContactActivity();  
		} else if (item.mTitle.equals("移至公海")) {
			deleteWithCheck();
		}else if (item.mTitle.equals("领取客户")) {
			processZhuYeWuYuan(GInfo.getInstance().uid+"", "领取客户");
		}else if(item.mTitle.equals("合同")) {
			startContractPage();
		}else if(item.mTitle.equals("工商查询")) {
			// The company name is URL-encoded into the search query, so spaces and non-ASCII
			// characters survive.
			String gongshangUrl = "http://www.tianyancha.com/search?key="+Uri.encode(mBean.company_name)+"&checkFrom=searchBox";
			startBrowserActivity(gongshangUrl, null);
		}
	}

	/**
	 * A null title falls back to the default title text.
	 */
	private void startBrowserActivity(String url, String title) {
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("url", url);
		if(title == null) {
    		intent.putExtra("title", "全国企业信息查询");
		}else{
			intent.putExtra("title", title);
		}
		mContext.startActivity(intent);
	}
	
	/**
	 * Opens the contact screen in insert mode, with a contact pre-linked to this customer's id and
	 * company name.
	 */
	private void startContactActivity() {
		Intent intent = new Intent(mContext, ContactActivity.class);
		ContactBean bean = new ContactBean();
		bean.kehu_id = mBean.id;
		bean.company_name = mBean.company_name;
		intent.putExtra("CONTACT_BEAN", bean);
		intent.putExtra("OPERATE", "insert");
		mContext.startActivity(intent);
	}

	private void deleteWithCheck() {
		ConfirmDialog confirmDialog = new ConfirmDialog(mContext, "移至公海",
				"是否移至公海?", "取消", "确定");
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirmListener() {
				// An empty main salesperson releases the customer; claiming instead passes the
				// current uid as a string.
				processZhuYeWuYuan("", "移至公海");
			}

			@Override
			public void onCancelListener() {

			}
		});
		confirmDialog.show();
	}

	/**
	 * Sets zhuyewuyuan on this customer's kehu row. desc fills the dialog text and both result
	 * toasts.
	 */
	private void processZhuYeWuYuan(String zhuyewuyuan, final String desc) {
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu";
		saveBean.operate = "update";

		JSONObject object = new JSONObject();
		try {
			object.put("zhuyewuyuan", zhuyewuyuan);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.newFieldValue = object;

		JSONObject pkObject = new JSONObject();
		try {
			pkObject.put("id", mBean.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.oldPrimaryKeyValue = pkObject;

		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(
				mContext, "正在"+desc+"...", false);
		dialog.show();
		RequestPostHelper.saveTableContent(mContext, saveBean,
				new ServerClient.ExcuteFinish() {
					@Override
					public void onFinished(Object result) {
						dialog.cancel();

						JSONObject object = (JSONObject) result;
						if (object != null) {
							try {
								int errCode = object.optInt("errCode");
								if (errCode == 0) {// success
									ToastUtil.showToast(desc+"成功");
									
									hasChanged = true;
									
									// Success calls clear(); since hasChanged was just set, the
									// customer-list notification is sent.
									clear();
								} else {
									String error = object.optString("errMsg");
									if (!TextUtils.isEmpty(error)) {
										ToastUtil.showToast(error);
									}else{
										ToastUtil.showToast(desc+"失败");
									}
								}
							} catch (Exception e) {
							}
						}
						
					}

					@Override
					public void onFailed() {
						dialog.cancel();
						ToastUtil.showToast(desc+"失败");
					}

				});
	}
	/**
	 * Stores the address and location picked on the map (request code 6). The address is sent only
	 * when the customer has none, so an existing address is never overwritten. A coordinate that
	 * is 0 or NaN is left out; with an address already present and both coordinates left out, the
	 * update carries no fields.
	 */
	private void save(final String address, final double latitude,
			final double longitude) {

		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu";
		saveBean.operate = "update";

		JSONObject object = new JSONObject();
		try {
			if(StringUtil.isEmpty(mBean.xiangxidizhi)) {
				object.put("xiangxidizhi", address);
			}
			if(!Double.isNaN(latitude) && latitude != 0) {
				object.put("latitude", latitude);
			}
			if(!Double.isNaN(longitude) && longitude != 0) {
				object.put("longitude", longitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.newFieldValue = object;

		if (saveBean.operate.equals("update")) {
			JSONObject pkObject = new JSONObject();
			try {
				pkObject.put("id", mBean.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			saveBean.oldPrimaryKeyValue = pkObject;
		}

		progressBar.setVisibility(View.VISIBLE);
		RequestPostHelper.saveTableContent(mContext, saveBean,
				new ServerClient.ExcuteFinish() {
					@Override
					public void onFinished(Object result) {
						progressBar.setVisibility(View.GONE);

						JSONObject object = (JSONObject) result;
						if (object != null) {
							try {
								int errCode = object.optInt("errCode");
								if (errCode == 0) {// success
									// On success the local bean takes the coordinates passed in,
									// including any left out of the request, and takes the address
									// only when it had none, as in the request.
									if(StringUtil.isEmpty(mBean.xiangxidizhi)) {
										mBean.xiangxidizhi = address;
										tvAddress.setText(address);
									}
									mBean.latitude = latitude;
									mBean.longitude = longitude;
									hasChanged = true;
								}
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onFailed() {
						progressBar.setVisibility(View.GONE);
					}

				});
	}
}
