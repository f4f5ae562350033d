/*
 * Shows a one-button notice whose body text comes from the "content" string extra, with the title
 * and button label set in code. The shared layout's neutral and negative buttons are hidden, and
 * the positive button calls finish.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TipsDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_dialog);
        // Touches outside the window do not close the notice.
        setFinishOnTouchOutside(false);

        initView();
    }

    /**
     * Left empty so the back key does nothing, which together with setFinishOnTouchOutside(false)
     * leaves the positive button as the way out.
     */
    @Override
    public void onBackPressed() {

    }

    private void initView(){
        TextView title = (TextView) findViewById(R.id.title);
        TextView content = (TextView) findViewById(R.id.content);
        TextView positive = (TextView) findViewById(R.id.positive);
        View neutral = findViewById(R.id.neutral);
        View negitive = findViewById(R.id.negitive);

        neutral.setVisibility(View.GONE);
        negitive.setVisibility(View.GONE);

        title.setText("提示");
        positive.setText("我知道了");

        content.setText(getIntent().getStringExtra("content"));

        positive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positive){
            finish();
        }
    }
}
