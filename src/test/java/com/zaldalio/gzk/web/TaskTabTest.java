/*
 * Tests the task tab as a list driven entirely by the page. The page's createList, addDataToList,
 * updateListItem and deleteListItem calls with controlId "0" fill and change the TaskFragment's
 * pull-to-refresh list. Row taps, paging, pull-down refresh, the title's plus button and the popup
 * menu each send the callback name that the list JSON set. Row counts exclude the list's header
 * and footer views, and list changes are awaited because they are not applied inside the jsObj
 * call.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.TaskFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TaskTabTest extends WebTestBase {

    /**
     * One dataList entry; recordId is what a tapped row sends back, and leftData shows in the
     * row's R.id.from view.
     */
    private static JSONObject row(String id, String left, String detail, String right) throws Exception {
        return new JSONObject().put("recordId", id).put("leftData", left).put("detailData", detail).put("rightData", right);
    }

    /** The page's task list, as its loadTasks() sends it. */
    private static String list(boolean more, JSONObject... rows) throws Exception {
        // removeOldData true replaces the list, and hasMoreData decides whether the "load more"
        // footer shows. The on* keys name the page functions each gesture calls back.
        return new JSONObject().put("controlId", "0").put("title", "任务").put("removeOldData", true).put("hasMoreData", more)
                .put("onClickItem", "task").put("onRefreshData", "tasks").put("onLoadMoreData", "moreTasks")
                .put("onClickPopupMenu", "newTask").put("dataList", new JSONArray(java.util.Arrays.asList(rows))).toString();
    }

    private TaskFragment tab() {
        // Fails the test rather than returning null when main holds no TaskFragment.
        for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof TaskFragment) return (TaskFragment) f;
        throw new AssertionError("no task tab");
    }

    private static int rows(ListView lv) {
        // Data rows only: the header and footer views in the adapter's count are subtracted.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private String left(ListView lv, int i) {
        // Builds a fresh row view for position i and reads the text of its R.id.from view.
        View v = lv.getAdapter().getView(i, null, lv);
        return ((TextView) v.findViewById(R.id.from)).getText().toString();
    }

    @Test
    public void thePageBuildsTheTaskListAndATappedRowCallsBackWithItsRecordId() throws Exception {
        TaskFragment tab = tab();
        View root = tab.getView();
        jsObj.createList(list(false, row("1", "巡检月报", "五月巡检月报待提交", "2024-05-31"), row("2", "隐患复查", "东长安街道路开挖复查", "2024-05-08")));
        ListView lv = ((PullToRefreshListView) root.findViewById(R.id.my_list)).getAdapterView();
        waitFor(() -> rows(lv) == 2);
        assertEquals("任务", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("巡检月报", left(lv, 0));
        // Position 1 is the second row, so recordId "2" comes back under the onClickItem name.
        lv.performItemClick(null, 1, 1);
        JSONObject cb = callback();
        assertEquals("task", cb.getString("funcIndex"));
        assertEquals("2", cb.getString("recordId"));
    }

    @Test
    public void pagingUpdateDeleteRefreshTitleAndMenuFollowThePage() throws Exception {
        TaskFragment tab = tab();
        View root = tab.getView();
        PullToRefreshListView list = root.findViewById(R.id.my_list);
        ListView lv = list.getAdapterView();
        jsObj.createList(list(true, row("1", "巡检月报", "五月", "2024-05-31"), row("2", "隐患复查", "复查", "2024-05-08")));
        waitFor(() -> rows(lv) == 2);
        // hasMoreData true shows the footer that holds statusText.
        assertEquals(View.VISIBLE, ((View) list.statusText.getParent()).getVisibility()); // "load more" footer

        tab.onLoadMore(); // the list scrolled to its end
        assertEquals("moreTasks", callback().getString("funcIndex"));
        // Built from list(false, ...), so this page also says there is no more data; removeOldData
        // false makes it append.
        JSONObject page2 = new JSONObject(list(false, row("3", "周报", "第三周", "2024-05-20"))).put("removeOldData", false);
        jsObj.addDataToList(page2.toString());
        jsObj.addDataToList(page2.put("controlId", "9").toString()); // another list's page: not this one
        // Three rows rather than four, so the page sent for controlId "9" was not added here.
        waitFor(() -> rows(lv) == 3);
        assertEquals("周报", left(lv, 2));
        // The appended page's hasMoreData false hides the footer.
        assertEquals(View.GONE, ((View) list.statusText.getParent()).getVisibility());

        jsObj.updateListItem(new JSONObject().put("controlId", "0").put("dataList", new JSONArray().put(row("1", "巡检月报(已提交)", "五月", "2024-06-01"))).toString());
        jsObj.deleteListItem(new JSONObject().put("controlId", "0").put("recordId", "2").toString());
        // Deleting recordId "2" leaves the updated row followed by row "3".
        waitFor(() -> rows(lv) == 2);
        assertEquals("巡检月报(已提交)", left(lv, 0));
        assertEquals("周报", left(lv, 1));

        // Without this, callback() would return the stale "moreTasks" URL at once instead of the
        // refresh call.
        clearCallback();
        tab.onRefresh(); // pulled down
        assertEquals("tasks", callback().getString("funcIndex"));

        jsObj.setPageTitle(new JSONObject().put("controlId", "0").put("title", "待办").put("onClickPopupMenu", "newTask").toString());
        waitFor(() -> ((TextView) root.findViewById(R.id.title)).getText().toString().equals("待办"));
        View plus = root.findViewById(R.id.rightLayout);
        // Passing onClickPopupMenu to setPageTitle shows the plus button.
        assertEquals(View.VISIBLE, plus.getVisibility());
        plus.performClick();
        assertEquals("newTask", callback().getString("funcIndex"));
        jsObj.showPopupMenu(new JSONObject().put("controlId", "0").put("menuList", new JSONArray()
                .put(new JSONObject().put("menuText", "新建任务").put("onClickMenu", "addTask"))
                .put(new JSONObject().put("menuText", "全部已读").put("onClickMenu", "readAll"))).toString());
        // The popup is a private field of the fragment, so it is read by reflection.
        PopupWindow menu = ReflectionHelpers.getField(tab, "titlePopup");
        waitFor(menu::isShowing);
        ((ViewGroup) menu.getContentView()).getChildAt(1).performClick();
        assertEquals("readAll", callback().getString("funcIndex"));
        assertFalse(menu.isShowing());
    }
}
