/*
 * Exercises the patrol job screens: filling in an ad hoc patrol, starting and ending a guard task,
 * resuming a station visit, and opening a past patrol's track. Each test seeds rows with save,
 * opens the patrol list or a form under Robolectric and clicks through. It then builds the started
 * activity from the captured Intent and checks the shared app fields or the stored rows. The tests
 * poll with waitFor instead of asserting at once wherever a screen reaches its state only after
 * the click that starts it.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.NewPatrolTaskActivity;
import com.zaldalio.gzk.PatrolActivity;
import com.zaldalio.gzk.PatrolHistoryTraceActivity;
import com.zaldalio.gzk.PatrolRecordActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartDingshouActivity;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.StartXiazhanActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PatrolJobsTest extends PatrolTestBase {

    @Test
    public void anAdHocPatrolIsFilledInAndOpensThePatrolScreen() throws Exception {
        NewPatrolTaskActivity form = Robolectric.buildActivity(NewPatrolTaskActivity.class).setup().get();
        form.findViewById(R.id.area).performClick();
        // The area picker is told apart from other dialogs by its exact class being Dialog, not a
        // subclass.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == Dialog.class); // the picker
        // Confirming without turning any wheel takes the first entry at every level.
        for (Button b : shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals(form.getString(android.R.string.ok))) b.performClick();
        assertEquals("东城大区-长安街维护区-王府井站", ((TextView) form.findViewById(R.id.area)).getText().toString());
        Spinner relay = form.findViewById(R.id.relayOff), part = form.findViewById(R.id.part);
        relay.getOnItemSelectedListener().onItemSelected(relay, null, 0, 0); // 王府井-建国门
        // The part spinner has items only after a relay section is chosen, so the test waits for
        // its adapter to fill before selecting item 0.
        waitFor(() -> part.getAdapter() != null && part.getAdapter().getCount() > 0);
        part.getOnItemSelectedListener().onItemSelected(part, null, 0, 0);
        form.findViewById(R.id.startPatrol).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(StartPatrolActivity.class.getName(), next.getComponent().getClassName());
        // Starting sets app.curXunxian from the chosen section. A patrol made on this form is
        // expected to carry id 0, and the form closes.
        assertEquals("长安街段", app.curXunxian.duanluoName);
        assertEquals(0, app.curXunxian.id);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aGuardStartsFromItsRowAndEndsWithARemark() throws Exception {
        // A not_start guard task for hazard 1 and user 10003 gives the list its start-guard
        // button.
        save("dingshourenwu", 0, "yinhuan_id", 1, "user_id", 10003, "kaishishijian", TODAY + " 08:00:00", "renwuzhuangtai", "not_start");
        PatrolActivity list = patrolList(1);
        list.findViewById(R.id.startDingshou).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        StartDingshouActivity guard = Robolectric.buildActivity(StartDingshouActivity.class, next).setup().get();
        // curDingshouStatus 1 signals that the guard has begun, and complete is clicked only after
        // that.
        waitFor(() -> app.curDingshouStatus == 1);
        guard.findViewById(R.id.complete).performClick();
        // The remark typed into the edit dialog is expected in dingshoubeizhu, and ending the
        // guard fills jieshushijian.
        confirmEditDialog("施工已结束");
        waitFor(() -> guard.isFinishing());
        JSONObject row = rows("dingshou").get(0);
        assertEquals("施工已结束", row.getString("dingshoubeizhu"));
        assertFalse(row.getString("jieshushijian").isEmpty());
        assertEquals(1, row.getInt("yinhuan_id"));
    }

    @Test
    public void aGuardUnderWayEndsThisUsersOpenRecordOnly() throws Exception {
        // Status doing means a guard is already under way, so the screen should pick up an
        // existing open dingshou row.
        save("dingshourenwu", 0, "yinhuan_id", 1, "user_id", 10003, "kaishishijian", TODAY + " 08:00:00", "renwuzhuangtai", "doing");
        int mine = save("dingshou", 0, "yinhuan_id", 1, "user_id", 10003, "kaishishijian", TODAY + " 08:00:00");
        int theirs = save("dingshou", 0, "yinhuan_id", 1, "user_id", 10002, "kaishishijian", TODAY + " 09:00:00"); // newer: listed first
        PatrolActivity list = patrolList(1);
        list.findViewById(R.id.startDingshou).performClick();
        StartDingshouActivity guard = Robolectric.buildActivity(StartDingshouActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // curDingshouId is private and is read by reflection. A nonzero value means the screen has
        // chosen which row it will end.
        waitFor(() -> (int) ReflectionHelpers.getField(guard, "curDingshouId") != 0);
        guard.findViewById(R.id.complete).performClick();
        confirmEditDialog("施工已结束");
        waitFor(() -> guard.isFinishing());
        // Only user 10003's row may be ended, even though the other user's row is listed first.
        // That other row keeps an empty jieshushijian.
        List<JSONObject> ended = rows("dingshou", "dingshoubeizhu", "施工已结束");
        assertEquals(1, ended.size());
        assertEquals(mine, ended.get(0).getInt("id"));
        assertFalse(ended.get(0).getString("jieshushijian").isEmpty());
        assertEquals("", rows("dingshou", "id", theirs).get(0).getString("jieshushijian"));
    }

    @Test
    public void anOngoingStationVisitOpensItsScreen() throws Exception {
        // A xiazhan row for user 10003 with today's chuzhanshijian is resumed by the list's
        // button, and the visit screen shows its info.
        save("xiazhan", 0, "user_id", 10003, "riqi", TODAY, "chuzhanshijian", TODAY + " 09:00:00", "info", "王府井站例行下站");
        PatrolActivity list = patrolList(1);
        list.findViewById(R.id.startXiazhan).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        StartXiazhanActivity visit = Robolectric.buildActivity(StartXiazhanActivity.class, next).setup().get();
        assertEquals("王府井站例行下站", ((TextView) visit.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void patrolRecordsListAndOpenARecordsTrack() throws Exception {
        // One xunxian row for user 10003, so exactly one data row is expected in the record list.
        save("xunxian", 0, "riqi", "2024-05-06", "xunshirenyuan", "10003", "duanluo_id", 1, "xunxianfangshi", "徒步",
                "begin_time", "2024-05-06 09:00:00", "end_time", "2024-05-06 10:00:00");
        PatrolRecordActivity records = Robolectric.buildActivity(PatrolRecordActivity.class).setup().get();
        ListView lv = ((PullToRefreshListView) records.findViewById(R.id.my_list)).getAdapterView();
        // Header and footer views of the pull-to-refresh list are subtracted so that only data
        // rows are counted.
        waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 1);
        // Measuring and laying out creates the child views, without which getChildAt returns null.
        // The large bounds leave room for the rows.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        // The first data row sits after the headers, so its position equals the header count.
        int first = lv.getHeaderViewsCount();
        lv.performItemClick(lv.getChildAt(first), first, 0);
        Intent next = shadowOf(records).getNextStartedActivity();
        assertEquals(PatrolHistoryTraceActivity.class.getName(), next.getComponent().getClassName());
        PatrolHistoryTraceActivity trace = Robolectric.buildActivity(PatrolHistoryTraceActivity.class, next).setup().get();
        pass(1);
        // After pass(1) the trace screen must still be open, so loading the record did not close
        // it.
        assertFalse(trace.isFinishing());
    }
}
