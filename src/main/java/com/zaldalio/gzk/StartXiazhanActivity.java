/*
 * Shows the visit passed as the serializable "xiazhan" extra and listens on a local broadcast with
 * PatrolFragment.REFRESH_XIAZHAN as its action. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity. Completing only sends
 * the visit id to BrowserWindow; this screen stays open until that broadcast arrives or the user
 * goes back.
 */
package com.zaldalio.gzk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.bean.Xiazhan;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ongoing station visit. "结束下站" hands the visit to the page (finishXiazhan), whose list
 * then opens over this screen; the page's popPage closes that list while this screen is on top,
 * and its refreshXiazhan closes this screen.
 */
public class StartXiazhanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Must be present in the intent, because onCreate reads its info and chuzhanshijian straight
     * away.
     */
    private Xiazhan xiazhan;

    /**
     * Any broadcast with the refresh action closes the screen; the intent's contents are not read.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.doutTrack("===进入下站界面");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_xiazhan);
        xiazhan = (Xiazhan) getIntent().getSerializableExtra("xiazhan");

        ((TextView) findViewById(R.id.title)).setText("下站中");
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.info)).setText(xiazhan.info);
        ((TextView) findViewById(R.id.date)).setText("出站时间：" + xiazhan.chuzhanshijian);
        findViewById(R.id.complete).setOnClickListener(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver,
                new IntentFilter(PatrolFragment.REFRESH_XIAZHAN));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to pair with the registration in onCreate, so no finished activity
        // stays registered with the local manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
        LogUtil.doutTrack("===退出下站界面");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.complete:
                // The payload is just {"xiazhan_id": id}; the page looks up everything else
                // itself.
                JSONObject json = new JSONObject();
                try {
                    json.put("xiazhan_id", xiazhan.id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BrowserWindow.getInstance().finishXiazhan(json);
                // No finish() here: the screen closes only when the refresh broadcast comes back.
                break;
        }
    }
}
