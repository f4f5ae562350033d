/*
 * Drives the file-download features end to end under Robolectric against the test base's local
 * server. Each test first puts bytes in the server's store with store(), starts a download from a
 * page call, a chat message or a saved record, and feeds each Intent the app sends to
 * DownloadService through runService(). Holding the server's monitor keeps a transfer stalled long
 * enough to pause or cancel it, and waitFor polls the DownloadDao record until the worker thread
 * reaches the expected status. Finished files are then compared byte for byte with what was
 * stored.
 */
package com.zaldalio.gzk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.download.DownloadService;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.pb.bean.MessageContent;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.web.WebTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/** Files: web and chat downloads in FileActivity, the download list, clear cache. Runs on mobile data, as Robolectric reports it. */
public class FileDownloadTest extends WebTestBase {
    /**
     * Built on the first runService() call and reused, so every later command reaches the same
     * running service instance.
     */
    private ServiceController<DownloadService> service;

    /** Puts bytes in the server's file store; returns the URL it serves them at. */
    private String store(String key, byte[] b) throws Exception {
        // Uploads the whole body in one JSON request at offset 0, with the bytes Base64-encoded
        // under the given key.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/blob/put").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new com.alibaba.fastjson.JSONObject().fluentPut("key", key).fluentPut("offset", 0)
                    .fluentPut("data", Base64.getEncoder().encodeToString(b)).toJSONString().getBytes(UTF_8));
        }
        // A non-200 reply fails the test here, before any download is tried against a missing
        // file.
        assertEquals(200, c.getResponseCode());
        return "http://127.0.0.1:" + server.port() + "/files/" + key;
    }

    /**
     * Deterministic, non-constant content, so any misplaced or missing chunk changes the file.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Adding i / 251 shifts the 31-step pattern once every 251 bytes, so it does not repeat
        // every 256 bytes. For example, i = 1 gives 31, and i = 251 gives 7782, stored as 102.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    /**
     * Drains the queue of started activities and discards the ones for other classes; fails if the
     * wanted class was never started.
     */
    private Intent started(Class<?> c) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    /** Hands the service the next Intent the app sent it, as the system would. */
    private void runService() {
        // Null here, when the app sent no Intent, makes the test fail on the next line.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
        // Only the first Intent creates the service; later ones only deliver a further start
        // command.
        if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private DownloadBean bean(String url) { return DownloadDao.getDownloadBean(app, url); }

    @Test
    public void pageFileDownloadsPausesResumesAndOpensOrSharesWithAnotherApp() throws Exception {
        // 300 000 bytes is enough that the transfer is still running when the pause arrives.
        byte[] body = bytes(300_000);
        String url = store("doc/plan.pdf", body);
        jsObj.downloadFile(new JSONObject().put("fileName", "plan.pdf").put("url", url).toString());
        FileActivity file;
        // The worker thread cannot finish while this block runs, so the pause is sent against a
        // live download.
        synchronized (server) { // the server holds the reply: the download is stopped before any byte arrives
            file = Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup().get();
            runService();
            assertEquals(View.VISIBLE, file.findViewById(R.id.clear).getVisibility());
            file.findViewById(R.id.clear).performClick();
            // Delivers the pause command that the clear button sent.
            runService();
        }
        waitFor(() -> bean(url).status == DownloadBean.DOWNLOAD_PAUSE);
        // A paused download offers to download again instead of showing progress.
        assertEquals(app.getString(R.string.redownload), text(file.getWindow().getDecorView(), R.id.progress_text));

        // Tapping the progress area resumes the download through a new service command.
        file.findViewById(R.id.progress_layout).performClick();
        runService();
        // The open/share panel only appears once the whole file is on disk.
        waitFor(() -> file.findViewById(R.id.app_layout).getVisibility() == View.VISIBLE);
        DownloadBean done = bean(url);
        assertEquals(DownloadBean.DOWNLOAD_SUCCESS, done.status);
        // A page download is saved under its given file name in the download directory.
        assertEquals(FileUtil.getDownloadDir() + "/plan.pdf", done.file_full_path);
        assertArrayEquals(body, Files.readAllBytes(new File(done.file_full_path).toPath()));

        file.findViewById(R.id.file_open).performClick();
        Intent open = shadowOf(file).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The view Intent carries a content URI that any receiving app can read, and it yields the
        // same bytes.
        assertArrayEquals(body, app.getContentResolver().openInputStream(open.getData()).readAllBytes());
        file.findViewById(R.id.file_share).performClick();
        Intent share = shadowOf(file).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing wraps an ACTION_SEND in a chooser and hands over the same URI as the view
        // Intent.
        assertEquals(open.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void twoPageFilesOfTheSameNameStartedTogetherKeepTheirOwnBodies() throws Exception {
        byte[][] body = {bytes(1000), bytes(2000)};
        // Different keys give two URLs whose files have the same name but different lengths.
        String[] url = {store("one/memo.txt", body[0]), store("two/memo.txt", body[1])};
        for (String u : url) { // both are started before either finishes
            jsObj.downloadFile(new JSONObject().put("fileName", "memo.txt").put("url", u).toString());
            Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup();
        }
        // Two Intents were queued, one for each download, and each is delivered in turn.
        runService();
        runService();
        waitFor(() -> bean(url[0]).status == DownloadBean.DOWNLOAD_SUCCESS && bean(url[1]).status == DownloadBean.DOWNLOAD_SUCCESS);
        // The second file must not overwrite the first, so the two records must point at different
        // paths.
        assertFalse(bean(url[0]).file_full_path.equals(bean(url[1]).file_full_path));
        for (int i = 0; i < 2; i++)
            assertArrayEquals(body[i], Files.readAllBytes(new File(bean(url[i]).file_full_path).toPath()));
    }

    @Test
    public void listCancelsAPageDownloadAndItStaysStopped() throws Exception {
        // Large enough that the download is still in progress while the list is opened.
        String url = store("doc/list.pdf", bytes(300_000));
        jsObj.downloadFile(new JSONObject().put("fileName", "list.pdf").put("url", url).toString());
        synchronized (server) {
            // The file screen is closed at once, so only the download list can stop this download.
            Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup().get().finish();
            runService();
            // The record must show the download as started before the list draws its row, so the
            // row offers to cancel.
            waitFor(() -> bean(url).status == DownloadBean.DOWNLOAD_START);
            ListView rows = Robolectric.buildActivity(DownloadActiviy.class).setup().get().findViewById(R.id.my_list);
            View row = rows.getAdapter().getView(0, null, rows);
            assertEquals(app.getString(R.string.cancel_download), text(row, R.id.file_oper));
            row.findViewById(R.id.file_oper).performClick();
            // Delivers the cancel command that the row's button sent.
            runService();
        }
        waitFor(() -> bean(url).status == DownloadBean.DOWNLOAD_PAUSE);
        // A cancelled download leaves no finished file under its name.
        assertFalse(new File(FileUtil.getDownloadDir() + "/list.pdf").exists());
    }

    @Test
    public void chatFileTransferIsCancelledThenResumedWhereItStopped() throws Exception {
        byte[] body = bytes(200_000);
        store("chat/report.doc", body);
        MessageContent c = new MessageContent();
        // Type 5 with a store key as the content makes the message a file message the app fetches
        // from the server.
        c.type = 5;
        c.message_content = "chat/report.doc".getBytes(UTF_8);
        c.original_file_name = "report.doc";
        c.file_size = body.length;
        MessageData m = new MessageData();
        m.session_id = 1;
        m.msg_id = 777;
        m.msg_from_uid = 10002;
        m.msg_content_list = new ArrayList<>(Arrays.asList(c));
        // No runService follows: this transfer runs without DownloadService, driven from
        // FileActivity itself.
        Intent open = new Intent(app, FileActivity.class).putExtra("DOWNLOAD_BEAN", FileDownload.toDownloadBean(m)); // as ChatAdapter opens it
        FileActivity file;
        synchronized (server) { // the transfer waits for its first piece
            file = Robolectric.buildActivity(FileActivity.class, open).setup().get();
            // Gives the transfer time to start and block on the held server reply before the pause
            // is sent.
            Thread.sleep(300);
            file.findViewById(R.id.clear).performClick();
        }
        // Chat records are looked up by message id 777 and 0, not by URL.
        waitFor(() -> DownloadDao.getDownloadBean(app, 777, 0).status == DownloadBean.DOWNLOAD_PAUSE);
        String path = DownloadDao.getDownloadBean(app, 777, 0).file_full_path;
        // Some bytes arrived but not all, so the resume below must pick up from a partial file.
        assertTrue(new File(path).length() < body.length);
        assertEquals(app.getString(R.string.redownload), text(file.getWindow().getDecorView(), R.id.progress_text));

        file.findViewById(R.id.progress_layout).performClick();
        waitFor(() -> file.findViewById(R.id.app_layout).getVisibility() == View.VISIBLE);
        assertEquals(DownloadBean.DOWNLOAD_SUCCESS, DownloadDao.getDownloadBean(app, 777, 0).status);
        // The resumed transfer completes the same file, with no byte skipped or repeated at the
        // point where it stopped.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void listResumesABigFileOnlyAfterTheMobileDataPromptThenOpensIt() throws Exception {
        // 1 500 000 bytes is large enough that resuming on mobile data asks the user first.
        byte[] body = bytes(1_500_000);
        String url = store("big.zip", body);
        // what an interrupted download leaves: a record and the bytes so far beside the file
        DownloadBean b = FileDownload.toDownloadBean(app, url, "big.zip");
        b.file_full_path = FileUtil.getDownloadDir() + "/big.zip";
        b.file_size = body.length;
        // 500 000 of 1 500 000 bytes were already received, so 1 000 000 bytes remain to fetch.
        b.current_size = 500_000;
        b.status = DownloadBean.DOWNLOAD_PAUSE;
        DownloadDao.add(app, b);
        // The partial bytes live in path + ".tmp" until the download completes.
        Files.write(new File(b.file_full_path + ".tmp").toPath(), Arrays.copyOf(body, 500_000));

        DownloadActiviy list = Robolectric.buildActivity(DownloadActiviy.class).setup().get();
        ListView rows = list.findViewById(R.id.my_list);
        View row = rows.getAdapter().getView(0, null, rows);
        // A paused record's row offers to download again.
        assertEquals(app.getString(R.string.reload), text(row, R.id.file_oper));
        row.findViewById(R.id.file_oper).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Checks that the mobile-data prompt is the dialog that opened, by its title.
        assertEquals("流量提醒", text(prompt.getWindow().getDecorView(), R.id.title));
        prompt.findViewById(R.id.btn1).performClick(); // cancel: nothing starts
        assertNull(shadowOf(app).getNextStartedService());
        // Declining leaves the record paused and sends no service command.
        assertEquals(DownloadBean.DOWNLOAD_PAUSE, bean(url).status);

        row.findViewById(R.id.file_oper).performClick();
        // btn2 confirms the prompt and only then sends the start command.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        runService();
        waitFor(() -> bean(url).status == DownloadBean.DOWNLOAD_SUCCESS);
        assertArrayEquals(body, Files.readAllBytes(new File(b.file_full_path).toPath())); // the rest came by Range
        // On success the partial file is gone and only the full file remains.
        assertFalse(new File(b.file_full_path + ".tmp").exists());

        // Builds the row again, since the earlier row view still shows the old status.
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals(app.getString(R.string.view_new), text(row, R.id.file_oper));
        row.findViewById(R.id.file_oper).performClick();
        // Tapping "view" on a finished download opens FileActivity already showing the open/share
        // panel.
        FileActivity file = Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup().get();
        assertEquals(View.VISIBLE, file.findViewById(R.id.app_layout).getVisibility());
    }

    @Test
    public void listClearsAllAndClearCacheFromMeDropsFilesAndRecords() throws Exception {
        String[] urls = {store("a.txt", bytes(10)), store("b.txt", bytes(20))};
        for (String u : urls) {
            // Names each record after the last path segment of its URL: a.txt and b.txt.
            DownloadBean b = FileDownload.toDownloadBean(app, u, u.substring(u.lastIndexOf('/') + 1));
            b.file_full_path = FileUtil.getDownloadDir() + "/" + b.file_name;
            b.status = DownloadBean.DOWNLOAD_SUCCESS;
            Files.write(new File(b.file_full_path).toPath(), bytes(10));
            DownloadDao.add(app, b);
        }
        DownloadActiviy list = Robolectric.buildActivity(DownloadActiviy.class).setup().get();
        ListView rows = list.findViewById(R.id.my_list);
        assertEquals(2, rows.getAdapter().getCount());
        // rightBtn asks for confirmation first; btn2 confirms and clears every record and file.
        list.findViewById(R.id.rightBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        // Clearing empties the download directory itself, not just the list.
        assertEquals(0, new File(FileUtil.getDownloadDir()).list().length);

        // A fresh record and file set up for the second way of clearing, from Me.
        DownloadBean b = FileDownload.toDownloadBean(app, urls[0], "a.txt");
        b.file_full_path = FileUtil.getDownloadDir() + "/a.txt";
        Files.write(new File(b.file_full_path).toPath(), bytes(10));
        DownloadDao.add(app, b);
        // The fifth tab opens Me, whose fragment holds the clear-cache entry.
        main.mCheckBoxs[4].performClick();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyFragment) f.getView().findViewById(R.id.clear_layout).performClick();
        // Clear cache deletes the record, so the lookup returns null, and also deletes the file on
        // disk.
        waitFor(() -> bean(urls[0]) == null);
        assertFalse(new File(b.file_full_path).exists());
    }
}
