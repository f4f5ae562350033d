/*
 * A vertical LinearLayout that puts a header (spinner and label) above a FrameLayout holding the
 * view a subclass creates, and hides the header with a negative top padding. The header is moved
 * by scrolling this layout. onInterceptTouchEvent takes over a downward drag once isReadyForPull
 * says the child is at its top, onTouchEvent feeds the distance to pullEvent, and on release
 * onRefresh either starts refreshing or animates back. mState moves from PULL_TO_REFRESH to
 * RELEASE_TO_REFRESH past the header height, to REFRESHING on release, and back through
 * onRefreshComplete.
 */
package com.solrebex.pull.lib;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalio.gzk.R;

/**
 * A vertical layout with a header above a refreshable view. Dragging down while the view is at its
 * top reveals the header; released past the header's height, it refreshes until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;

	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;

	/** The header moves half as far as the finger. */
	static final float FRICTION = 2.0f;

	protected T mRefreshableView;
	protected FrameLayout mRefreshableViewHolder;
	private LinearLayout mHeaderLayout;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	/**
	 * Header height in pixels; also the pull distance that arms a refresh and the scroll that
	 * keeps the header shown while refreshing.
	 */
	private int mHeaderHeight;

	private String mPullLabel;
	private String mReleaseLabel;
	private String mRefreshingLabel;

	private int mState = PULL_TO_REFRESH;
	private boolean mPullToRefreshEnabled = true;
	/**
	 * When true, every touch during a refresh is consumed here and never reaches the child.
	 */
	private boolean mDisableScrollingWhileRefreshing = true;
	private OnRefreshListener mOnRefreshListener;

	private int mTouchSlop;
	/**
	 * mInitialMotionY anchors the pull distance; the last X and Y hold the previous event for the
	 * slop check.
	 */
	private float mLastMotionX, mLastMotionY, mInitialMotionY;
	private boolean mIsBeingDragged;
	private ObjectAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, MODE_PULL_DOWN_TO_REFRESH);
	}

	public PullToRefreshBase(Context context, int mode) {
		super(context);
		// Only this bit of mode is tested; a mode without it starts with pulling off. The
		// attribute constructor keeps the default of on.
		mPullToRefreshEnabled = (mode & MODE_PULL_DOWN_TO_REFRESH) != 0;
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullLabel = context.getString(R.string.drop_refresh);
		mReleaseLabel = context.getString(R.string.release_refresh);
		mRefreshingLabel = context.getString(R.string.loading);

		float density = context.getResources().getDisplayMetrics().density;
		// 60dp rounded to pixels: density 2.0 gives 120.5, so 120.
		mHeaderHeight = (int) (60 * density + 0.5f);
		mHeaderLayout = new LinearLayout(context);
		mHeaderLayout.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderLayout.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setTextColor(Color.DKGRAY);
		mHeaderText.setPadding((int) (8 * density), 0, 0, 0);
		mHeaderText.setText(mPullLabel);
		mHeaderLayout.addView(mHeaderText);
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));

		// Called from inside this constructor, before a subclass's own fields are initialized, so
		// implementations must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewHolder = new FrameLayout(context);
		mRefreshableViewHolder.addView(mRefreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mRefreshableViewHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The header sits above the top edge until a pull scrolls it in.
		setPadding(0, -mHeaderHeight, 0, 0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so a downward drag pulls the header. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		mPullToRefreshEnabled = enable;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		mDisableScrollingWhileRefreshing = disable;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setPullLabel(String pullLabel) {
		mPullLabel = pullLabel;
		// The label on screen changes only if it is the one now shown; otherwise it is used at the
		// next state change.
		if (mState == PULL_TO_REFRESH) {
			mHeaderText.setText(pullLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		mReleaseLabel = releaseLabel;
		if (mState == RELEASE_TO_REFRESH) {
			mHeaderText.setText(releaseLabel);
		}
	}

	/** Shows the refreshing header without calling the listener; the caller loads itself. */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			setRefreshingInternal();
		}
	}

	public final void onRefreshComplete() {
		// Does nothing unless refreshing, so a pull in progress is left alone.
		if (mState == REFRESHING) {
			resetHeader();
		}
	}

	/**
	 * Moves the header by the drag from downY to moveY and switches between the pull and release
	 * labels at the header's height. Returns whether the header is out.
	 */
	public boolean pullEvent(float downY, float moveY) {
		if (!mPullToRefreshEnabled || mState == REFRESHING) {
			return false;
		}
		// Upward moves are clamped to 0 and the rest halved. Example: down at 100 and a move to
		// 342 give -242 / 2 = -121, past a 120px header, so the state becomes RELEASE_TO_REFRESH.
		int scroll = Math.round(Math.min(downY - moveY, 0) / FRICTION);
		// Limits the pull to the larger of the view height and twice the header height.
		scroll = Math.max(scroll, -Math.max(getHeight(), mHeaderHeight * 2));
		setHeaderScroll(scroll);
		if (mState == PULL_TO_REFRESH && -scroll > mHeaderHeight) {
			mState = RELEASE_TO_REFRESH;
			mHeaderText.setText(mReleaseLabel);
		} else if (mState == RELEASE_TO_REFRESH && -scroll <= mHeaderHeight) {
			mState = PULL_TO_REFRESH;
			mHeaderText.setText(mPullLabel);
		}
		return scroll != 0;
	}

	/**
	 * Ends a pull: past the header's height it starts refreshing and calls the listener, otherwise
	 * the header goes back.
	 */
	public void onRefresh() {
		// Without a listener, a pull past the threshold is only reset.
		if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
			setRefreshingInternal();
			mOnRefreshListener.onRefresh();
		} else if (mState != REFRESHING) {
			resetHeader();
		}
	}

	private void setRefreshingInternal() {
		mState = REFRESHING;
		mHeaderText.setText(mRefreshingLabel);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// -mHeaderHeight cancels the negative padding, leaving the header fully shown.
		smoothScrollTo(-mHeaderHeight);
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		mHeaderText.setText(mPullLabel);
		mHeaderProgress.setVisibility(View.GONE);
		smoothScrollTo(0);
	}

	private void setHeaderScroll(int y) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		scrollTo(0, y);
	}

	private void smoothScrollTo(int y) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		if (getScrollY() == y) {
			return;
		}
		// Animates the scrollY property through setScrollY, over 200 ms.
		mScrollAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y);
		mScrollAnimator.setDuration(200);
		mScrollAnimator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mPullToRefreshEnabled) {
			return false;
		}
		// Intercepted so the child never sees the touch; onTouchEvent consumes it as well.
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a drag has begun, every later move goes to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!isRefreshing() && isReadyForPull()) {
				float dy = event.getY() - mLastMotionY;
				// A drag starts only for a downward move beyond the slop that is steeper than the
				// sideways one. Example with slop 16: dy 20 and dx 5 start a drag; dy 20 and dx 30
				// do not.
				if (dy > mTouchSlop && dy > Math.abs(event.getX() - mLastMotionX)) {
					// Anchored at this point so the slop distance is not counted in the pull.
					mInitialMotionY = mLastMotionY = event.getY();
					mIsBeingDragged = true;
				}
			} else {
				// The drag is measured from where the view became ready, not from the down point.
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
			}
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPullToRefreshEnabled) {
			return false;
		}
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A down reaches here only when no child took it; at the top, the drag starts at
				// once.
				if (!isRefreshing() && isReadyForPull()) {
					mInitialMotionY = mLastMotionY = event.getY();
					mIsBeingDragged = true;
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mIsBeingDragged) {
					mLastMotionY = event.getY();
					pullEvent(mInitialMotionY, mLastMotionY);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// Release ends the drag; onRefresh decides between refreshing and resetting.
					onRefresh();
					return true;
				}
				break;
		}
		return false;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
