/*
 * Checks MainActivity after a real login: the tab layout for each build flag, the daily upgrade
 * check, the unread badges and the notice broadcast. The static helpers meta, version and logIn
 * are also used by MyFragmentTest. meta and version rewrite the package info Robolectric reports,
 * so they must run before MainActivity is built for their values to take effect. start() logs in,
 * builds MainActivity through a controller kept in a field so closeMain can tear it down after
 * each test, and drains the screens it started into opened.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.widget.MyCheckBox;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends ServerTestBase {

    /** The manifest's meta-data as a build would carry it. */
    static void meta(App app, boolean track, String clientCid) {
        // This edits the package info held by Robolectric's package manager, so the app reads
        // these values as its own meta-data.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The package may carry no meta-data, so a Bundle is made before the flags are put.
        if (info.metaData == null) info.metaData = new Bundle();
        // With CONTAINS_TRACK true the tests below expect six tabs; with it false they expect
        // five.
        info.metaData.putBoolean("CONTAINS_TRACK", track);
        info.metaData.putString("CLIENT_CID", clientCid);
    }

    /** The installed app's version code. */
    static void version(App app, int code) {
        // A version code of 300 is low enough that the test server offers an upgrade, which the
        // upgrade tests rely on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(code);
    }

    /** Logs in on the login screen and returns the Intent it starts MainActivity with. */
    static Intent logIn(ServerTestBase t, String account, String password) throws Exception {
        LoginActivity login = t.typeAndLogin(account, password);
        return t.waitForStarted(login);
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private List<String> opened;

    private void start(boolean track, String clientCid) throws Exception {
        meta(app, track, clientCid);
        // setup() runs create, start and resume, so MainActivity has already started its first
        // screens when started() drains them.
        controller = Robolectric.buildActivity(MainActivity.class, logIn(this, "zhangsan", "123456")).setup();
        main = controller.get();
        // Draining here means later calls to started() only see screens opened after this point.
        opened = started();
        assertTrue(opened.contains(".TransparentActivity"));
    }

    /** The screens started so far, by short class name (implicit intents by action). */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each Intent it returns, so this loop empties the queue in
        // start order.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            names.add(i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction());
        return names;
    }

    /** Waits for the upgrade dialog among the screens started (the others are dropped). */
    private Intent waitForUpgradeDialog() throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(UpgradeDialogActivity.class.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @After
    public void closeMain() {
        // controller stays null if a test failed before building MainActivity; the teardown goes
        // pause, stop, destroy in that order.
        if (controller != null) controller.pause().stop().destroy(); // clears the app's globals (the page window, lists)
    }

    /** Taps every tab in turn and returns the fragments the pager holds, each with its view. */
    private List<String> openTabs() {
        ViewPager pager = main.findViewById(R.id.pager);
        // Each tap must move the pager to that index and disable the tapped checkbox, so a shown
        // tab cannot be tapped again.
        for (int i = 0; i < main.mCheckBoxs.length; i++) {
            main.mCheckBoxs[i].performClick();
            assertEquals(i, pager.getCurrentItem());
            assertFalse(main.mCheckBoxs[i].isEnabled());
        }
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < main.mCheckBoxs.length; i++) {
            // Once every tab has been shown, each pager fragment must exist and have a view.
            Fragment f = tab(i);
            assertNotNull(f.getView());
            tabs.add(f.getClass().getSimpleName());
        }
        return tabs;
    }

    private Fragment tab(int i) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<index>", so this
        // finds the fragment at index i.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    private int currentTab() {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    private String label(int tabId) {
        return ((MyCheckBox) main.findViewById(tabId)).getTextView().getText().toString();
    }

    @Test
    public void generalCompanyGetsFiveTabsOpeningOnContactsAndTheGuideForAFirstAdminElseApps() throws Exception {
        start(false, "0");
        assertEquals(View.GONE, main.findViewById(R.id.trackLayout).getVisibility());
        assertFalse(main.findViewById(R.id.main_tab0).isShown()); // 5 tabs
        // Without the patrol tab the app opens on index 2, the contacts tab.
        assertEquals(2, currentTab());
        assertTrue(main.mCheckBoxs[2].isChecked());
        assertEquals(List.of("SessionFragment", "TaskFragment", "ContactFragment", "AppFragment", "MyFragment"), openTabs());

        assertTrue(opened.contains(".GuideActivity")); // the admin's first start opens the guide; a touch closes it
        // Robolectric does not run started activities, so the guide is built here; a single
        // ACTION_DOWN at (10, 10) must finish it.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(guide.isFinishing());
        // Once the guide has been seen, a new MainActivity opens on index 3, the apps tab, and
        // does not start the guide again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, currentTab());
        assertFalse(started().contains(".GuideActivity"));
    }

    @Test
    public void patrolModulePutsPatrolFirstWhenAdvancedElseOpensPatrolActivity() throws Exception {
        // is_show_advanced in trackConf chooses between the patrol tab and handing over to
        // PatrolActivity; it is committed before MainActivity is built so the activity reads it.
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit();
        start(true, "0");
        assertEquals(View.VISIBLE, main.findViewById(R.id.trackLayout).getVisibility());
        assertTrue(main.findViewById(R.id.main_tab0).isShown()); // 6 tabs
        // The patrol tab at index 0 moves the contacts tab from index 2 to 3.
        assertEquals(3, currentTab());
        assertEquals(List.of("PatrolFragment", "SessionFragment", "TaskFragment", "ContactFragment", "AppFragment", "MyFragment"), openTabs());

        app.trackConf.edit().putBoolean("is_show_advanced", false).commit();
        // Without advanced mode, MainActivity finishes at once and starts PatrolActivity instead.
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(plain.isFinishing());
        assertTrue(started().contains(".PatrolActivity"));
    }

    @Test
    public void clientVariantHasLinesAndMachineRoomsInsteadOfContactsAndApps() throws Exception {
        // This CLIENT_CID value swaps the labels and fragments of tabs 1, 3 and 4.
        start(false, "200013238");
        assertEquals("通知", label(R.id.main_tab1));
        assertEquals("线路", label(R.id.main_tab3));
        assertEquals("机房", label(R.id.main_tab4));
        assertEquals(List.of("SessionFragment", "TaskFragment", "XianluAppFragment", "JifangAppFragment", "MyFragment"), openTabs());
        View me = tab(4).getView();
        // This variant shows the document settings row, which MyFragmentTest finds GONE for the
        // general company.
        assertEquals(View.VISIBLE, me.findViewById(R.id.doc_settings_layout).getVisibility());
    }

    @Test
    public void upgradeIsCheckedOnceADayUnlessItIsForced() throws Exception {
        // The version is set before MainActivity is built, so the first check already sees an old
        // version.
        version(app, 300);
        meta(app, false, "0");
        controller = Robolectric.buildActivity(MainActivity.class, logIn(this, "zhangsan", "123456")).setup();
        main = controller.get();
        Intent dialog = waitForUpgradeDialog();
        // The server's upgrade is not forced, so the dialog gets force_upgrade 0 and the check
        // time is stored.
        assertEquals(0, ((CheckUpgradeRsp) dialog.getSerializableExtra("CHECK_UPGRADE_RSP")).force_upgrade);
        long checked = Prefutil.getLong(app, "pref.check.upgrade", 0);
        // The stored check time must lie within a minute of now.
        assertTrue(System.currentTimeMillis() - checked < 60_000);

        controller.pause().resume(); // the same day: no check
        // The sleep and the idle give a check, if one were sent, time to come back before the
        // queue is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started().contains(".UpgradeDialogActivity"));
        // Moving the stored time back 25 hours, that is 90,000,000 ms, makes the last check more
        // than a day old.
        Prefutil.setLong(app, "pref.check.upgrade", checked - 25 * 3600_000L);
        controller.pause().resume(); // a day later: checked again
        waitForUpgradeDialog();

        // From now on the server offers version 311 as forced.
        peer("/im/upgrade/set", "versionCode", 311, "versionName", "3.11", "force", true);
        Prefutil.setLong(app, "pref.check.upgrade", checked - 25 * 3600_000L);
        for (int i = 0; i < 2; i++) { // a forced upgrade keeps no check time: every return asks again
            controller.pause().resume();
            assertEquals(1, ((CheckUpgradeRsp) waitForUpgradeDialog().getSerializableExtra("CHECK_UPGRADE_RSP")).force_upgrade);
        }
        // The forced answers left the stored time where it was put, 25 hours back.
        assertEquals(checked - 25 * 3600_000L, Prefutil.getLong(app, "pref.check.upgrade", 0));
    }

    @Test
    public void badgesCountUnreadMessagesAndThePageCounts() throws Exception {
        start(false, "0");
        Button msg = main.findViewById(R.id.msg_number);
        for (int badge : new int[]{R.id.msg_number, R.id.task_number, R.id.app_number, R.id.my_number})
            assertFalse(main.findViewById(badge).isShown()); // no count yet
        // lisi logs in as a second client with os 1; the returned token lets the test send as that
        // user.
        String token = peer("/im/login", "account", "lisi", "md5", "c33367701511b4f6020ec61ded352059", "os", 1).getString("token");
        JSONObject text = new JSONObject().fluentPut("type", 1).fluentPut("message_content", "开会");
        // Two messages to group session 1 from another user must raise the Messages badge to 2.
        for (int i = 0; i < 2; i++)
            peer("/im/send", "token", token, "sid", 1, "msg_type", 1, "msg_content_list", List.of(text));
        waitFor(() -> "2".equals(msg.getText().toString()) && msg.getVisibility() == View.VISIBLE);

        // the page's counts reach the tab named by label or by its string
        BrowserWindow page = BrowserWindow.getInstance();
        Button task = main.findViewById(R.id.task_number), apps = main.findViewById(R.id.app_number), my = main.findViewById(R.id.my_number);
        // Tabs are matched by their label ("事项") or by the app_name string. 120 shows as "99+", -1
        // gives a visible badge with no number, and an unknown tab name changes no badge.
        page.setTabUnreadCount("{\"tabName\":\"事项\",\"unreadCount\":5}");
        page.setTabUnreadCount("{\"tabName\":\"" + app.getString(R.string.app_name) + "\",\"unreadCount\":120}");
        page.setTabUnreadCount("{\"tabName\":\"我\",\"unreadCount\":-1}");
        page.setTabUnreadCount("{\"tabName\":\"别的\",\"unreadCount\":7}");
        // The badge updates run once the main looper is idled, so the checks come after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", task.getText().toString());
        assertEquals("99+", apps.getText().toString());
        assertEquals(View.VISIBLE, my.getVisibility());
        assertEquals("", my.getText().toString());
        // A count of 0 hides the badge again.
        page.setTabUnreadCount("{\"tabName\":\"事项\",\"unreadCount\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, task.getVisibility());
    }

    @Test
    public void aNoticeBroadcastOpensTheNoticeInThePageAndBackGoesHome() throws Exception {
        start(false, "0");
        // The action is MainActivity's class name, and the CONTENT JSON is handed to the page's
        // openNotice function.
        main.sendBroadcast(new Intent("com.zaldalio.gzk.MainActivity").putExtra("CONTENT", "{\"id\":7}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.fromChatActivity);
        // The page's WebView is a private field, so reflection reads it to get the last URL it
        // loaded.
        WebView web = ReflectionHelpers.getField(BrowserWindow.getInstance(), "webview");
        assertEquals("javascript:openNotice({\"id\":7})", shadowOf(web).getLastLoadedUrl());

        // After a notice, back sends the user to the home screen instead of finishing
        // MainActivity.
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
