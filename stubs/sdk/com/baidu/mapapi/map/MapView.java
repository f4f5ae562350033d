// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.MapView: a plain view owning one BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty here, whereas the SDK's MapView resumes and pauses its map rendering in onResume and
     * onPause, so these lifecycle calls have no effect in this stub.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        map.onFirstLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.render(canvas, getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        map.dispatchTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    map.drag(0, 0, 0);
                }
                if (dragging) map.drag(e.getX() - lastX, e.getY() - lastY, 1);
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) map.drag(e.getX() - lastX, e.getY() - lastY, 2);
                else map.tap(e.getX(), e.getY(), 16 * getResources().getDisplayMetrics().density);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
