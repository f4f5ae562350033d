/*
 * Takes the gesture from LockPatternView through a listener that moves through two steps held in
 * mChosenPattern. The first long-enough drawing is stored, and the second is either saved or
 * rejected. An error switches the view to Wrong mode and posts a delayed clear on the view.
 * Starting or clearing a new drawing removes that pending clear, so it cannot wipe a drawing in
 * progress.
 */
package com.zaldalio.gzk.lock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.lock.view.LockPatternView;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the gesture password: the pattern is drawn twice, the same both times, then saved and the
 * lock switched on ("pref.lock" = 1).
 */
public class CreateGesturePasswordActivity extends BaseActivity implements View.OnClickListener {

    /** The unlock screen does not count shorter patterns as attempts, so none shorter is saved. */
    private static final int MIN_PATTERN_SIZE = 3;

    private LockPatternView mLockPatternView;
    private TextView mHeadTextView;
    /** The first drawing, null until it is accepted. */
    private List<LockPatternView.Cell> mChosenPattern;

    /**
     * Posted on the view by showError and removed by onPatternStart and onPatternCleared, so it
     * only clears a pattern the user has left showing.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // The view passes a copy of its pattern list, so the null check only guards against a
            // missing list.
            if (pattern == null) {
                return;
            }
            // A too-short drawing leaves mChosenPattern alone. If a 4-cell first drawing was
            // accepted and the second has only 2 cells, the user is asked to redraw and the first
            // drawing is kept.
            if (pattern.size() < MIN_PATTERN_SIZE) {
                showError("至少连接" + MIN_PATTERN_SIZE + "个点，请重新绘制");
            } else if (mChosenPattern == null) {
                // Kept as a separate list, so later changes to the passed list do not reach it.
                mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
                setHeadText("请再次绘制手势密码", Color.WHITE);
                // clearPattern also puts the display mode back to Correct before the second
                // drawing.
                mLockPatternView.clearPattern();
            } else if (mChosenPattern.equals(pattern)) {
                // The pattern is saved before the lock flag is set and the screen closes.
                LockApp.getLockPatternUtils().saveLockPattern(pattern);
                Prefutil.setInt(CreateGesturePasswordActivity.this, "pref.lock", 1);
                ToastUtil.showToast("手势密码设置成功");
                finish();
            } else {
                // A second drawing that differs starts the setting over.
                mChosenPattern = null;
                showError("与上次绘制不一致，请重新绘制");
            }
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_create);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.set_gestures));
        findViewById(R.id.back).setOnClickListener(this);
        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        // Lets the view vibrate on each dot it hits.
        mLockPatternView.setTactileFeedbackEnabled(true);
    }

    /**
     * Shows the drawing in red with a red message, then clears it after 2000 ms unless the user
     * starts again first.
     */
    private void showError(String text) {
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        setHeadText(text, Color.RED);
        mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
    }

    private void setHeadText(String text, int color) {
        mHeadTextView.setText(text);
        mHeadTextView.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
