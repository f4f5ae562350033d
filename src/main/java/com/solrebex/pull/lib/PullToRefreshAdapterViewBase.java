/*
 * Adds list behaviour to PullToRefreshBase for an AbsListView. isReadyForPull tells the base when
 * the list shows its top. One internal scroll listener, set on the list by every constructor,
 * reports when the last item appears and forwards each callback to a listener given through
 * setOnScrollListener.
 */
package com.solrebex.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.solrebex.pull.lib.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh around a list: pulls only from the list's top, places the empty view over the
 * list, and reports when the last item scrolls into view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	private View mEmptyView;
	private AbsListView.OnScrollListener mOnScrollListener;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	/**
	 * -1 so the first report also happens when the first visible position is 0.
	 */
	private int mLastSavedFirstVisibleItem = -1;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		// Set here rather than in the base: mScrollListener is assigned only after the base
		// constructor returns.
		mRefreshableView.setOnScrollListener(mScrollListener);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
		mRefreshableView.setOnScrollListener(mScrollListener);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView.setOnScrollListener(mScrollListener);
	}

	public T getAdapterView() {
		return mRefreshableView;
	}

	/**
	 * Setting a listener on the list itself would replace the internal one and stop last-item
	 * reports; this setter keeps both.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/**
	 * Puts the view over the list; the list shows it while its adapter is empty.
	 */
	public void setEmptyView(View newEmptyView) {
		if (mEmptyView != null) {
			mRefreshableViewHolder.removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			// A view can have only one parent, so it is detached from any other before addView.
			if (newEmptyView.getParent() instanceof ViewGroup) {
				((ViewGroup) newEmptyView.getParent()).removeView(newEmptyView);
			}
			mRefreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (mRefreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			mRefreshableView.setEmptyView(newEmptyView);
		}
		mEmptyView = newEmptyView;
	}

	@Override
	protected boolean isReadyForPull() {
		Adapter adapter = mRefreshableView.getAdapter();
		// With no adapter, no items or no laid-out rows there is nothing to scroll, so a pull may
		// start.
		if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() > 0) {
			return false;
		}
		// Ready only when the first row is not scrolled above the top padding. Example: with
		// padding 8, a top of 8 is ready and a top of -3 is not.
		return mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop();
	}

	private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Reported once each time the last item comes into view at a new scroll position.
			if (mOnLastItemVisibleListener != null && visibleItemCount > 0
					&& firstVisibleItem + visibleItemCount == totalItemCount
					&& firstVisibleItem != mLastSavedFirstVisibleItem) {
				// Example: 20 items with 8 visible from position 12 gives 12 + 8 = 20 and reports
				// once; further calls at 12 do not.
				mLastSavedFirstVisibleItem = firstVisibleItem;
				mOnLastItemVisibleListener.onLastItemVisible(firstVisibleItem);
			}
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};
}
