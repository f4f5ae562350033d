/*
 * Tests the map screens reached from the web platform's page and from the patrol screen: the
 * hazard map, the three function maps, track settings, replaying a recorded track, and the
 * advanced main layout. openMain builds MainActivity after writing meta-data into the app's
 * package info, and fromWeb calls a BrowserWindow bridge method and returns the Intent that call
 * starts. Markers and polylines are read back from the BaiduMap overlays and matched by position
 * to within 1e-6 degrees, and icons are compared by their cache file path. Detail buttons are
 * checked through the javascript URL last loaded into the page's WebView.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.zaldalio.gzk.FunctionMapActivity;
import com.zaldalio.gzk.HiddenDangerActivity;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.PatrolHistoryTraceActivity;
import com.zaldalio.gzk.PatrolSettingActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.TrackParam;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.widget.PatrolTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PatrolMapsTest extends PatrolTestBase {
    /**
     * Set by openMain and reused by fromWeb, so a test opens the main screen at most once unless
     * it calls openMain again.
     */
    private MainActivity main;

    /**
     * Lets a lambda call page methods that throw checked exceptions.
     */
    interface WebCall { void call(BrowserWindow page) throws Exception; }


    /** The main screen on its first tab (as the patrol menu's "show advanced features" opens it); its task tab holds the web platform's page. */
    private void openMain(boolean track) {
        // Meta-data goes into the package manager's own copy of the package info, where
        // MainActivity can read CONTAINS_TRACK and CLIENT_CID. metaData may be null, so it is
        // created first.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putBoolean("CONTAINS_TRACK", track);
        info.metaData.putString("CLIENT_CID", "0");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.ACTIVE_TAB, 0)).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // TransparentActivity
    }

    /** What the page's call starts. */
    private Intent fromWeb(WebCall call) throws Exception {
        // If no step has opened the main screen yet, it is opened without track.
        if (main == null) openMain(false);
        call.call(BrowserWindow.getInstance());
        // The Intent is awaited on main, since the page's call may start the screen after
        // returning.
        return waitForStarted(main);
    }

    private String lastPageCall() {
        // The page's WebView is private to BrowserWindow. Its last loaded URL shows which
        // javascript call a screen made.
        WebView page = ReflectionHelpers.getField(BrowserWindow.getInstance(), "webview");
        return shadowOf(page).getLastLoadedUrl();
    }

    private static BaiduMap map(android.app.Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    private static List<Marker> markers(BaiduMap map) {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) out.add((Marker) o);
        return out;
    }

    private static Marker markerAt(BaiduMap map, double lat, double lng) {
        // Returns the first marker in overlay order within 1e-6 degrees in both axes, or null.
        for (Marker m : markers(map)) if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) return m;
        return null;
    }

    private static String iconOf(Marker m) {
        // The icon's private path field is compared with icon(name), so a wrong colour shows up as
        // a different file name.
        return ReflectionHelpers.getField(m.getIcon(), "path");
    }

    private String icon(String name) {
        // Builds the cache path for a map image under the root URL, e.g. warn_red64 maps to the
        // cached path of .../common/images/map/warn_red64.png.
        return FileUtil.getHttpCachePath(GInfo.getInstance().getRootUrl() + "/common/images/map/" + name + ".png");
    }

    private static void pick(int which) {
        // The latest dialog must be an AlertDialog list, or the cast fails.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
    }

    @Test
    public void theHazardMapShowsMyHazardsColouredBySeverityClusteredAndFilteredAndATapGivesAddressDetailAndNavigation() throws Exception {
        // This hazard is finished, so it stays off the first view and appears only under the
        // eliminated and all filters.
        save("yinhuan", 0, "name", "王府井路灯改造", "yinhuandengji", "中等", "yinhuandianweizhi", "王府井南口", "latitude", 39.9153,
                "longitude", 116.4186, "jianshouyuangong", 10003, "yinhuan_finished", true);
        HiddenDangerActivity hazards = Robolectric.buildActivity(HiddenDangerActivity.class, fromWeb(
                p -> p.openYinhuanMap(new JSONObject().put("latitude", START[0]).put("longitude", START[1]).toString()))).setup().get();
        BaiduMap map = map(hazards);
        waitFor(() -> markers(map).size() == 2); // not eliminated, the first view
        ShadowLooper.idleMainLooper();
        // The two unfinished hazards near these spots have different severities, shown by the red
        // and blue icons.
        assertEquals(icon("warn_red64"), iconOf(markerAt(map, 39.915, 116.419)));
        assertEquals(icon("warn_blue64"), iconOf(markerAt(map, 39.913, 116.428)));

        // The filter item's label is the current filter. Picking item 2 leaves only the saved
        // hazard, whose 中等 severity gets the yellow icon.
        hazards.onItemClick(new ActionItem(" 未消除 >", null), 1);
        pick(2); // eliminated
        ShadowLooper.idleMainLooper();
        assertEquals(1, markers(map).size());
        assertEquals(icon("warn_yellow64"), iconOf(markerAt(map, 39.9153, 116.4186)));

        hazards.onItemClick(new ActionItem(" 已消除 >", null), 1);
        pick(0); // all: the two near 王府井 share one marker until zoomed in
        ShadowLooper.idleMainLooper();
        assertEquals(2, markers(map).size());
        // The cluster sits at the midpoint of its two members: (39.915+39.9153)/2 = 39.91515 and
        // (116.419+116.4186)/2 = 116.4188.
        Marker cluster = markerAt(map, (39.915 + 39.9153) / 2, (116.419 + 116.4186) / 2);
        float zoom = map.getMapStatus().zoom;
        // Tapping a cluster zooms in by 2 levels, which splits it so that three markers remain.
        map.performMarkerClick(cluster);
        ShadowLooper.idleMainLooper();
        assertEquals(zoom + 2, map.getMapStatus().zoom, 0.01);
        assertEquals(3, markers(map).size());

        map.performMarkerClick(markerAt(map, 39.915, 116.419));
        // Tapping a single marker shows the address panel with that hazard's address.
        assertEquals(View.VISIBLE, hazards.findViewById(R.id.addressLayout).getVisibility());
        assertEquals("东长安街王府井路口", ((TextView) hazards.findViewById(R.id.address)).getText().toString());
        hazards.findViewById(R.id.detail).performClick();
        // Details stay locked until is_show_advanced is true in trackConf. After that, the page is
        // asked to open hazard 1.
        assertEquals("显示高级功能后才可以查看隐患详情", ShadowToast.getTextOfLatestToast());
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit();
        hazards.findViewById(R.id.detail).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:openYinhuanDetail({\"yinhuan_id\":1})", lastPageCall());

        hazards.findViewById(R.id.navigation).performClick();
        // With no map app installed, navigation only shows a toast. Once a package with that name
        // exists, chooser item 0 starts a direction Intent to the marker's position.
        assertEquals("未找到相应地图应用", ShadowToast.getTextOfLatestToast());
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(app.getPackageManager()).installPackage(baidu);
        hazards.findViewById(R.id.navigation).performClick();
        pick(0);
        Intent navigate = shadowOf(hazards).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", navigate.getPackage());
        assertTrue(navigate.getDataString(), navigate.getDataString().startsWith("baidumap://map/direction?destination=latlng:39.915,116.419"));
    }

    @Test
    public void theFunctionMapsShowPublicityPointsMaintenanceResourcesAndCollectedPoints() throws Exception {
        // Advanced mode is switched on first so that the detail button reaches the page.
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit();
        String[][] expected = {
                {"护线宣传地图", "39.918", "116.417", "王府井大街东侧宣传牌", "openHuxianxuanchuanDetail({\"huxianxuanchuan_id\":1})"},
                {"维护资源地图", "39.914", "116.429", "建国门维护站", "openWeihuziyuanDetail({\"weihuziyuan_id\":1})"},
                {"位置点采集地图", "39.9145", "116.425", "人井01", "openWeizhidiancaijiDetail({\"weizhidiancaiji_id\":1})"}};
        // type selects the bridge call and the row of expected: title, marker latitude and
        // longitude, address text, and javascript call.
        for (int type = 1; type <= 3; type++) {
            // The lambda needs an effectively final copy of the loop variable.
            final int t = type;
            Intent intent = fromWeb(p -> {
                if (t == 1) p.openHuxianxuanchuanMap();
                else if (t == 2) p.openWeihuziyuanMap();
                else p.openWeizhidiancaijiMap();
            });
            FunctionMapActivity screen = Robolectric.buildActivity(FunctionMapActivity.class, intent).setup().get();
            String[] e = expected[type - 1];
            assertEquals(e[0], ((TextView) screen.findViewById(R.id.title)).getText().toString());
            BaiduMap map = map(screen);
            pass(1);
            double lat = Double.parseDouble(e[1]), lng = Double.parseDouble(e[2]);
            // The test waits until the expected marker has been drawn before tapping it.
            waitFor(() -> markerAt(map, lat, lng) != null);
            map.performMarkerClick(markerAt(map, lat, lng));
            assertEquals(e[3], ((TextView) screen.findViewById(R.id.address)).getText().toString());
            screen.findViewById(R.id.detail).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("javascript:" + e[4], lastPageCall());
        }
    }

    @Test
    public void trackSettingsFromThePatrolMenuAreKeptOnlyWhenSavedAndReachThePatrol() throws Exception {
        plan();
        com.zaldalio.gzk.PatrolActivity list = patrolList(1);
        // Starting the first planned row opens the patrol screen, and the test then waits for it
        // to report a running patrol.
        shown(list.findViewById(R.id.my_list), PatrolTask.class).get(0).findViewById(R.id.startPatrol).performClick();
        StartPatrolActivity patrol = Robolectric.buildActivity(StartPatrolActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> app.curXunxianStatus == 1);

        // The menu item is identified by its SHOW_TRACK_SETTING label.
        patrol.onItemClick(new ActionItem(StartPatrolActivity.SHOW_TRACK_SETTING, null), 2);
        Intent open = shadowOf(patrol).getNextStartedActivity();
        PatrolSettingActivity settings = Robolectric.buildActivity(PatrolSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.mapMatch).performClick();
        Spinner radius = settings.findViewById(R.id.radius);
        radius.setSelection(2); // 20 m
        // Idling runs the spinner's selection callback, which setSelection posts, before saving.
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.save).performClick();
        // Settings are stored as one comma-separated string whose last field is the radius.
        // Turning map match on gives true,true,false,true,20.
        assertEquals("true,true,false,true,20", app.trackConf.getString(PatrolSettingActivity.TYPE_TRACK_PARAM_NAME, ""));
        assertEquals(StartPatrolActivity.RESULT_TRACK_PARAM_FINISHED, shadowOf(settings).getResultCode());
        shadowOf(patrol).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The result reaches the running patrol, whose private trackParam now has radius 20 and
        // map matching on.
        TrackParam used = ReflectionHelpers.getField(patrol, "trackParam");
        assertEquals(20, used.radiusThreshold);
        assertTrue(used.needMapmatch);

        patrol.onItemClick(new ActionItem(StartPatrolActivity.SHOW_TRACK_SETTING, null), 2);
        settings = Robolectric.buildActivity(PatrolSettingActivity.class, shadowOf(patrol).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.processlayout).performClick(); // processing off: its options locked
        assertFalse(((CheckBox) settings.findViewById(R.id.process)).isChecked());
        assertFalse(settings.findViewById(R.id.needDenoise).isEnabled());
        settings.findViewById(R.id.save).performClick();
        // Only the first flag changes, to false, and the other values keep what was saved before.
        assertEquals("false,true,false,true,20", app.trackConf.getString(PatrolSettingActivity.TYPE_TRACK_PARAM_NAME, ""));

        patrol.onItemClick(new ActionItem(StartPatrolActivity.SHOW_TRACK_SETTING, null), 2);
        settings = Robolectric.buildActivity(PatrolSettingActivity.class, shadowOf(patrol).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.processlayout).performClick();
        // Leaving by back drops the toggle, so the stored string stays as last saved.
        settings.findViewById(R.id.back).performClick(); // not saved
        assertEquals("false,true,false,true,20", app.trackConf.getString(PatrolSettingActivity.TYPE_TRACK_PARAM_NAME, ""));
    }

    @Test
    public void aPatrolRecordReplaysItsRecordedTrack() throws Exception {
        // Sleeps into the next second plus 100 ms, e.g. at x.300 s it sleeps 800 ms and wakes at
        // 0.100 s into the next second, so begin is later than any earlier point.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000); // a second of its own: earlier tests' points stay out
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String begin = f.format(new Date());
        app.mTraceClient.startTrace(app.mTrace, null);
        app.mTraceClient.startGather(null); // a point now and every 5 s
        ShadowLooper.idleMainLooper();
        double[][] walk = {START, {39.9175, 116.4177}, {39.91502, 116.41772}};
        // The gather start records START. Each later position is then held for 5 s so that one
        // point lands on it, giving three points in all.
        for (int i = 1; i < walk.length; i++) {
            at(walk[i][0], walk[i][1]);
            pass(5);
        }
        app.mTraceClient.stopGather(null);
        // The extra second puts end_time past the second of the last gathered point.
        Thread.sleep(1000);
        Xunxianjihua record = new Xunxianjihua();
        // The record exists both as a saved xunxian row and as a Xunxianjihua with matching
        // fields, which is passed in the Intent.
        record.id = save("xunxian", 0, "riqi", TODAY, "xunshirenyuan", "10003", "duanluo_id", 1, "begin_time", begin, "end_time", f.format(new Date()));
        record.riqi = TODAY;
        record.beginTime = begin;
        record.endTime = f.format(new Date());
        record.xunshirenyuanId = 10003;
        record.duanluoId = 1;
        // The extras mark the screen as opened from the record list and pass the record under the
        // key xunxain.
        Intent open = new Intent(app, PatrolHistoryTraceActivity.class).putExtra("PatrolRecordActivity", true).putExtra("xunxain", record);
        PatrolHistoryTraceActivity trace = Robolectric.buildActivity(PatrolHistoryTraceActivity.class, open).setup().get();
        BaiduMap map = map(trace);
        waitFor(() -> track(map) != null);
        // Each walked position must become one polyline point, in order, with its latitude within
        // 1e-6.
        List<com.baidu.mapapi.model.LatLng> drawn = track(map).getPoints();
        assertEquals(walk.length, drawn.size());
        for (int i = 0; i < walk.length; i++) assertEquals(walk[i][0], drawn.get(i).latitude, 1e-6);
    }

    private static Polyline track(BaiduMap map) {
        Polyline last = null;
        // Only polylines with more than one point count, and the last such overlay is returned.
        for (Overlay o : map.getOverlays()) if (o instanceof Polyline && ((Polyline) o).getPoints().size() > 1) last = (Polyline) o;
        return last;
    }

    @Test
    public void inTheAdvancedLayoutThePatrolTabLoadsTodaysListBeforeTheTaskTabSetsTheServer() throws Exception {
        plan();
        ReflectionHelpers.setStaticField(GInfo.class, "rootUrl", null); // as after a fresh log-in: no page loaded yet
        GInfo.getInstance().currentOACid = 0;
        app.trackConf.edit().putBoolean("is_show_advanced", true).commit();
        // With CONTAINS_TRACK true, the patrol tab must fill app.xunxianList from today's plan
        // even though rootUrl is still unset.
        openMain(true);
        waitFor(() -> app.xunxianList.size() == 1);
        assertEquals("长安街段", app.xunxianList.get(0).duanluoName);
    }
}
