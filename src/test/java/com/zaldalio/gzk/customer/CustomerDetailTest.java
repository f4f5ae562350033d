/*
 * Opens the detail window of the first customer in the own list and uses its call, address,
 * follow-up and date tools. followUps counts follow-up rows without the pull list's header and
 * footer. pickDate opens the date screen from the tool grid, and relay hands its answer on with
 * request code 4. The server's dingshi_genjin column then either changes or stays as it was.
 */
package com.zaldalio.gzk.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.solrebex.pull.lib.PullToRefreshListView;

import org.junit.Test;

public class CustomerDetailTest extends CustomerTestBase {

    private static int followUps(Dialog detail) {
        ListView lv = ((PullToRefreshListView) detail.findViewById(R.id.my_list)).getAdapterView();
        // The wrapped adapter leaves out header and footer views, so an empty list counts 0.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
    }

    private Dialog openFirstOfMine() throws Exception {
        logIn();
        BrowserWindow.getInstance().openKehuList();
        Dialog list = window();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.my_list)).getAdapterView();
        // Waiting for both customers makes sure position 0 is a loaded row before it is clicked.
        waitFor(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 2);
        lv.performItemClick(null, 0, 0);
        return window();
    }

    private CustomerDateActivity pickDate(Dialog detail) {
        GridView tools = (GridView) ((ViewGroup) detail.findViewById(R.id.drag_layer)).getChildAt(0);
        tools.performItemClick(null, 3, 3); // 跟进时间
        return startedForResult(CustomerDateActivity.class);
    }

    @Test
    public void detailCallsShowsTheAddressAndAddsAFollowUp() throws Exception {
        Dialog detail = openFirstOfMine();
        waitFor(() -> followUps(detail) == 1);

        detail.findViewById(R.id.call).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals("tel:13900000001", call.getDataString());
        detail.findViewById(R.id.show_address).performClick();
        assertEquals(CustomerFullMapActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        ((EditText) detail.findViewById(R.id.embedded_text_editor)).setText("约了下周二上门");
        detail.findViewById(R.id.send_button).performClick();
        waitFor(() -> followUps(detail) == 2);
        assertTrue(column("kehu_genjin", "kehu_id", 1, "content_text").toString().contains("约了下周二上门"));
    }

    @Test
    public void nextFollowUpDateIsSavedWithA1BasedMonthAndClearSavesNothing() throws Exception {
        Dialog detail = openFirstOfMine();
        waitFor(() -> followUps(detail) == 1);

        CustomerDateActivity date = pickDate(detail);
        date.findViewById(R.id.clear).performClick();
        // Clear answers with month 0, and the check after the relay shows that this answer saves
        // nothing.
        assertEquals(0, shadowOf(date).getResultIntent().getIntExtra("month", -1));
        relay(date, 4);
        // Nothing is expected to change, so there is no condition to wait on; a fixed pause gives
        // any save time to happen before the column is read.
        Thread.sleep(500);
        assertEquals("2024-05-10 09:00:00", column("kehu", "id", 1, "dingshi_genjin").getString(0));

        date = pickDate(detail);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2025, 2, 7);
        // DatePicker months are 0-based, so month 2 is March and the stored text is 2025-3-7: a
        // 1-based month with no zero padding.
        date.findViewById(R.id.confirm).performClick();
        relay(date, 4);
        waitFor(() -> {
            try {
                // column throws a checked exception, which the condition lambda cannot throw, so
                // it is wrapped.
                return "2025-3-7".equals(column("kehu", "id", 1, "dingshi_genjin").getString(0));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
