/*
 * Runs a whole patrol against the server. A plan row is inserted, the patrol list opens it, and
 * the StartPatrolActivity launched from that row records a patrol row. The tests follow its state
 * through app.curXunxianStatus, where 1 means running, 2 paused and 0 ended, as the waits here use
 * them. The stubbed location is moved with at() and the looper clock advanced with pass() so the
 * activity's location checks see each new point. One test starts at an end point and goes through
 * the photo-point reminder, a pause and resume, and the daily report; the other starts away from
 * both end points and rebuilds the activity mid-patrol.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.trace.LBSTraceClient;
import com.zaldalio.gzk.PatrolActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.widget.PatrolTask;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartPatrolTest extends PatrolTestBase {
    /** 东方广场, the photo point of 长安街段; 恒基中心, its far end. */
    static final double[] PHOTO_POINT = {39.91502, 116.41772}, END = {39.91352, 116.43006};

    /** Today's plan started from its row; the patrol screen as the row opens it. */
    private ActivityController<StartPatrolActivity> openPatrol() throws Exception {
        // Inserts today's plan first so the list holds exactly one row, which patrolList(1) then
        // waits for.
        plan();
        PatrolActivity list = patrolList(1);
        // Clicks the start button of the first visible PatrolTask. Robolectric does not launch
        // started activities by itself, so the intent is read back and the activity built from it.
        shown(list.findViewById(R.id.my_list), PatrolTask.class).get(0).findViewById(R.id.startPatrol).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(StartPatrolActivity.class, next).setup();
    }

    /** The track service as the system runs it, its minute tick come at once: the trace starts gathering. */
    private void traceServiceTicks() {
        // Takes the service intent the app started and builds the service through Robolectric,
        // running onCreate and then onStartCommand with flags 0 and start id 1.
        TraceServiceImpl service = Robolectric.buildService(TraceServiceImpl.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1).get();
        ((TimerTask) ReflectionHelpers.getField(service, "task")).run();
        pass(1);
    }

    @Test
    public void aPatrolStartsNearAnEndPointRemindsAtThePhotoPointPausesResumesAndFinishesWithTheDailyReport() throws Exception {
        StartPatrolActivity patrol = openPatrol().get();
        // Started at START, which is an end point, the patrol reaches status 1 without asking for
        // a remark.
        waitFor(() -> app.curXunxianStatus == 1);
        List<JSONObject> rows = rows("xunxian");
        assertEquals(1, rows.size());
        int id = rows.get(0).getInt("id");
        // The begin position is what at() set in logIn, checked to six decimals.
        assertEquals(START[0], rows.get(0).getDouble("begin_latitude"), 1e-6);
        traceServiceTicks();
        assertTrue(app.isGatherStarted);

        at(PHOTO_POINT[0], PHOTO_POINT[1]);
        // Thirteen seconds of looper time let the activity check the new position.
        pass(13);
        // Up to 60 rounds of a 50 ms real sleep plus one looper second each, about 3 s real and 60
        // s simulated, after which the assertion below decides.
        for (int i = 0; i < 60 && !"已到达拍照点附近，请注意拍照".equals(dialogText()); i++) { // the fix may answer late on a busy machine
            Thread.sleep(50);
            pass(1);
        }
        assertEquals("已到达拍照点附近，请注意拍照", dialogText());
        // More than two recorded points for the uid show the trace kept collecting while the
        // device moved.
        assertTrue(LBSTraceClient.recordedPoints("10003").size() > 2);

        TextView startOrPause = patrol.findViewById(R.id.startOrPause);
        // A pause takes a reason in an edit dialog and then a photo. Only after both does the
        // status become 2 and the button read 恢复.
        startOrPause.performClick();
        confirmEditDialog("路口施工等待");
        takePhoto(patrol);
        waitFor(() -> app.curXunxianStatus == 2);
        assertEquals("恢复", startOrPause.getText().toString());
        // Pause rows are linked to the patrol by xunxian_id, and get(0) takes the first, since
        // only one pause has happened.
        JSONObject pause = rows("xunxianzanting", "xunxian_id", id).get(0);
        assertEquals("路口施工等待", pause.getString("zanting_desc"));
        startOrPause.performClick();
        confirmEditDialog("继续");
        takePhoto(patrol);
        waitFor(() -> app.curXunxianStatus == 1);
        // Read again after resuming: the first pause row now carries the resume remark and a
        // non-empty resume time.
        pause = rows("xunxianzanting", "xunxian_id", id).get(0);
        assertEquals("继续", pause.getString("huifu_desc"));
        assertFalse(pause.getString("huifu_time").isEmpty());

        at(END[0], END[1]);
        // The far end point needs no remark at the end. Seven seconds let the activity take the
        // new position before completing.
        pass(7);
        patrol.findViewById(R.id.complete).performClick();
        // Completing first asks for a confirmation, and its positive button ends the patrol.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        waitFor(() -> app.curXunxianStatus == 0);
        JSONObject done = rows("xunxian", "id", id).get(0);
        assertFalse(done.getString("end_time").isEmpty());
        // The end latitude is checked only to 1e-4, looser than the start's 1e-6.
        assertEquals(END[0], done.getDouble("end_latitude"), 1e-4);

        Dialog[] shown = new Dialog[1]; // the daily report: the line length is required, then a selfie
        // The report dialog is picked out of all shown dialogs by its line-length field, and peek
        // keeps the match for use outside the lambda.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.lineLength) != null)
                .peek(d -> shown[0] = d).count() > 0);
        Dialog report = shown[0];
        report.findViewById(R.id.ok).performClick();
        // Confirming with no length is refused with a toast, which leaves the same dialog to fill
        // in next.
        assertEquals("请输入线路长度", ShadowToast.getTextOfLatestToast());
        type(report, R.id.lineLength, "1.3");
        type(report, R.id.extraTip, "线路正常");
        report.findViewById(R.id.ok).performClick();
        takePhoto(patrol);
        // The selfie upload finishes asynchronously, so the row is polled until its photo column
        // is filled. rows() throws checked exceptions, so they are wrapped to fit the lambda.
        waitFor(() -> {
            try {
                return !rows("xunxian", "id", id).get(0).optString("zipai_file_content").isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        done = rows("xunxian", "id", id).get(0);
        assertEquals("1.3", done.getString("changdu_manual"));
        assertEquals("线路正常", done.getString("xianluqingkuang"));
    }

    @Test
    public void farFromAnEndPointAStartNeedsARemarkAndAPhotoAndARunningPatrolSurvivesARestart() throws Exception {
        // A point away from both end points of the route, so the start is refused until a remark
        // and a photo are given.
        at(39.9050, 116.4000);
        ActivityController<StartPatrolActivity> first = openPatrol();
        waitFor(() -> "不在指定位置开始巡线，要继续巡线请先填写备注并拍照上传".equals(dialogText()));
        // An empty remark is rejected with a toast while the dialog stays up, so the next call
        // types into that same dialog.
        confirmEditDialog("");
        assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());
        confirmEditDialog("从抢修点出发");
        takePhoto(first.get());
        waitFor(() -> app.curXunxianStatus == 1);
        JSONObject row = rows("xunxian").get(0);
        assertEquals("从抢修点出发", row.getString("begin_desc"));
        assertFalse(row.optString("begin_file_content").isEmpty());

        // Tears the first screen down completely. The second is built with no intent, so what it
        // shows comes from the app's state rather than from a row click.
        first.pause().stop().destroy();
        StartPatrolActivity again = Robolectric.buildActivity(StartPatrolActivity.class).setup().get();
        pass(1);
        // The button reading 暂停 shows the rebuilt screen knows the patrol is still running. The
        // route name is restored, and there is still a single patrol row.
        assertEquals("暂停", ((TextView) again.findViewById(R.id.startOrPause)).getText().toString());
        assertEquals("长安街段", app.curDuanluomingxi.name);
        assertEquals(1, rows("xunxian").size());

        again.findViewById(R.id.complete).performClick(); // still far from either end point
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Ending away from both end points asks for a remark and a photo, just as the start did.
        waitFor(() -> "不在指定位置结束巡线，要继续结束巡线请先填写备注并拍照上传".equals(dialogText()));
        confirmEditDialog("抢修完毕收工");
        takePhoto(again);
        waitFor(() -> app.curXunxianStatus == 0);
        assertEquals("抢修完毕收工", rows("xunxian").get(0).getString("end_desc"));
    }
}
