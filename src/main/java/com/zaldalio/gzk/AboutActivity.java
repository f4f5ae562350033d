/*
 * Shows an about screen with a title bar whose back view closes it, the platform title, a version
 * line, two views that copy fixed ids to the clipboard, a tappable phone link and the device id.
 * onCreate must set the layout before initHead and initView, because both look up views in it.
 * onClick routes every tap by view id.
 */
package com.zaldalio.gzk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.util.DeviceIdUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private void initHead() {
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(getString(R.string.about));

        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initHead();
        initView();
    }

    private void initView() {
        TextView bodyTitle = (TextView) findViewById(R.id.app_title);
        bodyTitle.setText(getString(R.string.workfask_platform));

        TextView version = (TextView) findViewById(R.id.version_name);
        // The version line is "V" plus the version name. "_" and the RELEASE_TIME value are
        // appended only when that value is non-empty, so version 1.2 with release value X gives
        // "V1.2_X".
        String date = getApkUpdateTime(this);
        if (!TextUtils.isEmpty(date)) {
            version.setText("V" + SystemUtility.getVersionName(this) + "_" + date);
        } else {
            version.setText("V" + SystemUtility.getVersionName(this));
        }

        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.weixin).setOnClickListener(this);

        TextView kefu = (TextView) findViewById(R.id.kefu);
        // The same text is shown and wrapped in a tel: URLSpan. Setting LinkMovementMethod is what
        // makes the span react to taps.
        SpannableString ss = new SpannableString(" 012345678901");
        ss.setSpan(new URLSpan("tel:" + " 012345678901"), 0, " 012345678901".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        kefu.setMovementMethod(LinkMovementMethod.getInstance());
        kefu.setText(ss);
        TextView deviceIdText = (TextView) findViewById(R.id.deviceId);
        deviceIdText.setText(DeviceIdUtil.getDeviceId(this));
    }

    /**
     * Reads the RELEASE_TIME string from the application meta-data. If the package lookup fails it
     * returns an empty string, and initView then drops the suffix.
     */
    public static String getApkUpdateTime(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString("RELEASE_TIME");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.qq:
                doCopy("123456789", "123456789 " + getString(R.string.copy_text));
                break;
            case R.id.weixin:
                doCopy("example_wechat", "example_wechat " + getString(R.string.copy_text));
                break;
        }
    }

    /**
     * Puts copyText on the system clipboard as plain text under the label "simple text", then
     * toasts toastText.
     */
    private void doCopy(String copyText, String toastText) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("simple text", copyText);
        // 将ClipData内容放到系统剪贴板里。
        cmb.setPrimaryClip(mClipData);
        ToastUtil.showToast(toastText);
    }
}
