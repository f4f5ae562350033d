/*
 * Exercises the message tab end to end against the test server: the recent-session list and its
 * long-press menu, starting one-to-one and group chats, the chat-details screen, and background
 * notifications. Each test logs in to the messages tab and waits until GSessionList holds the
 * expected session. It then acts through views and waits for the list or the server to reflect the
 * change, because replies arrive on other threads. Screens that a click starts are taken from
 * Robolectric's started-activity queue and built by hand. Activity results are passed back with
 * receiveResult, since separately built activities do not deliver them to each other.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.global.SessionMemberList;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.receiver.MyReceiver;
import com.zaldalio.gzk.util.Prefutil;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Recent sessions, new chats, chat details and notifications. */
public class SessionTest extends ImTestBase {

    /**
     * The adapter's row for a session is its list index plus one, so the session at index 0 is
     * drawn at row 1. An absent session gives indexOf -1, which maps to row 0.
     */
    private static int position(int sid) {
        return GSessionList.getInstance().getSessionList().indexOf(session(sid)) + 1;
    }

    @Test
    public void sessionListShowsUnreadAndConnectionAndOpensTheChat() throws Exception {
        SessionFragment f = logInToMessages();
        waitFor(() -> session(GROUP) != null);
        lisiSends("sid", GROUP, "开会了");
        // Waiting for the unread count of 1 before building the row makes the adapter's view
        // reflect the new message.
        waitFor(() -> session(GROUP).unreaded_messsage_cnt == 1);
        ListView list = sessionList(f);
        View row = list.getAdapter().getView(position(GROUP), null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.unread)).getText().toString());
        assertEquals("开会了", ((TextView) row.findViewById(R.id.subject)).getText().toString());
        // The main screen's badge shows the same unread total as the row.
        assertEquals("1", ((TextView) main.findViewById(R.id.msg_number)).getText().toString());

        TextView sub = f.getView().findViewById(R.id.sub_title);
        // Stopping the server drives the disconnect status. The row click below still opens the
        // chat with the session id, even while offline.
        server.stop();
        waitFor(() -> sub.getVisibility() == View.VISIBLE && app.getString(R.string.status_disconnect).equals(sub.getText().toString()));

        list.performItemClick(row, position(GROUP), 0);
        Intent chat = started(ChatActivity.class);
        assertEquals(GROUP, ((ChatBean) chat.getSerializableExtra("CHAT_BEAN")).mSessionId);
    }

    @Test
    public void longPressPinsUnpinsAndClearsASession() throws Exception {
        SessionFragment f = logInToMessages();
        waitFor(() -> session(GROUP) != null);
        ListView list = sessionList(f);
        // The first pass pins the session, with the button reading top, and the second unpins it,
        // with the button reading cancel_top. Each pass waits for if_stay_on_top to match before
        // checking the toast.
        for (int top : new int[]{1, 0}) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(GROUP), null, list), position(GROUP), 0);
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            // In this popup the pin action sits under the forward id; the delete action, used
            // further down, sits under the copy id.
            TextView topBtn = popup.getContentView().findViewById(R.id.forward);
            assertEquals(app.getString(top == 1 ? R.string.top : R.string.cancel_top), topBtn.getText().toString());
            topBtn.performClick();
            waitFor(() -> session(GROUP).if_stay_on_top == top);
            assertEquals(app.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        }
        lisiSends("sid", GROUP, "开会了");
        waitFor(() -> session(GROUP).unreaded_messsage_cnt == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position(GROUP), null, list), position(GROUP), 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.copy).performClick();
        waitFor(() -> session(GROUP) == null);
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // After the delete, the local message store returns no rows for this user and group, so
        // deleting the session also clears its history.
        assertEquals(0, PBInferface.GetMsgDataListByRefMsgIdFromDB(10001, GROUP, 0, 0, 0, 20, 1).m_message_data_list.size());
    }

    /** Picks people through the search box of AddSessionActivity and confirms. */
    private static void pick(AddSessionActivity add, String... names) {
        // Each name is typed into the search box and the first hit is tapped, so every name must
        // match at list position 0.
        for (String n : names) {
            ((EditText) add.findViewById(R.id.search_edit)).setText(n);
            ListView hits = add.findViewById(R.id.search_list);
            hits.performItemClick(null, 0, 0);
        }
        // The right-hand title button confirms the selection.
        add.findViewById(R.id.rightBtn).performClick();
    }

    @Test
    public void twoPeopleOpenAOneToOneChatAndMoreCreateAGroup() throws Exception {
        SessionFragment f = logInToMessages();
        f.getView().findViewById(R.id.rightLayout).performClick();
        Intent open = started(AddSessionActivity.class);
        AddSessionActivity add = Robolectric.buildActivity(AddSessionActivity.class, open).setup().get();
        pick(add, "李四");
        ChatBean one = (ChatBean) started(ChatActivity.class).getSerializableExtra("CHAT_BEAN");
        // Picking one person opens chat type 1 straight to that user. Picking two creates a type-2
        // group of three nodes: the logged-in user plus the two picked.
        assertEquals(1, one.mSessionType);
        assertEquals(LISI, one.getToUserId());

        // The same launch intent builds a fresh AddSessionActivity, because the first one has
        // already opened the one-to-one chat.
        add = Robolectric.buildActivity(AddSessionActivity.class, open).setup().get();
        pick(add, "李四", "王五");
        waitFor(add::isFinishing);
        Intent group = started(ChatActivity.class);
        ChatBean g = (ChatBean) group.getSerializableExtra("CHAT_BEAN");
        assertEquals(2, g.mSessionType);
        assertEquals(3, g.mNodeList.size());
        waitFor(() -> session(g.mSessionId) != null);
        // The server's copy of the new group also lists all three members.
        assertEquals(3, session(g.mSessionId).member_id_list.size());
    }

    @Test
    public void chatDetailsAddRemoveRenamePinAndLeave() throws Exception {
        logInToMessages();
        waitFor(() -> session(GROUP) != null);
        Intent in = new Intent(app, ChatActivity.class).putExtra("CHAT_BEAN", new ChatBean(session(GROUP)));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, in).setup().get();
        chat.findViewById(R.id.right).performClick();
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, started(ChatDetailActivity.class)).setup().get();
        GridView grid = detail.findViewById(R.id.member_list);
        TextView title = detail.findViewById(R.id.title);
        assertEquals(app.getString(R.string.chat_detail) + "(3)", title.getText().toString());

        // remove 王五: the delete toggle after the add slot, then his mark
        grid.getAdapter().getView(4, null, grid).findViewById(R.id.delete).performClick();
        // Cells 0 to n-1 are members, cell n adds and cell n+1 toggles delete. With three members
        // that puts the delete toggle at 4, and the removed member's own cell is found by his
        // index in SessionMemberList.
        int wangwu = SessionMemberList.getInstance().getMemberList().indexOf(SessionMemberList.getInstance().getMemberList().stream().filter(n -> n.user_id == WANGWU).findFirst().get());
        grid.getAdapter().getView(wangwu, null, grid).findViewById(R.id.delAvatar).performClick();
        // The title count drops to 2 before the server-side session shows two members.
        waitFor(() -> title.getText().toString().endsWith("(2)"));
        waitFor(() -> session(GROUP).member_id_list.size() == 2);

        // add him again through AddSessionActivity
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.add).performClick();
        // With two members left, the add slot has moved to cell 2.
        Intent addIntent = started(AddSessionActivity.class);
        AddSessionActivity add = Robolectric.buildActivity(AddSessionActivity.class, addIntent).setup().get();
        pick(add, "王五");
        waitFor(add::isFinishing);
        // The add screen's result code is handed to the details screen by hand. The title then
        // updates without a wait, before the server confirms the third member.
        shadowOf(detail).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        assertEquals(app.getString(R.string.chat_detail) + "(3)", title.getText().toString());
        waitFor(() -> session(GROUP).member_id_list.size() == 3);

        // rename through EditActivity
        detail.findViewById(R.id.session_name).performClick();
        Intent editIntent = started(EditActivity.class);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.embedded_text_editor)).setText("周会");
        edit.findViewById(R.id.rightBtn).performClick();
        waitFor(edit::isFinishing);
        // The edit screen's result intent carries the new name, which the details row shows at
        // once and the session stores later.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("周会", ((TextView) detail.findViewById(R.id.session_name).findViewById(R.id.item_name)).getText().toString());
        waitFor(() -> "周会".equals(session(GROUP).session_name));

        // pin
        detail.findViewById(R.id.top_layout).performClick();
        waitFor(() -> ((CheckBox) detail.findViewById(R.id.top_check)).isChecked());
        waitFor(() -> session(GROUP).if_stay_on_top == 1);

        // leave after confirming in DialogActivity
        ViewGroup column = (ViewGroup) grid.getParent(); // the button under the grid, not a cell's delete mark
        // The child just after the grid in its parent column is the leave button.
        column.getChildAt(column.indexOfChild(grid) + 1).performClick();
        Intent confirm = started(DialogActivity.class);
        // RESULT_OK stands for confirming in the dialog. The details screen then finishes with
        // RESULT_OK, and the session disappears from the list.
        shadowOf(detail).receiveResult(confirm, Activity.RESULT_OK, null);
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        waitFor(() -> session(GROUP) == null);
    }

    @Test
    public void backgroundMessagesNotifyRingOnceAMinuteNeverTwiceAndClearOnReturn() throws Exception {
        logInToMessages();
        waitFor(() -> session(GROUP) != null);
        // Marks the app's process as cached, so the receiver treats the app as being in the
        // background.
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(bg));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first message's msg_id is kept so that it can be replayed later as a duplicate.
        int first = lisiSends("sid", GROUP, "开会了").getJSONObject("msg").getIntValue("msg_id");
        waitFor(() -> shadowOf(nm).getNotification(10000) != null);
        Notification n = shadowOf(nm).getNotification(10000);
        assertEquals("开会了", shadowOf(n).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        lisiSends("sid", GROUP, "三点");
        waitFor(() -> "三点".equals(shadowOf(shadowOf(nm).getNotification(10000)).getContentText().toString()));
        n = shadowOf(nm).getNotification(10000);
        assertEquals(app.getString(R.string.app_name) + "(2条新消息)", shadowOf(n).getContentTitle().toString());
        // A second message inside the minute updates the title to two new messages but drops the
        // sound.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);

        nm.cancelAll();
        // Replaying the first id after cancelling shows nothing, so duplicates are filtered by id
        // and not by what is on screen.
        MyReceiver.showNotification(app, "again", "开会了", first);
        assertNull(shadowOf(nm).getNotification(10000));
        // Back-dating the last ring by 61 seconds puts it outside the one-minute window, so a new
        // id, first + 100, rings again.
        Prefutil.setLong(app, "pref.msg.time", System.currentTimeMillis() - 61_000);
        MyReceiver.showNotification(app, "later", "四点", first + 100);
        assertTrue((shadowOf(nm).getNotification(10000).defaults & Notification.DEFAULT_SOUND) != 0);

        // Opening a screen in the foreground clears the notification and resets the new-message
        // counter to 0.
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(10000));
        assertEquals(0, Prefutil.getInt(app, "pref.msg.new", -1));
    }
}
