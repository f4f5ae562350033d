/*
 * Draws one bitmap scaled to fit the screen size read from ImageApp at construction, keeping its
 * aspect, centred on that size and multiplied by ratio. setBitmap stores the bitmap and schedules
 * a redraw; onDraw then sends it through drawBitmap, which takes the fitted size from getRect.
 */
package android.apps.widget;

import android.apps.ImageApp;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a bitmap centred in the view, scaled by {@link #ratio}.
 * */
public class BrowserView extends View {

	private Bitmap mBitmap;
	/**
	 * Scales the fitted size; a new value shows only at the next redraw.
	 */
	public float ratio = 1.0f;

	private int screenWidth;
	private int screenHeight;

	private int cropWidth;
	private int cropHeight;

	private int centerX;
	private int centerY;

	public BrowserView(Context context) {
		this(context, null);
	}

	public BrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = ImageApp.Width;
		screenHeight = ImageApp.Height;
		cropWidth = screenWidth;
		cropHeight = screenHeight;
		// The centre is half the screen size, not of the view's measured size.
		centerX = cropWidth / 2;
		centerY = cropHeight / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBitmap != null) {
			drawBitmap(canvas);
		}
	}

	private void drawBitmap(Canvas canvas) {

		int[] rect = getRect(mBitmap);
		int bitmapWidth = rect[0];
		int bitmapHeight = rect[1];

		// Fitted 1080x810, ratio 0.5, centre (540,960) gives l=270, r=810, t=757, b=1162.
		int l = (int) (centerX - ratio * bitmapWidth / 2);
		int r = (int) (centerX + ratio * bitmapWidth / 2);
		int t = (int) (centerY - ratio * bitmapHeight / 2);
		int b = (int) (centerY + ratio * bitmapHeight / 2);
		Rect dst = new Rect(l, t, r, b);
		// A null source rectangle draws the whole bitmap stretched into dst.
		canvas.drawBitmap(mBitmap, null, dst, null);
	}

	private int[] getRect(Bitmap bitmap){
		
		if(bitmap==null){
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int fitWidth, fitHeight;
		
		//fit in the screen 
		if ((long) height * screenWidth < (long) width * screenHeight){
			// Wider in aspect than the screen: fit to screen width, keeping aspect. Multiplying before
			// dividing keeps integer precision; screen 1080x1920 and bitmap 400x300 give 1080x810.
			fitHeight = screenWidth * height/width;
			fitWidth = screenWidth;
		}else{
			// Taller case: screen 1080x1920, bitmap 300x800 gives 720x1920.
			fitWidth = screenHeight * width/ height;
			fitHeight = screenHeight;
		}
		
		return new int[]{fitWidth, fitHeight};
	}
	public void setBitmap(Bitmap b) {
		mBitmap = b;
		invalidate();
	}

	public void recycle() {
		mBitmap.recycle();
	}
}
