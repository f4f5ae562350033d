/*
 * Callbacks that MediaController uses to report preparation, remaining seconds, completion and
 * errors for one playback.
 */
package com.zaldalio.gzk.global;

import android.net.Uri;

public abstract class PlayControllerListener {

	public Uri mUri;

	public abstract void onPrepare();

	public abstract void onTrackProgress(int iSeconds);

	public abstract void onTrackCompleted();

	public abstract void onTrackError();

}
