package com.zaldalio.gzk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceClient;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.stubs.ShadowPBInferface;
import com.zaldalio.gzk.stubs.StandInServer;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.LocationUtil;
import com.zaldalio.gzk.util.Prefutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in server for each test and points the app's server setting at it, as StartApp does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StandInServer server;
    protected App app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, new File("stubs/data/seed.json"));
        app = (App) RuntimeEnvironment.getApplication();
        GInfo.clear(); // a late thread of the previous test may have set it up again
        ShadowPBInferface.reset();
        Prefutil.setString(app, "pref.config", "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() throws Exception {
        // the app's singletons outlive a test in Robolectric's sandbox: clear them as a log-out does
        GInfo.clear();
        ContactList.clear();
        SendTask.clear();
        AddUserTask.clear();
        BrowserWindow.clear();
        BDLocationUtil.destory();
        LocationUtil.destory();
        ProgressDialog.clearAll();
        CurrentLocation.latitude = CurrentLocation.longitude = CurrentLocation.locTime = 0;
        PatrolFragment.isWaiqin = false;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(LBSTraceClient.class, "STORE")).clear(); // the recorded track
        App.activityStack.clear();
        ServerClient.refCount.set(0);
        ReflectionHelpers.setStaticField(TraceServiceImpl.class, "trackApp", null);
        TraceServiceImpl.stopService();
        ShadowPBInferface.reset();
        server.stop();
        // FileProvider caches the first test's data folder; the broadcast managers keep earlier tests' receivers
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Types the account and password on a new log-in screen and presses log in. */
    protected LoginActivity typeAndLogin(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Puts the app's process in the background (or back in the foreground) as the system reports it. */
    protected void setInBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        p.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    protected Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next start of that screen: Robolectric keeps one queue of started activities for the whole app. */
    protected Intent waitForStarted(Activity activity, Class<?> screen) throws InterruptedException {
        Intent next;
        do {
            next = waitForStarted(activity);
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()));
        return next;
    }

    /** A call to the stand-in server as another user's client. */
    protected JSONObject peer(String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toJSONString().getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /** A small photo written where a camera would put it. */
    protected static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
