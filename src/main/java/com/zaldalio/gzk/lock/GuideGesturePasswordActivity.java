/*
 * Shows an introduction with one button that opens CreateGesturePasswordActivity and closes this
 * screen; back closes it with nothing else.
 */
package com.zaldalio.gzk.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;

/**
 * Introduction to the gesture password, shown while none is set; it leads to
 * CreateGesturePasswordActivity.
 */
public class GuideGesturePasswordActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_guide);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.set_gestures));
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.gesturepwd_guide_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.gesturepwd_guide_btn:
            // Finishing after the start means leaving the create screen does not bring this
            // introduction back.
            startActivity(new Intent(this, CreateGesturePasswordActivity.class));
            finish();
            break;
        case R.id.back:
            finish();
            break;
        default:
            break;
        }
    }
}
