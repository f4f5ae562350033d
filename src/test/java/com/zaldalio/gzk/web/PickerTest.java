/*
 * Drives the native pickers and dialogs that the web page opens through jsObj. Each test calls a
 * BrowserWindow method with the JSON the page's script would send, builds the activity that main
 * was asked to start, and works its views. It then reads the answer from callback(), which parses
 * the last javascript:runCallbackFunc URL loaded into the webview. That reader returns as soon as
 * any such URL is present, so clearCallback() comes before every step whose answer must not be
 * mixed up with an earlier one. waitFor covers effects the app applies later rather than inside
 * the jsObj call.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.ChoiceActivity;
import com.zaldalio.gzk.ConfirmDialogActivity;
import com.zaldalio.gzk.DateActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SearchChoiceActivity;
import com.zaldalio.gzk.customer.CustomerFullMapActivity;
import com.zaldalio.gzk.global.GInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pickers and dialogs the page opens, each answering through the page's callback. */
public class PickerTest extends WebTestBase {

    /**
     * Waits for the next activity main starts and fails unless it is the expected screen. It then
     * builds that screen from the same intent and takes it through setup, so its views exist when
     * the test uses them.
     */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        Intent intent = started();
        assertStarts(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Builds the openSelectDialog argument: three items with one-based string values, the given
     * singleValue flag and the callback name "kind".
     */
    private static String kinds(boolean single) throws Exception {
        JSONArray list = new JSONArray();
        String[] names = {"巡检", "维修", "其他"};
        // Value and display stay paired by index, so i = 1 gives value "2" with names[1], and i =
        // 2 gives value "3" with names[2].
        for (int i = 0; i < 3; i++) list.put(new JSONObject().put("value", String.valueOf(i + 1)).put("display", names[i]));
        return new JSONObject().put("title", "类型").put("singleValue", single).put("onOkFunc", "kind").put("list", list).toString();
    }

    @Test
    public void datePickerReturnsTheChosenDayWithAOneBasedMonth() throws Exception {
        jsObj.openDateTickPicker(new JSONObject().put("showDate", true).put("showTime", false).put("onOkFunc", "date")
                .put("year", 2024).put("month", 5).put("day", 8).toString());
        DateActivity date = open(DateActivity.class);
        DatePicker picker = date.findViewById(R.id.datePicker);
        // The page sent month 5, yet the picker holds 4, so the page's months are one-based while
        // DatePicker's are zero-based.
        assertEquals(4, picker.getMonth());
        picker.updateDate(2024, 11, 31);
        date.findViewById(R.id.confirm).performClick();
        JSONObject cb = callback();
        assertEquals("date", cb.getString("funcIndex"));
        assertEquals(2024, cb.getInt("year"));
        assertEquals(12, cb.getInt("month"));
        assertEquals(31, cb.getInt("day"));
        // Confirming both answers the page and closes the picker.
        assertTrue(date.isFinishing());
    }

    @Test
    public void choicesReturnTheTappedOrTheCheckedItemsAlsoFromTheSearch() throws Exception {
        jsObj.openSelectDialog(kinds(true));
        ChoiceActivity single = open(ChoiceActivity.class);
        ListView list = single.findViewById(R.id.my_list);
        // In single mode, tapping position 1 answers at once with the second item, value "2", with
        // no confirm step.
        list.performItemClick(null, 1, 1);
        JSONObject cb = callback();
        assertEquals("kind", cb.getString("funcIndex"));
        assertEquals("2", cb.getJSONArray("selectList").getJSONObject(0).getString("value"));
        single.finish();

        jsObj.openSelectDialog(kinds(false));
        ChoiceActivity multi = open(ChoiceActivity.class);
        ((ListView) multi.findViewById(R.id.my_list)).performItemClick(null, 0, 0);
        multi.findViewById(R.id.right).performClick(); // search
        // Robolectric records a started activity but does not launch it, so the test takes the
        // search intent and builds SearchChoiceActivity itself.
        Intent searchIntent = shadowOf(multi).getNextStartedActivityForResult().intent;
        SearchChoiceActivity search = Robolectric.buildActivity(SearchChoiceActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("其");
        ListView found = search.findViewById(R.id.my_list);
        // The filter text matches only the third item's display. The count is awaited in case the
        // list filters asynchronously.
        waitFor(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        search.findViewById(R.id.action_btn).performClick();
        // The result is fed back by hand with null data. The next assertion can therefore hold
        // only if ChoiceActivity learns of the search's check without extras in the result intent.
        shadowOf(multi).receiveResult(searchIntent, Activity.RESULT_OK, null);
        // Two checked items: "1" tapped in the list and "3" checked in the search, so the button
        // reads confirm plus "(2)".
        assertEquals(multi.getString(R.string.confirm) + "(2)", ((Button) multi.findViewById(R.id.rightBtn)).getText().toString());
        // Otherwise callback() would return at once with the single-choice answer still loaded.
        clearCallback();
        multi.findViewById(R.id.rightBtn).performClick();
        JSONArray chosen = callback().getJSONArray("selectList");
        assertEquals(2, chosen.length());
        // The selection comes back in list order, so index 1 is the third item, not the order of
        // checking.
        assertEquals("其他", chosen.getJSONObject(1).getString("display"));
    }

    @Test
    public void confirmDialogRunsTheTappedButtonCloseOnlyClosesAndThePageClosesIt() throws Exception {
        // Two buttons: the first names a page function; the second carries "-2", which the test
        // below expects only to close the dialog.
        String buttons = new JSONObject().put("title", "提交").put("content", "提交表单?").put("buttons", new JSONArray()
                .put(new JSONObject().put("buttonText", "确定").put("onClick", "submitted"))
                .put(new JSONObject().put("buttonText", "取消").put("onClick", "-2"))).toString();
        jsObj.openConfirmDialog(buttons);
        ConfirmDialogActivity dialog = open(ConfirmDialogActivity.class);
        assertEquals("提交表单?", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals("确定", ((Button) dialog.findViewById(R.id.btn1)).getText().toString());
        // The tapped button's onClick value comes back as funcIndex, and the dialog finishes.
        dialog.findViewById(R.id.btn1).performClick();
        assertEquals("submitted", callback().getString("funcIndex"));
        assertTrue(dialog.isFinishing());

        clearCallback();
        jsObj.openConfirmDialog(buttons);
        ConfirmDialogActivity again = open(ConfirmDialogActivity.class);
        again.findViewById(R.id.btn2).performClick();
        assertTrue(again.isFinishing());
        waitFor(() -> true);
        // After the "-2" button, no runCallbackFunc URL has been loaded since the clear.
        assertFalse(shadowOf(webview).getLastLoadedUrl().startsWith("javascript:runCallbackFunc"));

        jsObj.openConfirmDialog(buttons);
        ConfirmDialogActivity closed = open(ConfirmDialogActivity.class);
        // The page's closeConfirmDialog finishes the open dialog; its effect is awaited rather
        // than checked at once.
        jsObj.closeConfirmDialog(); // the page closes it
        waitFor(closed::isFinishing);
    }

    @Test
    public void toastLoadingTabBadgeAndCompanySwitch() throws Exception {
        jsObj.showToast(new JSONObject().put("message", "已提交").toString());
        waitFor(() -> "已提交".equals(ShadowToast.getTextOfLatestToast()));

        jsObj.showLoading(new JSONObject().put("message", "正在保存").put("onCancel", "stopSave").toString());
        // The tv_hint check keeps the test from reading a dialog that is showing but whose content
        // view is not yet set.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_hint) != null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在保存", ((TextView) loading.findViewById(R.id.tv_hint)).getText().toString());
        jsObj.hideLoading();
        // hideLoading dismisses the same dialog instance that showLoading opened.
        waitFor(() -> !loading.isShowing());

        jsObj.setTabUnreadCount(new JSONObject().put("tabName", "事项").put("unreadCount", 5).toString());
        // The unread count for the tab named in tabName appears as text on main's task_number
        // button.
        waitFor(() -> "5".equals(((Button) main.findViewById(R.id.task_number)).getText().toString()));

        jsObj.createList(new JSONObject().put("controlId", "0").put("title", "任务").toString()); // the page's task list is up
        jsObj.changeCid(new JSONObject().put("cid", "200010003").toString());
        // changeCid reloads the webview at the OA index for the new cid and stores that cid, as an
        // int, in GInfo.
        waitFor(() -> shadowOf(webview).getLastLoadedUrl().contains("/oa/200010003/index.html?"));
        assertEquals(200010003, GInfo.getInstance().currentOACid);
    }

    @Test
    public void positionAndMap() throws Exception {
        System.setProperty("stubs.location", "39.9145,116.4180");
        jsObj.getCurrentPosition(new JSONObject().put("onSuccess", "position").put("showLoading", true).toString());
        JSONObject at = callback();
        assertEquals("position", at.getString("funcIndex"));
        assertEquals(39.9145, at.getDouble("latitude"), 1e-4);
        assertEquals(116.4180, at.getDouble("longitude"), 1e-4);

        jsObj.openMap(new JSONObject().put("latitude", 39.9145).put("longitude", 116.418).put("address", "王府井")
                .put("maxMoveDistance", 500).put("onSelectLocation", "place").toString());
        Intent map = started();
        assertStarts(CustomerFullMapActivity.class, map);
        assertEquals("place", map.getStringExtra("onSelectLocation"));
        // maxMoveDistance reaches the map screen as a double extra, so an int 500 in the JSON is
        // read back as 500.0.
        assertEquals(500, map.getDoubleExtra("maxMoveDistance", 0), 0);
        // This map screen is only started, to check that it accepts these extras; it is not used
        // after this.
        Robolectric.buildActivity(CustomerFullMapActivity.class, map).setup();

        jsObj.openMap(new JSONObject().put("latitude", 39.9145).put("longitude", 116.418)
                .put("maxMoveDistance", 0).put("onSelectLocation", "place").toString()); // no move limit
        CustomerFullMapActivity free = Robolectric.buildActivity(CustomerFullMapActivity.class, started()).setup().get();
        clearCallback();
        // Tapping the use-location row sends the map's position back under the onSelectLocation
        // name, here the latitude the page passed in.
        free.findViewById(R.id.useLocationLayout).performClick();
        JSONObject place = callback();
        assertEquals("place", place.getString("funcIndex"));
        assertEquals(39.9145, place.getDouble("latitude"), 1e-4);
    }
}
