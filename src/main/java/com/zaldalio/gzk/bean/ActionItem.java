/*
 * Holds one shortcut entry: a title plus either a click string or a drawable. The title and
 * drawable can be given directly or looked up from Android resource ids through the given Context.
 */
package com.zaldalio.gzk.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 快捷方式bean
 */
public class ActionItem {
	public String mTitle, mOnMenuclick;
	public Drawable mDrawable;

	/**
	 * Leaves mDrawable null, so entries built this way have no icon.
	 */
	public ActionItem(String title, String onMenuclick) {
		this.mTitle = title;
		this.mOnMenuclick = onMenuclick;
	}

	/**
	 * Leaves mOnMenuclick null; only the title-and-string constructor sets it.
	 */
	public ActionItem(Drawable drawable, String title) {
		this.mDrawable = drawable;
		this.mTitle = title;
	}

	public ActionItem(Context context, int titleId, int drawableId) {
		this.mTitle = (String) context.getResources().getText(titleId);
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}

	public ActionItem(Context context, String title, int drawableId) {
		this.mTitle = title;
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}

}
