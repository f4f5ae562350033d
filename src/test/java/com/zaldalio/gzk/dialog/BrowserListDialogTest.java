/*
 * Builds a list page from a createList JSON, finds the dialog it made among jsObj's listeners, and
 * drives sort, filter and search on that dialog's views. Each action must answer the page with a
 * callback whose funcIndex names the page function given in the JSON. callback() reads that
 * answer, and clearCallback drops older ones. The date-range filter goes through
 * CustomerDateActivity, run by pickDate. The search dialog's results come from a second createList
 * that uses the search controlId.
 */
package com.zaldalio.gzk.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.CustomerDateActivity;
import com.zaldalio.gzk.web.WebTestBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A sub-list page the OA page opens with createList and its own controlId: sort, filter (a date range too) and search. */
public class BrowserListDialogTest extends WebTestBase {

    private static JSONObject row(String id, String name) throws Exception {
        // A row in the form createList expects: a record id, the left text, and empty detail and
        // right texts.
        return new JSONObject().put("recordId", id).put("leftData", name).put("detailData", "").put("rightData", "");
    }

    private <T> T listener(Class<T> type) {
        // The listener list is a private field read by reflection; the first listener of the asked
        // type is returned, and a missing one fails the test.
        List<?> all = ReflectionHelpers.getField(jsObj, "mListenerList");
        for (Object l : all) if (type.isInstance(l)) return type.cast(l);
        throw new AssertionError("no " + type);
    }

    private static View view(Object window) {
        // The dialog's views are private too; mContentView is the root that the test searches.
        return ReflectionHelpers.getField(window, "mContentView");
    }

    /** The date chosen on the CustomerDateActivity that the page's date field opened, handed back as the system would. */
    private void pickDate(int year, int month0, int day) throws Exception {
        ShadowActivity.IntentForResult asked = null;
        // The date screen starts only after the page has done its own work, so each try lets one
        // waitFor round pass before reading the next for-result start, for up to 50 tries.
        for (int i = 0; i < 50 && asked == null; i++) { waitFor(() -> true); asked = shadowOf(main).getNextStartedActivityForResult(); }
        assertEquals(CustomerDateActivity.class.getName(), asked.intent.getComponent().getClassName());
        // month0 is 0-based, as DatePicker expects, so (2024, 4, 10) is 10 May.
        CustomerDateActivity date = Robolectric.buildActivity(CustomerDateActivity.class, asked.intent).setup().get();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(year, month0, day);
        date.findViewById(R.id.confirm).performClick();
        // Robolectric does not return results by itself, so the date screen's answer is delivered
        // to main here.
        shadowOf(main).receiveResult(asked.intent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        waitFor(() -> true);
    }

    @Test
    public void sortFilterWithADateRangeAndSearchAnswerThePage() throws Exception {
        jsObj.createList(new JSONObject().put("controlId", "kehu").put("title", "我的客户").put("onClickItem", "openKehu")
                .put("onSearchText", "searchKehu").put("searchPageControlId", "kehuSearch")
                .put("dataList", new JSONArray().put(row("1", "示例科技")).put(row("2", "王府井百货")))
                .put("sortData", new JSONObject().put("onSort", "sortKehu").put("list", new JSONArray().put("按名称").put("按日期")))
                .put("filterData", new JSONObject().put("onFilter", "filterKehu").put("filterList", new JSONArray()
                        .put(new JSONObject().put("text", "级别").put("type", "string").put("valueList", new JSONArray().put("A").put("B")).put("onChange", "levelChanged"))
                        .put(new JSONObject().put("text", "跟进日期").put("type", "date-range")))).toString());
        // Lets createList finish building the dialog before it is looked up.
        waitFor(() -> true);
        BrowserListDialog list = listener(BrowserListDialog.class);
        View v = view(list);
        assertEquals("我的客户", ((TextView) v.findViewById(R.id.title)).getText().toString());
        // The adapter holds one view besides the two rows, so subtracting 1 leaves the row count.
        assertEquals(2, ((PullToRefreshListView) v.findViewById(R.id.my_list)).getAdapterView().getAdapter().getCount() - 1);

        v.findViewById(R.id.sort).performClick();
        ((ListView) v.findViewById(R.id.sort_list)).performItemClick(null, 1, 1);
        JSONObject cb = callback();
        assertEquals("sortKehu", cb.getString("funcIndex"));
        // The chosen sort is sent as the first entry of sortList and is also shown as the sort
        // description.
        assertEquals("按日期", cb.getJSONArray("sortList").getJSONObject(0).getString("text"));
        assertEquals("按日期", ((TextView) v.findViewById(R.id.sort_desc)).getText().toString());

        v.findViewById(R.id.filter).performClick();
        ListView filters = v.findViewById(R.id.filter_list), values = v.findViewById(R.id.filter_value_list);
        filters.performItemClick(null, 0, 0);
        // Choosing a value of a filter that has onChange calls that function at once, with the
        // value as jsvalue.
        values.performItemClick(null, 1, 1);
        cb = callback();
        assertEquals("levelChanged", cb.getString("funcIndex"));
        assertEquals("B", cb.getString("jsvalue"));
        // The second filter is the date range; its left and right fields set the start and the
        // end.
        filters.performItemClick(null, 1, 1);
        v.findViewById(R.id.filter_left_layout).performClick();
        pickDate(2024, 4, 10);
        v.findViewById(R.id.filter_right_layout).performClick();
        pickDate(2024, 4, 1); // before the start: refused
        // An end date before the start is refused with a toast, so the end is picked again.
        assertEquals("结束时间不能少于开始时间", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.filter_right_layout).performClick();
        pickDate(2024, 4, 31);
        // Older callbacks are dropped so that the next read is the one confirm sends.
        clearCallback();
        v.findViewById(R.id.confirm).performClick();
        cb = callback();
        assertEquals("filterKehu", cb.getString("funcIndex"));
        assertEquals("B", cb.getString("级别"));
        // Each filter value is keyed by its text, and the range is sent as start,end with 1-based
        // months: the picks (2024, 4, 10) and (2024, 4, 31) become 2024-5-10 and 2024-5-31.
        assertEquals("2024-5-10,2024-5-31", cb.getString("跟进日期"));

        v.findViewById(R.id.rightLayout).performClick(); // search
        // Search opens a BrowserSearchDialog, which is a separate listener on jsObj.
        BrowserSearchDialog search = listener(BrowserSearchDialog.class);
        View s = view(search);
        ((EditText) s.findViewById(R.id.search_edit)).setText("王府井");
        s.findViewById(R.id.action_btn).performClick();
        cb = callback();
        assertEquals("searchKehu", cb.getString("funcIndex"));
        // The search callback carries searchPageControlId, which tells the page which list to
        // answer.
        assertEquals("kehuSearch", cb.getString("controlId"));
        assertEquals("王府井", cb.getString("searchText"));
        // The page answers with a createList for that id, marked as a search result page, and its
        // rows fill the search dialog's list.
        jsObj.createList(new JSONObject().put("controlId", "kehuSearch").put("isSearchResultPage", true).put("onClickItem", "openKehu")
                .put("dataList", new JSONArray().put(row("2", "王府井百货"))).toString());
        ListView found = ((PullToRefreshListView) s.findViewById(R.id.my_list)).getAdapterView();
        // Rows are the adapter count minus the footer views, and one match is expected.
        waitFor(() -> found.getAdapter().getCount() - found.getFooterViewsCount() == 1);
        clearCallback();
        // Clicking a found row calls onClickItem with that row's recordId.
        found.performItemClick(null, 0, 0);
        cb = callback();
        assertEquals("openKehu", cb.getString("funcIndex"));
        assertEquals("2", cb.getString("recordId"));
    }
}
