package com.zaldalio.gzk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.widget.audioRecoder.AudioRecoderUtils;

import java.io.File;

/**
 * The hold-to-talk panel. It shows while the finger is down and records into a new file in
 * FileUtil.getAudioRecordDir(). On release the file goes to the listener, unless the user slid
 * away (setInterruptedByMan) or spoke for less than a second; then it is deleted.
 */
public class SoundRecord extends LinearLayout implements AudioRecoderUtils.OnAudioStatusUpdateListener {

	public interface onVoiceStateChangeListener {
		void onErrorOccur(String msg);

		void onStopRecord(String path);
	}

	private static final long MIN_RECORD_TIME = 1000;
	private static final int MAX_LEVEL = 90;

	private final ProgressBar mLevelBar;
	private final TextView mHintText;
	private final GradientDrawable mBackground;
	private AudioRecoderUtils mRecoder;
	private File mFile;
	private boolean mInterruptedByMan;
	private onVoiceStateChangeListener mListener;

	public SoundRecord(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = (int) (16 * density);
		setPadding(pad, pad, pad, pad);
		mBackground = new GradientDrawable();
		mBackground.setCornerRadius(8 * density);
		setBackground(mBackground);
		mLevelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mLevelBar.setMax(MAX_LEVEL);
		addView(mLevelBar, new LinearLayout.LayoutParams((int) (120 * density),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mHintText = new TextView(context);
		mHintText.setTextColor(Color.WHITE);
		mHintText.setGravity(Gravity.CENTER);
		addView(mHintText);
		setNormalState();
		setVisibility(GONE);
	}

	public void setVoiceStateChangedListener(onVoiceStateChangeListener listener) {
		mListener = listener;
	}

	public void setInterruptedByMan(boolean interrupted) {
		mInterruptedByMan = interrupted;
	}

	/** Finger down on the talk button: shows the panel and starts a new recording. */
	public void doWithPanelTouch() {
		if (mRecoder != null && mRecoder.isRecording) {
			return;
		}
		mInterruptedByMan = false;
		setNormalState();
		mLevelBar.setProgress(0);
		mFile = new File(FileUtil.getAudioRecordDir(), System.currentTimeMillis() + ".amr");
		mRecoder = new AudioRecoderUtils(mFile);
		mRecoder.setOnAudioStatusUpdateListener(this);
		mRecoder.startRecord();
		if (!mRecoder.isRecording) {
			if (mListener != null) {
				mListener.onErrorOccur("录音失败");
			}
			return;
		}
		setVisibility(VISIBLE);
	}

	/** Finger up: hides the panel and ends the recording. */
	public void doTouchUp() {
		setVisibility(GONE);
		if (mRecoder == null || !mRecoder.isRecording) {
			mInterruptedByMan = false;
			return;
		}
		if (mInterruptedByMan) {
			mRecoder.cancelRecord();
		} else {
			long time = mRecoder.stopRecord();
			if (time < MIN_RECORD_TIME) {
				mFile.delete();
				if (mListener != null) {
					mListener.onErrorOccur("录音时间太短");
				}
			} else if (mListener != null) {
				mListener.onStopRecord(mFile.getAbsolutePath());
			}
		}
		mInterruptedByMan = false;
	}

	/** The finger has slid far enough that lifting it cancels. */
	public void setDelState() {
		mBackground.setColor(0xCCB03030);
		mHintText.setText("松开手指，取消发送");
	}

	public void setNormalState() {
		mBackground.setColor(0xCC333333);
		mHintText.setText("手指上滑，取消发送");
	}

	@Override
	public void onUpdate(double db) {
		mLevelBar.setProgress(Math.max(0, Math.min((int) db, MAX_LEVEL)));
	}
}
