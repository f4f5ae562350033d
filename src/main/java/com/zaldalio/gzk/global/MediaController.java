/*
 * Plays one audio URI at a time through a lazily created shared MediaPlayer and reports to a
 * single PlayControllerListener. onStart stops any current playback, installs the listeners,
 * prepares synchronously, starts, and schedules a task that reports the remaining seconds once a
 * second. Completion and onStop reset the player and clear the listener. onClean also releases the
 * player and drops the instance, while the static getDuration measures a file with a separate
 * player.
 */
package com.zaldalio.gzk.global;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.zaldalio.gzk.util.MessageUtils;

import java.io.File;
import java.io.IOException;

public class MediaController {

	private static MediaController mInstance = null;
	private MediaPlayer mMediaPlayer;
	final Handler mHandler = new Handler();
	private PlayControllerListener mPlayControllerListener;
	/**
	 * -1 means no current item; onStop sets it back.
	 */
	long mCurrnetPlayId = -1;
	private boolean isPlayerStart = false;

	public static MediaController getInstance() {
		if (null == mInstance) {
			mInstance = new MediaController();
		}
		return mInstance;
	}

	public MediaPlayer getMediaPlayer() {
		if (null == mMediaPlayer) {
			mMediaPlayer = new MediaPlayer();
		}
		return mMediaPlayer;
	}

	public boolean getPlayerState() {
		return this.isPlayerStart;
	}

	public long getCurrentPlayUri() {
		return this.mCurrnetPlayId;
	}

	public void setCurrentPlayUri(long mCurrnetPlayId) {
		this.mCurrnetPlayId = mCurrnetPlayId;
	}
	
	public int getDuration() {
		if (null == mMediaPlayer) {
			return 0;
		}
		return mMediaPlayer.getDuration();
	}

	public String getCurrentPlayTime() {
		if (null == mMediaPlayer) {
			return "";
		}
		return MessageUtils.formatAudioTotalTime((mMediaPlayer
				.getDuration() - mMediaPlayer.getCurrentPosition()) / 1000);
	}

	/**
	 * Reports the remaining whole seconds, e.g. duration 65000 and position 20000 gives 45. It
	 * reposts itself while a listener is set, so it stops once onStop or completion clears the
	 * listener.
	 */
	Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (null != mPlayControllerListener) {

				if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
					mPlayControllerListener
							.onTrackProgress((mMediaPlayer.getDuration() - mMediaPlayer
									.getCurrentPosition()) / 1000);
				}
				mHandler.postDelayed(this, 1000);// 间隔1秒
			}
		}
	};

	public void onStart(Context context, Uri uri,
			PlayControllerListener mPlayControllerListener, long sId) {
		// With a null URI, the error goes to the previous listener, not the one just passed in.
		if (null == uri) {
			if (null != this.mPlayControllerListener) {
				this.mPlayControllerListener.onTrackError();
			}
			onStop();
			return;
		}
		// Stopping before the listener is replaced lets the previous listener receive
		// onTrackCompleted.
		onStop();
		isPlayerStart = true;
		this.mPlayControllerListener = mPlayControllerListener;
		this.mCurrnetPlayId = sId;
		// This also creates the player if needed, so mMediaPlayer is non-null below.
		initPlayerListener(mHandler, mPlayControllerListener);
		try {
			mMediaPlayer.setDataSource(context, uri);
			// prepare() is synchronous and blocks the calling thread until the source is ready.
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			doPlayException();
			return;
		} catch (IOException e) {
			doPlayException();
			return;
		}
		mMediaPlayer.start();
		// Removing before posting keeps a single update task scheduled.
		this.mHandler.removeCallbacks(mUpdateTimeTask);
		this.mHandler.postDelayed(mUpdateTimeTask, 1000);
	}
	
	public void doPlayException() {
		mPlayControllerListener.onTrackError();
		mMediaPlayer.reset();
		isPlayerStart = false;
	}

	public boolean isPlaying(int id) {
		return (null != mMediaPlayer && mMediaPlayer.isPlaying() && mCurrnetPlayId == id);
	}

	/**
	 * Stops first, so the listener is notified before the player is released.
	 */
	public void onClean() {
		onStop();
		mInstance = null;
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			isPlayerStart = false;
		}
	}

	public void onStop() {
		isPlayerStart = false;
		if (null != mMediaPlayer) {
			try {
				// Reset comes before the completion callback; an IllegalStateException is
				// swallowed, and finally still clears the id and the listener.
				mMediaPlayer.reset();
				if (null != mPlayControllerListener) {
					mPlayControllerListener.onTrackCompleted();
				}
			} catch (IllegalStateException e) {
			} finally {
				mCurrnetPlayId = -1;
				mPlayControllerListener = null;
			}
		}
	}

	public void initPlayerListener(Handler handler,
			final PlayControllerListener listener) {
		getMediaPlayer();
		if (null == listener)
			return;
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepare();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onTrackCompleted();
				// The listener is cleared before onStop so it is not told of completion a second
				// time.
				mHandler.removeCallbacks(mUpdateTimeTask);
				mPlayControllerListener = null;
				onStop();
			}

		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { // 错误监听

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						listener.onTrackError();
						// Returning false makes MediaPlayer also call the completion listener, so
						// an error is followed by onTrackCompleted.
						return false;
					}
				});

	}

	/**
	 * Returns 0 when the file cannot be opened or any exception is thrown.
	 */
	public static int getDuration(Context context, String filename) {
		int mDuration = 0;
		try {
			final MediaPlayer mMediaPlayer = MediaPlayer.create(context,
					Uri.fromFile(new File(filename)));
			if (null != mMediaPlayer) {
				mDuration = mMediaPlayer.getDuration();
				mMediaPlayer.release();
			}
		} catch (Exception e) {

		}
		return mDuration;
	}

	/**
	 * Unlike onClean, this only stops playback and keeps both the instance and the player.
	 */
	public static void clear() {
		if (mInstance != null) {
			mInstance.onStop();
		}
	}

}
