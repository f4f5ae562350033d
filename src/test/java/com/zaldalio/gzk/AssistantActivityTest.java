/*
 * Checks the assistant screen's log switch and the log upload and share actions, after logging in
 * as zhangsan before each test. A request to the server through RequestHelper is the way to make
 * the native code write to its log file. That file's size shows whether logging is on. Upload
 * hands a zip of logs and databases to the forward screen, and share offers the zip through a
 * chooser.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class AssistantActivityTest extends ServerTestBase {
    private AssistantActivity assistant;

    @Before
    public void open() throws Exception {
        // Uses MainActivityTest's log-in helper, so each test starts from a logged-in user with a
        // database.
        MainActivityTest.logIn(this, "zhangsan", "123456");
        assistant = Robolectric.buildActivity(AssistantActivity.class).setup().get();
    }

    private boolean shown(int id) {
        return assistant.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Asks the server something through the app and waits for the answer. */
    private void someServerCall() throws Exception {
        // The one-element array lets the anonymous callback set the flag the wait reads.
        boolean[] done = {false};
        // Both callbacks end the wait, so a failed answer still lets the test go on to check the
        // log.
        RequestHelper.CheckUpgrade(assistant, new ServerClient.ExcuteFinish() {
            public void onFinished(Object o) { done[0] = true; }
            public void onFailed() { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    @Test
    public void logSwitchTurnsTheAppAndNativeLogsOnAndOff() throws Exception {
        // The native log is found by name in FileUtil's log directory.
        File nativeLog = new File(FileUtil.getLogDir(), "libgzk.log");
        assertFalse(shown(R.id.upload_log_layout) || shown(R.id.share_log_layout));
        assistant.findViewById(R.id.log_layout).performClick();
        assertTrue(shown(R.id.upload_log_layout) && shown(R.id.share_log_layout));
        assertTrue(Prefutil.getBoolean(app, "pref.app.log", false) && LogUtil.debugFlag);
        someServerCall();
        // The size after one logged request is the baseline. With logging switched off, the next
        // request must leave it unchanged.
        long size = nativeLog.length();
        assertTrue(size > 0);

        assistant.findViewById(R.id.log_layout).performClick();
        assertFalse(shown(R.id.upload_log_layout) || shown(R.id.share_log_layout));
        assertFalse(Prefutil.getBoolean(app, "pref.app.log", true) || LogUtil.debugFlag);
        someServerCall();
        assertEquals(size, nativeLog.length());
    }

    @Test
    public void uploadSendsTheZippedLogsAndDatabasesAsAChatFileAndShareOffersIt() throws Exception {
        assistant.findViewById(R.id.log_layout).performClick();
        someServerCall();
        assistant.findViewById(R.id.upload_log_layout).performClick();
        Intent forward = waitForStarted(assistant);
        assertEquals(ForwardChoiceActivity.class.getName(), forward.getComponent().getClassName());
        ForwardBean bean = (ForwardBean) forward.getSerializableExtra("FORWARD_BEAN");
        // The forward bean carries msg_type 5, the type the chat tests also use for files, and the
        // zip's path.
        assertEquals(5, bean.msg_type);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(bean.file_full_path)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // The entry list is the failure message, so a missing entry shows what the zip did hold.
        assertTrue(entries.toString(), entries.containsAll(List.of("10001.db", "gzk_common.db", "libgzk.log")));

        assistant.findViewById(R.id.share_log_layout).performClick();
        Intent share = waitForStarted(assistant);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".zip"));

        // without the user's database there is nothing to send
        new File(app.getDir("database", Context.MODE_PRIVATE), "10001.db").delete();
        // Reset so the wait catches the toast from this tap only.
        ShadowToast.reset();
        assistant.findViewById(R.id.upload_log_layout).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Upload fails with fail_open_log once 10001.db is gone.
        assertEquals(app.getString(R.string.fail_open_log), ShadowToast.getTextOfLatestToast());
    }
}
