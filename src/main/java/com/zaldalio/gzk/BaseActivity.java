/*
 * Common base for the app's activities. A static list records every live activity (added in
 * onCreate, removed in onDestroy) so that restartApplication can finish them all and relaunch the
 * launcher intent; restoring saved state also triggers this restart. On each resume,
 * startLockActivity shows the gesture unlock screen when the "pref.lock" setting is 1, and the
 * static isActive flag keeps it from opening again. The class also reports pause and resume to
 * MobclickAgent, forwards permission results to EasyPermissions, and starts the photo upload
 * screen after a camera capture.
 */
package com.zaldalio.gzk;

import com.zaldalio.gzk.util.ChatUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldalio.gzk.lock.UnlockGesturePasswordActivity;
import com.zaldalio.gzk.receiver.MyReceiver;
import com.zaldalio.gzk.service.BackgroundTask;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Shared by all subclasses and holds each activity until its onDestroy runs.
     */
    public static List<Activity> listA = new ArrayList<Activity>();

    /**
     * Local broadcast action sent when storage write permission is granted.
     */
    public static final String STORAGE_PERMISSION_GRANTED = "STORAGE_PERMISSION_GRANTED";

    /**
     * Static, so one value covers every activity; this class only ever sets it to true, whether
     * the lock screen was started or no lock is needed.
     */
    public static boolean isActive = false;

    /**
     * Per instance and set back to true on every onStart; it gates both the lock check and the
     * BackgroundTask message in onStop.
     */
    public boolean isShowLock = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listA.add(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isShowLock = true;
    }

    @Override
    protected void onResume() {
        // Notifications are cleared each time any activity comes to the front.
        MyReceiver.clearNotification(this);
        MobclickAgent.onResume(this);
        super.onResume();
        startLockActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isShowLock) {
            BackgroundTask.getInstance().sendMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listA.remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so setting the flag here stops the lock screen
        // from appearing right after returning from the camera or any other started activity.
        isActive = true;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ChatUtil.REQUEST_CODE_TAKE_PICTURE_NEW && resultCode == RESULT_OK) {
            LogUtil.doutTrack("====拍照完成，开始上传照片");
            startProgressDialogActivity(this);
        }
    }

    public void startLockActivity() {
        // Only the value 1 turns the lock on; the default of 2, or any other stored value, just
        // marks isActive true.
        int isOnLock = Prefutil.getInt(this, "pref.lock", 2);
        if (isOnLock == 1 && isShowLock) {
            if (!isActive) {
                Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
                startActivity(intent);
                isActive = true;
            }
        } else {
            isActive = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After the process has been recreated, the app restarts from its launcher activity
        // instead of restoring this screen.
        restartApplication(this);
    }

    public static void restartApplication(Context ctx) {
        // finish does not run onDestroy at once, so the loop does not change listA while
        // iterating, and clear() then empties it.
        for (Activity a : listA) {
            a.finish();
        }
        listA.clear();
        final Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    private void startProgressDialogActivity(Context ctx) {
        // Unlike the audio upload, no file URL is passed; only the hint and type strings are sent.
        Intent intent = new Intent(ctx, ProgressDialogActivity.class);
        intent.putExtra("HINT", "正在上传图片...");
        intent.putExtra("TYPE", "上传图片");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only a grant that includes WRITE_EXTERNAL_STORAGE is broadcast; other grants are ignored
        // here.
        if (perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(STORAGE_PERMISSION_GRANTED));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        LogUtil.doutTrack("PatrolFragment->onPermissionsGranted");
        // Request code 100 never shows the settings dialog; for other codes it appears only when a
        // permission is permanently denied.
        if(requestCode != 100) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this)
                        .setTitle("权限申请")
                        .setRationale("请先到设置界面修改APP相应权限设置，否则无法正常使用此功能")
                        .build()
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.doutTrack("onRequestPermissionsResult->requestCode=" + requestCode);
        // EasyPermissions uses this activity as the callback target, so the result ends up in
        // onPermissionsGranted or onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
