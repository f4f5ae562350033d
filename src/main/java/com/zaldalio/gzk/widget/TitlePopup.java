/*
 * A dropdown menu window whose rows are rebuilt from the stored ActionItem list each time show
 * runs, so addAction and cleanAction only change the list and take effect on the next show. A tap
 * on a row dismisses the window and then passes that row's item and index to the click listener.
 * The window is focusable and outside-touchable with a transparent background drawable, so a tap
 * outside closes it.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏右上角的弹出菜单，每行一个ActionItem
 */
public class TitlePopup extends PopupWindow {
	private final Context mContext;
	private final LinearLayout mListLayout;
	/**
	 * The order here is the order of the rows and of the positions passed to onItemClick;
	 * addAction skips null, but the same item added twice shows as two rows.
	 */
	private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	public TitlePopup(Context context, int width, int height) {
		mContext = context;
		mListLayout = new LinearLayout(context);
		mListLayout.setOrientation(LinearLayout.VERTICAL);
		mListLayout.setBackgroundColor(Color.parseColor("#ee333333"));
		setContentView(mListLayout);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addAction(ActionItem action) {
		if (action != null) {
			mActionItems.add(action);
		}
	}

	public void cleanAction() {
		mActionItems.clear();
	}

	public void setItemOnClickListener(OnItemOnClickListener listener) {
		mItemOnClickListener = listener;
	}

	/**
	 * The rows are built from the items as they are now, so a title changed after addAction shows
	 * on the next show. The menu drops below the anchor, aligned to its right edge.
	 */
	public void show(View anchor) {
		// Clearing first keeps the rows of an earlier show from piling up under the new ones.
		mListLayout.removeAllViews();
		int padding = dp(12);
		for (int i = 0; i < mActionItems.size(); i++) {
			final ActionItem item = mActionItems.get(i);
			final int position = i;
			TextView row = new TextView(mContext);
			row.setText(item.mTitle);
			row.setTextColor(Color.WHITE);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding + dp(4), padding, padding + dp(8), padding);
			row.setMinWidth(dp(120));
			Drawable drawable = item.mDrawable;
			if (drawable != null) {
				// Compound drawables are drawn only inside explicit bounds, so every icon is
				// forced to a 20dp square whatever its intrinsic size.
				drawable.setBounds(0, 0, dp(20), dp(20));
				row.setCompoundDrawables(drawable, null, null, null);
				row.setCompoundDrawablePadding(dp(8));
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The window is closed before the callback, so a listener that opens another
					// window, or shows this one again, starts from a closed popup.
					dismiss();
					if (mItemOnClickListener != null) {
						mItemOnClickListener.onItemClick(item, position);
					}
				}
			});
			mListLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		mListLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// A width passed to the constructor wins; a WRAP_CONTENT width is negative, so the
		// measured row width is used instead.
		int width = getWidth() > 0 ? getWidth() : mListLayout.getMeasuredWidth();
		// The x offset moves the menu left so its right edge lines up with the anchor's: a 48px
		// anchor and a 360px menu give -312.
		showAsDropDown(anchor, anchor.getWidth() - width, 0);
	}

	private int dp(int value) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 12dp at density 2.625 is 31.5,
		// which becomes 32.
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
