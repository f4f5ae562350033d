/*
 * Shows a pull-to-refresh list of WebItemBean records inside a WebDialog, and offers a sort panel
 * and a two-level filter panel whose choices go back to script callbacks through
 * BrowserWindow.getInstance().runCallbackFunc. The dialog registers itself as a BrowserWindow
 * data-change listener, and BrowserWindow then calls createList, addToDataList, updateListItem and
 * deleteListItem, which act only when the incoming controlId matches mBean.controlId. Filter
 * choices collect in mConditionList, which is shown as a horizontal bar of removable chips.
 * mConditionTempList holds a snapshot taken when the filter panel opens, so closing the panel
 * without confirming restores the earlier conditions. A broadcast receiver, registered in the
 * constructor and unregistered in clear(), handles the close action and pushes new value lists for
 * string filters.
 */
package com.zaldalio.gzk.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.TaskAdapter;
import com.zaldalio.gzk.adapter.WebFilterAdapter;
import com.zaldalio.gzk.adapter.WebSortAdapter;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebFilterItemBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.customer.CustomerDateActivity;
import com.zaldalio.gzk.customer.adapter.ConditionAdapter;
import com.zaldalio.gzk.customer.bean.ConditionBean;
import com.zaldalio.gzk.util.ClickUtil;
import com.zaldalio.gzk.util.DateUtils;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserListDialog extends WebDialog implements BrowserWindow.OnDataChangeListener, PullToRefreshBase.OnRefreshListener, OnLoadMoreListener, View.OnClickListener
{
	/**
	 * Broadcast action that asks the dialog to tear down; the receiver obeys it only when this
	 * instance's controlId equals mLastControlId.
	 */
	public static final String DIALOG_FINISH = "com.zaldalio.gzk.dialog.BrowserListDialog.finish";
	protected PullToRefreshListView mRefreshList;
	protected TaskAdapter adatper;
	protected List<WebItemBean> taskList = new ArrayList<WebItemBean>();
	/**
	 * Description of the list: callbacks, sort and filter definitions, and the controlId that
	 * incoming data must match; set by show() or replaced by createList().
	 */
	protected WebBean mBean;// 列表Bean
	private ClickUtil clickUtil = new ClickUtil();
	private Context mContext;
	// 排序布局
	private ListView mSortListView;
	private View sortView;
	// 筛选布局
	private ListView mFilterListView;
	private View filterView;
	// 筛选第二级列表
	private ListView mSecondFilterListView;
	// 筛选第二级布局
	private View mSecondFilterView;
	private EditText leftView, rightView;
	private View leftLayout, rightLayout;
	private TextView middleView, leftTvView, rightTvView;
	private WebSortAdapter mSortadapter;
	private WebFilterAdapter mFilterAdapter;
	// 筛选二级列表
	protected List<String> mSecondFilterList = new ArrayList<String>();
	// 筛选选择器列表
	private HorizontalListView conditionListView;
	// 选择器的布局
	private View conditionView;
	// 筛选二级列表的适配器
	private WebSortAdapter mSecondFilterAdapter;
	// 选择器的数据列表
	private List<ConditionBean> mConditionList;
	// 选择器的数据列表适配器
	private ConditionAdapter mConditionAdapter;

	private TextView tvSort;
	private ImageView ivSort;
	private TextView tvFilter;
	private ImageView ivFilter;
	private Animation in;
	private Animation out;
	/**
	 * Snapshot of mConditionList taken when the filter panel opens or on confirm; hideFilterList
	 * copies it back when the panel closes, so unconfirmed edits are dropped.
	 */
	private List<ConditionBean> mConditionTempList = new ArrayList<ConditionBean>();

	/**
	 * Static, so every instance shares it and it holds the controlId of the dialog most recently
	 * passed to show(); only the instance whose own mControlId matches it reacts to DIALOG_FINISH.
	 */
	private static String mLastControlId;
	// 输入框是否是监听输入
	private boolean addLeftCondition = false;
	private boolean addRightCondition = false;

	/**
	 * Registers mFinishReceiver at construction, so every instance must later reach clear() to
	 * unregister it from mContext.
	 */
	public BrowserListDialog(Context context)
	{
		super(context);
		mAction = "com.zaldalio.gzk.dialog.BrowserListDialog";
		mContext = context;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BrowserListDialog.DIALOG_FINISH);
		mFilter.addAction("setFilterValueList");
		// From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mContext.registerReceiver(mFinishReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mContext.registerReceiver(mFinishReceiver, mFilter);
		}
	}

	/**
	 * Stores the bean before initfill() runs, because setContentView and initSortAndFilterView
	 * read mBean. Any exception during setup finishes the host Activity and restarts the
	 * application, so mContext must be an Activity here.
	 */
	public void show(WebBean bean, boolean isShowDialog)
	{
		try
		{
			mBean = bean;
			mOnClose = mBean.onClose;// 关闭回调
			mControlId = mBean.controlId;// 取出列表ID
			mLastControlId = mBean.controlId;
			if (mBean.webList != null)
			{
				// Appends to whatever taskList already holds rather than replacing it; createList
				// and addToDataList with removeOldData are the paths that clear it.
				taskList.addAll(mBean.webList);// 取出数据列表
			}
			mIsShowDialog = isShowDialog;
			initfill();
			if (bean.title != null)
			{
				titleView.setText(bean.title);
			}
			// Cancels any earlier showing before showing again, so calling show() twice does not
			// stack windows.
			super.cancel();
			super.show();

			// With no onRefreshData callback there is nothing to run on pull, so pull-to-refresh
			// is turned off.
			if (mBean != null && TextUtils.isEmpty(mBean.onRefreshData))
			{
				mRefreshList.setPullToRefreshEnabled(false);// 不支持刷新
			}
		}
		catch (Exception e)
		{
			LogUtil.doutTrack("启动列表界面失败=" + e.getMessage());
			// 界面启动失败时关闭当前页面并重启应用
			if (mContext != null)
			{
				((Activity) mContext).finish();
				BaseActivity.restartApplication(mContext);
			}
		}
	}

	/**
	 * Inflates the layout and wires the views; initSortAndFilterView dereferences mBean, so this
	 * must run after mBean is set.
	 */
	public void setContentView()
	{
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.fragment_browser_list, null);
		initViews();
		initSortAndFilterView();
	}

	/**
	 * Sets up the record list, its empty view and the refresh and load-more listeners, then joins
	 * BrowserWindow as a data-change listener and fills the header from mBean through initData.
	 */
	protected void initViews()
	{
		initHead("事项");
		mRefreshList = (PullToRefreshListView) mContentView.findViewById(R.id.my_list);
		ListView lv = mRefreshList.getAdapterView();
		lv.setCacheColorHint(0);// 避免滚动时出现黑色背景
		lv.setHeaderDividersEnabled(true);
		lv.setSelector(R.drawable.list_item_selector);
		lv.setDivider(mContext.getResources().getDrawable(R.color.line_color));
		lv.setDividerHeight(2);// 设置分割线高度
		adatper = new TaskAdapter(mContext, taskList);
		lv.setAdapter(adatper);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Item taps do nothing unless the bean names an onClickItem callback; clickUtil
				// drops taps that follow too quickly after the last one.
				if (!TextUtils.isEmpty(mBean.onClickItem))
				{
					if (clickUtil.isFastClick())
					{
						return;
					}

					WebItemBean itemBean = taskList.get(position);
					// The callback payload is {"funcIndex": onClickItem, "recordId": id of the
					// tapped row}, taken from taskList at the tapped position.
					JSONObject jobject = new JSONObject();
					try
					{
						jobject.put("funcIndex", mBean.onClickItem);
						jobject.put("recordId", itemBean.recordId);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					BrowserWindow.getInstance().runCallbackFunc(jobject);
				}
			}
		});

		// 如果数据列表为空
		EmptyView emptyView = new EmptyView(mContext, mRefreshList, "没有内容");
		emptyView.addView();
		mRefreshList.setOnRefreshListener(this);
		mRefreshList.setOnLoadMoreListener(this);

		mRefreshList.setReleaseLabel(mContext.getString(R.string.release_refresh));
		mRefreshList.setPullLabel(mContext.getString(R.string.refresh_success));
		// Adding the listener lets BrowserWindow deliver createList, addToDataList, updateListItem
		// and deleteListItem to this dialog; clear() removes it again.
		BrowserWindow.getInstance().addDataChangeListener(this);
		BrowserWindow.getInstance().init(mContext);

		initData();
	}

	/**
	 * 选择器初始化
	 */
	private void initConditionList()
	{
		// The chip bar starts hidden and becomes visible once addConditionBean adds its first
		// condition.
		conditionView = mContentView.findViewById(R.id.condition_view);
		conditionListView = (HorizontalListView) mContentView.findViewById(R.id.filter_condition_list);
		mConditionList = new ArrayList<ConditionBean>();
		conditionView.setVisibility(View.GONE);

		mConditionAdapter = new ConditionAdapter(mContext, mConditionList);
		conditionListView.setAdapter(mConditionAdapter);// 设置适配器
	}

	/**
	 * 排序筛选初始化
	 */
	private void initSortAndFilterView()
	{
		in = AnimationUtils.loadAnimation(mContext, R.anim.popu_enter);
		out = AnimationUtils.loadAnimation(mContext, R.anim.popu_exit);
		tvSort = (TextView) mContentView.findViewById(R.id.sort_desc);
		ivSort = (ImageView) mContentView.findViewById(R.id.sort_img);
		tvFilter = (TextView) mContentView.findViewById(R.id.filter_desc);
		ivFilter = (ImageView) mContentView.findViewById(R.id.filter_img);

		sortView = mContentView.findViewById(R.id.sort_view);
		filterView = mContentView.findViewById(R.id.filter_view);
		sortView.setVisibility(View.GONE);
		filterView.setVisibility(View.GONE);

		leftView = (EditText) mContentView.findViewById(R.id.filter_left_value);
		leftLayout = mContentView.findViewById(R.id.filter_left_layout);
		leftTvView = (TextView) mContentView.findViewById(R.id.filter_left_tv_value);
		// Each text change in the single or lower numeric field rebuilds the current condition
		// through addCondition, unless the change came from code that lowered addLeftCondition
		// first.
		leftView.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (addLeftCondition)
				{
					addCondition();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			public void afterTextChanged(Editable s)
			{
				addLeftCondition = true;
			}
		});

		middleView = (TextView) mContentView.findViewById(R.id.filter_middle_value);

		rightView = (EditText) mContentView.findViewById(R.id.filter_right_value);
		// Same flag pattern as the left field, for the upper bound of a numeric range.
		rightView.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (addRightCondition)
				{
					addCondition();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			public void afterTextChanged(Editable s)
			{
				addRightCondition = true;
			}
		});
		rightLayout = mContentView.findViewById(R.id.filter_right_layout);
		rightTvView = (TextView) mContentView.findViewById(R.id.filter_right_tv_value);

		View sortFilterView = mContentView.findViewById(R.id.sort_filter);
		if (mBean.sortBean != null && mBean.filterBean != null)
		{
			sortFilterView.setVisibility(View.VISIBLE);

			mSortListView = (ListView) mContentView.findViewById(R.id.sort_list);
			mSortadapter = new WebSortAdapter(mContext, mBean.sortBean.sortList);
			mSortListView.setAdapter(mSortadapter);

			mFilterListView = (ListView) mContentView.findViewById(R.id.filter_list);
			mFilterAdapter = new WebFilterAdapter(mContext, mBean.filterBean.listBean);
			mFilterListView.setAdapter(mFilterAdapter);

			mSecondFilterListView = (ListView) mContentView.findViewById(R.id.filter_value_list);// 点击筛选条目展开的第二级列表
			// Fills the second-level list with the first filter item's values, so the panel opens
			// on item 0 with its options already in place.
			if (mBean.filterBean.listBean != null && mBean.filterBean.listBean.size() > 0)
			{
				mSecondFilterList.addAll(mBean.filterBean.listBean.get(0).valueList);
			}
			mSecondFilterAdapter = new WebSortAdapter(mContext, mSecondFilterList);
			mSecondFilterListView.setAdapter(mSecondFilterAdapter);
			mSecondFilterView = mContentView.findViewById(R.id.filter_value_layout);

			initConditionList();

			setOnItemClickListener();
			setOnTouchListener();

			mContentView.findViewById(R.id.sort).setOnClickListener(this);
			mContentView.findViewById(R.id.filter).setOnClickListener(this);
			mContentView.findViewById(R.id.clear).setOnClickListener(this);
			mContentView.findViewById(R.id.confirm).setOnClickListener(this);
		}
		else
		{
			sortFilterView.setVisibility(View.GONE);
		}

	}

	/**
	 * Opening sort closes the filter panel at once, with no animation, and first restores the
	 * snapshot so unconfirmed filter edits are lost. Then it toggles the sort panel.
	 */
	private void showOrHideSortView()
	{
		if (filterView.getVisibility() == View.VISIBLE)
		{
			// restore the conditions saved when the filter panel was opened
			copyList(mConditionTempList, mConditionList);
			showOrHideConditionView();
			mConditionAdapter.notifyDataSetChanged();
		}
		filterView.setVisibility(View.GONE);
		setSelected("filter", false);
		if (sortView.getVisibility() == View.VISIBLE)
		{
			hideSortList();
		}
		else
		{
			showSortList();
		}
	}

	/**
	 * Toggles the filter panel and hides the sort panel. On open it snapshots the current
	 * conditions and sets the second level to match the selected first-level item and its stored
	 * value.
	 */
	private void showOrHideFilterView()
	{
		showOrHideConditionView();
		sortView.setVisibility(View.GONE);
		setSelected("sort", false);
		if (filterView.getVisibility() == View.VISIBLE)
		{
			hideFilterList();
		}
		else
		{
			copyList(mConditionList, mConditionTempList);// 缓存
			setSecondFilterSeletion();
			showFilterList();
		}
	}

	/**
	 * Returns the value of the first condition whose filterName equals the given name, or null
	 * when there is none.
	 */
	private String getFilterValue(String filterName)
	{
		String filterValue = null;
		for (ConditionBean bean : mConditionList)
		{
			if (bean.filterName.equals(filterName))
			{
				filterValue = bean.filterValue;
				break;
			}
		}
		return filterValue;
	}

	/**
	 * Uses the first-level adapter's selected index to pick the filter item, then rebuilds the
	 * second level for it.
	 */
	private void setSecondFilterSeletion()
	{
		int firstListPosition = mFilterAdapter.getSeletdItemId();
		WebFilterItemBean bean = mBean.filterBean.listBean.get(firstListPosition);
		showSecondFilterView(bean);
	}

	/**
	 * Highlights the option equal to the stored value. With no stored value or no option list it
	 * highlights index 0; if the stored value is not among the options, the selection stays as it
	 * was.
	 */
	private void setSecondFilterSeletion(WebFilterItemBean bean)
	{
		if (bean == null)
			return;
		String filterValue = getFilterValue(bean.text);
		if (filterValue == null || bean.valueList == null)
		{
			mSecondFilterAdapter.setSeletion(0);
			return;
		}

		for (int i = 0; i < bean.valueList.size(); i++)
		{
			String temp = bean.valueList.get(i);
			if (filterValue.equals(temp))
			{
				mSecondFilterAdapter.setSeletion(i);
				break;
			}
		}
	}

	private void showFilterList()
	{
		filterView.setVisibility(View.VISIBLE);
		filterView.startAnimation(in);
		setSelected("filter", true);
	}

	/**
	 * The listener is set on the shared out animation after the animation starts; the end callback
	 * comes later, and whichever hide method ran last owns the listener. On end it clears the
	 * inputs and restores the snapshot, which discards changes made since the panel opened.
	 */
	private void hideFilterList()
	{
		filterView.startAnimation(out);
		out.setAnimationListener(new Animation.AnimationListener()
		{

			public void onAnimationStart(Animation animation)
			{

			}

			public void onAnimationRepeat(Animation animation)
			{

			}

			public void onAnimationEnd(Animation animation)
			{
				clearInputValue();
				filterView.setVisibility(View.GONE);
				setSelected("filter", false);
				// 如果只是撤销筛选条件
				copyList(mConditionTempList, mConditionList);
				showOrHideConditionView();
				mConditionAdapter.notifyDataSetChanged();
			}
		});
	}

	private void showSortList()
	{
		sortView.setVisibility(View.VISIBLE);
		sortView.startAnimation(in);
		setSelected("sort", true);
	}

	/**
	 * 复制筛选条件列表
	 * 
	 * @param srcList
	 * @param destList
	 */
	private void copyList(List<ConditionBean> srcList, List<ConditionBean> destList)
	{
		if (srcList == null || destList == null)
			return;
		destList.clear();
		for (ConditionBean srcBean : srcList)
		{
			ConditionBean destBean = new ConditionBean();
			destBean.filterName = srcBean.filterName;
			destBean.filterValue = srcBean.filterValue;
			destList.add(destBean);
		}
	}

	private void hideSortList()
	{
		sortView.startAnimation(out);
		out.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				setSelected("sort", false);
				sortView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * flag must be "sort" or "filter"; any other value changes nothing. Selected uses the blue
	 * text and pressed icon, unselected the grey text and normal icon.
	 */
	private void setSelected(String flag, boolean selected)
	{
		if (flag.equals("sort"))
		{
			if (selected)
			{
				tvSort.setTextColor(Color.parseColor("#6aa5e8"));
				ivSort.setImageResource(R.drawable.sort_pressed);
			}
			else
			{
				tvSort.setTextColor(Color.parseColor("#b1b1b1"));
				ivSort.setImageResource(R.drawable.sort_normal);
			}
		}
		else if (flag.equals("filter"))
		{
			if (selected)
			{
				tvFilter.setTextColor(Color.parseColor("#6aa5e8"));
				ivFilter.setImageResource(R.drawable.filter_pressed);
			}
			else
			{
				tvFilter.setTextColor(Color.parseColor("#b1b1b1"));
				ivFilter.setImageResource(R.drawable.filter_normal);
			}
		}

	}

	/**
	 * Keeps at most one condition per filterName: an existing entry gets the new value in place
	 * (its type is unchanged), otherwise a new entry is appended. The chip bar is then shown.
	 */
	private void addConditionBean(String type, String filterName, String filterValue)
	{
		boolean needAdd = true;
		for (ConditionBean bean : mConditionList)
		{
			if (bean.filterName.equals(filterName))
			{
				bean.filterValue = filterValue;
				needAdd = false;
				break;
			}
		}
		if (needAdd)
		{
			ConditionBean conditionBean = new ConditionBean();
			conditionBean.type = type;// 筛选类型
			conditionBean.filterName = filterName;// 筛选项名称
			conditionBean.filterValue = filterValue;// 筛选项值
			mConditionList.add(conditionBean);
		}

		conditionView.setVisibility(View.VISIBLE);
		mConditionAdapter.notifyDataSetChanged();
	}

	private void removeConditionBean(String filterName)
	{
		for (ConditionBean bean : mConditionList)
		{
			if (bean.filterName.equals(filterName))
			{
				// The loop breaks right after the removal, so the for-each iterator is never
				// advanced over the changed list.
				mConditionList.remove(bean);
				showOrHideConditionView();// 更新选择器
				mConditionAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void setOnTouchListener()
	{
		filterView = mContentView.findViewById(R.id.filter_view);
		filterView.setVisibility(View.GONE);
		// Touches on the filter overlay below 240dp are taken as taps outside the panel and close
		// it. Returning true consumes every touch, so nothing reaches the list behind.
		filterView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > DisplayUtil.dpTpPx(240.0))
				{
					hideFilterList();
				}
				return true;

			}
		});

		sortView = mContentView.findViewById(R.id.sort_view);
		sortView.setVisibility(View.GONE);
		// Any touch down on the sort overlay closes it, and the touch is consumed.
		sortView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideSortList();
				}
				return true;
			}
		});
	}

	/**
	 * 设置点击事件监听
	 */
	private void setOnItemClickListener()
	{
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Sets the sort label, then sends {"funcIndex": onSort, "sortList": [{"text":
				// item, "ascendant": true}]}; this code always sends ascendant as true.
				String itemModel = mBean.sortBean.sortList.get(position);
				tvSort.setText(itemModel);
				mSortadapter.setSeletion(position);
				mSortadapter.notifyDataSetChanged();
				JSONObject jsonObject = new JSONObject();
				try
				{
					jsonObject.put("funcIndex", mBean.sortBean.onSort);
					JSONArray sortlistJson = new JSONArray();
					JSONObject sortJson = new JSONObject();
					sortJson.put("text", itemModel);
					sortJson.put("ascendant", true);
					sortlistJson.put(sortJson);
					jsonObject.put("sortList", sortlistJson);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				showOrHideSortView();
				BrowserWindow.getInstance().runCallbackFunc(jsonObject);
			}
		});

		mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mFilterAdapter.setSeletion(position);
				mFilterAdapter.notifyDataSetChanged();
				// Selecting a first-level filter item only changes what the second level shows; no
				// condition is added until a value is chosen or typed.
				WebFilterItemBean bean = mBean.filterBean.listBean.get(position);
				showSecondFilterView(bean);// 动态显示筛选第二层
			}
		});

		mSecondFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the chosen option as the condition for the selected first-level item,
				// then tells the page about the single change through the item's onChange callback
				// with its text and value.
				int firstListPosition = mFilterAdapter.getSeletdItemId();
				WebFilterItemBean bean = mBean.filterBean.listBean.get(firstListPosition);
				String filterName = bean.text;
				String filterValue = bean.valueList.get(position);
				addConditionBean(bean.type, filterName, filterValue);// 添加条件
				mSecondFilterAdapter.setSeletion(position);
				mSecondFilterAdapter.notifyDataSetChanged();

				JSONObject jsonObject = new JSONObject();
				try
				{
					jsonObject.put("funcIndex", bean.onChange);
					jsonObject.put("text", bean.text);
					jsonObject.put("jsvalue", filterValue);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				BrowserWindow.getInstance().runCallbackFunc(jsonObject);
			}
		});

		// Tapping a chip removes that condition. For date and number types it also clears the
		// matching input fields; numbers are cleared with the flags lowered so the text watchers
		// do not add the condition back.
		conditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ConditionBean bean = mConditionList.get(position);
				if (bean != null)
				{
					String type = bean.type;
					if (type != null)
					{
						if (type.equals("date") || type.equals("date-range"))
						{
							leftTvView.setText("");
							rightTvView.setText("");
						}
						else if (type.equals("int") || type.equals("number") || type.equals("int-range") || type.equals("number-range"))
						{
							setLetfRightText("", "");
						}
					}
				}
				mConditionList.remove(position);// 移除条件
				showOrHideConditionView();// 更新选择器
				mConditionAdapter.notifyDataSetChanged();
				// With the filter panel closed, removal takes effect at once through onFilter;
				// with it open, the change waits for confirm or is undone on close.
				if (filterView.getVisibility() == View.GONE)
				{
					getFilterList();
				}
			}
		});
	}

	/**
	 * Chooses which second-level controls to show for the item's type and preloads them with the
	 * stored condition value. Types other than the ones listed leave the views unchanged.
	 */
	private void showSecondFilterView(WebFilterItemBean bean)
	{
		String type = bean.type;
		String filterValue = getFilterValue(bean.text);
		if (type.equals("string"))
		{// 字符串类型
			mSecondFilterListView.setVisibility(View.VISIBLE);
			mSecondFilterView.setVisibility(View.GONE);
			mSecondFilterList.clear();
			mSecondFilterList.addAll(bean.valueList);
			setSecondFilterSeletion(bean);
			mSecondFilterAdapter.notifyDataSetChanged();
		}
		else if (type.equals("date"))
		{// 日期类型 单值
			mSecondFilterView.setVisibility(View.VISIBLE);
			mSecondFilterListView.setVisibility(View.GONE);
			leftLayout.setVisibility(View.VISIBLE);
			leftLayout.setOnClickListener(this);
			leftView.setVisibility(View.GONE);
			middleView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			if (filterValue != null)
			{
				leftTvView.setText(filterValue);
			}
			else
			{
				leftTvView.setText("开始时间");
			}
		}
		else if (type.equals("date-range"))
		{// 日期类型 区间值
			mSecondFilterView.setVisibility(View.VISIBLE);
			mSecondFilterListView.setVisibility(View.GONE);
			leftLayout.setVisibility(View.VISIBLE);
			leftLayout.setOnClickListener(this);
			leftView.setVisibility(View.GONE);
			middleView.setVisibility(View.VISIBLE);
			rightView.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			rightLayout.setOnClickListener(this);
			if (filterValue != null)
			{
				// String.split drops trailing empty parts, so "a,b" gives two parts, "a," gives
				// one part and fills only the left side, and ",b" gives ["", "b"], which fills
				// only the right side.
				String[] indexList = filterValue.split(",");
				if (indexList != null && indexList.length == 2)
				{// 有起始时间
					leftTvView.setText(indexList[0]);
					rightTvView.setText(indexList[1]);
				}
				else if (indexList != null && indexList.length == 1)
				{
					if (filterValue.substring(0).equals(","))
					{
						leftTvView.setText("");
						rightTvView.setText(indexList[0]);
					}
					else
					{
						leftTvView.setText(indexList[0]);
						rightTvView.setText("");
					}

				}
				else
				{
					leftTvView.setText("");
					rightTvView.setText("");
				}
			}
			else
			{
				leftTvView.setText("");
				rightTvView.setText("");
			}
		}
		else if (type.equals("int") || type.equals("number"))
		{// 数值类型 单值
			mSecondFilterView.setVisibility(View.VISIBLE);
			mSecondFilterListView.setVisibility(View.GONE);
			leftLayout.setVisibility(View.GONE);
			leftView.setVisibility(View.VISIBLE);
			middleView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			// For a single number the flag is raised before setText, so the watcher calls
			// addCondition; a stored value is written back unchanged, and empty text removes any
			// condition.
			if (filterValue != null)
			{
				addLeftCondition = true;
				leftView.setText(filterValue);
			}
			else
			{
				addLeftCondition = true;
				leftView.setText("");
			}
		}
		else if (type.equals("int-range") || type.equals("number-range"))
		{
			mSecondFilterView.setVisibility(View.VISIBLE);
			mSecondFilterListView.setVisibility(View.GONE);
			leftLayout.setVisibility(View.GONE);
			leftView.setVisibility(View.VISIBLE);
			middleView.setVisibility(View.VISIBLE);
			rightView.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.GONE);

			if (filterValue != null)
			{
				// Same split rules as for date ranges: "5,10" fills both fields, "5," fills only
				// the left field, ",10" gives ["", "10"] and fills only the right field.
				String[] indexList = filterValue.split(",");
				if (indexList != null && indexList.length == 2)
				{// 有起始值，有结束值
					setLetfRightText(indexList[0], indexList[1]);
				}
				else if (indexList != null && indexList.length == 1)
				{
					if (filterValue.substring(0).equals(","))
					{// 只有结束值
						setLetfRightText("", indexList[0]);
					}
					else
					{// 只有起始值
						setLetfRightText(indexList[0], "");
					}

				}
				else
				{
					setLetfRightText("", "");
				}
			}
			else
			{
				setLetfRightText("", "");
			}
		}
	}

	/**
	 * Lowers both flags before writing so these programmatic changes do not call addCondition;
	 * afterTextChanged raises each flag again.
	 */
	private void setLetfRightText(String leftText, String rightText)
	{
		addLeftCondition = false;
		leftView.setText(leftText);

		addRightCondition = false;
		rightView.setText(rightText);
	}

	private void showOrHideConditionView()
	{
		if (mConditionList.size() > 0)
		{
			conditionView.setVisibility(View.VISIBLE);
		}
		else
		{
			conditionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies mBean to the header: title, right popup button and search button according to which
	 * callbacks are set. It then ends any running refresh or load-more, and passes the bean to the
	 * adapter.
	 */
	private void initData()
	{
		if (mBean == null)
		{
			return;
		}

		if (mBean.title != null)
		{
			titleView.setText(mBean.title);
		}

		// 处理右侧按钮
		if (!TextUtils.isEmpty(mBean.onClickPopupMenu))
		{
			showRightBtn(mBean.onClickPopupMenu);
		}
		else
		{
			// 隐藏右侧按钮
			hideRightBtn();
		}

		// 处理搜索
		if (!TextUtils.isEmpty(mBean.onSearchText))
		{
			showSearchBtn(mBean);
		}
		else
		{
			// 隐藏搜索按钮
			hideSearchBtn();
		}

		mRefreshList.onRefreshComplete();
		mRefreshList.hasMore(mBean.hasMoreData);
		mRefreshList.onLoadMoreComplete();
		adatper.setWebBean(mBean);
	}

	/**
	 * Data for another list (different controlId) or arriving before a bean is set is ignored.
	 * removeOldData replaces the rows instead of appending, and hasMoreData decides whether
	 * load-more stays on.
	 */
	public void addToDataList(WebBean itemBaseBean, List<WebItemBean> list)
	{
		if (itemBaseBean == null)
		{
			return;
		}

		if (mBean == null)
		{
			return;
		}

		if (!itemBaseBean.controlId.equals(mBean.controlId))
		{
			return;
		}

		if (itemBaseBean.removeOldData)
		{
			taskList.clear();
		}
		taskList.addAll(list);
		if (adatper != null)
		{
			adatper.notifyDataSetChanged();
		}

		if (mRefreshList != null)
		{
			mRefreshList.onRefreshComplete();
			mRefreshList.hasMore(itemBaseBean.hasMoreData);
			mRefreshList.onLoadMoreComplete();
		}
	}

	/**
	 * Accepts the new bean when none is set yet or when the controlId matches, then replaces all
	 * rows with the given list.
	 */
	public void createList(WebBean baseBean, List<WebItemBean> list)
	{
		if (mBean == null || baseBean.controlId.equals(mBean.controlId))
		{
			mBean = baseBean;
			mOnClose = mBean.onClose;// 关闭回调
			mControlId = mBean.controlId;
			initData();
			taskList.clear();
			taskList.addAll(list);
			adatper.notifyDataSetChanged();
		}
	}

	/**
	 * Without an onLoadMoreData callback, load-more is switched off and its indicator stopped;
	 * otherwise the callback runs and the new rows arrive later through addToDataList.
	 */
	public void onLoadMore()
	{
		if (mBean == null || TextUtils.isEmpty(mBean.onLoadMoreData))
		{
			mRefreshList.hasMore(false);
			mRefreshList.onLoadMoreComplete();
		}
		else
		{
			runCallBack(mBean.onLoadMoreData);
		}
	}

	/**
	 * Without an onRefreshData callback the pull indicator is stopped at once; otherwise the
	 * refreshed rows arrive later through BrowserWindow.
	 */
	public void onRefresh()
	{
		if (mBean == null || TextUtils.isEmpty(mBean.onRefreshData))
		{
			mRefreshList.onRefreshComplete();
		}
		else
		{
			runCallBack(mBean.onRefreshData);
		}
	}

	/**
	 * Undoes what construction and initViews set up: the broadcast receiver and the BrowserWindow
	 * listener. mRefreshList is set to null, so later code that uses it must check for null as
	 * addToDataList does.
	 */
	public void clear()
	{
		LogUtil.doutTrack("====clean");
		mContext.unregisterReceiver(mFinishReceiver);
		super.clear();
		if (mRefreshList != null)
		{
			mRefreshList.removeAllViews();
			mRefreshList = null;
		}
		BrowserWindow.getInstance().removeDataChangedListener(this);
	}

	public void deleteListItem(String controlId, String recordId)
	{
		if (mBean == null)
		{
			return;
		}
		if (controlId == null || !controlId.equals(mBean.controlId))
		{
			return;
		}

		// Removes only the first row with the matching recordId; the break keeps the for-each from
		// continuing over the changed list.
		for (WebItemBean item : taskList)
		{
			if (item.recordId.equals(recordId))
			{
				taskList.remove(item);
				adatper.notifyDataSetChanged();// 更新数据
				break;
			}
		}
	}

	/**
	 * Each incoming item updates the existing row with the same recordId; items with no matching
	 * row are ignored, and the adapter is refreshed once at the end.
	 */
	public void updateListItem(String controlId, List<WebItemBean> list)
	{
		if (mBean == null)
		{
			return;
		}
		if (controlId == null || !controlId.equals(mBean.controlId))
		{
			return;
		}
		// 找出列表里面存在的一项要更新的记录
		for (WebItemBean bean : list)
		{
			updateWebItemBean(bean);
		}
		adatper.notifyDataSetChanged();// 更新数据
	}

	/**
	 * 根据recordid，修改参数
	 * 
	 * @param webItemBean
	 */
	private void updateWebItemBean(WebItemBean webItemBean)
	{
		for (WebItemBean bean : taskList)
		{
			if (webItemBean.recordId.equals(bean.recordId))
			{
				// WebItemBean.copy gets the incoming item first and the existing row second; the
				// row object stays in taskList.
				WebItemBean.copy(webItemBean, bean);
				break;
			}
		}
	}

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(DIALOG_FINISH))
			{
				LogUtil.doutTrack("===mFinishReceiver收到popPage mControlId=" + mControlId + "，mLastControlId=" + mLastControlId);
				// Both ids must be non-null and equal, so only the dialog shown most recently
				// tears itself down.
				if (mLastControlId != null && mControlId != null && mControlId.equals(mLastControlId))
				{
					clear();
				}
			}
			else if ("setFilterValueList".equals(action))
			{
				LogUtil.doutTrack("==BroadcastReceiversetFilterValueList");
				// Replaces the option list of the filter item whose text matches the broadcast
				// bean; the visible second level is rebuilt only when that item is the selected
				// one and of string type.
				WebFilterItemBean bean = (WebFilterItemBean) intent.getSerializableExtra("bean");
				if (mBean.filterBean != null && mBean.filterBean.listBean != null && mBean.filterBean.listBean.size() > 0)
				{
					for (WebFilterItemBean itemBean : mBean.filterBean.listBean)
					{
						if (bean.text.equals(itemBean.text))
						{
							itemBean.valueList = bean.valueList;
							// Compares by identity (==) to check that the matched item is the
							// selected one, not just an equal one.
							if (mFilterAdapter != null && "string".equals(itemBean.type) && mBean.filterBean.listBean.get(mFilterAdapter.getSeletdItemId()) == itemBean)
							{
								mSecondFilterList.clear();
								mSecondFilterList.addAll(itemBean.valueList);
								setSecondFilterSeletion(itemBean);
								mSecondFilterAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
				adatper.notifyDataSetChanged();
			}
		}
	};

	// 提交筛选条件
	private void getFilterList()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("funcIndex", mBean.filterBean.onFilter);
			for (ConditionBean conditionBean : mConditionList)
			{
				jsonObject.put(conditionBean.filterName, conditionBean.filterValue);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(jsonObject);
	}

	/**
	 * Empties both the live and snapshot lists, so the restore on panel close keeps nothing, and
	 * resets both selections to index 0.
	 */
	private void clearAll()
	{
		mConditionTempList.clear();
		mConditionList.clear();
		mConditionAdapter.notifyDataSetChanged();
		mFilterAdapter.setSeletion(0);
		mFilterAdapter.notifyDataSetChanged();
		mSecondFilterAdapter.setSeletion(0);
		mSecondFilterAdapter.notifyDataSetChanged();
		clearInputValue();
	}

	/**
	 * Both flags are lowered before clearing so the empty text does not call addCondition and
	 * remove conditions that are still wanted.
	 */
	private void clearInputValue()
	{
		addLeftCondition = false;
		leftView.setText("");
		addRightCondition = false;
		rightView.setText("");
		leftTvView.setText("");
		rightTvView.setText("");
	}

	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			// Clear wipes all conditions, toggles the panel and submits an empty filter right
			// away.
			case R.id.clear:
				clearAll();
				showOrHideFilterView();
				getFilterList();
				break;
			case R.id.confirm:
				// Confirm first stores the current conditions as the snapshot, so the restore in
				// hideFilterList keeps them, then submits them.
				copyList(mConditionList, mConditionTempList);
				showOrHideFilterView();
				getFilterList();
				break;
			case R.id.sort:// 排序按钮
				showOrHideSortView();
				break;
			case R.id.filter:// 筛选按钮
				showOrHideFilterView();
				break;
			// Date fields open the date picker; request codes 7 and 8 tell onNewReceive which side
			// the result belongs to.
			case R.id.filter_left_layout:
				startDateActivity(1, 7);
				break;
			case R.id.filter_right_layout:
				startDateActivity(2, 8);
				break;
		}
	}

	/**
	 * When the chosen side already shows year-month-day text in three dash-separated parts, they
	 * go to the picker as initial values, with one subtracted from the month (a month part of 3 is
	 * sent as 2). Any other text starts the picker without initial values.
	 */
	private void startDateActivity(int leftOrRight, int requestCode)
	{
		Activity gotoActivity = (Activity) mContext;
		Intent intent = new Intent(gotoActivity, CustomerDateActivity.class);
		if (leftOrRight == 1)
		{
			String dateString = leftTvView.getText().toString();
			if (!TextUtils.isEmpty(dateString))
			{
				String result[] = dateString.split("-");
				if (result != null && result.length == 3)
				{
					String year = result[0];
					String month = result[1];
					String day = result[2];
					intent.putExtra("year", Integer.parseInt(year));
					intent.putExtra("month", Integer.parseInt(month) - 1);
					intent.putExtra("day", Integer.parseInt(day));
				}
			}
		}
		else
		{
			String dateString = rightTvView.getText().toString();
			if (!TextUtils.isEmpty(dateString))
			{
				String result[] = dateString.split("-");
				if (result != null && result.length == 3)
				{
					String year = result[0];
					String month = result[1];
					String day = result[2];
					intent.putExtra("year", Integer.parseInt(year));
					intent.putExtra("month", Integer.parseInt(month) - 1);
					intent.putExtra("day", Integer.parseInt(day));
				}
			}
		}
		gotoActivity.startActivityForResult(intent, requestCode);// 跳转到日期选择页面
	}

	@Override
	public void onNewReceive(Intent data)
	{
		// The request code arrives as an extra rather than through onActivityResult; -1 marks it
		// as missing, and anything other than 7 or 8 is ignored.
		int requestCode = data.getIntExtra("REQUEST_CODE", -1);
		if (requestCode == 7)
		{// 左边日期
			int year = data.getIntExtra("year", 0);
			int month = data.getIntExtra("month", 0);
			int day = data.getIntExtra("day", 0);
			// year, month and day all 0, which is also the result when the extras are missing,
			// clears the left date and removes or updates its condition.
			if (year == 0 && month == 0 && day == 0)
			{
				leftTvView.setText("");
				addCondition();
			}
			else
			{
				leftTvView.setText(year + "-" + month + "-" + day);
				addCondition();
			}
		}
		else if (requestCode == 8)
		{// 右边日期
			// leftTimeStamp stays 0 when the left field is empty or is not three dash-separated
			// parts, so the end date is then checked against 0.
			long leftTimeStamp = 0;
			String leftDateString = leftTvView.getText().toString();
			if (!TextUtils.isEmpty(leftDateString))
			{
				String result[] = leftDateString.split("-");
				if (result != null && result.length == 3)
				{
					String year = result[0];
					String month = result[1];
					String day = result[2];
					leftTimeStamp = DateUtils.getTimeStamp(year + "-" + month + "-" + day);
				}
			}

			int year = data.getIntExtra("year", 0);
			int month = data.getIntExtra("month", 0);
			int day = data.getIntExtra("day", 0);
			if (year == 0 && month == 0 && day == 0)
			{
				rightTvView.setText("");
				addCondition();
			}
			else
			{
				long rightTimeStamp = DateUtils.getTimeStamp(year + "-" + month + "-" + day);
				// An end date earlier than the start date is rejected with a toast and the right
				// field is cleared without calling addCondition, so any earlier range condition
				// stays as it was.
				if (rightTimeStamp < leftTimeStamp)
				{
					ToastUtil.showToast("结束时间不能少于开始时间");
					rightTvView.setText("");
					return;
				}
				rightTvView.setText(year + "-" + month + "-" + day);
				addCondition();
			}
		}
	}

	/**
	 * Rebuilds the condition for the selected first-level item from the visible inputs. Empty
	 * inputs remove it; otherwise it is added or updated. Nothing happens when the sort and filter
	 * bar was never built.
	 */
	public void addCondition()
	{
		if (mFilterAdapter == null)
		{
			return;
		}
		
		int firstListPosition = mFilterAdapter.getSeletdItemId();
		WebFilterItemBean bean = mBean.filterBean.listBean.get(firstListPosition);
		if (bean.type.equals("date"))
		{
			String filterName = bean.text;
			String filterValue = leftTvView.getText().toString();
			// The placeholder "开始时间" counts as empty, so showing the hint never creates a
			// condition.
			if (TextUtils.isEmpty(filterValue) || filterValue.equals("开始时间"))
			{
				removeConditionBean(filterName);
			}
			else
			{
				addConditionBean(bean.type, filterName, filterValue);
			}
		}
		else if (bean.type.equals("date-range"))
		{
			String filterName = bean.text;
			String filterLeftValue = leftTvView.getText().toString();
			if (filterLeftValue != null && filterLeftValue.equals("开始时间"))
			{
				filterLeftValue = "";
			}
			String filterRightValue = rightTvView.getText().toString();
			if (filterRightValue != null && filterRightValue.equals("结束时间"))
			{
				filterRightValue = "";
			}
			if (TextUtils.isEmpty(filterLeftValue) && TextUtils.isEmpty(filterRightValue))
			{
				removeConditionBean(filterName);
			}
			else
			{
				// A range is stored as "left,right" with either side possibly empty: start S and
				// no end gives "S,", which showSecondFilterView later splits back to fill only the
				// left field.
				String filterValue = filterLeftValue + "," + filterRightValue;
				addConditionBean(bean.type, filterName, filterValue);
			}
		}
		else if (bean.type.equals("int") || bean.type.equals("number"))
		{
			String filterName = bean.text;
			String filterValue = leftView.getText().toString();
			if (!TextUtils.isEmpty(filterValue))
			{
				addConditionBean(bean.type, filterName, filterValue);
			}
			else
			{
				removeConditionBean(filterName);
			}
		}
		else if (bean.type.equals("int-range") || bean.type.equals("number-range"))
		{
			String filterName = bean.text;
			String filterLeftValue = leftView.getText().toString();
			String filterRightValue = rightView.getText().toString();
			if (TextUtils.isEmpty(filterLeftValue) && TextUtils.isEmpty(filterRightValue))
			{
				removeConditionBean(filterName);
			}
			else
			{
				// Same "left,right" encoding for number ranges: typing only 10 in the upper field
				// stores ",10".
				String filterValue = filterLeftValue + "," + filterRightValue;
				addConditionBean(bean.type, filterName, filterValue);
			}
		}
	}
}
