/*
 * Checks the My tab at pager index 4 of a general company build: the profile header, the rows that
 * open screens, the upgrade and clear-cache rows, the share board and the About screen. openMe
 * logs in through MainActivityTest's helpers, shows tab 4 and drains the screens started so far,
 * so a tap's Intent is the first one in the queue. closeMain tears MainActivity down after each
 * test.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zaldalio.gzk.lock.GuideGesturePasswordActivity;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.Prefutil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class MyFragmentTest extends ServerTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View me;

    @Before
    public void openMe() throws Exception {
        // meta must run before MainActivity is built; without patrol and with "0", there are five
        // tabs and My sits at index 4.
        MainActivityTest.meta(app, false, "0");
        controller = Robolectric.buildActivity(MainActivity.class, MainActivityTest.logIn(this, "zhangsan", "123456")).setup();
        main = controller.get();
        // Tapping the fifth checkbox makes the pager create the My fragment, so my() has a view to
        // return.
        main.mCheckBoxs[4].performClick();
        me = my().getView();
        // The queue is emptied so that tap() only sees the screen its own click starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After
    public void closeMain() {
        controller.pause().stop().destroy();
    }

    private Fragment my() {
        // This is the tag FragmentPagerAdapter gives the fragment at pager index 4.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
    }

    private Intent tap(int id) throws Exception {
        me.findViewById(id).performClick();
        return waitForStarted(main);
    }

    private String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void profileAndRowsOpenTheirScreens() throws Exception {
        // The name comes from the server asynchronously, so the test waits for it before reading
        // the other fields.
        waitFor(() -> "张三".equals(((TextView) me.findViewById(R.id.name)).getText().toString()));
        assertEquals("经理", ((TextView) me.findViewById(R.id.position)).getText().toString());
        Intent profile = tap(R.id.contact_layout);
        assertEquals(UserInfoActivity.class.getName(), screen(profile));
        // The profile screen gets the logged-in user's NodeBean, with uid 10001.
        assertEquals(10001, ((NodeBean) profile.getSerializableExtra("NODE_BEAN")).user_id);

        // the gesture lock: a guide while none is set, else its settings; the row shows the state
        assertEquals(app.getString(R.string.unsetting), ((TextView) me.findViewById(R.id.password_status)).getText().toString());
        assertEquals(GuideGesturePasswordActivity.class.getName(), screen(tap(R.id.password_layout)));
        // pref.lock set to 1 turns the gesture lock on; onResume is called by hand so the row
        // reads the preference again.
        Prefutil.setInt(app, "pref.lock", 1);
        my().onResume();
        assertEquals(app.getString(R.string.open), ((TextView) me.findViewById(R.id.password_status)).getText().toString());
        assertEquals(PasswordActivity.class.getName(), screen(tap(R.id.password_layout)));

        assertEquals(DownloadActiviy.class.getName(), screen(tap(R.id.download_layout)));
        assertEquals(AboutActivity.class.getName(), screen(tap(R.id.about_layout)));
        assertEquals(SettingActivity.class.getName(), screen(tap(R.id.setting_layout)));
        Intent commission = tap(R.id.commission_layout);
        assertEquals(BrowserActivity.class.getName(), screen(commission));
        // The commission page URL carries the user id 10001 and the android channel.
        assertTrue(commission.getStringExtra("URL").endsWith("share.html?from=10001&channel=android"));
        Intent rate = tap(R.id.comment_layout);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the market page of the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        assertEquals(View.GONE, me.findViewById(R.id.doc_settings_layout).getVisibility());
    }

    @Test
    public void upgradeSaysNewestOrOpensTheUpgradeDialog() throws Exception {
        ShadowToast.reset();
        // At the default version code the server has nothing newer, so only a toast appears.
        me.findViewById(R.id.upgrade_layout).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.upgrade_newest), ShadowToast.getTextOfLatestToast());

        // With version code 300, the same row opens the dialog with an upgrade that is not forced.
        MainActivityTest.version(app, 300);
        Intent dialog = tap(R.id.upgrade_layout);
        assertEquals(UpgradeDialogActivity.class.getName(), screen(dialog));
        CheckUpgradeRsp rsp = (CheckUpgradeRsp) dialog.getSerializableExtra("CHECK_UPGRADE_RSP");
        assertEquals(1, rsp.upgrade);
        assertEquals(0, rsp.force_upgrade);
    }

    @Test
    public void clearCacheDeletesCachedFiles() throws Exception {
        // A file put in the cache directory must be gone once the clear row reports success.
        File cached = new File(FileUtil.getFileDir(), "old.txt");
        assertTrue(cached.createNewFile());
        ShadowToast.reset();
        me.findViewById(R.id.clear_layout).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    @Test
    public void recommendOpensTheShareBoardThatSharesTheAppLink() throws Exception {
        // ShareAction.last holds the most recent ShareAction; it is cleared so what it holds
        // afterwards comes from this tap.
        ShareAction.last = null;
        me.findViewById(R.id.recommend_layout).performClick();
        ShareAction board = ShareAction.last;
        assertEquals(Arrays.asList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL),
                Arrays.asList(board.displayList));
        // Picking WeChat makes a new ShareAction with a title and the app link as target.
        board.boardListener.onclick(null, SHARE_MEDIA.WEIXIN);
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.last.platform);
        assertEquals("工作快办公平台", ShareAction.last.title);
        assertEquals("http://www.app.example", ShareAction.last.targetUrl);
        // For SMS there is no title, and the link is added to the text after a full-width comma.
        board.boardListener.onclick(null, SHARE_MEDIA.SMS);
        assertNull(ShareAction.last.title);
        assertTrue(ShareAction.last.text.endsWith("，http://www.app.example"));
    }

    @Test
    public void aboutShowsTheVersionAndCopiesTheSupportIds() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V3.10_2024-06-15", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        TextView support = about.findViewById(R.id.kefu);
        ((Spanned) support.getText()).getSpans(0, support.length(), URLSpan.class)[0].onClick(support);
        Intent call = waitForStarted(about);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // The number is trimmed so spaces around it do not count.
        assertEquals("012345678901", call.getData().getSchemeSpecificPart().trim());
        // The qq row copies its id to the clipboard and shows a toast with it; the weixin row then
        // replaces the clip with its own id.
        about.findViewById(R.id.qq).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("123456789 " + app.getString(R.string.copy_text), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.weixin).performClick();
        assertEquals("example_wechat", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
