/*
 * Stores the screen's pixel width, height and density in static fields, set by initDensity, so
 * other code can read the screen size and convert dp to pixels.
 */
package android.apps;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ImageApp {

    public static Context gContext;
    public static int Width;

    public static int Height;

    private static float mDensity = 1.5f;

    public static void initDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Width = dm.widthPixels;
        Height = dm.heightPixels;
        mDensity = dm.density;
        gContext = context;
    }

    public static int dpTpPx(double dpVale) {
        // The result is truncated toward zero: 3.3 dp at density 1.5 gives 4.95, so 4 px.
        return (int) (dpVale * mDensity);
    }
}
