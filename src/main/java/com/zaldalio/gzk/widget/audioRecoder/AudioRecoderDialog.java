/*
 * A non-focusable popup showing a level bar and an mm:ss label, which the caller updates through
 * setLevel and setTime while recording goes on. Showing resets both to zero and sets the host
 * window's alpha to the value given to setShowAlpha; dismiss puts it back to 1. The alpha changes
 * only when the context is an Activity; with any other context the window is left as it is.
 */
package com.zaldalio.gzk.widget.audioRecoder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The popup shown while recording: the loudness as a bar and the time recorded. While it shows, the
 * activity's window takes the alpha given to setShowAlpha.
 */
public class AudioRecoderDialog extends PopupWindow {
    /** Loudness at which the bar is full, in dB. */
    private static final int MAX_LEVEL = 90;

    private final Context mContext;
    private final ProgressBar mLevelBar;
    private final TextView mTimeText;
    /**
     * At the default of 1 showing changes nothing; showAtLocation reads this, so setShowAlpha must
     * come before it to take effect.
     */
    private float mShowAlpha = 1.0f;

    public AudioRecoderDialog(Context context) {
        super(context);
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC333333);
        bg.setCornerRadius(8 * density);
        content.setBackground(bg);

        mLevelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mLevelBar.setMax(MAX_LEVEL);
        content.addView(mLevelBar, new LinearLayout.LayoutParams((int) (120 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTimeText = new TextView(context);
        mTimeText.setTextColor(Color.WHITE);
        mTimeText.setGravity(Gravity.CENTER);
        mTimeText.setText(formatTime(0));
        content.addView(mTimeText);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        // Not taking focus leaves key and touch input with the activity underneath while the popup
        // shows.
        setFocusable(false);
        setOutsideTouchable(false);
    }

    public void setShowAlpha(float alpha) {
        mShowAlpha = alpha;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The reset keeps a reused dialog from opening with the previous recording's level and
        // time.
        setLevel(0);
        setTime(0);
        setWindowAlpha(mShowAlpha);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        // Every dismissal, including ones PopupWindow starts itself, goes through this override,
        // so the activity's window is never left dimmed.
        setWindowAlpha(1.0f);
        super.dismiss();
    }

    public void setLevel(int level) {
        // Clamped to the bar's range: a 95 dB reading shows as a full bar of 90, a negative one as
        // empty.
        mLevelBar.setProgress(Math.max(0, Math.min(level, MAX_LEVEL)));
    }

    public void setTime(long time) {
        mTimeText.setText(formatTime(time));
    }

    private static String formatTime(long ms) {
        // Integer division drops the milliseconds: 125400 ms is 125 s, shown as "02:05"; minutes
        // keep counting past 59, so an hour shows as "60:00".
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void setWindowAlpha(float alpha) {
        if (mContext instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
            // The attributes are changed and then set back on the window, since the alpha takes
            // effect only through setAttributes.
            lp.alpha = alpha;
            ((Activity) mContext).getWindow().setAttributes(lp);
        }
    }
}
