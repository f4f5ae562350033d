/*
 * Reports the soft keyboard appearing or going away by comparing the height a layout pass offers
 * this LinearLayout with the height it had after the previous layout. onMeasure makes the
 * comparison and calls the registered IKeyboardChanged listener through the notify methods.
 * onConfigurationChanged keeps the landscape flag that turns the check off. The listener is
 * optional and may be set at any time.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class KeybordDetectorLinearLayout extends LinearLayout {
	
	/**
	 * Starts false and changes only in onConfigurationChanged, so detection is active until a
	 * landscape configuration arrives.
	 */
	boolean mIsLandscape;
	private IKeyboardChanged mListener;
	
	public KeybordDetectorLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
	}

	public KeybordDetectorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public KeybordDetectorLinearLayout(Context context) {
		super(context);
	}

	public void setKeyboardStateChangedListener(IKeyboardChanged listener) {
		mListener = listener;
	}
	
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        if(!mIsLandscape) {
            // getHeight() is still the size from the last layout. For example, 1200 before and 700
            // offered gives 1200 > 750, so the keyboard counts as shown. 700 before and 1200
            // offered counts as hidden. A shrink of 50 px or less fires nothing.
            if (actualHeight > proposedHeight + 50) {
            	notifyKeyboardShown();
            } else if (actualHeight < proposedHeight){
            	notifyKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void notifyKeyboardHidden() {
		if (mListener != null) {
			mListener.onKeyboardHidden();
		}
		
	}

	private void notifyKeyboardShown() {
		if (mListener != null) {
			mListener.onKeyboardShown();
		}
		
	}

	public static interface IKeyboardChanged {

		public void onKeyboardShown();

		public void onKeyboardHidden();
	}
}
