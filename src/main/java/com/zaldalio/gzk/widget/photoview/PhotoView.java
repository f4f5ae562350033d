/*
 * Shows a picture through a matrix that is the base matrix, which fits and centres the drawable in
 * the padded view, followed by a user matrix that holds pinch, drag and double-tap changes. Every
 * change goes through applyMatrix, which shifts the user matrix so the picture stays centred on an
 * axis where it is smaller than the view and covers the view edge to edge where it is larger. A
 * new drawable or view size resets both matrices, and setZoomable(false) drops the user zoom and
 * lets touches fall through to ImageView.
 */
package com.zaldalio.gzk.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先完整居中显示，双指缩放(1倍到最大倍数)、放大后拖动、双击在1倍和最大倍数间切换。
 * Not zoomable, it shows the picture fitted and centred and ignores gestures.
 */
public class PhotoView extends ImageView {
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private boolean mZoomable = true;
	private float mMaxScale = 3f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// The factor is clamped so the zoom stays between 1 and mMaxScale: at zoom 2.5
				// with a maximum of 3, a pinch factor of 1.5 is cut to 3 / 2.5 = 1.2.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), mMaxScale / scale));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// At zoom 1 the factor is 3 (for a maximum of 3), at 2 it is 1.5, and at 3 it is
				// 1/3, back to the fitted picture.
				float target = getScale() < mMaxScale ? mMaxScale : 1f;
				float factor = target / getScale();
				mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (!zoomable) {
			mSuppMatrix.reset();
			applyMatrix();
		}
	}

	public void setMaxScale(float maxScale) {
		// A maximum below 1 is raised to 1; a current zoom above the new maximum is scaled down
		// about the view centre.
		mMaxScale = Math.max(1f, maxScale);
		if (getScale() > mMaxScale) {
			float factor = mMaxScale / getScale();
			mSuppMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
			applyMatrix();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomable || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// The margin above 1 absorbs float error; once zoomed, the parent is asked not to take the
		// touches, so drags pan the picture rather than scroll the parent.
		if (getScale() > 1.01f) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		// Dragging and double tap are skipped during a pinch, so moving fingers do not pan the
		// picture as well.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** The user's zoom on top of the fitted picture, 1 when not zoomed. */
	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// Only the x scale is read; the user matrix only gets equal x and y scales and
		// translations, so it stands for both.
		return values[Matrix.MSCALE_X];
	}

	/** Fits the picture inside the view, centred, and drops the user's zoom. */
	private void resetMatrix() {
		// setImageDrawable runs inside ImageView's constructor, before the fields exist.
		if (mSuppMatrix == null) {
			return;
		}
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no drawable, no laid-out size or no intrinsic size, the base matrix stays the
		// identity.
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/** Keeps the picture on screen: centred on an axis where it is smaller, edge to edge where larger. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(mRect);
			int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			mSuppMatrix.postTranslate(correction(mRect.left, mRect.right, viewWidth),
					correction(mRect.top, mRect.bottom, viewHeight));
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}

	private static float correction(float start, float end, int size) {
		if (end - start <= size) {
			// Smaller than the view: a picture spanning 0 to 200 in a 400px view moves by 100, to
			// 100..300, centred. Larger: 50..650 moves by -50 so its left edge meets the view's;
			// -100..300 moves by 100 so its right edge meets it.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
