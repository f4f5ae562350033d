/*
 * Checks three customer windows that the platform opens: the own list with its sort and filter
 * panels, the follow-up reminder list, and the public pool with claim and give-back. Each window
 * is a Dialog found with window(). expect polls ids() until the list shows exactly the wanted ids
 * in order, and menu() picks an item from the detail window's popup.
 */
package com.zaldalio.gzk.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.solrebex.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomerListTest extends CustomerTestBase {

    private static ListView list(Dialog window) {
        return ((PullToRefreshListView) window.findViewById(R.id.my_list)).getAdapterView();
    }

    private static List<Integer> ids(Dialog window) {
        ListView lv = list(window);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) lv.getAdapter();
        List<Integer> ids = new ArrayList<>();
        // Only the wrapped adapter holds CustomerBean rows; the outer adapter adds header and
        // footer views.
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) ids.add(((CustomerBean) adapter.getWrappedAdapter().getItem(i)).id);
        return ids;
    }

    private void expect(Dialog window, Integer... ids) throws InterruptedException {
        List<Integer> want = Arrays.asList(ids);
        // List equality checks both order and length, so expect(window) with no ids waits for an
        // empty list.
        waitFor(() -> ids(window).equals(want));
    }

    /**
     * The same number is passed as both the position and the row id.
     */
    private static void pick(Dialog window, int listId, int position) {
        ((ListView) window.findViewById(listId)).performItemClick(null, position, position);
    }

    private void menu(Dialog detail, String item) {
        detail.findViewById(R.id.right).performClick();
        // The popup is taken as the application's latest popup window, and its item is found by
        // its text.
        withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item).performClick();
    }

    @Test
    public void myCustomersSortAndFilter() throws Exception {
        logIn();
        BrowserWindow.getInstance().openKehuList();
        Dialog window = window();
        assertEquals("客户", ((TextView) window.findViewById(R.id.title)).getText().toString());
        expect(window, 1, 2); // latest follow-up first

        window.findViewById(R.id.sort).performClick();
        pick(window, R.id.sort_list, 2); // 客户等级, ascending
        // Ascending level puts customer 2 before customer 1.
        expect(window, 2, 1);

        window.findViewById(R.id.filter).performClick();
        pick(window, R.id.filter_list, 0); // 客户职责
        pick(window, R.id.filter_value_list, 1); // 我负责的客户
        // Filter choices take effect only when confirmed.
        window.findViewById(R.id.confirm).performClick();
        expect(window, 1);

        window.findViewById(R.id.filter).performClick();
        pick(window, R.id.filter_list, 1); // 客户级别
        pick(window, R.id.filter_value_list, 1); // A(重点客户): none of mine
        window.findViewById(R.id.confirm).performClick();
        expect(window);

        window.findViewById(R.id.filter).performClick();
        window.findViewById(R.id.clear).performClick();
        // Clearing the filters shows both customers again, still in the level order chosen
        // earlier.
        expect(window, 2, 1);
    }

    @Test
    public void followUpRemindersListTheDueCustomerAndOpeningItClearsTheReminder() throws Exception {
        logIn();
        BrowserWindow.getInstance().openGenjintixing();
        Dialog window = window();
        assertEquals("跟进提醒客户", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // The reminder window has no add button.
        assertEquals(View.GONE, window.findViewById(R.id.rightImageBtn).getVisibility());
        expect(window, 1);
        list(window).performItemClick(null, 0, 0);
        waitFor(() -> {
            try {
                // Opening the due customer empties its reminder time; comparing get(0) with ""
                // matches an empty string value.
                return "".equals(column("kehu", "id", 1, "dingshi_genjin").get(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void claimFromThePublicPoolAndMoveBack() throws Exception {
        logIn();
        BrowserWindow.getInstance().openKehugonghai();
        Dialog pool = window();
        assertEquals("公海客户", ((TextView) pool.findViewById(R.id.title)).getText().toString());
        expect(pool, 3);
        list(pool).performItemClick(null, 0, 0);
        Dialog detail = window();
        menu(detail, "领取客户");
        waitFor(() -> !detail.isShowing());
        // Claiming sets the owner column to 10001, the same value a new customer gets.
        assertEquals(10001, column("kehu", "id", 3, "zhuyewuyuan").getInt(0));
        expect(pool); // the pool reloads after the detail window closes

        BrowserWindow.getInstance().openKehuList();
        Dialog mine = window();
        // The claimed customer now comes third in the own list, so position 2 opens it.
        expect(mine, 1, 2, 3);
        list(mine).performItemClick(null, 2, 2);
        Dialog mineDetail = window();
        menu(mineDetail, "移至公海");
        // Moving a customer back asks for confirmation in a second dialog, and btn2 confirms.
        window().findViewById(R.id.btn2).performClick(); // 是否移至公海? 确定
        waitFor(() -> !mineDetail.isShowing());
        // An empty owner column returns the customer to the pool, so the own list drops it.
        assertEquals("", column("kehu", "id", 3, "zhuyewuyuan").getString(0));
        expect(mine, 1, 2);
    }
}
