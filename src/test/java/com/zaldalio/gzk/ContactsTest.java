/*
 * Runs the app's contact and organisation screens end to end under Robolectric against the test
 * server from ServerTestBase. Each test logs in one account, builds the fragments and activities
 * it needs, clicks rows, buttons and dialog items, and then checks the views, the ContactList and
 * GInfo singletons, and what a second client (peer) or the server's SMS record now hold. The
 * helpers share the work: rows reads a list as text, tap clicks a row by that text, pickInDialog
 * clicks an item of the newest dialog, and phoneBook replaces the contacts provider with fixed
 * rows. Results between activities built separately are handed back with receiveResult. Steps that
 * finish in the background, such as refreshes, uploads and phone book loads, are awaited with
 * waitFor before anything is asserted.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrebex.pull.lib.PullToRefreshListView;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.util.ChatUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Contacts and organisation: the tree, search, profiles, friends, employees and departments. */
public class ContactsTest extends ServerTestBase {
    /**
     * Sent as the md5 field of every peer login for the lisi account; it is used as it stands.
     */
    private static final String LISI_MD5 = "c33367701511b4f6020ec61ded352059";
    /**
     * Passed as the cid in the organisation query, in node lookups and in activeCid checks; the
     * company-select test expects activeCid to be this value when company row 0 is picked.
     */
    private static final int TECH = 200010002;

    /**
     * The four lists hold their data statically, so without this a later test would start with the
     * previous test's contacts, statuses, pending adds or departments.
     */
    @After
    public void clearLists() {
        ContactList.clear();
        StatusList.clear();
        AddUserTask.clear();
        GDepartmentList.clear();
    }

    /** Logs in through LoginActivity and loads the organisation as SessionFragment's first init does. */
    private void logIn(String account, String password) throws Exception {
        // The organisation fetch comes after the login screen has started its next screen, and the
        // test stops if that fetch fails, so every test begins with ContactList filled from the
        // server.
        LoginActivity login = typeAndLogin(account, password);
        waitForStarted(login);
        assertTrue(ContactList.getInstance().getOgnizationInfoListFromNet());
    }

    /** The organisation as another member sees it on the server. */
    private JSONObject peerNode(String token, int uid) throws Exception {
        // Asks /im/org with the peer's token for the single cid TECH and returns the first node
        // whose user_id matches; with no match it returns null, so callers that read a field from
        // it fail with a NullPointerException.
        for (Object o : peer("/im/org", "token", token, "cids", new int[]{TECH}).getJSONArray("m_oganization_info_node_list"))
            if (((JSONObject) o).getIntValue("user_id") == uid) return (JSONObject) o;
        return null;
    }

    /**
     * A blank 16x16 RGB image encoded as PNG through ImageIO; each call returns new bytes, which
     * serve as uploaded avatars, the camera file and the album stream.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    /** The phone book that InviteFriendsActivity and InviteContactActivity read. */
    private void phoneBook(String[]... rows) {
        // Two columns, display name and number, filled with the rows in the order they are given.
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String[] r : rows) c.addRow(r);
        // Every query to the contacts authority returns this same cursor, whatever the uri,
        // projection or selection, so both invite screens see exactly these rows; insert, update
        // and delete change nothing.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return c; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /**
     * commitNow attaches the fragment at once, so getView is not null on the next line; tests
     * later reach the host activity through the list's context.
     */
    private PullToRefreshListView contactsTree() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactFragment f = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView().findViewById(R.id.my_list);
    }

    /**
     * A Node item gives its name. For a null item the row view is built: if contact_layout is
     * visible it is a member row and the name label is read, otherwise the tree node label is
     * read. Anything else becomes String.valueOf, so a null item whose view has no contact_layout
     * reads as "null". Tests skip the first row with subList(1, ...).
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            View v = o == null ? list.getAdapter().getView(i, null, list) : null;
            names.add(o instanceof Node ? ((Node) o).getName() : v == null || v.findViewById(R.id.contact_layout) == null ? String.valueOf(o)
                    : text(v, v.findViewById(R.id.contact_layout).getVisibility() == View.VISIBLE ? R.id.name : R.id.treenode_label));
        }
        return names;
    }

    /**
     * Clicks the first row with that text, on a newly built view at that position; a missing row
     * fails with the whole list in the message.
     */
    private static void tap(ListView list, String name) {
        int i = rows(list).indexOf(name);
        assertTrue("no row " + name + " in " + rows(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Clicks list item which of the most recently shown AlertDialog, passing no view; in these
     * screens the item order decides the action, for example 0 dial, 1 text, 2 copy.
     */
    private static AlertDialog pickInDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getListView().performItemClick(null, which, which);
        return d;
    }

    /**
     * Only the newest toast is compared, so if another toast follows the matching one before the
     * check runs, the wait does not end.
     */
    private void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The ContactList entry for user uid within company cid, as ContactList holds it locally.
     */
    private static NodeBean node(int uid, int cid) { return ContactList.getInstance().getNodeBeanByUid(uid, cid); }

    /**
     * setup takes the activity through create, start and resume with the bean in the NODE_BEAN
     * extra.
     */
    private UserInfoActivity profile(NodeBean bean) {
        return Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class).putExtra("NODE_BEAN", bean)).setup().get();
    }

    // ---- the organisation tree ----

    @Test
    public void treeExpandsCollapsesShowsStatusRefreshesAndAMemberOpensTheProfile() throws Exception {
        logIn("zhangsan", "123456");
        // lisi logs in through the peer with os 2; the refresh later expects user 10002 to show as
        // MOBILE_ON_LINE.
        peer("/im/login", "account", "lisi", "md5", LISI_MD5, "os", 2);
        PullToRefreshListView pull = contactsTree();
        ListView list = pull.getAdapterView();
        // companies open, departments closed; a member with no department hangs under the company
        assertEquals(List.of("示例科技有限公司", "办公室", "技术部", "示例物流有限公司", "运输部", "张三"), rows(list).subList(1, 7));
        tap(list, "技术部");
        // Opening 技术部 inserts its children right after it, at indexes 4 and 5, which moves the
        // next company from index 4 to index 6.
        assertEquals(List.of("技术部", "巡线组", "李四", "示例物流有限公司"), rows(list).subList(3, 7));
        tap(list, "巡线组");
        assertTrue(rows(list).contains("王五"));
        tap(list, "技术部");
        // Closing a parent hides its whole subtree, including 王五 under 巡线组, even though 巡线组 was
        // left open.
        assertFalse(rows(list).contains("巡线组") || rows(list).contains("李四") || rows(list).contains("王五"));

        // pull to refresh: the organisation is read again and the status of the members follows
        pull.pullEvent(0, 1000);
        pull.onRefresh();
        assertTrue(pull.isRefreshing());
        // The wait needs both the refresh to end and the new status of 10002 to arrive, since the
        // status update may come after the list stops refreshing.
        waitFor(() -> !pull.isRefreshing() && StatusList.getInstance().getStatus(10002) == StatusList.MOBILE_ON_LINE);
        // These taps must open both nodes for 王五 to be found below, so the test expects the
        // rebuilt tree to start with them closed.
        tap(list, "技术部");
        tap(list, "巡线组");
        int li = rows(list).indexOf("李四");
        // The position label is the status in brackets followed by the job title, for example "["
        // + mobile-online text + "]工程师" for 李四, who is online from the peer login.
        assertEquals("[" + app.getString(R.string.status_mobile_online) + "]工程师", text(list.getAdapter().getView(li, null, list), R.id.position));
        assertEquals("[" + app.getString(R.string.status_offline) + "]巡线员",
                text(list.getAdapter().getView(rows(list).indexOf("王五"), null, list), R.id.position));

        tap(list, "李四");
        // The tree's host activity is the list's context, so that activity's started intent shows
        // where tapping a member leads.
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10002, ((NodeBean) next.getSerializableExtra("NODE_BEAN")).user_id);
    }

    // ---- search ----

    @Test
    public void searchFindsContactsByNamePinyinAndNumber() throws Exception {
        // Search uses the organisation that logIn has already loaded into ContactList; the search
        // screen has no server step of its own here.
        logIn("zhangsan", "123456");
        SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class).setup().get();
        EditText edit = search.findViewById(R.id.search_edit);
        ListView list = search.findViewById(R.id.my_list);
        // A pinyin query; the results start at row 1, like the tree.
        edit.setText("WangWu");
        assertEquals(List.of("王五"), rows(list).subList(1, rows(list).size()));
        // A part of 王五's mobile number (13800000003) matches too.
        edit.setText("0000003");
        assertEquals(List.of("王五"), rows(list).subList(1, rows(list).size()));
        // A single character is enough for the list to show; tapping a colleague opens a chat with
        // that user.
        edit.setText("李");
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(list, "李四");
        ChatBean chat = (ChatBean) shadowOf(search).getNextStartedActivity().getSerializableExtra("CHAT_BEAN");
        assertEquals(10002, chat.getToUserId());
        // The logged-in user's own row opens the profile instead of a chat.
        edit.setText("zhangs"); // oneself opens the profile
        tap(list, "张三");
        assertEquals(UserInfoActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // When nothing matches, the list is hidden rather than shown empty.
        edit.setText("zhaoliu");
        assertEquals(View.GONE, list.getVisibility());
    }

    // ---- a colleague's profile ----

    @Test
    public void colleagueProfileCallsTextsCopiesSendsAndShowsAvatarAndCompany() throws Exception {
        // As lisi, the peer uploads the PNG as blob lisi.png at offset 0 and sets user 10002's
        // avatar to that key before 张三 logs in, so the organisation he loads already carries the
        // avatar.
        String token = peer("/im/login", "account", "lisi", "md5", LISI_MD5, "os", 2).getString("token");
        peer("/im/blob/put", "key", "lisi.png", "offset", 0, "data", Base64.getEncoder().encodeToString(png()));
        peer("/im/user", "token", token, "uid", 10002, "cid", TECH, "avatar", "lisi.png");
        logIn("zhangsan", "123456");
        UserInfoActivity info = profile(node(10002, TECH));
        assertEquals("李四", text(info.getWindow().getDecorView(), R.id.name));
        assertEquals("技术部", text(info.getWindow().getDecorView(), R.id.department_text));
        assertEquals("13800000002", text(info.getWindow().getDecorView(), R.id.telephone_text));

        // Dialog item 0 must start a dial intent and item 1 an SMS intent, each with a uri ending
        // in ":13800000002".
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_SENDTO};
        for (int i = 0; i < 2; i++) {
            info.findViewById(R.id.telephone_layout).performClick();
            pickInDialog(i);
            Intent next = shadowOf(info).getNextStartedActivity();
            assertEquals(actions[i], next.getAction());
            assertTrue(next.getData().toString().endsWith(":13800000002"));
        }
        info.findViewById(R.id.telephone_layout).performClick();
        // Item 2 starts nothing; it puts the number on the primary clip.
        pickInDialog(2);
        assertEquals("13800000002", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        info.findViewById(R.id.send).performClick();
        assertEquals(10002, ((ChatBean) shadowOf(info).getNextStartedActivity().getSerializableExtra("CHAT_BEAN")).getToUserId());

        // Tapping the avatar starts the image browser; its rightBtn becoming visible is the point
        // the test waits for.
        info.findViewById(R.id.avatar_layout).performClick();
        Intent big = shadowOf(info).getNextStartedActivity();
        BrowserImageActivity browser = Robolectric.buildActivity(BrowserImageActivity.class, big).setup().get();
        waitFor(() -> browser.findViewById(R.id.rightBtn).getVisibility() == View.VISIBLE);

        // company_layout is looked up inside company_out_layout, the block holding the company
        // entry.
        info.findViewById(R.id.company_out_layout).findViewById(R.id.company_layout).performClick();
        Intent company = shadowOf(info).getNextStartedActivity();
        CompanyInfoActivity details = Robolectric.buildActivity(CompanyInfoActivity.class, company).setup().get();
        // The company screen is built from the intent the profile started, and its list must hold
        // 11 rows.
        assertEquals(11, ((ListView) details.findViewById(R.id.my_list)).getAdapter().getCount());
        assertEquals("示例科技有限公司", ((NodeBean) company.getSerializableExtra("NODE_BEAN")).full_name);
    }

    // ---- my profile ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start class draws: the photos decode and compress for real
    public void myAvatarFromCameraAndAlbumAndMySignatureReachTheOthers() throws Exception {
        // Camera and storage permissions are granted before any screen opens, so the avatar and
        // signature steps run with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn("zhangsan", "123456");
        String lisi = peer("/im/login", "account", "lisi", "md5", LISI_MD5, "os", 2).getString("token");
        UserInfoActivity me = profile(node(10001, TECH));

        // The right button asks PersonSignActivity for a result, passing the current signature as
        // MARK.
        me.findViewById(R.id.right).performClick();
        Intent signIntent = shadowOf(me).getNextStartedActivityForResult().intent;
        assertEquals("今天也要加油", signIntent.getStringExtra("MARK"));
        PersonSignActivity sign = Robolectric.buildActivity(PersonSignActivity.class, signIntent).setup().get();
        ((EditText) sign.findViewById(R.id.embedded_text_editor)).setText("新签名");
        sign.findViewById(R.id.rightBtn).performClick();
        waitFor(sign::isFinishing);
        // The result code and intent of the finished sign screen are handed to the profile by
        // hand, since the two activities were built separately.
        shadowOf(me).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        assertEquals("新签名", text(me.getWindow().getDecorView(), R.id.mark_text));
        // The new signature must reach the local node and, through the server, the peer's view of
        // the organisation.
        assertEquals("新签名", node(10001, TECH).personal_sig);
        assertEquals("新签名", peerNode(lisi, 10001).getString("personal_sig"));

        me.findViewById(R.id.avatar_layout).performClick(); // camera
        pickInDialog(0);
        Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
        // The camera result carries no data, so the test writes the PNG to
        // ChatUtil.PHOTO_TAKE_PATH before delivering RESULT_OK.
        Files.write(new File(ChatUtil.PHOTO_TAKE_PATH).toPath(), png());
        shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
        waitForToast(app.getString(R.string.upload_avatar_success));
        String fromCamera = peerNode(lisi, 10001).getString("image_url");
        assertNotNull(fromCamera);
        // Reading one byte at offset 0 of the stored key must report a non-zero size, so the
        // uploaded avatar exists on the server.
        assertTrue(peer("/im/blob/get", "key", fromCamera, "offset", 0, "length", 1).getIntValue("size") > 0);

        // Clears the camera upload's success toast so that it cannot end the next wait early.
        ShadowToast.reset();
        me.findViewById(R.id.avatar_layout).performClick(); // album
        pickInDialog(1);
        Intent album = shadowOf(me).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        // The content resolver now serves a PNG stream for the picked uri, which the album result
        // then carries as its data.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(me).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        waitForToast(app.getString(R.string.upload_avatar_success));
        // The album upload must leave the peer with a different image_url from the camera one.
        assertFalse(fromCamera.equals(peerNode(lisi, 10001).getString("image_url")));
    }

    // ---- a member's departments ----

    @Test
    public void adminSetsAMembersDepartments() throws Exception {
        logIn("zhangsan", "123456");
        // 张三, as admin, opens 王五's profile (10003).
        UserInfoActivity info = profile(node(10003, TECH));
        info.findViewById(R.id.department_layout).performClick();
        Intent choose = shadowOf(info).getNextStartedActivityForResult().intent;
        DepartmentChooseActivity dc = Robolectric.buildActivity(DepartmentChooseActivity.class, choose).setup().get();
        ListView list = dc.findViewById(R.id.my_list);
        // Tapping 办公室 selects it in addition to 王五's current department.
        tap(list, "办公室");
        dc.findViewById(R.id.rightBtn).performClick();
        waitFor(dc::isFinishing);
        // The chooser's result goes back to the profile by hand, as with the signature.
        shadowOf(info).receiveResult(choose, shadowOf(dc).getResultCode(), shadowOf(dc).getResultIntent());
        // The existing department 巡线组 comes first and the added 办公室 second, joined by a comma.
        assertEquals("巡线组,办公室", text(info.getWindow().getDecorView(), R.id.department_text));
        // The local node gets the same department list once the change has gone through, hence the
        // wait.
        waitFor(() -> "巡线组,办公室".equals(ContactList.getInstance().getDepartmentName(node(10003, TECH).user_belongs_deparmentids)));
    }

    // ---- friends ----

    @Test
    public void addFriendFromPhoneBookSearchAndTypedNumber() throws Exception {
        // One number with spaces, one with +86 and spaces, and one landline.
        phoneBook(new String[]{"李四", "138 0000 0002"}, new String[]{"赵六", "+86 139 0000 0006"}, new String[]{"座机", "010-1234"});
        logIn("zhangsan", "123456");
        InviteFriendsActivity friends = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        ListView list = friends.findViewById(R.id.my_list);
        // Three rows are a header plus the two mobile numbers, so the landline is left out.
        waitFor(() -> list.getAdapter().getCount() == 3); // the header and two mobile numbers
        list.performItemClick(null, 1, 1); // 李四, a colleague: the chat opens
        assertEquals(10002, ((ChatBean) shadowOf(friends).getNextStartedActivity().getSerializableExtra("CHAT_BEAN")).getToUserId());
        // The SMS is recorded under 13900000006, without the +86 and spaces of the phone book
        // entry.
        list.performItemClick(null, 2, 2); // 赵六, unknown: invited by SMS
        waitForToast(app.getString(R.string.has_invite));
        assertEquals(1, server.sms("13900000006").size());

        // The search entry sits in the header row's view, so that view is built and clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.search_layout).performClick();
        Intent searchIntent = shadowOf(friends).getNextStartedActivityForResult().intent;
        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("zhaoliu");
        ListView found = search.findViewById(R.id.my_list);
        assertEquals(1, found.getAdapter().getCount());
        // Picking the only result and returning it to the invite screen sends a second invite to
        // the same number.
        found.performItemClick(null, 0, 0);
        shadowOf(friends).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> server.sms("13900000006").size() == 2);

        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.phone)).setText("13800000003"); // 王五
        add.findViewById(R.id.add_phone).performClick();
        assertEquals(10003, ((ChatBean) shadowOf(add).getNextStartedActivity().getSerializableExtra("CHAT_BEAN")).getToUserId());
        ((EditText) add.findViewById(R.id.phone)).setText("12345");
        add.findViewById(R.id.add_phone).performClick();
        assertEquals(app.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());
    }

    // ---- employees ----

    private static boolean clickText(View v, String text) {
        // Searches depth first and returns what performClick returns on the first TextView with
        // exactly this text; a matching view that is not clickable gives false there and the
        // search goes on.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps the row of the title popup that the host's window shows. */
    private static boolean popupClick(Activity host, String text) {
        // The most recently added window view is taken as the popup the host has just shown.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return clickText(views.get(views.size() - 1), text);
    }

    /**
     * The status label of the given row, built from a new view.
     */
    private String status(ListView list, int row) { return text(list.getAdapter().getView(row, null, list), R.id.status); }

    @Test
    public void addEmployeeFromContactsThroughPhoneBookSearchAndTypedNumber() throws Exception {
        phoneBook(new String[]{"李四", "13800000002"}, new String[]{"赵六", "13900000006"}, new String[]{"钱七", "13900000007"});
        logIn("zhangsan", "123456");
        ListView tree = contactsTree().getAdapterView();
        Activity host = (Activity) tree.getContext();
        // rightLayout opens the title popup; the add-employee entry is clicked there by its text.
        host.findViewById(R.id.rightLayout).performClick();
        assertTrue(popupClick(host, app.getString(R.string.add_employee)));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(InviteContactActivity.class.getName(), next.getComponent().getClassName());
        // 张三 is admin of one company only, so the invite screen opens for it directly and
        // activeCid is set to TECH.
        assertEquals(TECH, GInfo.getInstance().activeCid);

        // The invite screen marks known numbers as added, so the wait makes sure 李四's number is in
        // ContactList before the phone book is read.
        waitFor(() -> ContactList.getInstance().ifExist("13800000002", TECH)); // the organisation is in before the phone book is read
        InviteContactActivity invite = Robolectric.buildActivity(InviteContactActivity.class, next).setup().get();
        ListView list = invite.findViewById(R.id.my_list);
        List<String> expected = List.of(app.getString(R.string.added), "添加", "添加"); // the phone book loads in the background
        // Four rows are a header plus three entries: 李四 already shown as added and the two others
        // offering to add.
        waitFor(() -> list.getAdapter().getCount() == 4 && expected.equals(List.of(status(list, 1), status(list, 2), status(list, 3))));
        // No SMS may go to 李四, as the check below confirms.
        list.performItemClick(null, 1, 1); // 李四 is already a colleague: nothing is sent
        list.performItemClick(null, 3, 3); // 赵六
        waitFor(() -> app.getString(R.string.added).equals(status(list, 3)));
        assertEquals(1, server.sms("13900000006").size()); // the initial password
        // Row 1 was clicked, yet 李四's number has no SMS.
        assertTrue(server.sms("13800000002").isEmpty());

        list.getAdapter().getView(0, null, list).findViewById(R.id.search_layout).performClick();
        SearchPhoneActivity search = Robolectric.buildActivity(SearchPhoneActivity.class, shadowOf(invite).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("qianqi");
        ListView found = search.findViewById(R.id.my_list);
        // The only match, row 0, turns to added once its invite finishes.
        found.performItemClick(null, 0, 0);
        waitFor(() -> app.getString(R.string.added).equals(status(found, 0)));

        // The typed-number screen is reached from the same header row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add_phone_layout).performClick();
        AddPhoneActivity add = Robolectric.buildActivity(AddPhoneActivity.class, shadowOf(invite).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.user_name)).setText("孙八");
        ((EditText) add.findViewById(R.id.phone)).setText("13900000008");
        add.findViewById(R.id.add_phone).performClick();
        waitForToast(app.getString(R.string.add_success));
        ((EditText) add.findViewById(R.id.user_name)).setText("李四"); // a colleague typed in: already added
        ((EditText) add.findViewById(R.id.phone)).setText("13800000002");
        // The colleague's number is refused at once with the added toast, without a wait.
        add.findViewById(R.id.add_phone).performClick();
        assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());

        // The tree only gets the new employees in the background, so the wait holds until 孙八's
        // number is known.
        waitFor(() -> ContactList.getInstance().getNodeBeanByPhone("13900000008") != null); // the tree gets the new employees
        List<String> added = new ArrayList<>();
        // The children of TECH's company node must be the three new employees, in the order they
        // were added.
        for (NodeBean n : ContactList.getInstance().getNodeBeanListByPid(ContactList.getInstance().getNodeBeanByCid(TECH).id)) added.add(n.user_name);
        assertEquals(List.of("赵六", "钱七", "孙八"), added);
    }

    @Test
    public void anAdminOfSeveralCompaniesPicksOneFirstForTheScreenAsked() throws Exception {
        logIn("zhangsan", "123456");
        // Making 张三 admin of the second company locally gives him two companies, so each admin
        // action first asks which one.
        GInfo.getInstance().getCompanyList().get(1).m_is_admin = 1;
        ListView tree = contactsTree().getAdapterView();
        Activity host = (Activity) tree.getContext();
        host.findViewById(R.id.rightLayout).performClick();
        assertTrue(popupClick(host, app.getString(R.string.add_employee)));
        Intent next = shadowOf(host).getNextStartedActivity();
        CompanySelectActivity select = Robolectric.buildActivity(CompanySelectActivity.class, next).setup().get();
        ListView list = select.findViewById(R.id.company_list);
        assertEquals(2, list.getAdapter().getCount());
        // Picking row 1 sets activeCid to that company's cid before the invite screen opens.
        list.performItemClick(null, 1, 1);
        assertEquals(InviteContactActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals(200010003, GInfo.getInstance().activeCid);

        host.findViewById(R.id.rightLayout).performClick();
        assertTrue(popupClick(host, app.getString(R.string.department_manager)));
        select = Robolectric.buildActivity(CompanySelectActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((ListView) select.findViewById(R.id.company_list)).performItemClick(null, 0, 0);
        assertEquals(DepartmentManageActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TECH, GInfo.getInstance().activeCid);
    }

    // ---- departments ----

    private AddDepartmentActivity openAdd(DepartmentManageActivity manage, String row, int which) {
        // With no row, the header's add button opens a new top-level department; otherwise the row
        // is tapped and dialog item which is chosen (0 adds a sub-department, 1 edits, 2 deletes).
        ListView list = manage.findViewById(R.id.my_list);
        if (row == null) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.add_department_layout).performClick();
        } else {
            tap(list, row);
            pickInDialog(which);
        }
        // The screen is built from the intent that the manage screen started last.
        return Robolectric.buildActivity(AddDepartmentActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
    }

    /**
     * Types the name and presses save; callers wait for the list or a toast, because saving
     * finishes in the background.
     */
    private void save(AddDepartmentActivity add, String name) {
        ((EditText) add.findViewById(R.id.department_name)).setText(name);
        add.findViewById(R.id.rightBtn).performClick();
    }

    @Test
    public void manageDepartmentsAddSubAddRenameMembersDeleteAndRefuseADuplicateName() throws Exception {
        logIn("zhangsan", "123456");
        Activity host = (Activity) contactsTree().getAdapterView().getContext();
        host.findViewById(R.id.rightLayout).performClick();
        assertTrue(popupClick(host, app.getString(R.string.department_manager))); // admin of one company: it opens for that one
        DepartmentManageActivity manage = Robolectric.buildActivity(DepartmentManageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(TECH, GInfo.getInstance().activeCid);
        ListView list = manage.findViewById(R.id.my_list);
        // Departments follow the first row, with 巡线组 listed after its parent.
        assertEquals(List.of("办公室", "技术部", "巡线组"), rows(list).subList(1, 4));

        AddDepartmentActivity add = openAdd(manage, null, 0);
        save(add, "技术部"); // the name is taken
        waitForToast(app.getString(R.string.department_exist));
        // After the refusal the screen stays open, so the same screen saves the next name.
        assertFalse(add.isFinishing());
        save(add, "市场部");
        waitFor(() -> rows(list).contains("市场部"));

        save(openAdd(manage, "市场部", 0), "市场一组");
        waitFor(() -> rows(list).contains("市场一组"));
        // 市场一组's father_id must equal the id of the node that getNodeBeanByPid returns for 市场部's
        // department_id, so the sub-department hangs under 市场部.
        assertEquals(ContactList.getInstance().getNodeBeanByPid(ContactList.getInstance().getDepartmentList(TECH).stream()
                .filter(n -> n.department_name.equals("市场部")).findFirst().get().department_id).id,
                ContactList.getInstance().getDepartmentList(TECH).stream().filter(n -> n.department_name.equals("市场一组")).findFirst().get().father_id);

        // rename 技术部 and take 李四 out of it
        AddDepartmentActivity edit = openAdd(manage, "技术部", 1);
        // The edit screen opens with the department's current name filled in.
        assertEquals("技术部", ((EditText) edit.findViewById(R.id.department_name)).getText().toString());
        edit.findViewById(R.id.department_member_layout).performClick();
        Intent membersIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        DepartmentMemberActivity members = Robolectric.buildActivity(DepartmentMemberActivity.class, membersIntent).setup().get();
        android.widget.GridView grid = members.findViewById(R.id.member_list);
        assertEquals(3, grid.getAdapter().getCount()); // 李四, add, delete
        // The delete cell is pressed first, then the remove mark on cell 0, which takes 李四 out.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.delete).performClick();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delAvatar).performClick();
        members.findViewById(R.id.back).performClick();
        // The members screen gives no result of its own here, so RESULT_OK with no data is handed
        // to the edit screen.
        shadowOf(edit).receiveResult(membersIntent, Activity.RESULT_OK, null);
        save(edit, "研发部");
        // The renamed department replaces the old one in the list rather than being added beside
        // it.
        waitFor(() -> rows(list).contains("研发部") && !rows(list).contains("技术部"));
        // 李四, taken out of the renamed department, is left with an empty department list.
        assertEquals(new ArrayList<Integer>(), node(10002, TECH).user_belongs_deparmentids);

        tap(list, "市场一组");
        // Item 2 of the row dialog deletes 市场一组; its parent 市场部 must stay.
        pickInDialog(2);
        waitFor(() -> !rows(list).contains("市场一组"));
        assertTrue(rows(list).contains("市场部"));
    }
}
