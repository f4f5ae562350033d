package com.zaldalio.gzk.widget.audioRecoder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * Records the microphone as AMR into one file, and reports the loudness (in dB) every 100 ms while
 * recording.
 */
public class AudioRecoderUtils {

    public interface OnAudioStatusUpdateListener {
        void onUpdate(double db);
    }

    private static final int SPACE = 100;

    private final File mFile;
    private MediaRecorder mMediaRecorder;
    private long mStartTime;
    private OnAudioStatusUpdateListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    public boolean isRecording = false;

    private final Runnable mUpdateStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    public AudioRecoderUtils(File file) {
        mFile = file;
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Starts recording, replacing the file; isRecording stays false if the recorder cannot start.
     */
    public void startRecord() {
        if (isRecording) {
            return;
        }
        try {
            File dir = mFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();
            isRecording = true;
            updateMicStatus();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /**
     * Stops and keeps the file. Returns the length in ms, or 0 when nothing usable was recorded
     * (the file is then deleted).
     */
    public long stopRecord() {
        if (!isRecording) {
            return 0;
        }
        long time = SystemClock.elapsedRealtime() - mStartTime;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid file.
            time = 0;
            mFile.delete();
        }
        release();
        return time;
    }

    /** Stops and deletes the file. */
    public void cancelRecord() {
        if (isRecording) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
            }
        }
        release();
        mFile.delete();
    }

    private void release() {
        mHandler.removeCallbacks(mUpdateStatusTimer);
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        isRecording = false;
    }

    private void updateMicStatus() {
        if (mMediaRecorder == null) {
            return;
        }
        double ratio = mMediaRecorder.getMaxAmplitude();
        double db = ratio > 1 ? 20 * Math.log10(ratio) : 0;
        if (mListener != null) {
            mListener.onUpdate(db);
        }
        mHandler.postDelayed(mUpdateStatusTimer, SPACE);
    }
}
