/*
 * Keeps its own reference to the scroll listener so that, when a touch gesture is cancelled, it
 * can report SCROLL_STATE_IDLE to that listener before the normal touch handling runs.
 * Interception is left to the default.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 触摸取消时通知滚动监听器进入空闲状态
 */
public class MyListView extends ListView {

	private AbsListView.OnScrollListener onScrollListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.onScrollListener = l;
		super.setOnScrollListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Masking drops the pointer-index bits before comparing.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL) {
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this,
						OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
