/*
 * Shows the guide layout without a title bar, stores false under the current uid followed by
 * "pref.admin.first.login" so each user gets a separate flag, and closes on the first touch.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.Prefutil;

public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);

        Prefutil.setBoolean(this, GInfo.getInstance().uid + "pref.admin.first.login", false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }
}
