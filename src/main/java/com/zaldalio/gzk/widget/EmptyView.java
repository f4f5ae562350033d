/*
 * Attaches an empty-state view, an image with text, to a list. The static addView inflates a
 * hidden view, adds it to a plain ListView's parent and registers it as the list's empty view. The
 * instance form builds one view for a PullToRefreshListView, only once, and passes drags on it on
 * to the list's pull-to-refresh. setContent changes the text and creates the view first if needed.
 * Exceptions in both addView forms are caught and ignored.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.solrebex.pull.lib.PullToRefreshListView;

public class EmptyView {
    private Context context;
    private PullToRefreshListView list;
    private String content;
    private int resId;
    private float downY, moveY;
    /**
     * Makes the instance addView build and register the view only once.
     */
    private boolean hasAdded = false;

    public EmptyView(Context context, PullToRefreshListView list, String content) {
        this.context = context;
        this.list = list;
        this.content = content;
        resId = R.drawable.empty;
    }

    public static void addView(Context context, ListView list, String content) {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_empty, null);
            ((TextView) view.findViewById(R.id.empty_text)).setText(content);
            // The empty view is added next to the list, in its parent, so it is part of the layout
            // that the list shows or hides.
            ViewGroup viewGroup = (ViewGroup) list.getParent();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setVisibility(View.GONE);
            viewGroup.addView(view, lp);
            list.setEmptyView(view);
        } catch (Exception e) {
        }
    }

    private TextView textView;

    /**
     * Synchronized together with hasAdded, so concurrent calls cannot register two views.
     */
    public synchronized void addView() {
        try {
            if (hasAdded) return;
            View view = LayoutInflater.from(context).inflate(R.layout.layout_empty, null);
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While a refresh runs, touches are consumed and ignored, so no second pull or
                    // refresh starts.
                    if (list.isRefreshing()) return true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            moveY = event.getY();
                            // Each move passes both the starting and the current y, so the list
                            // measures the pull from the first touch point.
                            list.pullEvent(downY, moveY);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Lifting or cancelling calls onRefresh here whatever the drag
                            // distance was.
                            list.onRefresh();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            ((ImageView) view.findViewById(R.id.empty_view)).setImageResource(resId);
            textView = (TextView) view.findViewById(R.id.empty_text);
            textView.setText(content);
            list.setEmptyView(view);
            hasAdded = true;
        } catch (Exception e) {
        }
    }

    public void setContent(String content) {
        // Builds the view on first use; if that fails, textView stays null and the new text is not
        // shown.
        if (textView == null) addView();
        if (textView != null) {
            textView.setText(content);
        }
    }
}
