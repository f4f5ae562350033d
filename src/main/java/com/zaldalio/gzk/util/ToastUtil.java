/*
 * Shows short toasts through one shared Toast made from the context passed to
 * setApplicationContext, which must be called first. Because the instance is reused, a new message
 * replaces the visible one instead of queuing behind it.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Context mContext;
    private static Toast mToast;

    public static void setApplicationContext(Context context) {
        mContext = context;
    }

    public static void showToast(String msg) {
        try {
            // If creation fails, the catch swallows the error and mToast stays null, so the
            // message is lost and the next call tries again.
            if (mToast == null) {
                mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
            }
            mToast.setText(msg);
            mToast.show();
        } catch (Exception e) {
        }
    }

    public static void showToast(int msg_id) {
        try {
            if (mToast == null) {
                mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
            }
            // An unknown resource id throws inside the try, so nothing is shown.
            mToast.setText(mContext.getResources().getString(msg_id));
            mToast.show();
        } catch (Exception e) {
        }
    }

    public static void cancelToast() {
        try {
            if (mToast != null) {
                mToast.cancel();
            }
        } catch (Exception e) {
        }
    }

}
