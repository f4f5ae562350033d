package com.zaldalio.gzk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.apps.activity.AlbumsActivity;
import android.apps.bean.PhotoUpImageItem;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.stubs.StandInServer;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.widget.SoundRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The chat screen: sending each kind, receiving, history, drafts, failed sends. */
public class ChatTest extends ImTestBase {
    /**
     * The controller of the most recently opened chat. Tests pause, stop and destroy it to leave
     * the chat, and confirmAndSend replaces it.
     */
    protected ActivityController<ChatActivity> chatController;

    /** Taps the session's row in the Messages tab and opens the chat it starts. */
    protected ChatActivity openChat(SessionFragment f, int sid) throws Exception {
        // Waits until the session exists before looking up its row.
        waitFor(() -> session(sid) != null);
        ListView list = sessionList(f);
        // The list's rows are one ahead of the session list, so the session at index 0 is row 1.
        // If the session is missing, indexOf gives -1 and the row is 0.
        int pos = com.zaldalio.gzk.global.GSessionList.getInstance().getSessionList().indexOf(session(sid)) + 1;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        chatController = Robolectric.buildActivity(ChatActivity.class, started(ChatActivity.class)).setup();
        return chatController.get();
    }

    protected static int count(ChatActivity chat) { return chat.getAdapter().getCount(); }

    /**
     * With 3 messages, i = -1 reads item 2, the newest.
     */
    protected static MessageData msg(ChatActivity chat, int i) { return (MessageData) chat.getAdapter().getItem(i < 0 ? count(chat) + i : i); }

    /**
     * Decodes only the first content part of the message as UTF-8.
     */
    protected static String text(MessageData m) { return new String(m.msg_content_list.get(0).message_content, UTF_8); }

    protected static View bubble(ChatActivity chat, int i) {
        // Builds a new row view for the item under a throwaway ListView, so clicks on it run the
        // adapter's listeners without needing the on-screen row.
        return chat.getAdapter().getView(i < 0 ? count(chat) + i : i, null, new ListView(chat));
    }

    /**
     * Depth-first search that returns the first GridView found, or null when the tree has none.
     */
    protected static GridView firstGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = firstGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    /** The messages of the session as lisi's client reads them from the server, newest first. */
    protected JSONArray lisiReads(int sid) throws Exception {
        return peer("/im/msgs", "token", lisi(), "sid", sid, "count", 50).getJSONArray("m_message_data_list");
    }

    /**
     * Advances the main looper's clock by that many milliseconds, running delayed tasks that fall
     * due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void textWithSmileyAndMentionGoesOutAndLisisReplyArrivesInChatAndList() throws Exception {
        SessionFragment f = logInToMessages();
        waitFor(() -> session(GROUP) != null);
        lisiSends("sid", GROUP, "早");
        // One unread message before the chat opens, and zero after, as the end of the test checks.
        waitFor(() -> session(GROUP).unreaded_messsage_cnt == 1);
        ChatActivity chat = openChat(f, GROUP);
        assertEquals(1, count(chat));
        assertEquals("项目组(3)", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        // A long press on a member's avatar puts an @mention of that member into the editor.
        bubble(chat, 0).findViewById(R.id.member_avatar).performLongClick();
        EditText editor = chat.findViewById(R.id.embedded_text_editor);
        assertEquals("@李四", editor.getText().toString());
        chat.findViewById(R.id.smile_button).performClick();
        // Lets the face panel lay out before its grid is searched.
        idle(200);
        GridView faces = firstGrid(chat.findViewById(R.id.face_view));
        String smiley = (String) faces.getAdapter().getItem(0);
        faces.performItemClick(null, 0, 0);
        editor.append(" 收到");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals("", editor.getText().toString());
        // Count 2 means lisi's message plus ours. The wait also needs ours to reach state 3.
        waitFor(() -> count(chat) == 2 && msg(chat, -1).sending_status == 3);
        String sent = "@李四" + smiley + " 收到";
        assertEquals(sent, text(msg(chat, -1)));
        // The server holds the same text, so the smiley is sent in its text form, not as an image.
        assertEquals(sent, lisiReads(GROUP).getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("message_content"));

        lisiSends("sid", GROUP, "好的");
        waitFor(() -> count(chat) == 3 && "好的".equals(text(msg(chat, -1))));
        assertEquals("好的", ((TextView) bubble(chat, -1).findViewById(R.id.text_view)).getText().toString());
        // The session row takes lisi's latest text as its preview. Reading it inside the open chat
        // leaves the unread count at zero.
        waitFor(() -> "好的".equals(new String(session(GROUP).message_content, UTF_8)));
        assertEquals(0, session(GROUP).unreaded_messsage_cnt);
    }

    @Test
    public void cameraPhotoAlbumPhotosFileAndVoiceAreSent() throws Exception {
        // Granting these first means no permission prompt interrupts the camera, album and
        // microphone steps.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SessionFragment f = logInToMessages();
        ChatActivity chat = openChat(f, GROUP);
        chat.findViewById(R.id.add_attach).performClick();
        idle(200);
        GridView tools = firstGrid(chat.findViewById(R.id.tool_view));

        tools.performItemClick(null, 1, 0); // camera: the photo is written where the app asked for it
        Intent camera = started(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written before the result comes back, as the camera app would do.
        jpeg(new File(ChatUtil.PHOTO_TAKE_PATH));
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        waitFor(() -> count(chat) == 1 && msg(chat, -1).sending_status == 3);
        // A camera photo is sent as msg_type 4, the image type.
        assertEquals(4, msg(chat, -1).msg_type);

        tools.performItemClick(null, 0, 0); // album: the picker hands back SELECT_IMG
        Intent album = started(AlbumsActivity.class);
        assertEquals(AlbumsActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<PhotoUpImageItem> picked = new ArrayList<>();
        for (String n : new String[]{"a.jpg", "b.jpg"}) picked.add(new PhotoUpImageItem(jpeg(new File(app.getCacheDir(), n)).getPath()));
        shadowOf(chat).receiveResult(album, android.app.Activity.RESULT_OK, new Intent().putExtra("SELECT_IMG", picked));
        // Two picked photos make two messages, taking the count from 1 to 3. Both must be sent.
        waitFor(() -> count(chat) == 3 && msg(chat, -1).sending_status == 3 && msg(chat, -2).sending_status == 3);

        tools.performItemClick(null, 2, 0); // file: the system picker hands back a file Uri
        Intent chooser = started(Intent.ACTION_CHOOSER);
        File doc = new File(app.getCacheDir(), "方案.txt");
        Files.write(doc.toPath(), "plan".getBytes(UTF_8));
        shadowOf(chat).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        waitFor(() -> count(chat) == 4 && msg(chat, -1).msg_type == 5 && msg(chat, -1).sending_status == 3);

        // Switches the input bar to voice mode, so voice_layout takes the touch.
        chat.findViewById(R.id.audio_layout).performClick(); // hold to talk; the microphone writes the file
        View hold = chat.findViewById(R.id.voice_layout);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 900, 0));
        // Reflection reads SoundRecord's private mFile, the path the recording is expected at, so
        // a small AMR header can be written there while the press is held.
        java.lang.reflect.Field mic = SoundRecord.class.getDeclaredField("mFile");
        mic.setAccessible(true);
        Files.write(((File) mic.get(chat.findViewById(R.id.record))).toPath(), "#!AMR\n".getBytes(UTF_8));
        // Two seconds of looper time pass between press and release.
        idle(2000);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 890, 0));
        waitFor(() -> count(chat) == 5 && msg(chat, -1).msg_type == 2 && msg(chat, -1).sending_status == 3);

        JSONArray seen = lisiReads(GROUP);
        assertEquals(5, seen.size());
        // Newest first: voice (2), the file (5), then three images (4). The album's two photos and
        // the camera's one come after the file in this order.
        int[] types = {2, 5, 4, 4, 4};
        for (int i = 0; i < 5; i++) assertEquals(types[i], seen.getJSONObject(i).getIntValue("msg_type"));
        assertEquals("方案.txt", seen.getJSONObject(1).getJSONArray("msg_content_list").getJSONObject(0).getString("original_file_name"));
        String key = seen.getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("message_content");
        // The voice message's content is a blob key. An m_rcode of 0 shows the blob can be
        // fetched.
        assertEquals(0, peer("/im/blob/get", "key", key, "offset", 0, "length", 100).getIntValue("m_rcode"));
    }

    @Test
    public void historyPagesBackTwentyAtATimeUntilTheFirst() throws Exception {
        SessionFragment f = logInToMessages();
        // 25 messages. The chat opens on the last 20, so the oldest shown is message 6.
        for (int i = 1; i <= 25; i++) lisiSends("sid", GROUP, "第" + i + "条");
        ChatActivity chat = openChat(f, GROUP);
        assertEquals(20, count(chat));
        assertEquals("第6条", text(msg(chat, 0)));
        assertEquals("第25条", text(msg(chat, -1)));
        // Pulling to refresh loads the remaining 5, and the order stays oldest to newest.
        chat.onRefresh();
        waitFor(() -> count(chat) == 25);
        for (int i = 0; i < 25; i++) assertEquals("第" + (i + 1) + "条", text(msg(chat, i)));
    }

    @Test
    public void draftIsKeptOnLeavingAndShownAgainOnReturn() throws Exception {
        SessionFragment f = logInToMessages();
        ChatActivity chat = openChat(f, GROUP);
        ((EditText) chat.findViewById(R.id.embedded_text_editor)).setText("明天再说");
        // Leaving the chat with text in the editor saves it as the session's draft.
        chatController.pause().stop().destroy();
        waitFor(() -> "明天再说".equals(session(GROUP).draft_content_text));
        ListView list = sessionList(f);
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is this session's row, and its subject shows the draft label before the text.
        assertEquals("(" + app.getString(R.string.draft) + ")明天再说", ((TextView) row.findViewById(R.id.subject)).getText().toString());

        chat = openChat(f, GROUP);
        EditText editor = chat.findViewById(R.id.embedded_text_editor);
        assertEquals("明天再说", editor.getText().toString());
        // Emptying the editor before leaving clears the draft, leaving it null or empty.
        editor.setText("");
        chatController.pause().stop().destroy();
        waitFor(() -> session(GROUP).draft_content_text == null || session(GROUP).draft_content_text.isEmpty());
    }

    @Test
    public void aSendThatFailsOfflineIsResentFromItsBubbleAfterReconnecting() throws Exception {
        SessionFragment f = logInToMessages();
        ChatActivity chat = openChat(f, GROUP);
        // The port is kept so a new server can come up at the same address.
        int port = server.port();
        server.stop();
        TextView sub = f.getView().findViewById(R.id.sub_title);
        // The Messages tab's subtitle shows while the connection is down.
        waitFor(() -> sub.getVisibility() == View.VISIBLE);
        ((EditText) chat.findViewById(R.id.embedded_text_editor)).setText("在吗");
        chat.findViewById(R.id.send_button).performClick();
        // State 2 is the failed send, and it comes with the 发送失败 toast.
        waitFor(() -> count(chat) == 1 && msg(chat, 0).sending_status == 2);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        View failed = bubble(chat, 0).findViewById(R.id.delivered_indicator);
        assertEquals(View.VISIBLE, failed.getVisibility());

        server = new StandInServer(port, new File("stubs/data/seed.json"));
        // The broadcast imitates JPush's connection-change intent, which sets off the reconnect
        // the subtitle wait observes.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        waitFor(() -> sub.getVisibility() == View.GONE);
        // Tapping the failure mark opens a popup whose resend button sends the same message again.
        // The count stays 1.
        failed.performClick();
        View resend = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.resend);
        assertEquals("重发", ((TextView) resend).getText().toString());
        resend.performClick();
        waitFor(() -> count(chat) == 1 && msg(chat, 0).sending_status == 3);
        assertEquals("在吗", lisiReads(GROUP).getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("message_content"));
    }

    /** lisi's client sends an image or a file: the blob goes up (unless null), then the message. */
    protected void lisiSendsFile(int type, String key, String name, byte[] blob) throws Exception {
        // lisi() runs before lisiToken is read below.
        lisi();
        if (blob != null) peer("/im/blob/put", "key", key, "offset", 0, "data", java.util.Base64.getEncoder().encodeToString(blob));
        // file_size is always 4 here, whatever the blob's length.
        JSONObject c = new JSONObject().fluentPut("type", type).fluentPut("message_content", key).fluentPut("original_file_name", name).fluentPut("file_size", 4);
        peer("/im/send", "token", lisiToken, "sid", GROUP, "msg_type", type, "msg_content_list", new JSONArray().fluentAdd(c));
    }

    private View popupButton(int id) { return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id); }

    @Test
    public void messageActionsCopyShareForwardDownloadAgainAndOpenViewers() throws Exception {
        SessionFragment f = logInToMessages();
        lisiSends("sid", GROUP, "通知");
        lisiSendsFile(4, "img-1", "1.jpg", Files.readAllBytes(jpeg(new File(app.getCacheDir(), "x.jpg")).toPath()));
        lisiSendsFile(5, "doc-1", "plan.txt", null); // announced before its upload ends
        ChatActivity chat = openChat(f, GROUP);
        assertEquals(3, count(chat));

        View text = bubble(chat, 0).findViewById(R.id.text_view);
        text.performLongClick();
        popupButton(R.id.copy).performClick();
        // Copy puts the bubble's text on the system clipboard.
        assertEquals("通知", ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        text.performLongClick();
        popupButton(R.id.share).performClick();
        Intent share = started(Intent.ACTION_CHOOSER);
        // Share wraps a text intent in a chooser.
        assertEquals("通知", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        text.performLongClick();
        popupButton(R.id.forward).performClick();
        com.zaldalio.gzk.bean.ForwardBean fb = (com.zaldalio.gzk.bean.ForwardBean) started(ForwardChoiceActivity.class).getSerializableExtra("FORWARD_BEAN");
        assertEquals("通知", fb.message_content);

        bubble(chat, 0).findViewById(R.id.member_avatar).performClick();
        // Tapping the sender's avatar opens that user's details with the sender's id.
        assertEquals(LISI, ((com.zaldalio.gzk.pb.bean.NodeBean) started(UserInfoActivity.class).getSerializableExtra("NODE_BEAN")).user_id);
        bubble(chat, 1).findViewById(R.id.image_view).performClick();
        assertTrue(started(BrowserImageActivity.class).hasExtra("IMAGE_BEAN"));

        bubble(chat, 2).findViewById(R.id.file_include).performClick();
        FileActivity file = Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup().get();
        file.findViewById(R.id.progress_layout).performClick();
        waitFor(() -> msg(chat, 2).sending_status == 5); // nothing to fetch yet
        peer("/im/blob/put", "key", "doc-1", "offset", 0, "data", java.util.Base64.getEncoder().encodeToString("plan".getBytes(UTF_8)));
        // After the failed fetch, the file bubble's mark opens the same popup as a failed send,
        // labeled 重新下载 for a received file.
        bubble(chat, 2).findViewById(R.id.delivered_indicator).performClick();
        assertEquals("重新下载", ((TextView) popupButton(R.id.resend)).getText().toString());
        popupButton(R.id.resend).performClick();
        // State 6 follows a completed fetch. The local copy holds the uploaded bytes.
        waitFor(() -> msg(chat, 2).sending_status == 6);
        assertEquals("plan", new String(Files.readAllBytes(new File(msg(chat, 2).msg_content_list.get(0).original_file_full_path).toPath()), UTF_8));
    }

    /** Confirms in ForwardDialogActivity, as the chooser asked, and opens the chat it starts. */
    private void confirmAndSend(android.app.Activity chooser, Intent dialog, int expectType) throws Exception {
        ForwardDialogActivity d = Robolectric.buildActivity(ForwardDialogActivity.class, dialog).setup().get();
        // btn2 confirms the forward.
        d.findViewById(R.id.btn2).performClick();
        // Hands the dialog's result back to the screen that opened it, as onActivityResult would.
        shadowOf(chooser).receiveResult(dialog, shadowOf(d).getResultCode(), null);
        Intent go = started(ChatActivity.class);
        if (chatController != null) chatController.pause().stop().destroy(); // one chat on screen at a time
        chatController = Robolectric.buildActivity(ChatActivity.class, go).setup();
        ChatActivity to = chatController.get();
        // Waits for the forwarded message to be the newest in the target chat, of the expected
        // type and sent.
        waitFor(() -> count(to) > 0 && msg(to, -1).msg_type == expectType && msg(to, -1).sending_status == 3);
    }

    @Test
    public void forwardingATextAnImageAndAFileToAChatFoundInTheListBySearchOrAsANewChat() throws Exception {
        SessionFragment f = logInToMessages();
        lisiSends("sid", GROUP, "通知");
        lisiSendsFile(4, "img-1", "1.jpg", Files.readAllBytes(jpeg(new File(app.getCacheDir(), "x.jpg")).toPath()));
        lisiSendsFile(5, "doc-1", "plan.txt", "plan".getBytes(UTF_8));
        int[] views = {R.id.text_view, R.id.image_view, R.id.file_include};
        // Each pass forwards message i (text, image, file) to a different target and checks the
        // message type that arrives.
        for (int i = 0; i < 3; i++) {
            ChatActivity chat = openChat(f, GROUP);
            if (i == 2) { // a file is forwarded from its local copy: fetch it first
                bubble(chat, 2).findViewById(R.id.file_include).performClick();
                Robolectric.buildActivity(FileActivity.class, started(FileActivity.class)).setup().get().findViewById(R.id.progress_layout).performClick();
                waitFor(() -> msg(chat, 2).sending_status == 6);
            }
            bubble(chat, i).findViewById(views[i]).performLongClick();
            popupButton(R.id.forward).performClick();
            ForwardChoiceActivity choice = Robolectric.buildActivity(ForwardChoiceActivity.class, started(ForwardChoiceActivity.class)).setup().get();
            ListView list = choice.findViewById(R.id.my_list);
            if (i == 0) { // a recent session
                list.performItemClick(null, 1, 0);
                confirmAndSend(choice, started(ForwardDialogActivity.class), 1);
            } else if (i == 1) { // search: 李四
                choice.findViewById(R.id.search_layout).performClick();
                ForwardSearchActivity search = Robolectric.buildActivity(ForwardSearchActivity.class, started(ForwardSearchActivity.class)).setup().get();
                ((EditText) search.findViewById(R.id.search_edit)).setText("李四");
                ((ListView) search.findViewById(R.id.my_list)).performItemClick(null, 0, 0);
                confirmAndSend(search, started(ForwardDialogActivity.class), 4);
            } else { // a new chat with 王五
                choice.findViewById(R.id.add_chat_layout).performClick();
                AddSessionActivity add = Robolectric.buildActivity(AddSessionActivity.class, started(AddSessionActivity.class)).setup().get();
                ((EditText) add.findViewById(R.id.search_edit)).setText("王五");
                ((ListView) add.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
                add.findViewById(R.id.rightBtn).performClick();
                confirmAndSend(add, started(ForwardDialogActivity.class), 5);
            }
        }
        // The text went to the group, the image to lisi's one-to-one chat with user 10001, and the
        // file to the new chat with wangwu.
        assertEquals("通知", lisiReads(GROUP).getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("message_content"));
        JSONArray withLisi = peer("/im/msgs", "token", lisiToken, "peer", 10001, "count", 5).getJSONArray("m_message_data_list");
        assertEquals(4, withLisi.getJSONObject(0).getIntValue("msg_type"));
        // wangwu is logged in directly with a fixed md5 value to read that side of the new chat.
        String wangwu = peer("/im/login", "account", "wangwu", "md5", "e99a18c428cb38d5f260853678922e03", "os", 0).getString("token");
        JSONArray withWangwu = peer("/im/msgs", "token", wangwu, "peer", 10001, "count", 5).getJSONArray("m_message_data_list");
        assertEquals("plan.txt", withWangwu.getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("original_file_name"));
    }

    @Test
    public void textImageOrFileSharedFromAnotherAppIsSentToTheChosenChatAfterLogIn() throws Exception {
        // With the session list cleared, a share from another app is sent to the log-in screen
        // first, and the share screen closes.
        com.zaldalio.gzk.global.GSessionList.clear();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "外部文字");
        ForwardChoiceActivity first = Robolectric.buildActivity(ForwardChoiceActivity.class, text).setup().get();
        Intent login = started(LoginActivity.class);
        assertEquals("ForwardChoiceActivity", login.getStringExtra("FROM"));
        assertTrue(first.isFinishing());
        logInToMessages(login); // SessionFragment reopens the forward screen with what was shared
        ForwardChoiceActivity choice = Robolectric.buildActivity(ForwardChoiceActivity.class, started(ForwardChoiceActivity.class)).setup().get();
        ((ListView) choice.findViewById(R.id.my_list)).performItemClick(null, 1, 0);
        confirmAndSend(choice, started(ForwardDialogActivity.class), 1);

        File photo = jpeg(new File(app.getExternalCacheDir(), "shot.jpg")), doc = new File(app.getExternalCacheDir(), "a.pdf");
        Files.write(doc.toPath(), "pdf".getBytes(UTF_8));
        // Each row holds the MIME type, the file shared and the msg_type the forward must arrive
        // as.
        Object[][] shared = {{"image/jpeg", photo, 4}, {"application/pdf", doc, 5}};
        for (Object[] s : shared) {
            choice = Robolectric.buildActivity(ForwardChoiceActivity.class, new Intent(Intent.ACTION_SEND).setType((String) s[0])
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile((File) s[1]))).setup().get();
            ((ListView) choice.findViewById(R.id.my_list)).performItemClick(null, 1, 0);
            confirmAndSend(choice, started(ForwardDialogActivity.class), (Integer) s[2]);
        }
        // Newest first: the pdf, then the photo, then the shared text.
        JSONArray seen = lisiReads(GROUP);
        assertEquals("a.pdf", seen.getJSONObject(0).getJSONArray("msg_content_list").getJSONObject(0).getString("original_file_name"));
        assertEquals(4, seen.getJSONObject(1).getIntValue("msg_type"));
        assertEquals("外部文字", seen.getJSONObject(2).getJSONArray("msg_content_list").getJSONObject(0).getString("message_content"));

        File mine = new File(app.getFilesDir(), "secret.txt"); // the app's own files are refused
        Files.write(mine.toPath(), "x".getBytes(UTF_8));
        choice = Robolectric.buildActivity(ForwardChoiceActivity.class, new Intent(Intent.ACTION_SEND).setType("text/x")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mine))).setup().get();
        // A share of a file inside the app's own storage closes the screen with share_path_error
        // and sends nothing.
        assertTrue(choice.isFinishing());
        assertEquals(app.getString(R.string.share_path_error), ShadowToast.getTextOfLatestToast());
    }
}
