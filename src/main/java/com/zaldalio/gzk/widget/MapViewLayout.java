/*
 * RelativeLayout that keeps its parent chain from taking over a gesture that starts inside it. On
 * ACTION_DOWN it asks the parent not to intercept, on ACTION_UP it lifts that request, and every
 * event is then dispatched as usual.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MapViewLayout extends RelativeLayout {
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			//请求父布局不拦截事件
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			//请求父布局拦截事件
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public MapViewLayout(Context context) {
		super(context);
	}

	public MapViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
