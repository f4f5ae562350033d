/*
 * Push-to-talk recording screen. Pressing the button starts AudioRecoderUtils recording into
 * "GZK/recoder.amr" on external storage and shows a level popup. Sliding more than 100 px above
 * the button's top edge switches the prompt to cancel. On release the recording is either
 * discarded or stopped, and if it lasted at least 2000 ms it is handed to ProgressDialogActivity
 * for upload and this screen closes. While recording, the onUpdate callback passes the volume
 * level and the time since the press (downT) to the popup.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.audioRecoder.AudioRecoderDialog;
import com.zaldalio.gzk.widget.audioRecoder.AudioRecoderUtils;

import java.io.File;

public class AudioRecoderActivity extends BaseActivity implements View.OnTouchListener,
        AudioRecoderUtils.OnAudioStatusUpdateListener {

    private TextView recordBtn;

    private AudioRecoderUtils recoderUtils;

    private AudioRecoderDialog recoderDialog;
    /**
     * Time of ACTION_DOWN in milliseconds; onUpdate subtracts it from the current time to show
     * elapsed recording time.
     */
    private long downT;
    private ListView listView;
    ImageView back;
    String url;

    /**
     * Reused buffer for the button's on-screen position, so each touch event does not allocate a
     * new array.
     */
    int[] btnLocation = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_recoder);

        recordBtn = (TextView) findViewById(R.id.recordBtn);
        back = (ImageView) findViewById(R.id.back);

        recordBtn.setOnTouchListener(this);

        recoderDialog = new AudioRecoderDialog(this);
        recoderDialog.setShowAlpha(0.98f);

        // Every recording uses this same fixed path, and the folder is created first if it is
        // missing.
        String dir = Environment.getExternalStorageDirectory() + "/GZK";

        File filedir = new File(dir);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        url = dir + "/recoder.amr";

        recoderUtils = new AudioRecoderUtils(new File(url));
        recoderUtils.setOnAudioStatusUpdateListener(this);



        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The position is read again on every event, and btnY is the button's top edge in screen
        // coordinates, so it can be compared with getRawY. With the top edge at 1500 and the
        // finger at 1350, btnY - rawY is 150, which counts as slid up.
        recordBtn.getLocationOnScreen(btnLocation);
        int btnY = btnLocation[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recordBtn.setText("松开结束，上滑取消");
                recoderUtils.startRecord();
                downT = System.currentTimeMillis();
                recoderDialog.showAtLocation(view, Gravity.BOTTOM, 0, DisplayUtil.dpTpPx(180.0));
                recordBtn.setBackgroundResource(R.drawable.shape_recoder_btn_recoding);
                break;

            case MotionEvent.ACTION_UP:

                if (recoderUtils.isRecording) {
                    // Releasing less than 100 px above the top edge keeps the clip; releasing
                    // higher discards it.
                    if ((btnY - event.getRawY()) < 100) {
                        long timeT = recoderUtils.stopRecord();
                        // stopRecord returns the length in milliseconds; a clip of 1500 ms only
                        // shows the too-short toast and is not uploaded.
                        if (timeT < 2000) {
                            ToastUtil.showToast("录音时间太短");
                        } else {
                            StartUploadAudio();
                        }
                    } else {
                        recoderUtils.cancelRecord();
                    }
                } else {
                    // If the recorder is no longer recording at release, cancelRecord is still
                    // called so the recorder state is reset.
                    recoderUtils.cancelRecord();
                }

                recoderDialog.dismiss();
                recordBtn.setBackgroundResource(R.drawable.shape_recoder_btn_normal);
                recordBtn.setText("按住 说话");
                break;

            case MotionEvent.ACTION_CANCEL:
                // The system took the gesture away, so the clip is discarded and the button reset
                // just as for a slide-up cancel.
                recoderUtils.cancelRecord();
                recoderDialog.dismiss();
                recordBtn.setBackgroundResource(R.drawable.shape_recoder_btn_normal);
                recordBtn.setText("按住 说话");
                break;

            case MotionEvent.ACTION_MOVE:
                if (recoderUtils.isRecording) {
                    if (((btnY - event.getRawY()) > 100)) {
                        recordBtn.setText("松开 取消");
                    } else {
                        recordBtn.setText("松开结束，上滑取消");
                    }
                }
                break;
        }
        // Consuming every event is what keeps MOVE and UP events arriving after DOWN.
        return true;
    }

    /**
     * Passes the file path, the "funcIndex" extra copied from the intent that opened this screen,
     * and the "amr" extension to the upload screen, then closes this one.
     */
    private void StartUploadAudio() {
        Intent intent = new Intent(this, ProgressDialogActivity.class);
        intent.putExtra("HINT", "正在上传...");
        intent.putExtra("TYPE", "上传文件");
        intent.putExtra("URL", url);

        intent.putExtra("funcIndex", getIntent().getStringExtra("funcIndex"));
        intent.putExtra("fileExt", "amr");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onUpdate(double db) {
        if (null != recoderDialog) {
            // The level is truncated to an int, and the elapsed time is measured from the press,
            // not from when the recorder actually started.
            recoderDialog.setLevel((int) db);
            //当前音频时长
            long ms = System.currentTimeMillis() - downT;
            recoderDialog.setTime(ms);
        }
    }

}
