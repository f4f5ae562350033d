/*
 * Fragment that shows the list held by a WebBean, reusing TaskFragment's list handling. The
 * constructor stores the bean and its webList as the inherited task list before any view exists.
 * onCreateView inflates the layout, builds the views and tells the refresh list whether more pages
 * exist. The back button can re-show the shared BrowserWindow before it closes the host activity.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.solrebex.pull.lib.OnLoadMoreListener;
import com.solrebex.pull.lib.PullToRefreshBase;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserListFragment extends TaskFragment implements
		BrowserWindow.OnDataChangeListener, PullToRefreshBase.OnRefreshListener,
		OnLoadMoreListener, View.OnClickListener {

	/******************************接口**************************************/

	@Override
	public void setRefreshing() {
	}

	/******************************* 成员变量 ****************************************/
	private boolean mIsShowDialog;

	/******************************* 入口方法 ****************************************/
	public BrowserListFragment(WebBean bean, boolean isShowDialog) {
		super();
		// mBean must be non-null, because its webList is read on the very next line.
		mBean = bean;
		taskList = mBean.webList;
		this.mIsShowDialog = isShowDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initHead() {
		TextView mTitle = (TextView) rootView.findViewById(R.id.title);
		// With no title in the bean, the generic task string is shown instead.
		if (mBean.title != null) {
			mTitle.setText(mBean.title);
		} else {
			mTitle.setText(getString(R.string.task));
		}
		rootView.findViewById(R.id.back).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		ImageView mRight = (ImageView) rootView.findViewById(R.id.right);
		mRight.setVisibility(View.GONE);

	}

	@Override
	public void onCreateView() {
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_browser_list, null);
		initViews();
		// Uses the bean's hasMoreData flag, so load-more is offered only when the bean says
		// further data exists.
		mRefreshList.hasMore(mBean.hasMoreData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The dialog is re-shown only when this fragment was opened with isShowDialog true.
			if (mIsShowDialog)
				BrowserWindow.getInstance().show();
			getActivity().finish();
			break;
		}
	}

}
