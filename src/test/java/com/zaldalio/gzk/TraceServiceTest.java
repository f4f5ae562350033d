/*
 * Drives the background track service as the patrol tab starts it, firing its timer task by hand
 * so each minute of tracking is two direct `tick` calls rather than real waiting. Shared static
 * state on the service and `App` (timers, the last-checked day, recent fixes, the field-work flag)
 * carries from one test to the next, so `stop` resets it after each test. The end-to-end tests
 * follow screens and services through the started-intent queues; `stays` and `remindsAt` call
 * private checks by reflection on a freshly created service.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.NativeTrack;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.patrol.PatrolTestBase;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.widget.PatrolTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The background track service (TraceServiceImpl) as the patrol tab starts it; its minute tick is run by hand. */
public class TraceServiceTest extends PatrolTestBase {
    private static final TimeZone ZONE = TimeZone.getDefault();
    private ActivityController<MainActivity> main;
    private TraceServiceImpl service;

    /**
     * Takes the next queued service start, which the patrol tab must have made, and builds the
     * service from that very intent: create, then one start command with flags 0 and start id 1.
     */
    private ServiceController<TraceServiceImpl> startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TraceServiceImpl.class.getName(), started.getComponent().getClassName());
        // Start id 1 is used here so that a later call with id 2 shows a second start by the
        // system.
        ServiceController<TraceServiceImpl> c = Robolectric.buildService(TraceServiceImpl.class, started).create().startCommand(0, 1);
        service = c.get();
        pass(1);
        return c;
    }

    /** One 30-second tick of the service's timer; every second one is its minute tick. */
    private void tick() {
        ((TimerTask) ReflectionHelpers.getField(service, "task")).run();
        pass(1);
    }

    /** The screens started since the last look: the one of the given class, if any. */
    private Intent started(Class<?> screen) {
        // Drains the whole started-activity queue and keeps the last match, so a later call sees
        // only screens started after this one.
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found = next;
        return found;
    }

    @After
    public void stop() {
        // `remindsAt` replaces the default zone with a fake one; restoring it here keeps later
        // tests on the real clock.
        TimeZone.setDefault(ZONE);
        // Closing the main screen first, then clearing the static flag, timers and fix list, stops
        // one test's service state from carrying into the next.
        if (main != null) main.pause().stop().destroy();
        PatrolFragment.isWaiqin = false;
        TraceServiceImpl.stopService();
        App.recentLatLangList.clear();
    }

    @Test
    public void thePatrolTabStartsItAndItNotifiesRestartsTheTraceHasPointsUploadedAndStopsAtLogout() throws Exception {
        main = WaiqinTest.openPatrolTab(this, app);
        ServiceController<TraceServiceImpl> c = startService();
        // Starting the service also starts gathering points.
        assertTrue(app.isGatherStarted);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(TraceServiceImpl.TrackNoticeID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // the screen goes off: the wake lock keeps the track going
        pass(1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pass(1);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The trace is stopped behind the service's back; after two ticks (one minute) it must
        // have restarted it.
        app.mTraceClient.stopTrace(app.mTrace, TraceServiceImpl.traceListener);
        pass(1);
        assertFalse(app.isTraceStarted);
        tick();
        tick();
        assertTrue(app.isTraceStarted);

        WebView page = ReflectionHelpers.getField(BrowserWindow.getInstance(), "webview");
        // Points leave through the page in the browser window: the service loads a javascript: URL
        // whose argument is the JSON upload.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:uploadTrack("));
        // Strips the call prefix and the closing parenthesis to leave the JSON object.
        JSONObject upload = new JSONObject(url.substring("javascript:uploadTrack(".length(), url.length() - 1));
        // 10003 is the logged-in user, the same one the plan rows in `fromTenToEight...` are saved
        // for.
        assertEquals(10003, upload.getInt("user_id"));
        String[] points = upload.getString("track").split(";"), point = points[points.length - 1].split(","); // time,lng,lat,radius
        // START holds latitude then longitude, while a track point lists longitude before
        // latitude, hence the crossed indexes.
        assertEquals(START[1], Double.parseDouble(point[1]), 1e-6);
        assertEquals(START[0], Double.parseDouble(point[2]), 1e-6);
        long last = TraceServiceImpl.nativeTrackList.get(TraceServiceImpl.nativeTrackList.size() - 1).time;
        // Reporting success up to one millisecond before the newest point drops every older point,
        // so only points at or after that time remain.
        BrowserWindow.getInstance().setUploadTrackSuccessTime("{\"successTime\":" + (last - 1) + "}");
        for (NativeTrack t : TraceServiceImpl.nativeTrackList) assertTrue(t.time >= last - 1);
        tick();
        tick(); // the next minute's upload saves the track cache: it reads back
        List<NativeTrack> cached = (List<NativeTrack>) CacheUtil.readCache(app, CacheUtil.TYPE_NATIVE_TRACK, CacheUtil.TYPE_NATIVE_TRACK_NAME);
        assertEquals(TraceServiceImpl.nativeTrackList.get(0).time, cached.get(0).time);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout_layout).performClick();
        // Logging out ends the trace, removes the ongoing notification and clears both static
        // timers.
        waitFor(() -> !app.isTraceStarted);
        assertNull(shadowOf(nm).getNotification(TraceServiceImpl.TrackNoticeID));
        assertNull(ReflectionHelpers.getStaticField(TraceServiceImpl.class, "timer"));
        assertNull(ReflectionHelpers.getStaticField(TraceServiceImpl.class, "trackTimer"));
        c.startCommand(0, 2); // the keep-alive library starts it again: it stops
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPatrolStartsFieldWorkAndWithItsScreenClosedThePhotoPointIsReminded() throws Exception {
        plan();
        main = WaiqinTest.openPatrolTab(this, app);
        ListView list = ((PullToRefreshListView) WaiqinTest.patrolTab(main).getView().findViewById(R.id.my_list)).getAdapterView();
        // Measuring and laying the list out at a large height makes it create its rows, so `shown`
        // can find the task views in them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        startService();
        shown(list, PatrolTask.class).get(0).findViewById(R.id.startPatrol).performClick();
        // The start screen is built from the intent the patrol tab's click queued.
        ActivityController<StartPatrolActivity> patrol = Robolectric.buildActivity(StartPatrolActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // A status of 1 marks the patrol as running; starting it turns field work on and saves one
        // row.
        waitFor(() -> app.curXunxianStatus == 1);
        assertTrue(PatrolFragment.isWaiqin);
        assertEquals(1, rows("waiqin").size());

        // Pausing and stopping the patrol screen leaves only the service to notice the photo
        // point.
        patrol.pause().stop();
        at(39.91502, 116.41772); // 东方广场, the photo point of 长安街段
        tick();
        tick();
        Intent tip = started(TipsDialogActivity.class);
        assertEquals("已到达拍照点附近，请注意拍照", tip.getStringExtra("content"));
    }

    @Test
    public void halfAnHourInPlaceDuringFieldWorkOpensTheStayReportWhichSavesReasonPhotoAndVideo() throws Exception {
        // The phone stays at the station for the whole test, so every fix the service takes is in
        // the same place.
        at(WaiqinTest.STATION[0], WaiqinTest.STATION[1]);
        main = WaiqinTest.openPatrolTab(this, app);
        WaiqinTest.patrolTab(main).getView().findViewById(R.id.my_list).findViewById(R.id.waiqinBtn).performClick();
        waitFor(() -> PatrolFragment.isWaiqin);
        startService();
        Intent stay = null;
        // Ticks are 30 seconds, so 62 of them cover 31 minutes, enough for the 30 fixes and the
        // check that follows.
        for (int i = 0; i < 62 && stay == null; i++) { // 30 one-minute fixes, then the check
            tick();
            stay = started(StayReasonActivity.class);
        }
        // The stay alarm vibrates in a fixed pattern of pauses and pulses, in milliseconds.
        assertArrayEquals(new long[]{800, 1000, 800, 1000}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        StayReasonActivity form = Robolectric.buildActivity(StayReasonActivity.class, stay).setup().get();
        // The stay report can't be dismissed with Back; it stays open until it is sent.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        // Sending with no reason is refused with a toast, and the form stays open.
        form.findViewById(R.id.upload).performClick();
        assertEquals("请输入停留原因", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.reason)).setText("等待客户开门");
        form.findViewById(R.id.take_photo).performClick();
        takePhoto(form);
        form.findViewById(R.id.videoImg).performClick();
        Intent recorder = shadowOf(form).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder's result points at this file, so the form has a real path to attach.
        File video = new File(app.getFilesDir(), "stay.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(form).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("url", video.getPath()));
        form.findViewById(R.id.upload).performClick();
        waitFor(form::isFinishing);
        // Sending saves the stay row with its reason and position, plus one photo and one video
        // row tied to it by its id.
        JSONObject row = rows("tingliudian").get(0);
        assertEquals("等待客户开门", row.getString("yuanyin"));
        assertEquals(WaiqinTest.STATION[0], row.getDouble("latitude"), 1e-6);
        int id = row.getInt("id");
        assertEquals(1, rows("tingliudianzhaopianfujian", "tingliudian_id", id).size());
        assertEquals(1, rows("tingliudianshipinfujian", "tingliudian_id", id).size());
        assertEquals("stay.mp4", rows("tingliudianshipinfujian", "tingliudian_id", id).get(0).getString("file_name"));
    }

    /** The service as created, its stay check run against the recent fixes: 30 of them, n within 50 m. */
    private boolean stays(int near, double nearM, double farM, double halfHourAgoM) {
        // A freshly created service is used, not started, so only the stay check runs and no timer
        // interferes.
        service = Robolectric.buildService(TraceServiceImpl.class).create().get();
        CurrentLocation.latitude = WaiqinTest.STATION[0];
        CurrentLocation.longitude = WaiqinTest.STATION[1];
        App.recentLatLangList.clear();
        // The first `near` fixes are `nearM` north of the station, the rest `farM`; for example,
        // 16 at 45 m and 14 at 60 m.
        for (int i = 0; i < 30; i++) App.recentLatLangList.add(north(i < near ? nearM : farM));
        App.halfHourBeforeLatLang = north(halfHourAgoM);
        ReflectionHelpers.callInstanceMethod(service, "JudgeStayInPlace");
        return started(StayReasonActivity.class) != null;
    }

    /**
     * About 111320 metres per degree of latitude turns a northward distance into a latitude
     * offset; the longitude stays the same.
     */
    private static LatLng north(double metres) {
        return new LatLng(WaiqinTest.STATION[0] + metres / 111320.0, WaiqinTest.STATION[1]);
    }

    @Test
    public void theStayRuleNeedsSixteenOfThirtyFixesWithin50mAndTheFixHalfAnHourAgoWithinToo() {
        // 16 fixes within 50 m pass and 15 don't; all 30 at 55 m fail, and so does a fix half an
        // hour ago at 55 m, even when every recent fix is 10 m away.
        assertTrue(stays(16, 45, 60, 10));
        assertFalse(stays(15, 45, 60, 10));
        assertFalse(stays(30, 55, 60, 10));
        assertFalse(stays(30, 10, 10, 55));
    }

    /** Runs the service's daily plan check with the phone's clock at hh:mm today. */
    private boolean remindsAt(int hour, int minute) throws Exception {
        // Builds a fixed-offset zone in which the current instant reads hh:mm.
        long now = System.currentTimeMillis(), day = 24 * 3600_000L;
        // With now % day as the milliseconds since UTC midnight, the offset is shifted into the
        // range of half a day either side. For example, 7:50 is 28,200,000 ms; at 10:00 UTC
        // (36,000,000) that gives -7,800,000, so minus 2 h 10 min.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L - now % day + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "phone"));
        Object checked = ReflectionHelpers.getStaticField(TraceServiceImpl.class, "lastRefreshXunxianDay");
        ReflectionHelpers.callInstanceMethod(service, "refreshXunxianData");
        // Waits for the static last-checked day to change, running queued main-thread work between
        // polls, and gives up after 50 rounds of 20 ms.
        for (int i = 0; i < 50 && checked.equals(ReflectionHelpers.getStaticField(TraceServiceImpl.class, "lastRefreshXunxianDay")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        pass(1);
        return started(TrackRemindActivity.class) != null;
    }

    @Test
    public void fromTenToEightOnceADayTodaysPlansAreReminded() throws Exception {
        service = Robolectric.buildService(TraceServiceImpl.class).create().get();
        // -1 clears the last-checked day so the daily check runs again.
        ReflectionHelpers.setStaticField(TraceServiceImpl.class, "lastRefreshXunxianDay", -1);
        assertFalse(remindsAt(7, 50)); // no plan today
        // Cleared again because the check with no plan may already have marked today.
        ReflectionHelpers.setStaticField(TraceServiceImpl.class, "lastRefreshXunxianDay", -1);
        save("xunxianjihua", 0, "riqi", TimeUtil.getTodayFormat(), "duanluo_id", 1, "xunshirenyuan", "10003");
        // Neither 7:49 nor 8:00 is inside the window, and the later 7:50 reminder shows those
        // calls left the day unmarked.
        assertFalse(remindsAt(7, 49));
        assertFalse(remindsAt(8, 0));
        assertTrue(remindsAt(7, 50));
        assertFalse(remindsAt(7, 59)); // once a day
        ReflectionHelpers.setStaticField(TraceServiceImpl.class, "lastRefreshXunxianDay", -1);
        assertTrue(remindsAt(7, 59));
    }
}
