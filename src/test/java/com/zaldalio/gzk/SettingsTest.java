/*
 * Checks the settings screen's switches against the stored preferences, and the live effects of
 * call mode. A logged-in main screen stays open so that the sessions tab's call-mode mark can be
 * watched. One test flips each switch, then opens a second settings screen to confirm the stored
 * values are read back. The other checks that the printer and assistant rows start their screens.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;

import com.zaldalio.gzk.util.Prefutil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends ServerTestBase {

    private static boolean checked(SettingActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    @Test
    public void switchesFlipWhatIsStoredAndCallModeTakesEffect() throws Exception {
        MainActivityTest.meta(app, false, "0");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivityTest.logIn(this, "zhangsan", "123456")).setup();
        View sessions = main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each pair holds the row that is clicked and the checkbox that is read; keys holds the
        // preference for the same index.
        int[][] rows = {{R.id.msg_layout, R.id.msg_check}, {R.id.voice_layout, R.id.voice_check}, {R.id.vibration_layout, R.id.vibration_check}};
        String[] keys = {"pref.msg.notification", "pref.msg.sound", "pref.msg.vibrate"};
        for (int i = 0; i < rows.length; i++) {
            // Every switch starts on. One click turns off both the checkbox and the stored value,
            // and the getBoolean default of true means a key that was never written would fail the
            // check.
            assertTrue(checked(s, rows[i][1]));
            s.findViewById(rows[i][0]).performClick();
            assertFalse(checked(s, rows[i][1]));
            assertFalse(Prefutil.getBoolean(app, keys[i], true));
        }

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(checked(s, R.id.call_mode_check));
        assertEquals(View.GONE, sessions.findViewById(R.id.title_image).getVisibility());
        // Turning call mode on stores the flag, puts the AudioManager in MODE_IN_CALL and shows
        // the mark on the sessions tab. The click at the end restores MODE_NORMAL and hides the
        // mark.
        s.findViewById(R.id.call_mode_layout).performClick();
        assertTrue(Prefutil.getBoolean(app, "pref.msg.call.mode", false));
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(View.VISIBLE, sessions.findViewById(R.id.title_image).getVisibility()); // the sessions' call-mode mark

        // A fresh settings screen shows the three notification switches off and call mode on, as
        // they were stored above.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(checked(again, R.id.msg_check) || checked(again, R.id.voice_check) || checked(again, R.id.vibration_check));
        assertTrue(checked(again, R.id.call_mode_check));
        again.findViewById(R.id.call_mode_layout).performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(View.GONE, sessions.findViewById(R.id.title_image).getVisibility());
        // Ends the main screen before the base class tears the app down.
        main.pause().stop().destroy();
    }

    @Test
    public void printerAndAssistantRowsOpenTheirScreens() throws Exception {
        MainActivityTest.logIn(this, "zhangsan", "123456");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.print_layout).performClick();
        assertEquals(PrinterActivity.class.getName(), waitForStarted(s).getComponent().getClassName());
        s.findViewById(R.id.assistant_layout).performClick();
        assertEquals(AssistantActivity.class.getName(), waitForStarted(s).getComponent().getClassName());
    }
}
