/*
 * Presents an upgrade prompt built from a CheckUpgradeRsp passed in the intent, and finishes at
 * once if none is given. The first button either cancels or, for a forced upgrade, finishes every
 * activity through LogoutUtil. The second button starts the download. A forced upgrade downloads
 * in place behind a progress dialog via RequestHelper and keeps the prompt open, while an optional
 * one hands the whole response to DownloadService and closes. Each creation also copies the
 * response's download URL into a public static field.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.download.DownloadService;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.AliyunOssToken;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.ToastUtil;

public class UpgradeDialogActivity extends Activity implements View.OnClickListener {

    private TextView mTitleView;
    private TextView mDescView;
    private Button mBtn1;
    private Button mBtn2;

    private CheckUpgradeRsp mRsp;
    private Dialog dialog;

    /**
     * Public static copy of the latest response's download URL, overwritten on each onCreate that
     * has a response; as a static field it keeps its value after the activity is gone.
     */
    public static String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        // Without the serialized response nothing can be shown or downloaded, so the activity
        // closes before any view is touched.
        mRsp = (CheckUpgradeRsp) getIntent().getSerializableExtra("CHECK_UPGRADE_RSP");
        if (mRsp == null){
            finish();
            return;
        }

        downloadUrl = mRsp.download_url;

        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(getString(R.string.upgrade_tip));

        mDescView = (TextView) findViewById(R.id.content);
        // Scrolling movement lets long change notes scroll inside the content view.
        mDescView.setMovementMethod(new ScrollingMovementMethod());
        if (mRsp.change_notes != null){
            mDescView.setText(mRsp.change_notes);
        } else {
            mDescView.setText(getString(R.string.upgrade_new));
        }

        mBtn1 = (Button) findViewById(R.id.btn1);
        mBtn1.setVisibility(View.VISIBLE);
        mBtn2 = (Button) findViewById(R.id.btn2);
        mBtn2.setVisibility(View.VISIBLE);

        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);

        findViewById(R.id.btn3).setVisibility(View.GONE);
        findViewById(R.id.btn4).setVisibility(View.GONE);

        // A force_upgrade of 1 relabels the first button as logout, and onClick reads this label
        // back to decide whether to close the whole app.
        if (mRsp.force_upgrade == 1){
            mBtn1.setText(getString(R.string.logout));
        } else {
            mBtn1.setText(getString(R.string.cancel));
        }
        mBtn2.setText(getString(R.string.confirm));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn1:
                // The choice is made from the button's current text, not from mRsp, matching
                // either a literal or the logout string; any other label only closes this screen.
                if (mBtn1.getText().equals("退出") || mBtn1.getText().equals(getString(R.string.logout))) {
                    LogoutUtil.finishAllActivities();
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.btn2:

                //阿里云
                aliyunDownloadFile(mRsp.download_url, mRsp.file_md5, mRsp.aliyun_token,mRsp.force_upgrade);
                break;
        }
    }


    public void aliyunDownloadFile(String fileUrl, String fileMd5, AliyunOssToken aliyunToken,int forceUpdate) {
        // forceUpdate 1 keeps the prompt on screen while RequestHelper downloads with the OSS
        // token; any other value starts DownloadService with the full response and then finishes.
        if (forceUpdate == 1) {
            dialog = DialogUtil.createIndeterminateProgressDialog(this,
                    getString(R.string.download_upgrade_file), false);
            dialog.show();
            RequestHelper.AliyunDownloadFile(this, fileUrl, fileMd5, aliyunToken, new ServerClient.ExcuteFinish() {
                @Override
                public void onFailed() {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    ToastUtil.showToast(getString(R.string.download_file_error));
                }

                @Override
                public void onFinished(Object object) {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    // The callback object is the native result code: 0 means the download started.
                    // Any other code shows the same error toast as onFailed.
                    boolean isFileDownSuccess = (Integer) object == 0;
                    if (!isFileDownSuccess) {
                        ToastUtil.showToast(getString(R.string.download_file_error));
                    }
                }
            });
        } else {
            ToastUtil.showToast(getString(R.string.download_upgrade_file));
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("CHECK_UPGRADE_RSP", mRsp);
            startService(intent);
            finish();

        }
    }
}
