/*
 * Drives field work on the patrol tab from start to finish. Each test places the device with at(),
 * opens the main screen through openPatrolTab, and starts and stops field work from the list
 * header button or from the web page's BrowserWindow calls. It then checks the stored waiqin rows
 * and the header texts. The static PatrolFragment.isWaiqin flag is the state every step waits on,
 * so closeMain resets it. Records are read through records(), which opens WaiqinRecordActivity
 * from the page, and drawn tracks through track(), which looks for a polyline on a Baidu map.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.patrol.PatrolTestBase;
import com.zaldalio.gzk.service.TraceServiceImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Field work (waiqin) of wangwu, whose stations are 建国门站 and 北京站机房. */
public class WaiqinTest extends PatrolTestBase {
    /** 建国门站. */
    static final double[] STATION = {39.91352, 116.43006};
    /**
     * Screen that each test opens and closeMain tears down; it stays null until a test opens it.
     */
    private ActivityController<MainActivity> main;

    /** The main screen of a build with the patrol module (advanced on), on its patrol tab once the list has loaded. */
    static ActivityController<MainActivity> openPatrolTab(PatrolTestBase t, App app) throws Exception {
        // Flags are written into the app's own package info so the built app reads CONTAINS_TRACK
        // as set when MainActivity starts.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // A package info can have no meta-data Bundle yet, and putting values into a null one
        // would throw.
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putBoolean("CONTAINS_TRACK", true);
        info.metaData.putString("CLIENT_CID", "0");
        // commit writes synchronously, so the setting is stored before the activity is built on
        // the next line.
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking the first tab box moves the pager to position 0, the page that patrolTab reads.
        main.get().mCheckBoxs[0].performClick();
        PullToRefreshListView list = patrolTab(main).getView().findViewById(R.id.my_list);
        // Waits until the field-work button's container shows and the pull-to-refresh list has
        // finished loading, so the clicks that follow reach a ready header.
        t.waitFor(() -> ((View) list.findViewById(R.id.waiqinBtn).getParent()).getVisibility() == View.VISIBLE && !list.isRefreshing());
        return main;
    }

    static PatrolFragment patrolTab(ActivityController<MainActivity> main) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page at position 0 without holding the adapter.
        return (PatrolFragment) main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private View header(int id) {
        // Header views are searched inside the patrol list, so they are found only while the
        // patrol fragment has a view.
        return patrolTab(main).getView().findViewById(R.id.my_list).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) header(id)).getText().toString();
    }

    @After
    public void closeMain() {
        // The static flag and the trace service outlive the activity; resetting them keeps one
        // test's field work from leaking into the next.
        if (main != null) main.pause().stop().destroy();
        PatrolFragment.isWaiqin = false;
        TraceServiceImpl.stopService();
    }

    @Test
    public void nearMyStationFieldWorkStartsAndStopsAtOnceFromTheHeaderAndThePageAndTheHeaderCountsItsTime() throws Exception {
        // At the station itself the distance is zero, so starting needs neither a remark nor a
        // photo.
        at(STATION[0], STATION[1]);
        main = openPatrolTab(this, app);
        header(R.id.waiqinBtn).performClick();
        waitFor(() -> PatrolFragment.isWaiqin);
        JSONObject row = rows("waiqin").get(0);
        assertTrue(row.getBoolean("is_begin_match"));
        assertEquals(TODAY, row.getString("date"));
        assertEquals(STATION[0], row.getDouble("begin_latitude"), 1e-6);
        assertEquals("结束外勤", text(R.id.waiqinBtn));
        assertEquals(View.VISIBLE, header(R.id.waiqinTrace).getVisibility());
        // A timer text between 00:00:01 and 00:00:09 shows that the header clock has started
        // counting, without waiting ten seconds.
        waitFor(() -> text(R.id.waiqinTime).matches("00:00:0[1-9]"));

        BrowserWindow page = BrowserWindow.getInstance(); // the page's jsObj
        page.kaishiwaiqin();
        // Starting again from the page while field work runs only shows a toast.
        assertEquals("当前正在外勤中..", ShadowToast.getTextOfLatestToast());
        page.jieshuwaiqin();
        waitFor(() -> !PatrolFragment.isWaiqin);
        row = rows("waiqin").get(0);
        // A non-empty end_time shows that the stop updated the same first row.
        assertFalse(row.getString("end_time").isEmpty());
        assertTrue(row.getBoolean("is_end_match"));
        assertEquals("开始外勤", text(R.id.waiqinBtn));
        assertEquals(View.GONE, header(R.id.waiqinTime).getVisibility());

        page.kaishiwaiqin(); // asks for a remark first
        // The remark prompt appears here although the position is still the station; once it is
        // confirmed, a second row with id 2 holds the remark.
        waitFor(() -> "请填写备注".equals(dialogText()));
        confirmEditDialog("客户机房巡检");
        waitFor(() -> PatrolFragment.isWaiqin);
        assertEquals("客户机房巡检", rows("waiqin", "id", 2).get(0).getString("begin_desc"));
    }

    @Test
    public void awayFromMyStationsBeyondPoint2KmStartAndStopNeedARemarkAndAPhoto() throws Exception {
        // 0.0017° of latitude is about 111 km × 0.0017 ≈ 189 m, under the 200 m limit the test
        // name gives, so the first start and stop need no dialog.
        at(STATION[0] + 0.0017, STATION[1]); // 189 m north of 建国门站: at once
        main = openPatrolTab(this, app);
        header(R.id.waiqinBtn).performClick();
        waitFor(() -> PatrolFragment.isWaiqin);
        header(R.id.waiqinBtn).performClick();
        waitFor(() -> !PatrolFragment.isWaiqin);

        // Each pass must raise the off-site dialog and refuse an empty remark: 0.0019° ≈ 211 m is
        // past the limit, and the second point is another station.
        for (double[] p : new double[][]{{STATION[0] + 0.0019, STATION[1]}, START}) { // 211 m away; 王府井站, not mine
            at(p[0], p[1]);
            header(R.id.waiqinBtn).performClick();
            waitFor(() -> "不在指定位置开始外勤，要继续开始外勤请先填写备注并拍照上传".equals(dialogText()));
            confirmEditDialog("");
            assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());
        }
        // Only the first record exists after both refusals, so an empty remark stores nothing.
        assertEquals(1, rows("waiqin").size());
        // The dialog from the last loop pass is still open; this confirms it, and the start
        // completes only once a photo is taken.
        confirmEditDialog("抢修点在站外");
        takePhoto(main.get());
        waitFor(() -> PatrolFragment.isWaiqin);
        JSONObject row = rows("waiqin", "id", 2).get(0);
        assertFalse(row.getBoolean("is_begin_match"));
        assertEquals("抢修点在站外", row.getString("begin_desc"));
        // optString gives an empty string instead of throwing if the photo content is missing, so
        // the assertion fails cleanly.
        assertFalse(row.optString("begin_file_content").isEmpty());

        header(R.id.waiqinBtn).performClick();
        waitFor(() -> "不在指定位置结束外勤，要继续结束外勤请先填写备注并拍照上传".equals(dialogText()));
        confirmEditDialog("抢修完毕");
        takePhoto(main.get());
        waitFor(() -> !PatrolFragment.isWaiqin);
        row = rows("waiqin", "id", 2).get(0);
        assertFalse(row.getBoolean("is_end_match"));
        assertEquals("抢修完毕", row.getString("end_desc"));
        assertFalse(row.optString("end_file_content").isEmpty());
        ListView list = records(); // both records start in the same second: find the second one by its remark
        View shown = null;
        // Scans the laid-out rows for the one whose start remark matches, because ordering by
        // start time cannot tell the two apart.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tip = list.getChildAt(i).findViewById(R.id.beginTip);
            if (tip != null && "抢修点在站外".equals(tip.getText().toString())) shown = list.getChildAt(i);
        }
        // This record ended off-site, so its end shows as not matching.
        assertEquals("不匹配", ((TextView) shown.findViewById(R.id.isEndMatch)).getText().toString());
    }

    private static Polyline track(BaiduMap map) {
        // Only a polyline with at least two points counts as a drawn track.
        for (Overlay o : map.getOverlays()) if (o instanceof Polyline && ((Polyline) o).getPoints().size() > 1) return (Polyline) o;
        return null;
    }

    /** The field-work records the page opens, once loaded: newest first. */
    private ListView records() throws Exception {
        BrowserWindow.getInstance().openWaiqinjilu();
        Intent next = waitForStarted(main.get(), WaiqinRecordActivity.class);
        WaiqinRecordActivity records = Robolectric.buildActivity(WaiqinRecordActivity.class, next).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.my_list)).getAdapterView();
        // Waits until the adapter holds more than its header and footer views, that is, at least
        // one record.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // A ListView has no child views until it is measured and laid out, and getChildAt relies
        // on them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void theLiveTrackEndsFieldWorkAndTheRecordsReplayItsTrack() throws Exception {
        at(STATION[0], STATION[1]);
        main = openPatrolTab(this, app);
        header(R.id.waiqinBtn).performClick();
        waitFor(() -> PatrolFragment.isWaiqin);
        // The start asked the app to run TraceServiceImpl; building that service from the started
        // intent and calling startCommand makes it run, because Robolectric starts no services on
        // its own.
        Robolectric.buildService(TraceServiceImpl.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        header(R.id.waiqinTrace).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // The trace button must open the live map marked as field work.
        assertTrue(next.getBooleanExtra("isWaiqin", false));
        StartPatrolActivity live = Robolectric.buildActivity(StartPatrolActivity.class, next).setup().get();
        assertEquals("外勤中", ((TextView) live.findViewById(R.id.title)).getText().toString());
        for (int i = 1; i <= 3; i++) {
            // Each step moves 0.0003° (about 33 m) north, so three fixes give the map a track with
            // several points.
            at(STATION[0] + 0.0003 * i, STATION[1]);
            pass(6);
        }
        BaiduMap liveMap = ((MapView) live.findViewById(R.id.tracing_mapView)).getMap();
        waitFor(() -> track(liveMap) != null);

        // Completing on the live screen ends field work and closes that screen. The end counts as
        // matching because the last fix, 0.0009° ≈ 100 m from the station, is inside the limit.
        live.findViewById(R.id.complete).performClick();
        waitFor(() -> !PatrolFragment.isWaiqin);
        assertTrue(live.isFinishing());
        assertEquals("开始外勤", text(R.id.waiqinBtn));
        assertTrue(rows("waiqin").get(0).getBoolean("is_end_match"));

        ListView list = records();
        // The first data row comes after the list's header views, so its position equals the
        // header count.
        int first = list.getHeaderViewsCount();
        assertEquals("匹配", ((TextView) list.getChildAt(first).findViewById(R.id.isBeginMatch)).getText().toString());
        list.performItemClick(list.getChildAt(first), first, 0);
        // A replay can be reached two ways: clicking the record starts it from the application,
        // and the page's openWaiqin with id 1 starts it from the main activity. Each replay must
        // show the field-work trace title and draw a track.
        Intent[] replays = {shadowOf(app).getNextStartedActivity(), null};
        BrowserWindow.getInstance().openWaiqin("{\"id\":1}");
        replays[1] = shadowOf(main.get()).getNextStartedActivity();
        for (Intent replay : replays) {
            PatrolHistoryTraceActivity trace = Robolectric.buildActivity(PatrolHistoryTraceActivity.class, replay).setup().get();
            assertEquals("外勤轨迹", ((TextView) trace.findViewById(R.id.title)).getText().toString());
            BaiduMap map = ((MapView) trace.findViewById(R.id.mapView)).getMap();
            waitFor(() -> track(map) != null);
        }
    }
}
