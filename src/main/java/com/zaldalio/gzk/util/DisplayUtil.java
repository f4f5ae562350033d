/*
 * Holds the screen size and density, which initDensity fills from the default display, and
 * converts dp to pixels with that density.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {
	public static int mWidth;
	public static int mHeight;
	private static float mDensity = 1.5f;
	
	public static int THUM_WIDTH = 400;
	public static int THUM_HEIGHT = 400;
	
	public static void initDensity(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}
	
	/**
	 * Truncates toward zero: at density 1.5, 10.5 dp gives 15.75, returned as 15. Before
	 * initDensity runs, the 1.5 default applies.
	 */
	public static int dpTpPx(double dp) {
		return (int)(mDensity * dp);
	}
}
