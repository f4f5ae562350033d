/*
 * Checks the gesture-lock flow under Robolectric with a logged-in user. draw() turns a list of
 * cell numbers into touch events on a lock view, and the tests then read the prompt text, toasts,
 * stored preferences and started activities. The first test creates a pattern through the guide
 * and create screens and then switches it off and on. The second test sends PasswordActivity
 * through the background, running BackgroundTask's looper in between, and then unlocks, fails five
 * times or uses the forgot link.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.lock.CreateGesturePasswordActivity;
import com.zaldalio.gzk.lock.GuideGesturePasswordActivity;
import com.zaldalio.gzk.lock.LockApp;
import com.zaldalio.gzk.lock.UnlockGesturePasswordActivity;
import com.zaldalio.gzk.lock.view.LockPatternView;
import com.zaldalio.gzk.service.BackgroundTask;
import com.zaldalio.gzk.util.Prefutil;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Gesture lock: set up from Me, switched in PasswordActivity, shown after the background, unlocked or failed. */
public class GestureLockTest extends ServerTestBase {
    /**
     * With cells numbered row * 3 + column, 0, 3, 6 and 7 are (0,0), (1,0), (2,0) and (2,1): down
     * the left column, then one step right.
     */
    private static final int[] L_SHAPE = {0, 3, 6, 7};

    private void logIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Waits for the screen that the login starts, so the session exists before the lock
        // screens are used.
        waitForStarted(login);
    }

    /** Draws the pattern (cells numbered row * 3 + column) with the finger across the view. */
    private static void draw(Activity a, int viewId, int... cells) {
        View v = a.findViewById(viewId);
        // The 3×3 grid is a centred square sized by the view's shorter side. For a 300×300 view,
        // square is 100 and left and top are 0, so cell 7 is touched at (150, 250).
        float square = Math.min(v.getWidth(), v.getHeight()) / 3f;
        float left = (v.getWidth() - 3 * square) / 2f, top = (v.getHeight() - 3 * square) / 2f;
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE over each later cell,
        // and a final UP repeated on the last cell. For {0, 1}, that is DOWN at 0, MOVE at 1, UP
        // at 1.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, left + (c % 3 + .5f) * square, top + (c / 3 + .5f) * square, 0));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Skips started activities of other classes; returns null once the queue is empty.
     */
    private Intent next(Activity a, Class<?> wanted) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !wanted.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    @Test
    public void setUpFromMeDrawingTwiceThenSwitchAndChangeInPasswordScreen() throws Exception {
        // With this flag set, MainActivity shows its tabs, including Me.
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit(); // Main with its tabs, Me among them
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.password_layout).performClick();
        // With no pattern saved yet, the password entry leads to the guide screen.
        Intent guide = next(main, GuideGesturePasswordActivity.class);

        GuideGesturePasswordActivity guideScreen = Robolectric.buildActivity(GuideGesturePasswordActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.gesturepwd_guide_btn).performClick();
        Intent create = next(guideScreen, CreateGesturePasswordActivity.class);
        CreateGesturePasswordActivity createScreen = Robolectric.buildActivity(CreateGesturePasswordActivity.class, create).setup().get();
        draw(createScreen, R.id.gesturepwd_create_lockview, 0, 1); // too short: not taken
        assertTrue(text(createScreen, R.id.gesturepwd_create_text).startsWith("至少连接3个点"));
        draw(createScreen, R.id.gesturepwd_create_lockview, L_SHAPE);
        // A five-cell pattern that does not match the first drawing discards it, and nothing is
        // saved.
        draw(createScreen, R.id.gesturepwd_create_lockview, 0, 3, 6, 7, 8); // differs: starts over
        assertFalse(LockApp.getLockPatternUtils().savedPatternExists());
        draw(createScreen, R.id.gesturepwd_create_lockview, L_SHAPE);
        // Two matching drawings save the pattern and close the create screen.
        draw(createScreen, R.id.gesturepwd_create_lockview, L_SHAPE);
        assertTrue(createScreen.isFinishing());
        // The default 2 is neither 0 nor 1, so reading 1 proves the lock was switched on.
        assertEquals(1, Prefutil.getInt(app, "pref.lock", 2));
        assertTrue(LockApp.getLockPatternUtils().checkPattern(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1))));

        // Now that a pattern is saved, the same entry opens PasswordActivity instead of the guide.
        main.findViewById(R.id.password_layout).performClick();
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, next(main, PasswordActivity.class)).setup().get();
        assertTrue(((CheckBox) password.findViewById(R.id.lock_check)).isChecked());
        password.findViewById(R.id.lock_layout).performClick();
        // Switching the lock off stores 0 and hides the change-pattern option.
        assertEquals(0, Prefutil.getInt(app, "pref.lock", 2));
        assertEquals(View.GONE, password.findViewById(R.id.password_change_layout).getVisibility());
        password.findViewById(R.id.lock_layout).performClick();
        assertEquals(1, Prefutil.getInt(app, "pref.lock", 2));
        // Changing the pattern goes back to the create screen.
        password.findViewById(R.id.password_change_layout).performClick();
        assertEquals(CreateGesturePasswordActivity.class.getName(), waitForStarted(password).getComponent().getClassName());
    }

    /** Leaves the screen and comes back; the lock check runs in between on its own thread. */
    private Intent leaveAndReturn(ActivityController<PasswordActivity> c, boolean throughBackground) throws Exception {
        // Clears earlier starts, so the returned Intent can only come from this leave-and-return.
        shadowOf(c.get()).clearNextStartedActivities();
        setInBackground(throughBackground);
        c.pause().stop();
        // The lock check runs on BackgroundTask's own looper, which is private, so it is reached
        // by reflection and idled here.
        Field looper = BackgroundTask.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(BackgroundTask.getInstance())).idle();
        // Resets the flag before the screen comes back, so later steps run as if in the
        // foreground.
        setInBackground(false);
        c.restart().resume();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void afterTheBackgroundTheRightPatternUnlocksAndTheFifthWrongOneLogsOut() throws Exception {
        logIn();
        LockApp.getLockPatternUtils().saveLockPattern(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1)));
        Prefutil.setInt(app, "pref.lock", 1);
        ActivityController<PasswordActivity> c = Robolectric.buildActivity(PasswordActivity.class).setup();
        // Only a trip through the background brings up the unlock screen.
        assertNull("moving between the app's screens asks for nothing", leaveAndReturn(c, false));
        Intent lock = leaveAndReturn(c, true);
        assertEquals(UnlockGesturePasswordActivity.class.getName(), lock.getComponent().getClassName());

        UnlockGesturePasswordActivity right = Robolectric.buildActivity(UnlockGesturePasswordActivity.class, lock).setup().get();
        draw(right, R.id.gesturepwd_unlock_lockview, L_SHAPE);
        assertTrue(right.isFinishing());

        UnlockGesturePasswordActivity wrong = Robolectric.buildActivity(UnlockGesturePasswordActivity.class, lock).setup().get();
        // Four wrong tries with the right column (2, 5, 8) leave one attempt.
        for (int i = 0; i < 4; i++) draw(wrong, R.id.gesturepwd_unlock_lockview, 2, 5, 8);
        assertEquals("密码错误，还可以再输入1次", text(wrong, R.id.gesturepwd_unlock_text));
        ShadowToast.reset();
        // A two-cell pattern is rejected with a toast and not counted as a wrong try.
        draw(wrong, R.id.gesturepwd_unlock_lockview, 0, 1); // too short: not counted
        assertEquals("输入长度不够，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // The fifth counted wrong try logs out and opens LoginActivity.
        draw(wrong, R.id.gesturepwd_unlock_lockview, 2, 5, 8);
        Intent login = waitForStarted(wrong);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Reading false against the default true shows that auto-login was switched off.
        assertFalse(Prefutil.getBoolean(app, "pref.auto.login.new145", true));

        // Logs in again, since the failed unlock ended the session.
        logIn();
        UnlockGesturePasswordActivity forgot = Robolectric.buildActivity(UnlockGesturePasswordActivity.class, lock).setup().get();
        forgot.findViewById(R.id.gesturepwd_unlock_forget).performClick();
        login = waitForStarted(forgot);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The forgot link opens the login screen and tells it, through the FROM extra, that it
        // came from the unlock screen.
        assertEquals("UnlockGesturePasswordActivity", login.getStringExtra("FROM"));
    }
}
