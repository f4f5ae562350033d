/*
 * Draws a column of index letters, each in an equal share of the height, and turns a touch into
 * the letter under it. While a finger is down, the bar gets a faint background and the touched
 * letter is drawn bold in blue. The listener is told, and the optional dialog shows the letter.
 * Lifting or cancelling clears the background, the highlight and the dialog.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母索引条：字母从上到下均分高度，手指按住或滑过某个字母时回调并在中间的提示框显示该字母
 */
public class SideBar extends View {
	private String[] mLetters = new String[0];
	private int mChoose = -1;
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setArray(String[] letters) {
		// Null becomes an empty array, which draws nothing and ignores touches; any earlier choice
		// is dropped.
		mLetters = letters == null ? new String[0] : letters;
		mChoose = -1;
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLetters.length == 0) {
			return;
		}
		int width = getWidth();
		float cell = (float) getHeight() / mLetters.length;
		float density = getResources().getDisplayMetrics().density;
		// 80% of the cell height, capped at 14 dp.
		mPaint.setTextSize(Math.min(cell * 0.8f, 14 * density));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mLetters.length; i++) {
			mPaint.setColor(i == mChoose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			mPaint.setTypeface(i == mChoose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// ascent is negative, so subtracting the mean of descent and ascent puts the middle of
			// the glyphs on the middle of the cell.
			float y = cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(mLetters[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLetters.length == 0) {
			return false;
		}
		// Height 520 with 26 letters and y = 130 gives 6.5, cut to 6; points past the bottom fall
		// outside the array and are skipped below.
		int index = (int) (event.getY() / getHeight() * mLetters.length);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			mChoose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			setBackgroundColor(Color.parseColor("#22000000"));
			// Fires only when the letter under the finger changes, so sliding within one letter
			// calls back once.
			if (index != mChoose && index >= 0 && index < mLetters.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(mLetters[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(mLetters[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Consuming the event keeps the move events coming.
		return true;
	}
}
