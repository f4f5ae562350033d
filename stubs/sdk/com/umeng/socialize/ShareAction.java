// Stand-in for the Umeng share SDK's ShareAction: holds the builder's state and sends nothing.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {
    /** The last action opened or shared, for tests; nothing leaves the device. */
    public static ShareAction last;

    public final Activity activity;
    public SHARE_MEDIA[] displayList;
    public ShareBoardlistener boardListener;
    public SHARE_MEDIA platform;
    public UMShareListener callback;
    public String title, text, targetUrl;
    public UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        targetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media = image;
        return this;
    }

    /**
     * open and share only record this action in last: no board shows, nothing is sent and no
     * listener is ever called, unlike the SDK.
     */
    public void open() {
        last = this;
    }

    public void share() {
        last = this;
    }
}
