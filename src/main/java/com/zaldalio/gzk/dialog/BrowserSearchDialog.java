/*
 * Full-screen search window over the browser. show(bean) copies the search callback id, control id
 * and placeholder, builds the window with initfill() and shows it; if that throws, it finishes the
 * activity and restarts the app. The action button or the keyboard action sends a JSON props
 * object through BrowserWindow.runCallbackFunc. Results come back through the OnDataChangeListener
 * callbacks: createList stores mBean and replaces taskList, while addToDataList, updateListItem
 * and deleteListItem change the list in place and then refresh the adapter. This dialog registers
 * itself as a listener in initViews, and clear() removes it.
 */
package com.zaldalio.gzk.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.TaskAdapter;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.util.ClickUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserSearchDialog extends WebDialog implements View.OnClickListener,
		BrowserWindow.OnDataChangeListener, OnLoadMoreListener {
	protected PullToRefreshListView mRefreshList;
	protected TaskAdapter adatper;
	protected List<WebItemBean> taskList = new ArrayList<WebItemBean>();
	private EditText mSearchEditText;
	private TextView mActionBtn;
	/** 搜索框handler */
	public String onSearchText;
	public String searchPlaceholder;
	public String searchPageControlId;
	private WebBean mBean;

	public BrowserSearchDialog(Context context) {
		super(context);
	}

	public void show(WebBean bean) {
		try {
			onSearchText = bean.onSearchText;
			searchPageControlId = bean.searchPageControlId;
			searchPlaceholder = bean.searchPlaceholder;
			// initfill() runs setContentView() and initViews(), which read searchPlaceholder, so
			// the fields above must be assigned first.
			initfill();
			super.cancel();
			super.show();
		} catch (Exception e) {
			((Activity) mContext).finish();
			BaseActivity.restartApplication(mContext);
		}
	}

	@Override
	public void setContentView() {
		mContentView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_search, null);
		initViews();
	}

	private void search(String text) {
		// 调用web端方法搜索
		JSONObject props = new JSONObject();
		try {
			// The web side receives the target control, the query and the callback index to run.
			props.put("controlId", searchPageControlId);
			props.put("searchText", text);
			props.put("funcIndex", onSearchText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(props);
	}

	private void initViews() {
		mSearchEditText = (EditText) mContentView.findViewById(R.id.search_edit);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// 如果输入法 ‘搜索’
				if ((actionId == 3)) {
					search();
					return true;
				}
				return false;
			}
		});
		if (searchPlaceholder != null) {
			mSearchEditText.setHint(searchPlaceholder);
		}
		mSearchEditText.requestFocus();
		mContentView.findViewById(R.id.search_back).setOnClickListener(this);
		mActionBtn = (TextView) mContentView.findViewById(R.id.action_btn);
		mActionBtn.setOnClickListener(this);
		mRefreshList = (PullToRefreshListView) mContentView
				.findViewById(R.id.my_list);

		ListView listView = mRefreshList.getAdapterView();
		listView.setCacheColorHint(0);
		listView.setHeaderDividersEnabled(true);
		listView.setSelector(R.drawable.list_item_selector);
		// The color resource line_color is used as a 2 px divider between rows.
		@SuppressWarnings("deprecation")
		Drawable drawable = mContext.getResources().getDrawable(
				R.color.line_color);
		listView.setDivider(drawable);
		listView.setDividerHeight(2);

		adatper = new TaskAdapter(mContext, taskList);
		listView.setAdapter(adatper);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap is forwarded only when mBean has an onClickItem callback, and it sends
				// that callback together with the tapped row's recordId.
				if (!TextUtils.isEmpty(mBean.onClickItem)) {
					WebItemBean bean = taskList.get(position);
					JSONObject props = new JSONObject();
					try {
						props.put("funcIndex", mBean.onClickItem);
						props.put("recordId", bean.recordId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BrowserWindow.getInstance().runCallbackFunc(props);
				}
			}
		});

		mRefreshList.setOnLoadMoreListener(this);
		mContentView.findViewById(R.id.action_btn).setOnClickListener(this);
		BrowserWindow.getInstance().addDataChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_btn:
			search();
			break;
		case R.id.search_back:
			clear();
			break;
		default:
			break;
		}
	}

	/**
	 * isFastClick() drops repeated taps, so a double press sends only one query.
	 */
	private ClickUtil clickUtil = new ClickUtil();

	private void search() {
		if (clickUtil.isFastClick()) {
			return;
		}
		String text = mSearchEditText.getText().toString().trim();
		// An empty or all-whitespace query clears the results locally and never calls the web
		// side.
		if (TextUtils.isEmpty(text)) {
			taskList.clear();
			if (adatper != null) {
				adatper.notifyDataSetChanged();
			}
		} else {
			search(text);
		}
	}

	private void updateWebItemBean(WebItemBean bean) {
		for (WebItemBean webItemBean : taskList) {
			// Items are matched by recordId and only the first match is overwritten; an update
			// with no matching row is ignored.
			if (bean.recordId.equals(webItemBean.recordId)) {
				WebItemBean.copy(bean, webItemBean);
				break;
			}
		}
	}

	@Override
	public void updateListItem(String controlId, List<WebItemBean> updateList) {
		// Updates apply only when controlId equals mBean.controlId. Before createList sets mBean,
		// every update is ignored.
		if (mBean == null || controlId == null || !controlId.equals(mBean.controlId)) {
			return;
		}
		for (WebItemBean updateItem : updateList) {
			updateWebItemBean(updateItem);
		}
		adatper.notifyDataSetChanged();
	}

	@Override
	public void deleteListItem(String controlId, String recordId) {
		if (mBean == null || controlId == null || !controlId.equals(mBean.controlId))
			return;
		for (WebItemBean webItemBean : taskList) {
			if (webItemBean.recordId.equals(recordId)) {
				// The method returns straight after removing the first match, so the loop never
				// continues over the changed list.
				taskList.remove(webItemBean);
				adatper.notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public void addToDataList(WebBean bean, List<WebItemBean> addList) {
		// Pages are matched against searchPageControlId, not mBean.controlId. With removeOldData
		// the page replaces the list instead of appending. A hasMoreData of false ends further
		// load-more.
		if (bean == null || mBean == null || !bean.controlId.equals(searchPageControlId)) {
			return;
		}
		if (bean.removeOldData) {
			taskList.clear();
		}
		taskList.addAll(addList);
		if (adatper != null) {
			adatper.notifyDataSetChanged();
		}
		if (mRefreshList != null) {
			mRefreshList.onRefreshComplete();// 结束多余动画
			mRefreshList.hasMore(bean.hasMoreData);
			mRefreshList.onLoadMoreComplete();// 结束footerView动画
		}
		if (taskList != null && taskList.size() == 0) {
			ToastUtil.showToast("没有数据");
		}
	}

	@Override
	public void createList(WebBean bean, List<WebItemBean> addList) {
		// Only the list for this search control is accepted. Storing the bean here enables item
		// clicks, updates and load-more.
		if (!bean.controlId.equals(searchPageControlId)) {
			return;
		}
		mBean = bean;
		mOnClose = bean.onClose;
		mControlId = bean.controlId;
		taskList.clear();
		taskList.addAll(addList);
		adatper.notifyDataSetChanged();

		if (taskList != null && taskList.size() == 0) {
			ToastUtil.showToast("没有数据");
		}
	}

	@Override
	public void clear() {
		super.clear();
		BrowserWindow.getInstance().removeDataChangedListener(this);
		if (mRefreshList != null) {
			// super.clear() runs first, so the dialog is dismissed before the list views are
			// removed and the reference is dropped.
			mRefreshList.removeAllViews();
			mRefreshList = null;
		}
	}

	@Override
	public void onLoadMore() {
		// Without an onLoadMoreData callback, the footer is told there is nothing more and its
		// animation is stopped.
		if (mBean != null && !TextUtils.isEmpty(mBean.onLoadMoreData)) {
			runCallBack(mBean.onLoadMoreData);
		} else {
			mRefreshList.hasMore(false);
			mRefreshList.onLoadMoreComplete();
		}
	}
}
