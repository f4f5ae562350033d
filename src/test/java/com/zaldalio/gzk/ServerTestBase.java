package com.zaldalio.gzk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.stubs.ShadowPBInferface;
import com.zaldalio.gzk.stubs.StandInServer;
import com.zaldalio.gzk.util.Prefutil;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server for each test and points the app's server setting at it, as StartApp does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StandInServer server;
    protected App app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, new File("stubs/data/seed.json"));
        app = (App) RuntimeEnvironment.getApplication();
        Prefutil.setString(app, "pref.config", "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        GInfo.clear();
        ShadowPBInferface.reset();
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
