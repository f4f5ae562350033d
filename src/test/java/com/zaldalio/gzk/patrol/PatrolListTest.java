/*
 * Checks the patrol list: which of today's plans, guard tasks and station visits appear, and how
 * the start button of a planned patrol behaves. texts joins every shown TextView in the list with
 * '|', so one string can be searched for labels that sit next to each other. The start test takes
 * one PatrolTask row through a plain start, then a changed travel mode that needs a reason, then
 * the reason's length rules, and finally a start blocked by a running patrol.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zaldalio.gzk.PatrolActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.widget.PatrolTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PatrolListTest extends PatrolTestBase {

    private String texts(PatrolActivity activity) {
        StringBuilder out = new StringBuilder();
        // Text follows view-tree order, so a row's label and its status come out next to each
        // other, e.g. info then 下站中.
        for (TextView t : shown(activity.findViewById(R.id.my_list), TextView.class)) out.append(t.getText()).append('|');
        return out.toString();
    }

    @Test
    public void todaysPlansGuardTasksAndStationVisitsAreListed() throws Exception {
        plan();
        save("dingshourenwu", 0, "yinhuan_id", 1, "user_id", 10003, "kaishishijian", TODAY + " 08:00:00", "renwuzhuangtai", "not_start",
                "daqu_id", 1, "weihuqu_id", 1, "taizhan_id", 1);
        save("xiazhan", 0, "user_id", 10003, "riqi", TODAY, "chuzhanshijian", TODAY + " 09:00:00", "info", "王府井站例行下站");
        // A visit by user 10002 is saved as well. Only the 10003 visit is asserted to appear.
        save("xiazhan", 0, "user_id", 10002, "riqi", TODAY, "chuzhanshijian", TODAY + " 09:00:00", "info", "别人的下站");
        String shown = texts(patrolList(3));
        assertTrue(shown, shown.contains("东城大区-长安街维护区-王府井站"));
        assertTrue(shown, shown.contains("开始盯守"));
        assertTrue(shown, shown.contains("王府井站例行下站|下站中"));
        // Showing the list must not mark any patrol as running.
        assertEquals(0, app.curXunxianStatus);
    }

    @Test
    public void startingAPlannedPatrolOpensThePatrolScreenAndAChangedPlanNeedsAReason() throws Exception {
        plan();
        PatrolActivity activity = patrolList(1);
        PatrolTask task = shown(activity.findViewById(R.id.my_list), PatrolTask.class).get(0);
        task.findViewById(R.id.startPatrol).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartPatrolActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("长安街段", app.curXunxian.duanluoName);

        task.findViewById(R.id.drive).performClick(); // the plan said on foot
        task.findViewById(R.id.startPatrol).performClick();
        // With the mode changed, the click opens a reason dialog instead of the patrol screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirmEditDialog("");
        assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());
        // A reason of exactly 200 characters is rejected with a toast, and nothing starts.
        confirmEditDialog(new String(new char[200]).replace('\0', '字'));
        assertEquals("备注长度不能超过200字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirmEditDialog("车辆改道");
        assertEquals(StartPatrolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Both the reason and the changed mode are stored on app.curXunxian once the patrol screen
        // starts.
        assertEquals("车辆改道", app.curXunxian.beizhu);
        assertEquals("机动化", app.curXunxian.jihuaxunxianfangshi);

        app.curXunxianStatus = 1; // another patrol is running
        task.findViewById(R.id.startPatrol).performClick();
        assertEquals("当前有未结束巡线", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
