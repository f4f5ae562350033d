/*
 * Tests the page's calls that lead away from the web view: a url in BrowserActivity, an in-line
 * view with a title, a download through FileActivity and sharing through ShareActivity. It then
 * tests the full-screen page dialog: its title and menu button, the back key handed to the page,
 * the file chooser for an input field, and hiding the dialog. Each started intent is taken with
 * started(), and where its screen matters it is built with Robolectric so the screen handles its
 * own extras.
 */
package com.zaldalio.gzk.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaldalio.gzk.BrowserActivity;
import com.zaldalio.gzk.FileActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.ShareActivity;
import com.zaldalio.gzk.bean.DownloadBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class LinksTest extends WebTestBase {

    @Test
    public void linksOpenTheBrowserFilesTheDownloadAndShareTheShareBoard() throws Exception {
        String page = "http://127.0.0.1:" + server.port() + "/oa/200010002/index.html";
        // openBrowser starts BrowserActivity, and building it from the started intent shows the
        // url reaches the web view unchanged.
        jsObj.openBrowser(new JSONObject().put("url", page).toString());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started()).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

        // The in-line view uses the same activity and also shows the given title.
        jsObj.openInLineWebView(new JSONObject().put("title", "通知").put("url", page + "#n").toString());
        BrowserActivity inline = Robolectric.buildActivity(BrowserActivity.class, started()).setup().get();
        assertEquals(page + "#n", shadowOf((WebView) inline.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("通知", ((TextView) inline.findViewById(R.id.title)).getText().toString());

        jsObj.downloadFile(new JSONObject().put("fileName", "月报.pdf").put("url", page + "?f=1").toString());
        Intent file = started();
        assertStarts(FileActivity.class, file);
        // The download's details travel as a serialized DownloadBean extra under DOWNLOAD_BEAN.
        DownloadBean bean = (DownloadBean) file.getSerializableExtra("DOWNLOAD_BEAN");
        assertEquals("月报.pdf", bean.file_name);
        assertEquals(page + "?f=1", bean.url);
        // Building FileActivity from the intent only shows it starts with these extras, and
        // nothing is asserted on it.
        Robolectric.buildActivity(FileActivity.class, file).setup();

        jsObj.share(new JSONObject().put("title", "巡检月报").put("content", "五月").put("url", page).put("display_list", "sms,email").toString());
        Intent share = started();
        assertStarts(ShareActivity.class, share);
        assertEquals("巡检月报", share.getStringExtra("title"));
        // display_list passes through as the same comma-separated string.
        assertEquals("sms,email", share.getStringExtra("display_list"));
    }

    @Test
    public void fullScreenPageShowsWithThePagesTitleGoesBackThroughThePageAndPicksFiles() throws Exception {
        // The page dialog is read before showWebView so the wait watches that same instance.
        Dialog window = ReflectionHelpers.getField(jsObj, "dialog");
        jsObj.showWebView();
        // Being shown is not enough: the window height must also be MATCH_PARENT.
        waitFor(() -> window.isShowing() && window.getWindow().getAttributes().height == WindowManager.LayoutParams.MATCH_PARENT);
        jsObj.setWebViewTitle(new JSONObject().put("title", "请假单").put("onClickPopupMenu", "leaveMenu").toString());
        TextView title = window.findViewById(R.id.title);
        waitFor(() -> title.getText().toString().equals("请假单"));
        // The right-hand button runs the callback named by onClickPopupMenu.
        window.findViewById(R.id.right).performClick();
        assertEquals("leaveMenu", callback().getString("funcIndex"));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog hands the back key to the page by loading a javascript: url that calls
        // onPressWebViewGoBack.
        waitFor(() -> "javascript:onPressWebViewGoBack()".equals(shadowOf(webview).getLastLoadedUrl()));

        // the page's <input type=file>
        Uri[][] picked = new Uri[1][];
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        // Calls the chrome client as the web view would for a file input. The callback keeps the
        // Uris it gets, and null stands in for the chooser parameters.
        chrome.onShowFileChooser(webview, v -> picked[0] = v, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri doc = Uri.parse("content://docs/leave.pdf");
        // The picked document comes back as the result's data, and the client hands it on as a
        // one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, picked[0]);

        jsObj.hideWebView();
        waitFor(() -> !window.isShowing());
        // hasShowDialog is cleared once the dialog is hidden.
        assertFalse(jsObj.hasShowDialog);
    }
}
