/*
 * Covers the upgrade flow against the test server: `offer` stores a newer version with a package
 * file on the server and asks the app to check for upgrades. The upgrade dialog then either hands
 * the download to a service with a progress notification, or, when forced, downloads behind a
 * progress dialog. Each test decides whether the finished package has the installed app's signer,
 * and that choice alone decides whether an install screen is opened.
 */
package com.zaldalio.gzk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.download.DownloadService;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.service.NotificationService;
import com.zaldalio.gzk.util.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** App upgrade: the dialog, the package download with its notification, the signer check before install. */
public class UpgradeTest extends ServerTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static final int SIZE = 200_000;
    private File dest;

    @Before
    public void freshNotifications() {
        ReflectionHelpers.setStaticField(NotificationService.class, "nService", null); // holds the manager of an earlier test's app
        // The installed app is given one fixed signing key; a downloaded package must carry the
        // same key to be installed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
    }

    /** The server offers version 3.11 (the app is 3.10) with a package; returns the Intent the check opens the dialog with. */
    private Intent offer(boolean force) throws Exception {
        File pkg = tmp.newFile("gzk-3.11.apk");
        // The package is SIZE zero bytes, which is exactly what the download must write and what
        // the progress maximum must read.
        Files.write(pkg.toPath(), new byte[SIZE]);
        JSONObject set = new JSONObject().fluentPut("versionCode", 311).fluentPut("versionName", "3.11").fluentPut("notes", "新功能").fluentPut("force", force)
                .fluentPut("file", new File("stubs/data").getAbsoluteFile().toPath().relativize(pkg.toPath()).toString());
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/upgrade/set").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(set.toJSONString().getBytes(UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        CheckUpgradeRsp[] rsp = new CheckUpgradeRsp[1];
        RequestHelper.CheckUpgrade(app, new ServerClient.ExcuteFinish() {
            public void onFinished(Object o) { rsp[0] = (CheckUpgradeRsp) o; }
            public void onFailed() { }
        });
        waitFor(() -> rsp[0] != null);
        assertEquals(1, rsp[0].upgrade);
        // Where the download is expected to land, under the app's root cache folder.
        dest = new File(FileUtil.getRootCacheDir() + "/app_upgrade/gzk-3.11.apk");
        return new Intent(app, UpgradeDialogActivity.class).putExtra("CHECK_UPGRADE_RSP", rsp[0]);
    }

    /** What the downloaded file holds as a package: this app, signed by the given key. */
    private void packageSignedBy(String key) {
        PackageInfo p = new PackageInfo();
        p.packageName = app.getPackageName();
        p.signatures = new Signature[]{new Signature(key)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(dest.getPath(), p);
    }

    /** Waits, without running the app's main thread, until the whole package is on disk and its events are queued. */
    private void downloaded() throws InterruptedException {
        // Polls at most 750 times every 20 ms (15 s) for the full size, then waits 300 ms more for
        // the download's last events to be posted.
        for (int i = 0; i < 750 && dest.length() < SIZE; i++) Thread.sleep(20);
        assertEquals(SIZE, dest.length());
        Thread.sleep(300);
    }

    private NotificationManager notifications() { return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE); }

    @Test
    public void optionalUpgradeDownloadsWithAProgressNotificationAndInstallsAPackageOfTheSameSigner() throws Exception {
        UpgradeDialogActivity dialog = Robolectric.buildActivity(UpgradeDialogActivity.class, offer(false)).setup().get();
        assertEquals("新功能", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals(app.getString(R.string.cancel), ((TextView) dialog.findViewById(R.id.btn1)).getText().toString());
        // Same key as the installed app, so this download must end in an install.
        packageSignedBy("0a0b0c");
        dialog.findViewById(R.id.btn2).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.download_upgrade_file), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        downloaded();

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-thread tasks one at a time so the progress notification is caught before the
        // later tasks remove it; an empty queue first fails the test.
        while (shadowOf(notifications()).getNotification(100) == null) {
            assertFalse(main.isIdle());
            main.runOneTask();
        }
        Notification n = shadowOf(notifications()).getNotification(100);
        // The progress maximum is the package's byte count.
        assertEquals(SIZE, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The remaining tasks clear the notification and open the installer for the downloaded
        // file.
        main.idle();
        assertNull(shadowOf(notifications()).getNotification(100));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(dest), install.getData());
    }

    @Test
    public void forcedUpgradeDownloadsBehindAProgressDialogOffersOnlyExitAndRefusesAPackageOfAnotherSigner() throws Exception {
        UpgradeDialogActivity dialog = Robolectric.buildActivity(UpgradeDialogActivity.class, offer(true)).setup().get();
        // A forced upgrade offers logging out in place of cancel.
        assertEquals(app.getString(R.string.logout), ((TextView) dialog.findViewById(R.id.btn1)).getText().toString());
        // A different key from the installed app's, so the finished package must not be installed.
        packageSignedBy("0d0e0f");
        ShadowToast.reset();
        dialog.findViewById(R.id.btn2).performClick();
        // The forced path downloads in the dialog's own progress dialog, not through the download
        // service.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast()); // the download started
        downloaded();
        shadowOf(Looper.getMainLooper()).idle();
        // The forced download shows no notification and, with a foreign signer, opens no
        // installer; the dialog stays open until the user leaves.
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity()); // not installed
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.btn1).performClick();
        assertTrue(dialog.isFinishing());
    }
}
