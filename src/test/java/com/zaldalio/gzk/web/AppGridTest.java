/*
 * Tests the home tab's app grid, which the web page fills through jsObj calls and which shows a
 * stored list until the page answers. apps() builds the JSON the page sends. tab(), grid() and
 * cell() reach into the fragment's list, whose rows each hold three cells, so app index i lives in
 * row i / 3 at cell i % 3. Taps on page apps hand their callback name back to the page, while the
 * built-in attendance app starts SignActivity directly.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshBase;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.AppFragment;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SignActivity;
import com.zaldalio.gzk.db.AppDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

public class AppGridTest extends WebTestBase {
    /**
     * For each cell position in a row: the cell's container, its name label and its badge button.
     */
    private static final int[][] CELLS = {{R.id.item1, R.id.appname1, R.id.app_num1}, {R.id.item2, R.id.appname2, R.id.app_num2},
            {R.id.item3, R.id.appname3, R.id.app_num3}};

    /** The page's app list as its loadApps() sends it: id, name, icon, badge and callback per app. */
    static String apps(String host, Object[]... apps) throws Exception {
        // Each app array is {id, name, unread count}. The id doubles as the onClick callback,
        // which is why a tap reports the id as funcIndex. The icon url points at the test server
        // on host.
        JSONArray list = new JSONArray();
        for (Object[] a : apps)
            list.put(new JSONObject().put("id", a[0]).put("name", a[1]).put("iconUrl", "http://" + host + "/common/images/map/app_blue64.png")
                    .put("unreadCount", a[2]).put("onClick", a[0]));
        // onRefreshData names the callback that a pull to refresh sends to the page, which the
        // last test checks as "apps".
        return new JSONObject().put("onRefreshData", "apps").put("appList", list).toString();
    }

    static <T extends Fragment> T tab(android.support.v4.app.FragmentActivity main, Class<T> type) {
        // Returns the first attached fragment of that class and fails the test when none is
        // attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no tab " + type);
    }

    static ListView grid(Fragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.my_list)).getAdapterView();
    }

    /** The app at index i of the grid (three a row): its cell, its name, its badge. */
    static View[] cell(ListView grid, int i) {
        // Builds the row view fresh from the adapter with no convert view, so it reflects the
        // adapter's current data. For i = 4 this is row 1, cell 1, which is item2.
        View row = grid.getAdapter().getView(i / 3, null, grid);
        int[] ids = CELLS[i % 3];
        return new View[]{row.findViewById(ids[0]), row.findViewById(ids[1]), row.findViewById(ids[2])};
    }

    static String name(ListView grid, int i) {
        return ((TextView) cell(grid, i)[1]).getText().toString();
    }

    @Test
    public void beforeThePageAnswersTheStoredGridOpensTheAttendanceApp() throws Exception {
        ListView grid = grid(tab(main, AppFragment.class));
        assertEquals("考勤签到", name(grid, 0));
        cell(grid, 0)[0].performClick();
        assertStarts(SignActivity.class, started());
    }

    @Test
    public void withNoGridListeningTheStoredListHoldsTheAttendanceAppOnce() throws Exception {
        // With no listener registered, setAppList can only update the stored list. The built-in
        // app stays in it once, ahead of the page's app.
        jsObj.setOnAppDataChangeListener(null);
        jsObj.setAppList(apps("127.0.0.1:" + server.port(), new Object[]{"kehu", "我的客户", 0}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("考勤签到", "我的客户"), AppDao.getItemList(app).stream().map(a -> a.app_name).collect(Collectors.toList()));
    }

    @Test
    public void thePagesAppsShowThreeARowWithBadgesAndATapRunsTheirCallback() throws Exception {
        AppFragment tab = tab(main, AppFragment.class);
        ListView grid = grid(tab);
        String host = "127.0.0.1:" + server.port();
        jsObj.setAppList(apps(host, new Object[]{"sign", "外勤签到", 0}, new Object[]{"kehu", "我的客户", 3}, new Object[]{"genjin", "跟进提醒", 120},
                new Object[]{"width", "木材检尺", 0}));
        // Five apps, four from the page plus the built-in one, fill two rows of three. Footer
        // views are left out of the count.
        waitFor(() -> grid.getAdapter().getCount() - grid.getFooterViewsCount() == 2);
        assertEquals("考勤签到", name(grid, 0)); // the home grid's built-in app leads
        assertEquals("我的客户", name(grid, 2));
        assertEquals("木材检尺", name(grid, 4));
        Button badge = (Button) cell(grid, 2)[2];
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // An unread count of 120 shows as 99+, while 0 hides the badge (GONE), as at index 1.
        assertEquals("99+", ((Button) cell(grid, 3)[2]).getText().toString());
        assertEquals(View.GONE, cell(grid, 1)[2].getVisibility());
        // Index 5 is the empty sixth cell of the second row. INVISIBLE keeps the space it takes in
        // the row.
        assertEquals(View.INVISIBLE, cell(grid, 5)[0].getVisibility());

        // Setting one app's count to 0 by id hides its badge once the grid redraws.
        jsObj.setAppUnreadCount(new JSONObject().put("id", "kehu").put("unreadCount", 0).toString());
        waitFor(() -> cell(grid, 2)[2].getVisibility() == View.GONE);

        cell(grid, 2)[0].performClick();
        assertEquals("kehu", callback().getString("funcIndex"));
        cell(grid, 0)[0].performClick();
        assertStarts(SignActivity.class, started());
        // Clears the stored callback so the next check sees only the refresh call.
        clearCallback();
        ((PullToRefreshBase.OnRefreshListener) tab).onRefresh(); // pulled down
        assertEquals("apps", callback().getString("funcIndex"));
        PullToRefreshListView list = tab.getView().findViewById(R.id.my_list);
        assertTrue(list.isRefreshing());
        // Thirty simulated seconds pass with no answer from the page. After that the list stops
        // refreshing and a toast shows the drop_refresh text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the page sends nothing back
        assertFalse(list.isRefreshing());
        assertEquals(app.getString(R.string.drop_refresh), ShadowToast.getTextOfLatestToast());
    }
}
