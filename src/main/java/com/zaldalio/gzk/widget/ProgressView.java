/*
 * Draws a horizontal progress bar from one drawable, web_progress by default, stretched to a width
 * that grows with a value from 0 to 100. setProgress clamps and stores the value and schedules a
 * redraw; onDraw sizes the drawable and paints it.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zaldalio.gzk.R;

public class ProgressView extends View {
	private Drawable mDrawable;
	private NinePatchDrawable mNinePatchDrawable;
	private int mProgress = 0;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.progress_view);
		int drawableId = a.getResourceId(R.styleable.progress_view_progress_drawable,
				R.drawable.web_progress);
		a.recycle();
		mDrawable = context.getResources().getDrawable(drawableId);
		if (mDrawable instanceof NinePatchDrawable) {
			mNinePatchDrawable = (NinePatchDrawable) mDrawable;
		}

	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0. postInvalidate
		// lets this be called from threads other than the UI thread.
		if (progress > 100) {
			progress = 100;
		}
		if (progress < 0) {
			progress = 0;
		}
		mProgress = progress;
		this.postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Values 0 and 1 draw nothing. The right edge starts at the drawable's intrinsic width and
		// spreads over the rest of the view width. Width 500, intrinsic width 20 and progress 50
		// give 50 * 480 / 100 + 20 = 260; progress 100 reaches 500.
		if (mProgress > 1) {
			if (mNinePatchDrawable != null) {
				mNinePatchDrawable
						.setBounds(
								getPaddingLeft(),
								getPaddingTop(),
								mProgress
										* (getWidth() - mNinePatchDrawable
												.getIntrinsicWidth())
										/ 100
										+ mNinePatchDrawable
												.getIntrinsicWidth(),
								mNinePatchDrawable.getIntrinsicHeight());
				mNinePatchDrawable.draw(canvas);
			} else {
				mDrawable.setBounds(
						getPaddingLeft(),
						getPaddingTop(),
						mProgress
								* (getWidth() - mDrawable.getIntrinsicWidth())
								/ 100 + mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				mDrawable.draw(canvas);
			}
		}
	}
}
