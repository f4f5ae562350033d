/*
 * With this client's company id, the main screen carries two app grids, each filled only by its
 * own jsObj setter. A tap in either grid reports the tapped app's id to the page.
 */
package com.zaldalio.gzk.web;

import static com.zaldalio.gzk.web.AppGridTest.apps;
import static com.zaldalio.gzk.web.AppGridTest.cell;
import static com.zaldalio.gzk.web.AppGridTest.grid;
import static com.zaldalio.gzk.web.AppGridTest.name;
import static com.zaldalio.gzk.web.AppGridTest.tab;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zaldalio.gzk.JifangAppFragment;
import com.zaldalio.gzk.XianluAppFragment;

import org.junit.Test;

/** The build for the line company: a line-app tab and a machine-room-app tab, each filled by its own page call. */
public class LineAppGridTest extends WebTestBase {
    @Override
    protected String clientCid() { return "200013238"; }

    @Test
    public void lineAndRoomGridsTakeTheirOwnListsAndRunTheTappedAppsCallback() throws Exception {
        ListView lines = grid(tab(main, XianluAppFragment.class)), rooms = grid(tab(main, JifangAppFragment.class));
        assertEquals("考勤签到", name(lines, 0)); // stored list, before the page answers
        String host = "127.0.0.1:" + server.port();
        jsObj.setXianluAppList(apps(host, new Object[]{"xunxian", "巡线记录", 0}, new Object[]{"yinhuan", "隐患地图", 2}));
        jsObj.setJifangAppList(apps(host, new Object[]{"waiqin", "外勤记录", 0}));
        // Both setters run before the wait, which ends only when each grid shows the first app of
        // its own list.
        waitFor(() -> name(lines, 0).equals("巡线记录") && name(rooms, 0).equals("外勤记录"));
        assertEquals("隐患地图", name(lines, 1));
        cell(lines, 1)[0].performClick();
        assertEquals("yinhuan", callback().getString("funcIndex"));
        cell(rooms, 0)[0].performClick();
        assertEquals("waiqin", callback().getString("funcIndex"));
    }
}
