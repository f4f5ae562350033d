/*
 * Lays out its children as screen-wide pages in a row and moves between them with its own scroll
 * offset. onInterceptTouchEvent takes a touch once it turns horizontal beyond the touch slop, and
 * onTouchEvent then drags with the finger. On release, snapToScreen animates through the Scroller,
 * which computeScroll steps each frame. mCurScreen is the page snapped to last: a size change
 * scrolls back to it, and the ScrollViewBaseView ancestor is given it.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

/**
 * Pages laid side by side, one screen wide each. A horizontal drag moves them; on release they snap
 * to the nearest page, or to the next one after a fling. The enclosing ScrollViewBaseView is told
 * the new page so its dots follow.
 */
public class DragLayer extends ViewGroup {
	/**
	 * Fling speed in pixels per second, matching computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private int mCurScreen;
	private float mLastMotionX;
	private float mDownX, mDownY;
	private boolean mIsBeingDragged;

	public DragLayer(Context context) {
		this(context, null);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec;
		if (heightMode == MeasureSpec.EXACTLY) {
			childHeightSpec = heightMeasureSpec;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		} else {
			// A grid measured without a limit reports one row only.
			childHeightSpec = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
		}
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// An exact height is kept; otherwise the tallest page sets the height.
		setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? heightSize : maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// After a resize, when no animation is running, jump to the current page at the new width;
		// e.g. page 2 at width 1080 becomes scrollX 2160.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
	}

	public void snapToScreen(int whichScreen) {
		// Clamped to the existing pages; with no children the index works out to max(0, -1) = 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Two milliseconds per pixel, at most 500: a 100 px move takes 200 ms, and a full 1080 px
		// page takes 500 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 500));
		invalidate();
		if (mCurScreen != whichScreen) {
			mCurScreen = whichScreen;
			ViewParent parent = getParent();
			// The nearest ScrollViewBaseView ancestor is told only when the page actually changes.
			while (parent != null && !(parent instanceof ScrollViewBaseView)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				((ScrollViewBaseView) parent).setCurPage(whichScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastMotionX = ev.getX();
				mDownY = ev.getY();
				// A touch that lands while a snap is running is taken at once, so onTouchEvent can
				// stop the animation.
				mIsBeingDragged = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				// Only a move past the slop that is more horizontal than vertical is taken, so
				// taps on the grid cells still reach them; mLastMotionX is reset so the drag
				// starts without a jump.
				if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
					mIsBeingDragged = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// A finger moving left gives a positive delta and scrolls toward later pages; the
				// result is clamped between the first and the last page.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity is a finger moving right, so a fast swipe that way goes back
				// one page and a fast leftward swipe goes forward one.
				if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
					snapToScreen(mCurScreen + 1);
				} else if (getWidth() > 0) {
					// Otherwise the nearest page wins: at width 1000 and scrollX 1600, (1600 +
					// 500) / 1000 = 2.
					snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mIsBeingDragged = false;
				break;
		}
		return true;
	}
}
