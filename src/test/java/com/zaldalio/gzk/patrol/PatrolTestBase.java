/*
 * Shared setup and helpers for the patrol tests. Before each test it puts the stubbed location at
 * START, grants the runtime permissions and logs the test account in through RequestHelper. It
 * then copies the login answer into the GInfo singleton and starts tracking for that uid. save()
 * and rows() wrap the app's own table requests, and each polls with waitFor until its asynchronous
 * callback has filled a one-element array. The UI helpers type into and confirm the latest dialog,
 * answer camera intents with a written photo file and advance the main looper's clock.
 */
package com.zaldalio.gzk.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.PatrolActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.ServerTestBase;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.LoginRsp;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.TimeUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** Logs the patrolman in (wangwu, uid 10003) and reads and writes the company's tables through the app's own helpers. */
public abstract class PatrolTestBase extends ServerTestBase {
    /**
     * Static final, so it is computed once when the class loads and keeps that value for the whole
     * run.
     */
    protected static final String TODAY = TimeUtil.getTodayFormat();
    /** 王府井站, the first end point of 长安街段. */
    protected static final double[] START = {39.91982, 116.4176};

    /**
     * Runs before every test of the subclasses. The uid and company list stored in GInfo come from
     * the login answer, so the login has to finish before GInfo is filled.
     */
    @Before
    public void logIn() throws Exception {
        // Sets the stubbed position before any screen asks for a fix, so a patrol begun without
        // another at() call begins at START.
        at(START[0], START[1]);
        // granted up front: requesting them goes through EasyPermissions' androidx helper, not on the class path
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        GInfo.getInstance(); // the library takes the server setting
        // A one-element array lets the anonymous callback hand its result back to this method. It
        // stays null until one of the two callbacks runs.
        Object[] rsp = new Object[1];
        // The password goes out as its MD5 digest, and the same digest is stored in g.password
        // below.
        String md5 = FileUtil.getMD5Password("abc123");
        RequestHelper.login(app, "wangwu", md5, new ServerClient.ExcuteFinish() {
            public void onFinished(Object o) { rsp[0] = o; }
            // A failed login still ends the wait below, but the cast to LoginRsp then throws a
            // ClassCastException.
            public void onFailed() { rsp[0] = "failed"; }
        });
        waitFor(() -> rsp[0] != null);
        GInfo g = GInfo.getInstance();
        g.uid = ((LoginRsp) rsp[0]).m_uid;
        g.setCompanyList(((LoginRsp) rsp[0]).m_login_company_user_info_list);
        g.username = "wangwu";
        g.password = md5;
        g.setOAUrl(g.getOAUrl(app));
        g.currentOACid = g.getCid(app);
        // Starts tracking under the logged-in uid. StartPatrolTest later reads the recorded points
        // for that uid.
        app.initBaiduTrack(g.uid);
    }

    protected static void at(double lat, double lng) {
        // The position is passed as a "lat,lng" string in a system property. The property is
        // JVM-wide and stays set across tests until overwritten, which is why logIn resets it to
        // START every time.
        System.setProperty("stubs.location", lat + "," + lng);
    }

    /** Inserts (id 0) or updates a row; the row's id. */
    protected int save(String table, int id, Object... keyValues) throws Exception {
        // keyValues alternates column name and value. For example, save("t", 0, "a", 1, "b", "x")
        // sends {"a":1,"b":"x"} as an insert. An odd count throws ArrayIndexOutOfBoundsException
        // at the last key, and a non-String key throws ClassCastException. An update finds its row
        // through oldPrimaryKeyValue {"id": id}.
        SaveBean sb = new SaveBean();
        sb.tableName = table;
        sb.operate = id == 0 ? "insert" : "update";
        sb.newFieldValue = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) sb.newFieldValue.put((String) keyValues[i], keyValues[i + 1]);
        if (id != 0) sb.oldPrimaryKeyValue = new JSONObject().put("id", id);
        Object[] out = new Object[1];
        RequestPostHelper.saveTableContent(app, sb, callback(out));
        waitFor(() -> out[0] != null);
        // The id is read from the answer's newPrimaryKeyValue. A failed request leaves "failed" in
        // the slot, so this cast throws a ClassCastException.
        return ((JSONObject) out[0]).getJSONObject("newPrimaryKeyValue").getInt("id");
    }

    /** Today's plan for 长安街段 (王府井站, 王府井-建国门), on foot. */
    protected int plan() throws Exception {
        // This is always an insert (id 0), so each call adds another plan row for today. The
        // patroller column carries the logged-in uid as a string.
        return save("xunxianjihua", 0, "riqi", TODAY, "daqu_id", 1, "weihuqu_id", 1, "taizhan_id", 1, "zhongjiduan_id", 1,
                "duanluo_id", 1, "jihuaxunxianfangshi", "徒步", "xunshirenyuan", "10003");
    }

    /** The table's rows as column -> value maps, filtered by field = value pairs. */
    protected List<JSONObject> rows(String table, Object... filters) throws Exception {
        // Each filter pair becomes an equality condition. For example, rows("xunxianzanting",
        // "xunxian_id", 7) sends [{"fieldName":"xunxian_id","operator":"=","operand":7}], and with
        // no filters the array is empty. A rowCount of 100000 lets a test table come back in a
        // single request.
        GetBean gb = new GetBean();
        gb.tableName = table;
        gb.rowCount = 100000;
        gb.filterArray = new JSONArray();
        for (int i = 0; i < filters.length; i += 2)
            gb.filterArray.put(new JSONObject().put("fieldName", filters[i]).put("operator", "=").put("operand", filters[i + 1]));
        Object[] out = new Object[1];
        RequestPostHelper.getTableInfoContent(app, gb, callback(out));
        waitFor(() -> out[0] != null);
        // Only the first result set is read. Its map gives each column name's index within a data
        // row, so every row array becomes a name -> value object.
        ResultBean.Result r = ResultBean.getResult(out[0])[0];
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < r.dataArray.length(); i++) {
            JSONObject row = new JSONObject();
            // opt yields null past a row's end, and org.json's put with a null value leaves the
            // key out, so such a column is simply missing from the row.
            for (Map.Entry<String, Integer> e : r.map.entrySet()) row.put(e.getKey(), r.dataArray.getJSONArray(i).opt(e.getValue()));
            list.add(row);
        }
        return list;
    }

    /** Types the text into the latest EditDialog and confirms it. */
    protected static void confirmEditDialog(String text) {
        // Takes whichever dialog Robolectric recorded last, so call it right after the dialog
        // opens and before any other dialog shows.
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.tip, text);
        d.findViewById(R.id.confirm).performClick();
    }

    /** Types into a field of the dialog that the user can see. */
    protected static void type(Dialog d, int id, String text) {
        EditText field = d.findViewById(id);
        // Fails the test if the field is hidden, so a step that would make the user type into an
        // invisible field is caught.
        assertTrue(field.isShown());
        field.setText(text);
    }

    /** Today's list as PatrolActivity (patrol-only mode) shows it, once loaded. */
    protected PatrolActivity patrolList(int rows) throws Exception {
        // setup() runs create, start and resume. The wait then holds until the app's plan list has
        // exactly `rows` entries and the pull-to-refresh spinner has stopped.
        PatrolActivity activity = Robolectric.buildActivity(PatrolActivity.class).setup().get();
        PullToRefreshListView list = activity.findViewById(R.id.my_list);
        waitFor(() -> app.xunxianList.size() == rows && !list.isRefreshing());
        ListView lv = list.getAdapterView();
        // Measures and lays the list out in a fixed 1000 by 8000 box so its row views exist and
        // count as shown for shown().
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 8000);
        return activity;
    }

    /** The visible views of the given type in the list. */
    protected static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so recursion stops there for both
        // INVISIBLE and GONE. The search is depth-first, with each parent listed before its
        // children.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(shown(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Answers the camera the activity opened last with a small photo. */
    protected static void takePhoto(Activity activity) throws Exception {
        // Consumes the next started activity. An intent started earlier and left unconsumed would
        // be taken instead and would fail the action check.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo file at ChatUtil.PHOTO_TAKE_PATH before the result is delivered, so the
        // file already exists when the activity handles RESULT_OK.
        jpeg(new File(ChatUtil.PHOTO_TAKE_PATH));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The message of the app's latest dialog (BaseDialog or EditDialog). */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Tries R.id.content first and then R.id.message. The result is null when no dialog has
        // been shown or when neither view exists.
        TextView t = d == null ? null : d.findViewById(R.id.content);
        if (t == null && d != null) t = d.findViewById(R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Lets the given seconds pass on the main looper's clock. */
    protected static void pass(int seconds) {
        // Advances the simulated clock and runs the main-looper messages that fall due within the
        // span, including delayed posts, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Shared by save() and rows(). Success stores the answer object and failure stores "failed",
     * so a wait on a non-null slot ends either way.
     */
    private static ServerClient.ExcuteFinish callback(Object[] out) {
        return new ServerClient.ExcuteFinish() {
            public void onFinished(Object o) { out[0] = o; }
            public void onFailed() { out[0] = "failed"; }
        };
    }
}
