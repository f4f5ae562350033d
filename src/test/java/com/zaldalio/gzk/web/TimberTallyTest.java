/*
 * Opens the timber tally screen through openWidthDetail. It enters length, height and a list of
 * widths and checks the totals line, then checks that an empty width list is refused with a toast.
 * After a save it reads the width_input table back through RequestPostHelper to confirm the stored
 * row.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.CodeDetailActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TimberTallyTest extends WebTestBase {

    private static void type(CodeDetailActivity tally, int field, String text) {
        ((EditText) tally.findViewById(field)).setText(text);
    }

    @Test
    public void theTallyTotalsTheWidthsAndSavesThemToWidthInput() throws Exception {
        jsObj.openWidthDetail();
        Intent open = started();
        assertStarts(CodeDetailActivity.class, open);
        CodeDetailActivity tally = Robolectric.buildActivity(CodeDetailActivity.class, open).setup().get();
        type(tally, R.id.long_editor, "200");
        type(tally, R.id.height_editor, "50");
        // Widths are split on spaces and newlines: 10 + 12.5 + 8 = 30.5 over three pieces, which
        // the totals line below reports.
        type(tally, R.id.width_editor, "10 12.5\n8");
        String total = ((TextView) tally.findViewById(R.id.total)).getText().toString();
        assertTrue(total, total.contains("总宽度:30.5cm") && total.contains("总件数:3件") && total.contains("材 积:30.5立"));

        type(tally, R.id.width_editor, "");
        tally.findViewById(R.id.save).performClick();
        // Saving with no widths shows the width_not_empty toast.
        assertEquals(tally.getString(R.string.width_not_empty), ShadowToast.getTextOfLatestToast());
        type(tally, R.id.width_editor, "10 12.5\n8");
        type(tally, R.id.beizhu, "松木");
        tally.findViewById(R.id.save).performClick();
        waitFor(() -> tally.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));

        GetBean get = new GetBean();
        get.tableName = "width_input";
        Object[] out = new Object[1];
        // onFailed stores a marker, so the wait ends on either outcome.
        RequestPostHelper.getTableInfoContent(app, get, new ServerClient.ExcuteFinish() {
            public void onFinished(Object o) { out[0] = o; }
            public void onFailed() { out[0] = "failed"; }
        });
        waitFor(() -> out[0] != null);
        // map turns a column name into its index within each row array, and the saved tally is the
        // only row.
        ResultBean.Result rows = ResultBean.getResult(out[0])[0];
        assertEquals(1, rows.dataArray.length());
        JSONArray row = rows.dataArray.getJSONArray(0);
        assertEquals("200", row.getString(rows.map.get("long")));
        assertEquals("10 12.5\n8", row.getString(rows.map.get("width_content")));
        assertEquals("松木", row.getString(rows.map.get("beizhu")));
    }
}
