package com.zaldalio.gzk.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.zaldalio.gzk.AppFragment;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.JifangAppFragment;
import com.zaldalio.gzk.LoginActivity;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.ServerTestBase;
import com.zaldalio.gzk.WebFragment;
import com.zaldalio.gzk.XianluAppFragment;
import com.zaldalio.gzk.dialog.BrowserWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Logs zhangsan in and opens MainActivity, which loads the company's OA page into BrowserWindow; the tests then act as that page's script. */
public abstract class WebTestBase extends ServerTestBase {
    protected MainActivity main;
    protected WebView webview;
    /** What the page's script reaches as window.jsObj. */
    protected BrowserWindow jsObj;

    /** The build's CLIENT_CID; "200013238" gives the line and machine-room app tabs. */
    protected String clientCid() { return "0"; }

    @Before
    public void openMain() throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putBoolean("CONTAINS_TRACK", false);
        info.metaData.putString("CLIENT_CID", clientCid());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginActivity login = typeAndLogin("zhangsan", "123456");
        Intent next = waitForStarted(login);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // TransparentActivity, the admin's guide
        webview = ReflectionHelpers.getField(BrowserWindow.getInstance(), "webview");
        jsObj = (BrowserWindow) shadowOf(webview).getJavascriptInterface("jsObj");
    }

    @After
    public void closeMain() {
        BrowserWindow.clear();
        WebFragment.reloadListenerList.clear();
        BaseActivity.listA.clear();
        AppFragment.mAppBean = null;
        XianluAppFragment.mAppBean = null;
        JifangAppFragment.mAppBean = null;
    }

    /** The object the app last handed to the page's runCallbackFunc. */
    protected JSONObject callback() throws Exception {
        String[] url = new String[1];
        waitFor(() -> (url[0] = shadowOf(webview).getLastLoadedUrl()) != null && url[0].startsWith("javascript:runCallbackFunc("));
        return new JSONObject(url[0].substring("javascript:runCallbackFunc(".length(), url[0].length() - 1));
    }

    /** Forgets the last call into the page, so callback() waits for the next one. */
    protected void clearCallback() {
        webview.loadUrl("about:blank");
    }

    protected Intent started() throws Exception {
        return waitForStarted(main);
    }

    protected static void assertStarts(Class<?> screen, Intent intent) {
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
    }
}
