/*
 * Asks for the saved gesture pattern before the app continues, and a correct pattern finishes the
 * activity. Failed patterns of three or more cells count toward a limit of five. On the fifth
 * failure the user is logged out, and two seconds later the pad is disabled for a 30-second
 * countdown. Shorter patterns only show a toast and do not count. When no pattern is saved,
 * onResume redirects to the guide screen, and Back moves the task to the background instead of
 * leaving the lock.
 */
package com.zaldalio.gzk.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.lock.view.LockPatternView;
import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.List;

public class UnlockGesturePasswordActivity extends BaseActivity implements View.OnClickListener {
    
    private LockPatternView mLockPatternView;
    private Animation mShakeAnim;
    private ImageView mImageView;
    
    private TextView mHeadTextView;
    /**
     * Counts only failed patterns of at least three cells; reset only when the lockout countdown
     * finishes.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    private CountDownTimer mCountdownTimer = null;
    private Handler mHandler = new Handler();
    
    /**
     * Posted two seconds after a wrong pattern so the wrong display stays visible briefly before
     * clearing.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };
    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            // Cancels a pending clear so a new stroke is not wiped while it is being drawn.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern == null) {
                return;
            }
            if (LockApp.getLockPatternUtils().checkPattern(pattern)) {
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                finish();
            } else {
                
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                if (pattern.size() >= 3) {
                    mFailedPatternAttemptsSinceLastTimeout++;
                    // Example: after the second failure retry is 3 and the header shows it in red;
                    // at the fifth, retry is 0 and logout starts; beyond that retry is negative
                    // and nothing is shown.
                    int retry = 5 - mFailedPatternAttemptsSinceLastTimeout;
                    if (retry >= 0) {
                        if (retry == 0) {
                            ToastUtil.showToast("您已5次输错密码，需要重新登录");
                            startLoginActivity();
                        } else {
                            mHeadTextView.setText("密码错误，还可以再输入" + retry + "次");
                            mHeadTextView.setTextColor(Color.RED);
                            mHeadTextView.startAnimation(mShakeAnim);
                        }
                    }
                } else {
                    ToastUtil.showToast("输入长度不够，请重试");
                }
                
                // At five or more failures the lockout runs instead of the plain clear, and it
                // clears the pattern itself.
                if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
                    mHandler.postDelayed(attemptLockout, 2000);
                } else {
                    mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
                }
            }
            
        }
        
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }
        
        private void patternInProgress() {
        }
    };
    
    private Runnable attemptLockout = new Runnable() {

        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternView.setEnabled(false);
            
            // Ticks every second for about 30 seconds; disabling the view blocks input until
            // onFinish.
            mCountdownTimer = new CountDownTimer(
                    30001, 1000) {
                
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 15000 ms left shows 14 seconds; below 2000 ms the value is at most
                    // 0 and the prompt returns in white.
                    int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
                    if (secondsRemaining > 0) {
                        mHeadTextView.setText(secondsRemaining + " 秒后重试");
                    } else {
                        mHeadTextView.setText("请绘制手势密码");
                        mHeadTextView.setTextColor(Color.WHITE);
                    }
                    
                }
                
                @Override
                public void onFinish() {
                    // Re-enables the pad and resets the count, so another five attempts are
                    // allowed.
                    mLockPatternView.setEnabled(true);
                    mFailedPatternAttemptsSinceLastTimeout = 0;
                }
            }.start();
            
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        
        setContentView(R.layout.gesturepassword_unlock);
        init();
        
    }
    
    private void init() {
        
        mImageView = (ImageView) findViewById(R.id.gesturepwd_unlock_face);
        int uid = GInfo.getInstance().uid;
        AvatarMap.ShortInfo si = AvatarMap.getInstance().getShortInfo(uid);
        // The avatar is loaded only when a URL is known and not "0"; otherwise the layout's image
        // stays.
        if (si != null && si.url != null && !si.url.equals("0")) {
            ALoader.getLoader().loadAvatar(uid,
                    si.url, mImageView);
        }
        
        mLockPatternView = (LockPatternView) this.findViewById(R.id.gesturepwd_unlock_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        
        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
        
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        
        findViewById(R.id.gesturepwd_unlock_forget).setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        // Set before super.onResume so the base class sees the new value during its own resume.
        isShowLock = false;
        super.onResume();
        // Without a saved pattern there is nothing to check, so the user goes to the guide screen
        // instead.
        if (!LockApp.getLockPatternUtils().savedPatternExists()) {
            startActivity(new Intent(this, GuideGesturePasswordActivity.class));
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its ticks do not touch views after the activity is destroyed.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Leaving by Back would skip the lock, so the whole task is sent to the background
        // instead.
        moveTaskToBack(true);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.gesturepwd_unlock_forget:
            startLoginActivity();
            break;
        
        default:
            break;
        }
        
    }
    
    /**
     * Shared by the forget link and the fifth failed attempt.
     */
    public void startLoginActivity(){
        LogoutUtil.logout(this, 1, UnlockGesturePasswordActivity.class.getSimpleName());
    }
}
