package com.zaldalio.gzk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.chat.ModelContext;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.widget.ChatPopupView;
import com.zaldalio.gzk.widget.SessionPopupView;


import org.junit.After;
import org.robolectric.Robolectric;

/** Messages: log-in as zhangsan through LoginActivity, the Messages tab of MainActivity, and lisi's client. */
public abstract class ImTestBase extends ServerTestBase {
    static final int LISI = 10002, WANGWU = 10003, GROUP = 1;
    protected MainActivity main;
    protected String lisiToken;

    @After
    public void clearLists() {
        ContactList.clear();
        StatusList.clear();
        SendTask.clear();
        // the app's singletons that keep a screen of this test
        ChatPopupView.clear();
        SessionPopupView.clear();
        ModelContext.sInstance = null;
        BrowserWindow.clear();
    }

    /** Logs zhangsan in and opens MainActivity with the Intent LoginActivity starts; returns its Messages tab. */
    protected SessionFragment logInToMessages() throws Exception { return logInToMessages(new Intent(app, LoginActivity.class)); }

    protected SessionFragment logInToMessages(Intent loginIntent) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent next = waitForStarted(login);
        // the build without the patrol module: Messages is the first tab
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("CONTAINS_TRACK", false);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        SessionFragment[] f = new SessionFragment[1];
        waitFor(() -> {
            for (Fragment x : main.getSupportFragmentManager().getFragments()) if (x instanceof SessionFragment) f[0] = (SessionFragment) x;
            return f[0] != null && ContactList.getInstance().getNodeBeanByUid(LISI) != null;
        });
        return f[0];
    }

    protected static ListView sessionList(SessionFragment f) { return f.getView().findViewById(R.id.my_list); }

    /** The session shown in the list, or null. */
    protected static SessionData session(int sid) {
        for (SessionData s : GSessionList.getInstance().getSessionList()) if (s.session_id == sid) return s;
        return null;
    }

    /** The next started activity of that class (MainActivity's TransparentActivity and the like are skipped). */
    protected Intent started(Class<?> c) throws InterruptedException { return started(c.getName()); }

    /** The next started activity of that class name or action, waiting for it to start. */
    protected Intent started(String what) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (what.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(what)) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** lisi logs in on a PC client and sends a text to the group (sid) or to zhangsan (peer). */
    protected String lisi() throws Exception {
        if (lisiToken == null) lisiToken = peer("/im/login", "account", "lisi", "md5", "c33367701511b4f6020ec61ded352059", "os", 0).getString("token");
        return lisiToken;
    }

    protected JSONObject lisiSends(String key, int to, String text) throws Exception {
        return peer("/im/send", "token", lisi(), key, to, "msg_type", 1,
                "msg_content_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("type", 1).fluentPut("message_content", text)));
    }
}
