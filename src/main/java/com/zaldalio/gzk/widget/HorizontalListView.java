/*
 * Shows every adapter item at once, side by side, and scrolls them through the view's own scroll
 * offset. A data change only sets mDataChanged; the next measure or layout rebuilds the children,
 * offering the old child at the same index as convertView. Every touch goes through a
 * GestureDetector in dispatchTouchEvent: drags and flings scroll, and a tap finds the child under
 * it. Programmatic scrolls wait in mScrollTarget until layout has set mContentWidth, which bounds
 * every scroll.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：适配器的每一项从左到右排开，可拖动、快速滑动，点击某项回调OnItemClickListener。
 * Every item is laid out (the lists here are short rows of thumbnails and filters); scrolling
 * uses the view's own scroll offset, so touches reach the children where they are drawn.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private boolean mDataChanged = true;
	private int mContentWidth;
	private int mScrollTarget = -1;
	private boolean mDragging;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling; returning true keeps the detector following the
				// gesture.
				mScroller.forceFinished(true);
				mDragging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Until the gesture is a drag, a mostly vertical move is left alone so an ancestor
				// can handle it.
				if (!mDragging && Math.abs(distanceX) < Math.abs(distanceY)) {
					return false;
				}
				if (!mDragging) {
					mDragging = true;
					// From the first horizontal move on, the parent may no longer intercept, so it
					// cannot take the drag away.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				scrollBy((int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling, negative in x, must raise
				// scrollX; the fling stays within 0..getMaxScrollX().
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children are placed in content coordinates, so the tap is shifted by the scroll
				// offset. Child index i is adapter position i, because fillChildren adds one child
				// per position, in order.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// super.scrollTo is View's two-argument jump, not this class's smooth scrollTo(int).
		removeAllViewsInLayout();
		super.scrollTo(0, 0);
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			scrollTo(getChildAt(position).getLeft());
		}
	}

	/**
	 * Smoothly scrolls so that x is the left edge of the visible part, clamped to the content.
	 * Called right after the adapter changed, it waits for the new items to be laid out, so a
	 * target past the end shows the newly added last item.
	 */
	public void scrollTo(int x) {
		mScrollTarget = Math.max(0, x);
		// While a layout is pending, mContentWidth may be stale, so onLayout applies the target
		// instead.
		if (!isLayoutRequested()) {
			applyScrollTarget();
		}
	}

	private void applyScrollTarget() {
		// E.g. content 1500 px wide in a 1080 px view allows at most 420; clearing mScrollTarget
		// keeps onLayout from applying it again.
		int target = Math.min(mScrollTarget, getMaxScrollX());
		mScrollTarget = -1;
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		postInvalidateOnAnimation();
	}

	private int getMaxScrollX() {
		return Math.max(0, mContentWidth - getWidth());
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(getScrollX() + x, getMaxScrollX())), 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			super.scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	private void fillChildren() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int innerHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int totalWidth = 0, maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A fixed width is used exactly; any other width is measured unbounded, so the item
			// takes its natural width.
			int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec;
			// A fixed height is used exactly, and an unbounded parent gives unbounded children.
			// MATCH_PARENT in an exact parent fills the inner height, and anything else is at most
			// the inner height.
			if (params.height >= 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.AT_MOST);
			}
			child.measure(widthSpec, heightSpec);
			totalWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// If the data changed after the last measure, the children are rebuilt and remeasured at
		// the final size so they have sizes before they are placed.
		if (mDataChanged) {
			fillChildren();
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// The right edge of the last child plus right padding; e.g. padding 10 and three 100 px
		// items give 320.
		mContentWidth = x + getPaddingRight();
		if (getScrollX() > getMaxScrollX()) {
			super.scrollTo(getMaxScrollX(), 0);
		}
		if (mScrollTarget >= 0) {
			applyScrollTarget();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean wasDragging = mDragging;
		mGesture.onTouchEvent(ev);
		if (mDragging) {
			if (!wasDragging) {
				// On the event that starts a drag, the children get a cancel copy, so a pressed
				// item drops its press and no click follows.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		super.dispatchTouchEvent(ev);
		// Returning true keeps this view the target of the rest of the gesture, so the detector
		// sees every move.
		return true;
	}
}
