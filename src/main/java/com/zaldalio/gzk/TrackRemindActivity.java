package com.zaldalio.gzk;

import android.os.Bundle;

/**
 * The tip TraceServiceImpl shows when today has a patrol plan: TipsDialogActivity with a fixed text.
 */
public class TrackRemindActivity extends TipsDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("content", "今天有巡线计划，请按时开始巡线");
        super.onCreate(savedInstanceState);
    }
}
