/*
 * Shared set-up for the customer tests. logIn signs in and binds BrowserWindow to a bare host
 * Activity. The helpers find the newest dialog, run screens that host started for a result, pass
 * their answers on, search views by text and read server rows back. host is set only by logIn, so
 * every helper that uses it needs logIn first. closeWindows clears BrowserWindow after each test.
 */
package com.zaldalio.gzk.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldalio.gzk.LoginActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.ServerTestBase;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.IntentParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Logs zhangsan in and hosts the web platform (BrowserWindow) on an Activity, as the app's main screen does. */
public abstract class CustomerTestBase extends ServerTestBase {
    /**
     * Plain Activity that stands in for the main screen; it is null until logIn runs.
     */
    protected Activity host;

    protected void logIn() throws InterruptedException {
        LoginActivity login = typeAndLogin("zhangsan", "123456");
        // The login screen starting its next screen marks the login as done.
        waitForStarted(login);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserWindow.getInstance().init(host);
    }

    @After
    public void closeWindows() {
        // BrowserWindow is reached through a static getInstance, so its windows are cleared to
        // keep the next test from seeing them.
        BrowserWindow.clear();
    }

    protected static Dialog window() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the screen that the host started for a result and hands its answer on as MainActivity.onActivityResult does. */
    protected <T extends Activity> T startedForResult(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void relay(Activity child, int requestCode) {
        IntentParser.parserIntent(host, requestCode, shadowOf(child).getResultIntent());
        // Idling the main looper runs the work the parser posted, so its effects are visible when
        // relay returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static View withText(View root, String text) {
        // Depth-first search that returns the first TextView, in child order, whose whole text
        // equals text, or null if there is none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** One column of the server's rows of a table (read back as the app reads tables). */
    protected JSONArray column(String table, String filterField, Object operand, String field) throws Exception {
        GetBean bean = new GetBean();
        bean.tableName = table;
        // Builds one equality filter, fieldName = operand, and asks for a single column.
        bean.filterArray = new JSONArray().put(new JSONObject().put("fieldName", filterField).put("operand", operand).put("operator", "="));
        bean.givenField = new JSONArray().put(field);
        Object[] reply = new Object[1];
        RequestPostHelper.getTableInfoContent(host, bean, new ServerClient.ExcuteFinish() {
            // Either callback fills reply, and "failed" marks a failure, so the wait below ends in
            // both cases.
            public void onFinished(Object data) { reply[0] = data; }
            public void onFailed() { reply[0] = "failed"; }
        });
        waitFor(() -> reply[0] != null);
        JSONArray rows = ResultBean.getResult(reply[0])[0].dataArray, out = new JSONArray();
        // Each row is an array whose element 0 is the asked field, and a null dataArray gives an
        // empty result; column("kehu", "id", 1, "dingshi_genjin") yields, for example,
        // ["2024-05-10 09:00:00"].
        for (int i = 0; rows != null && i < rows.length(); i++) out.put(rows.getJSONArray(i).get(0));
        return out;
    }
}
