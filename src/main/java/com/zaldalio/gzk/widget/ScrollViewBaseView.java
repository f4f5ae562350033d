/*
 * Abstract paged container. After inflation it finds its DragLayer and its row of dots, lets the
 * subclass set itself up in initView, then draws the dots for page 0. setCurPage rebuilds one
 * indicator dot per page, and setDefaultPage moves the DragLayer back to its first screen and
 * resets the dots.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldalio.gzk.R;

public abstract class ScrollViewBaseView extends LinearLayout {
	protected Context mContext;
	protected  int mPageSize = 9;
	protected  int PageCount;
	private int mPageCurrent;
	
	DragLayer mDrayLayer;
	LinearLayout mProgressView;
	private ImageView imgCur;
	private int gridID = -1;
	private GridView gridView;

	private int mProgressCheckViewId = R.drawable.progress_checked;
	private int mProgressUnCheckViewId = R.drawable.progress_unchecked;

	public ScrollViewBaseView(Context context) {
		super(context);
	}

	public ScrollViewBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setCurPage creates its dots with mContext, which only this constructor sets; it is the
		// constructor used when inflating from XML.
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		mDrayLayer = (DragLayer) this.findViewById(R.id.drag_layer);
		mProgressView = (LinearLayout)this.findViewById(R.id.progress_view);
		// initView runs before setCurPage(0), so a subclass that sets the page count there gets
		// its dots at once. With a count of 0 the row stays empty.
		initView();
		setCurPage(0);
		
	}

	public abstract void initView() ;

	public void setPageCount(int c) {
		PageCount = c;
	}
	
	public void setCheckUpProgressView(int id, int uid) {
		mProgressCheckViewId = id;
		mProgressUnCheckViewId = uid;
	}
	/**
	 * Every call removes and recreates all dots. With 3 pages and current 1, the dots are
	 * unchecked, checked, unchecked, and the second and third get a left margin. A current outside
	 * 0 to count-1 checks none.
	 */
	public void setCurPage(int current) {
		mPageCurrent = current;
		mProgressView.removeAllViews();
		for (int i = 0; i < PageCount; i++) {
			imgCur = new ImageView(mContext);
			imgCur.setBackgroundResource(mProgressUnCheckViewId);
			imgCur.setId(i);
			if (imgCur.getId() == current) {
				imgCur.setBackgroundResource(mProgressCheckViewId);
			}
			if(i != 0){
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutparams.setMargins(mContext.getResources().getDimensionPixelOffset(R.dimen.msg_switch_voice_divid), 0, 0, 0);
				mProgressView.addView(imgCur, layoutparams);
			}
			else {
				mProgressView.addView(imgCur);
			}
		}
		
	}

	public void setDefaultPage() {
		mDrayLayer.snapToScreen(0);
		setCurPage(0);
	}

	public int getCurrentPage() {
		return mPageCurrent;
	}

	
}
