/*
 * Tests field sign-in against the test server. It covers the sign screen with its location,
 * nearby-place picker and camera photo, the read-back screen, the one-account-per-device rule, and
 * the generic table get and save calls. Before each test, location, camera, phone-state and
 * storage permissions are granted and a location fix is put in the stubs.location system property,
 * which is cleared afterwards. Helpers chain log-in, the main screen and the patrol screen, then
 * open sign from the patrol menu. get and save wrap RequestPostHelper's callbacks in call, which
 * runs the main looper until one of the callbacks fires.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.customer.CustomerFullMapActivity;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.HttpUrlHelper;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.widget.HorizontalListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SignTest extends ServerTestBase {
    /**
     * The starting fix in the comma-separated form that the stubs.location property carries.
     */
    private static final String NEAR_EAST_PLAZA = "39.9145,116.4180,200";

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Setting the property before any screen asks for a location gives each test the same
        // start. A test may overwrite it mid-run to move the phone.
        System.setProperty("stubs.location", NEAR_EAST_PLAZA);
    }

    @After
    public void forgetPosition() {
        System.clearProperty("stubs.location");
    }

    /** Logs in and opens the main screen, which opens the patrol screen: that sets the company's root URL. */
    private PatrolActivity logIn(String account, String password) throws Exception {
        LoginActivity login = typeAndLogin(account, password);
        // The class-filtered wait skips other queued starts, so the helper gets the MainActivity
        // and PatrolActivity launches even when other screens were started first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStarted(login, MainActivity.class)).setup().get();
        return Robolectric.buildActivity(PatrolActivity.class, waitForStarted(main, PatrolActivity.class)).setup().get();
    }

    /** The patrol menu's sign entry. */
    private SignActivity openSign(PatrolActivity patrol) throws Exception {
        PatrolFragment menu = (PatrolFragment) patrol.getSupportFragmentManager().findFragmentById(R.id.patrolFragment);
        // Calls the menu's click handler directly with an item labelled as the sign entry, and
        // takes the started intent to build SignActivity.
        menu.onItemClick(new ActionItem("签到", null), 0);
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, waitForStarted(patrol)).setup().get();
        TextView date = sign.findViewById(R.id.time);
        // The time field is filled asynchronously, so a non-empty date shows that the screen has
        // finished setting up.
        waitFor(() -> date.getText().length() > 0);
        return sign;
    }

    private void takePhoto(SignActivity sign) throws Exception {
        sign.findViewById(R.id.take_photo).performClick();
        // The camera launch is taken from the for-result queue. A JPEG is then written to the path
        // the app reads, and RESULT_OK is returned as a camera app would.
        Intent camera = shadowOf(sign).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        jpeg(new File(ChatUtil.PHOTO_TAKE_PATH));
        shadowOf(sign).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void fieldSignIsStoredWithItsPhotoAndReadBack() throws Exception {
        SignActivity sign = openSign(logIn("zhangsan", "123456"));
        TextView address = sign.findViewById(R.id.address);
        assertEquals("北京市东城区东长安街1号", address.getText().toString());
        // Kept so the read-back screen can be shown to display the original sign time.
        String when = ((TextView) sign.findViewById(R.id.time)).getText().toString();
        sign.findViewById(R.id.address_layout).performClick(); // another place nearby
        Intent pick = shadowOf(sign).getNextStartedActivityForResult().intent;
        SignMapActivity map = Robolectric.buildActivity(SignMapActivity.class, pick).setup().get();
        ListView places = map.findViewById(R.id.my_list);
        waitFor(() -> places.getCount() > 1);
        int at = 0;
        while (!"中粮广场".equals(((TextView) places.getAdapter().getView(at, null, places).findViewById(R.id.name)).getText().toString())) at++;
        places.performItemClick(null, at, at);
        assertTrue(map.isFinishing());
        // The picker's result code is handed back by hand, and the sign screen then shows the
        // picked place's name.
        shadowOf(sign).receiveResult(pick, shadowOf(map).getResultCode(), null);
        assertEquals("中粮广场", address.getText().toString());
        takePhoto(sign);
        assertEquals(1, ((HorizontalListView) sign.findViewById(R.id.img_list)).getAdapter().getCount());
        ((EditText) sign.findViewById(R.id.embedded_text_editor)).setText("拜访客户");
        // The field-sign button stores the record. The screen finishes with a result intent whose
        // QIANDAO_ID names the new row, and that row is then read through the table API.
        sign.findViewById(R.id.waiqin).performClick();
        waitFor(sign::isFinishing);
        assertEquals(app.getString(R.string.sign_success), ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(sign).getResultIntent();
        int id = result.getIntExtra("QIANDAO_ID", 0);
        ResultBean.Result row = get("qiandao", 0, 30, null, "id", "=", id);
        assertEquals("外勤", cell(row, 0, "type"));
        assertEquals("10001", cell(row, 0, "user_id"));

        Intent open = new Intent(app, SignReadActivity.class).putExtra("QIANDAO_ID", id);
        SignReadActivity read = Robolectric.buildActivity(SignReadActivity.class, open).setup().get();
        HorizontalListView photos = read.findViewById(R.id.img_list);
        waitFor(() -> photos.getAdapter().getCount() == 1);
        assertEquals(when, ((TextView) read.findViewById(R.id.time)).getText().toString());
        assertEquals("拜访客户", ((EditText) read.findViewById(R.id.embedded_text_editor)).getText().toString());
        // The read screen shows the picked place's street address rather than the name shown while
        // signing.
        assertEquals("北京市东城区建国门内大街8号", ((TextView) read.findViewById(R.id.address)).getText().toString());
        // The photo item is its URL. Fetching it and comparing the bytes with the HTTP cache file
        // for that URL shows that the read screen cached exactly the stored photo.
        String url = (String) photos.getAdapter().getItem(0);
        HttpUrlHelper http = new HttpUrlHelper(app);
        byte[] stored;
        try (InputStream in = http.processRequestWithGet(url)) {
            stored = in.readAllBytes();
        } finally {
            http.closeConnection();
        }
        assertTrue(stored.length > 0);
        assertTrue(Arrays.equals(stored, Files.readAllBytes(Paths.get(FileUtil.getHttpCachePath(url)))));

        // The address row opens the full map with a POI at the picked place's coordinates, matched
        // within 1e-6 degrees.
        read.findViewById(R.id.address_layout).performClick();
        Intent onMap = shadowOf(read).getNextStartedActivity();
        assertEquals(CustomerFullMapActivity.class.getName(), onMap.getComponent().getClassName());
        PoiInfo place = onMap.getParcelableExtra("POI_INFO");
        assertEquals(39.91408, place.location.latitude, 1e-6);
        assertEquals(116.42703, place.location.longitude, 1e-6);
    }

    /** Runs one of the app's table calls and hands back its reply (null when it failed). */
    private JSONObject call(Consumer<ServerClient.ExcuteFinish> request) throws Exception {
        // Single-element arrays let the anonymous callback hand values back to the waiting lambda.
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        request.accept(new ServerClient.ExcuteFinish() {
            public void onFinished(Object obj) { reply[0] = obj; done[0] = true; }
            public void onFailed() { done[0] = true; }
        });
        // onFailed leaves reply[0] null, so a failed call returns null instead of timing out.
        waitFor(() -> done[0]);
        return (JSONObject) reply[0];
    }

    private ResultBean.Result get(String table, int begin, int count, JSONArray sort, Object... filters) throws Exception {
        GetBean bean = new GetBean();
        bean.tableName = table;
        bean.beginRow = begin;
        bean.rowCount = count;
        bean.sortArray = sort;
        bean.filterArray = new JSONArray();
        // Filters come in triples of field, operator and operand, each becoming one filter object.
        // A count that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < filters.length; i += 3) {
            bean.filterArray.put(new JSONObject().put("fieldName", filters[i]).put("operator", filters[i + 1]).put("operand", filters[i + 2]));
        }
        // Only the first result set of the reply is used.
        return ResultBean.getResult(call(c -> RequestPostHelper.getTableInfoContent(app, bean, c)))[0];
    }

    private String cell(ResultBean.Result r, int row, String column) throws Exception {
        // The column's position comes from the result's name-to-index map, and the cell is then
        // read from that row's array.
        return r.dataArray.getJSONArray(row).getString(ResultBean.getIndex(r.map, column));
    }

    private JSONObject save(String operate, JSONObject key, JSONObject values) throws Exception {
        SaveBean bean = new SaveBean();
        bean.tableName = "qiandao";
        bean.operate = operate;
        // The key is null for an insert; for an update it names the row by id.
        bean.oldPrimaryKeyValue = key;
        bean.newFieldValue = values;
        return call(c -> RequestPostHelper.saveTableContent(app, bean, c));
    }

    @Test
    public void aStaleFixIsTakenAgainAndASecondAccountMayNotSignOnTheDevice() throws Exception {
        SignActivity sign = openSign(logIn("zhangsan", "123456"));
        TextView address = sign.findViewById(R.id.address);
        System.setProperty("stubs.location", "39.91408,116.42703,100"); // the phone moved to 中粮广场
        // Moving the fix and back-dating locationTime by six minutes makes the held fix stale. The
        // first click then takes a new fix and updates the address instead of signing, so the
        // screen stays open, and the second click signs at the new position.
        ReflectionHelpers.setField(BDLocationUtil.getInstance(), "locationTime", System.currentTimeMillis() - 6 * 60 * 1000);
        sign.findViewById(R.id.waiqin).performClick();
        waitFor(() -> address.getText().toString().equals("北京市东城区建国门内大街8号"));
        assertFalse(sign.isFinishing());
        sign.findViewById(R.id.waiqin).performClick();
        waitFor(sign::isFinishing);
        ResultBean.Result mine = get("qiandao", 0, 30, null, "user_id", "=", 10001);
        // Exactly one row is stored for user 10001, and it carries the new latitude.
        assertEquals(1, mine.dataArray.length());
        assertEquals(39.91408, Double.parseDouble(cell(mine, 0, "latitude")), 1e-6);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout_layout).performClick();
        waitForStarted(settings, LoginActivity.class);
        SignActivity other = openSign(logIn("lisi", "654321"));
        assertEquals(10002, GInfo.getInstance().uid);
        // Clearing toasts makes the wait below end only on the toast this click raises.
        ShadowToast.reset();
        other.findViewById(R.id.waiqin).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A second account on the same device is refused with sign_no_replace, stays on the sign
        // screen and stores no row.
        assertEquals(app.getString(R.string.sign_no_replace), ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        assertEquals(0, get("qiandao", 0, 30, null, "user_id", "=", 10002).dataArray.length());
    }

    @Test
    public void tableCallsFilterPageAndUpdateById() throws Exception {
        logIn("zhangsan", "123456");
        // Four rows are inserted on consecutive days. Their ids must be consecutive from the
        // first, the type alternates by even and odd index, and the time is (8 + i):30, so 08:30
        // through 11:30.
        String[] days = {"2024-05-01", "2024-05-02", "2024-05-03", "2024-05-04"};
        int first = 0;
        for (int i = 0; i < days.length; i++) {
            JSONObject reply = save("insert", null, new JSONObject().put("user_id", 10001).put("qiandaoriqi", days[i])
                    .put("qiandaoshijian", String.format("%02d:30:00", 8 + i)).put("type", i % 2 == 0 ? "上班" : "下班").put("desc", "第" + i + "次,外出"));
            assertEquals(0, reply.getInt("errCode"));
            int id = reply.getJSONObject("newPrimaryKeyValue").getInt("id");
            first = i == 0 ? id : first;
            assertEquals(first + i, id);
        }
        // Each entry is field, operator, operand and expected count. For example, on or after the
        // second day matches 3 rows; 09:30:00 or later matches i = 1 to 3, also 3 rows; the type
        // differing from the even-index type leaves the 2 odd rows; and only i = 3 contains 3次.
        Object[][] filters = {{"qiandaoriqi", ">=", "2024-05-02", 3}, {"qiandaoriqi", "<", "2024-05-02", 1}, {"qiandaoriqi", ">", "2024-05-02", 2},
                {"qiandaoriqi", "<=", "2024-05-03", 3}, {"type", "!=", "上班", 2}, {"id", "=", first + 2, 1}, {"desc", "contains with", "3次", 1},
                {"qiandaoshijian", ">=", "09:30:00", 3}};
        for (Object[] f : filters) {
            assertEquals(Arrays.toString(f), f[3], get("qiandao", 0, 30, null, f[0], f[1], f[2]).dataArray.length());
        }
        // Two filters combine as AND: after the first day and with the even-index type leaves only
        // i = 2, the third day.
        ResultBean.Result both = get("qiandao", 0, 30, null, "qiandaoriqi", ">", "2024-05-01", "type", "=", "上班");
        assertEquals(1, both.dataArray.length());
        assertEquals("2024-05-03", cell(both, 0, "qiandaoriqi"));

        // An ascendent of "false" sorts newest first. Pages of 3 from row 0 and from row 3 return
        // 3 rows with hasMore set, then the last row without it.
        JSONArray newestFirst = new JSONArray().put(new JSONObject().put("fieldName", "qiandaoriqi").put("ascendent", "false"));
        ResultBean.Result page1 = get("qiandao", 0, 3, newestFirst), page2 = get("qiandao", 3, 3, newestFirst);
        assertEquals(3, page1.dataArray.length());
        assertTrue(page1.hasMore);
        assertEquals("2024-05-04", cell(page1, 0, "qiandaoriqi"));
        assertEquals(1, page2.dataArray.length());
        assertFalse(page2.hasMore);
        assertEquals("2024-05-01", cell(page2, 0, "qiandaoriqi"));

        JSONObject key = new JSONObject().put("id", first + 1);
        // The update changes only desc. The date is kept, and the total staying at 4 shows that no
        // row was inserted.
        assertEquals(0, save("update", key, new JSONObject().put("desc", "补签")).getInt("errCode"));
        ResultBean.Result updated = get("qiandao", 0, 30, null, "id", "=", first + 1);
        assertEquals("补签", cell(updated, 0, "desc"));
        assertEquals("2024-05-02", cell(updated, 0, "qiandaoriqi"));
        assertEquals(4, get("qiandao", 0, 30, null).dataArray.length());
        // Updating an id that was never inserted returns a non-zero errCode.
        assertTrue(save("update", new JSONObject().put("id", first + 99), new JSONObject().put("desc", "x")).getInt("errCode") != 0);
    }
}
