package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A paged smiley panel; the chosen smiley and the backspace key go to the face listener.
 */
public abstract class FaceView extends ScrollViewBaseView {

	public interface ChooseFaceListener {
		void onChoosed(String content);

		void onBackspace();
	}

	protected ChooseFaceListener mFaceListener;

	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFaceListener(ChooseFaceListener listener) {
		mFaceListener = listener;
	}
}
