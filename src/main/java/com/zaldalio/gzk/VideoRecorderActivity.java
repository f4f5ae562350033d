/*
 * A single button toggles recording, and whether mediaRecorder is null tells which state the
 * screen is in. The first tap builds and starts a recorder writing to a timestamped .mp4 under GZK
 * on external storage; the next tap stops it. After a good stop the path goes back to the caller
 * or on to ProgressDialogActivity, and the screen finishes either way. A failed start or a clip
 * that is too short releases the recorder and leaves the screen ready for another try.
 * releaseRecorder is the only place that frees and nulls the recorder.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.util.ToastUtil;

import java.io.File;

/**
 * Records one clip. For from="AddCoordinateActivity" it returns RESULT_OK with "url" = the .mp4
 * path; otherwise it uploads the clip like AudioRecoderActivity and the page's funcIndex is called back.
 */
public class VideoRecorderActivity extends BaseActivity implements View.OnClickListener {

    private SurfaceView preview;
    private TextView recordBtn;
    private MediaRecorder mediaRecorder;
    /**
     * Fixed once in onCreate, for example .../GZK/video_1700000000000.mp4 for that millisecond
     * count. A retry after a failed or short clip writes to the same path.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);

        preview = (SurfaceView) findViewById(R.id.preview);
        recordBtn = (TextView) findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        String dir = Environment.getExternalStorageDirectory() + "/GZK";
        File filedir = new File(dir);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        url = dir + "/video_" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            onBackPressed();
        } else if (mediaRecorder == null) {
            startRecord();
        } else {
            stopRecord();
        }
    }

    private void startRecord() {
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then encoders and size,
        // then output file and preview, then prepare() and start(). Any other order throws
        // IllegalStateException, which the catch below turns into the failure toast.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(640, 480);
            mediaRecorder.setOutputFile(url);
            mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordBtn.setText("停止录像");
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing resets the field to null, so the next tap tries startRecord again.
            releaseRecorder();
            ToastUtil.showToast("无法启动录像");
        }
    }

    private void stopRecord() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is unusable then.
            releaseRecorder();
            new File(url).delete();
            recordBtn.setText("开始录像");
            ToastUtil.showToast("录像时间太短");
            return;
        }
        // The recorder is freed before the file is handed on, so the .mp4 is complete when the
        // next screen reads it.
        releaseRecorder();
        // Comparing from the constant means a missing "from" extra (null) takes the upload path.
        if ("AddCoordinateActivity".equals(getIntent().getStringExtra("from"))) {
            Intent data = new Intent();
            data.putExtra("url", url);
            setResult(RESULT_OK, data);
            finish();
        } else {
            startUploadVideo();
        }
    }

    private void startUploadVideo() {
        Intent intent = new Intent(this, ProgressDialogActivity.class);
        intent.putExtra("HINT", "正在上传...");
        intent.putExtra("TYPE", "上传文件");
        intent.putExtra("URL", url);
        // funcIndex is passed through unchanged and may be null when the caller gave none.
        intent.putExtra("funcIndex", getIntent().getStringExtra("funcIndex"));
        intent.putExtra("fileExt", "mp4");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishes right after launching, so Back from the upload screen does not return to the
        // recorder.
        finish();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees a recorder still running if the screen closes during a recording.
        releaseRecorder();
        super.onDestroy();
    }
}
