/*
 * Drives the app's push receiver with broadcasts shaped like the push SDK's message and connection
 * intents, then checks the notification manager, the stored counters and the on-screen status.
 * Each message goes through push, which sends the broadcast to the app's own package and drains
 * the main looper, so the receiver has already run when the test reads notification 10000.
 * Background or foreground comes from setInBackground in the base class. The counters and switches
 * live in preferences, which the tests read and set directly.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.util.Prefutil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.jpush.android.api.JPushInterface;

/** The push SDK's broadcasts as receiver/MyReceiver gets them. */
public class PushTest extends ServerTestBase {

    /**
     * The message becomes the notification text. The extra is a JSON string carrying MSG_ID, and
     * pushing the same MSG_ID twice is expected to be neither shown nor counted.
     */
    private void push(String message, String extra) {
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", message).putExtra("cn.jpush.android.EXTRA", extra));
        // Idling the main looper runs the queued receiver; without it shown() could look before
        // delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing with id 10000 is showing, which the assertNull checks rely on.
     */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
    }

    private void clearShown() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void aMessageInTheBackgroundBecomesANotificationCountedAndShownOnce() throws Exception {
        String name = app.getString(R.string.app_name);
        setInBackground(true);
        push("张三: 开会", "{\"MSG_ID\":5}");
        Notification n = shown();
        assertEquals(name, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("张三: 开会", n.extras.getString(Notification.EXTRA_TEXT));
        // The first message in a quiet period gets all three defaults, and tapping it opens
        // MainActivity.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        push("李四: 收到", "{\"MSG_ID\":6}");
        n = shown();
        assertEquals(name + "(2条新消息)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_LIGHTS, n.defaults); // sound and vibration at most once a minute

        // Cancelling first makes the null check below prove that the repeated MSG_ID was dropped,
        // rather than that the old notification was still up.
        clearShown();
        push("李四: 收到", "{\"MSG_ID\":6}"); // the same message again
        assertNull(shown());
        assertEquals(2, Prefutil.getInt(app, "pref.msg.new", -1)); // and not counted

        // in the foreground nothing is shown and the count starts again
        setInBackground(false);
        push("王五: 好", "{\"MSG_ID\":7}");
        assertNull(shown());
        // Back in the foreground the counter reads 0, not 3: the message is not shown and the
        // count starts again.
        assertEquals(0, Prefutil.getInt(app, "pref.msg.new", -1));
    }

    @Test
    public void theNotificationSettingsAreObeyed() throws Exception {
        setInBackground(true);
        Prefutil.setBoolean(app, "pref.msg.notification", false);
        push("张三: 开会", "{\"MSG_ID\":5}");
        assertNull(shown());

        Prefutil.setBoolean(app, "pref.msg.notification", true);
        Prefutil.setBoolean(app, "pref.msg.sound", false);
        push("张三: 开会", "{\"MSG_ID\":8}");
        // With sound switched off, only vibration and lights remain.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown().defaults);

        // Zeroing the last-ring time takes the next message out of the once-a-minute limit, so
        // sound can come back when it is switched on.
        Prefutil.setLong(app, "pref.msg.time", 0);
        Prefutil.setBoolean(app, "pref.msg.sound", true);
        Prefutil.setBoolean(app, "pref.msg.vibrate", false);
        push("张三: 开会", "{\"MSG_ID\":9}");
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, shown().defaults);
    }

    @Test
    public void connectionChangesStopOrRestartTheNativeConnection() throws Exception {
        MainActivityTest.meta(app, false, "0");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, MainActivityTest.logIn(this, "zhangsan", "123456")).setup();
        // The sessions tab is the ViewPager's fragment at position 0, found by the pager's
        // generated tag.
        View sessions = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        TextView sub = sessions.findViewById(R.id.sub_title);

        app.sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", false));
        // A lost native connection shows the disconnect text in sub_title, and a regained one
        // hides it again.
        waitFor(() -> sub.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.status_disconnect), sub.getText().toString());

        app.sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        waitFor(() -> sub.getVisibility() == View.GONE);
        // Runs the main screen through the end of its lifecycle before the base class clears the
        // app's singletons.
        c.pause().stop().destroy();
    }

    @Test
    public void theAliasIsTheUserAfterLogInAndClearedAtLogOut() throws Exception {
        MainActivityTest.logIn(this, "zhangsan", "123456");
        // After log-in the push alias is this account's user id, and log-out sets it back to the
        // empty string.
        assertEquals("10001", JPushInterface.getAlias());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout_layout).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(settings).getComponent().getClassName());
        assertEquals("", JPushInterface.getAlias());
    }
}
