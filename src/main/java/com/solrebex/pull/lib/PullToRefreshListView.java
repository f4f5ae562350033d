/*
 * A ListView-based pull-to-refresh widget with a "load more" footer row at the end of the list.
 * createRefreshableView builds the list and its footer. A load starts when the last item becomes
 * visible or when the footer is tapped; both paths set loadingMore and call the listener. Callers
 * report back through hasMore and onLoadMoreComplete, and changeStatus redraws the footer from the
 * shared flags mFirstMore, hasMore and loadingMore. The footer fields are only assigned in
 * createRefreshableView, so every other footer method relies on it having run first.
 */
package com.solrebex.pull.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;
import com.solrebex.pull.lib.internal.EmptyViewMethodAccessor;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	private View mLoadMoreView;
	private View progressBar;
	public TextView statusText;

	private boolean hasMore;
	private boolean loadingMore;
	private OnLoadMoreListener mOnLoadMoreListener;
	/**
	 * While true, changeStatus keeps the footer hidden; hasMore or a footer tap clears it.
	 */
	private boolean mFirstMore = true;

	public PullToRefreshListView(Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(false);
		loadMoreOnLastItem();
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, mode);
		setDisableScrollingWhileRefreshing(false);
		loadMoreOnLastItem();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
		loadMoreOnLastItem();
	}

	/**
	 * For example, hasMore(true) after the first page shows the footer with empty text, while
	 * hasMore(false) hides and disables it.
	 */
	public void hasMore(boolean more) {
		this.hasMore = more;
		this.mFirstMore = false;
		changeStatus();
	}

	public void setMoreViewVisable(boolean b) {
		if (b) {
			mLoadMoreView.setVisibility(View.VISIBLE);
		} else {
			mLoadMoreView.setVisibility(View.GONE);
		}
	}

	private void changeStatus() {
		// the first load the more view is invisible,
		// when there is more data,the view is visible
		if (mFirstMore) {
			mLoadMoreView.setVisibility(View.GONE);
		} else if (!hasMore) {
			mLoadMoreView.setVisibility(View.GONE);
			mLoadMoreView.setEnabled(false);
			progressBar.setVisibility(View.GONE);
			statusText.setText(App.gContext.getString(R.string.no_more));
			statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			mLoadMoreView.setVisibility(View.VISIBLE);
			mLoadMoreView.setEnabled(true);
			// During a load the footer shows the loading text and the progress bar; otherwise the
			// bar is INVISIBLE, so it keeps its space in the row.
			if (loadingMore) {
				statusText.setText(App.gContext.getString(R.string.loading));
				statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				statusText.setText("");
				statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * set the listview can't load more
	 */
	public void setMoreUnable() {
		// Detaches the footer from the list, unlike hasMore(false), which only hides it.
		getAdapterView().removeFooterView(mLoadMoreView);
	}

	/**
	 * call this method when loadmore task is complete
	 */
	public void onLoadMoreComplete() {
		// Clearing the flag lets the next last-item event or tap start another load.
		loadingMore = false;
		changeStatus();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/**
	 * load more when scroll to the bottom
	 */
	private void loadMoreOnLastItem() {
		setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible(int firstItem) {
				// Calls with a firstItem of 0 never start a load.
				if (firstItem == 0) {
					return;
				}
				// A load starts only when none is running, the caller has reported more data, and
				// no pull refresh is in progress.
				if (!loadingMore && hasMore && !isRefreshing()) {
					if (mOnLoadMoreListener != null) {
						// Set before the callback, so onLoadMoreComplete may also be called from
						// within onLoadMore.
						loadingMore = true;
						changeStatus();
						mOnLoadMoreListener.onLoadMore();
					}
				}
			}
		});
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	protected final ListView createRefreshableView(Context context,
			AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		lv.setSelector(getResources().getDrawable(R.drawable.list_item_selector));
		lv.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		lv.setDividerHeight(2);
		lv.setCacheColorHint(Color.TRANSPARENT);

		// The footer is inflated without a parent, and its progress bar and text are looked up
		// once here for changeStatus to reuse.
		mLoadMoreView = LayoutInflater.from(context).inflate(R.layout.item_load_more, null);
		mLoadMoreView.setClickable(true);
		progressBar = mLoadMoreView.findViewById(R.id.load_more_progress);
		mLoadMoreView.setOnTouchListener(new MyTouchListener());
		statusText = (TextView) mLoadMoreView.findViewById(R.id.load_more_text);

		lv.addFooterView(mLoadMoreView);
		// The footer is added and then hidden, so it stays in the list but takes no space until
		// changeStatus shows it.
		mLoadMoreView.setVisibility(View.GONE);// IMPORTANT
		lv.setFooterDividersEnabled(false);

		lv.setId(android.R.id.list);
		return lv;
	}

	public void setMoreDivider(Drawable dividr) {
		ListView list = getAdapterView();
		View view = list.findViewById(R.id.more_divider);
		view.setBackgroundDrawable(dividr);
	}

	class MyTouchListener implements OnTouchListener {
		private MotionEvent down;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A copy of the down event is kept so the finger's movement can be measured on release.
				if (down != null) {
					down.recycle();
				}
				down = MotionEvent.obtain(event);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release within 4 pixels of the press on both axes counts as a tap; e.g. down
				// (10,10) and up (13,12) loads, while up (15,10) does not.
				if (Math.abs(down.getX() - event.getX()) < 4
						&& Math.abs(down.getY() - event.getY()) < 4) {
					// Unlike the scroll path, a tap ignores hasMore and isRefreshing, and it also
					// clears mFirstMore.
					if (mOnLoadMoreListener != null && !loadingMore) {
						loadingMore = true;
						mFirstMore = false;
						changeStatus();
						mOnLoadMoreListener.onLoadMore();
					}
				}
			}
			// Returning false lets the event continue to the footer's own click handling.
			return false;
		}
	}

	/**
	 * The public setEmptyView hands the view to the outer widget, while setEmptyViewInternal
	 * reaches ListView's own implementation.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}

	}

}
