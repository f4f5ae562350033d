/*
 * Builds a checkbox as a vertical LinearLayout with an image above an optional caption, and the
 * whole layout is the click target. The constructors read the drawables, caption, text size and
 * initial state, then prepareView creates both children. After that, the overridden invalidate()
 * is where the checked and enabled state is turned into an image and a caption colour. Clicks and
 * setChecked change the state, call invalidate() and report to the optional
 * OnCheckedChangeListener.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.R;

public class MyCheckBox extends LinearLayout {

	/**
	 * Drawables for unchecked, checked and disabled. The setters below replace them, but the
	 * change only shows at the next invalidate().
	 */
	private int NOR_IMG = R.drawable.check1_nor;
	private int SEL_IMG = R.drawable.check2_nor;
	private int DISABLED_IMG = R.drawable.check3_nor;

	/**
	 * Caption colours; the checked colour is also used while the box is disabled.
	 */
	private int textSelColor = Color.parseColor("#ff6600");
	private int textNorColor = Color.parseColor("#858e99");

	private ImageView img;
	private TextView text;

	private float textSize;
	private boolean status;
	private String bottomText;

	public MyCheckBox(Context context) {
		super(context);
		prepareView();
	}

	/**
	 * Each missing attribute falls back to the same default as the fields, with 12sp converted to
	 * pixels for the size. The one-argument constructor skips this, leaving a size of 0 and no
	 * caption, so its text view stays hidden.
	 */
	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.MyCheckBox);
		NOR_IMG = ta.getResourceId(R.styleable.MyCheckBox_mcb_img_normal,
				R.drawable.check1_nor);
		SEL_IMG = ta.getResourceId(R.styleable.MyCheckBox_mcb_img_checked,
				R.drawable.check2_nor);
		DISABLED_IMG = ta.getResourceId(R.styleable.MyCheckBox_mcb_img_disabled,
				R.drawable.check3_nor);
		textSize = ta.getDimension(R.styleable.MyCheckBox_mcb_textSize, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 12, context.getResources()
						.getDisplayMetrics()));

		status = ta.getBoolean(R.styleable.MyCheckBox_mcb_checked, false);
		bottomText = ta.getString(R.styleable.MyCheckBox_mcb_text);
		ta.recycle();
		prepareView();
	}

	private void prepareView() {
		setGravity(Gravity.CENTER);
		img = new ImageView(getContext());
		text = new TextView(getContext());

		setOrientation(LinearLayout.VERTICAL);

		// ImageView layout
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 10;
		addView(img, lp);

		// TextView layout
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// An empty or missing caption takes the text view out of layout, but it is still added as
		// a child.
		if (TextUtils.isEmpty(bottomText)) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(bottomText);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			setTextColor(isEnabled() && !status ? textNorColor : textSelColor);
		}
		addView(text, lp);

		img.setScaleType(ScaleType.FIT_CENTER);
		img.setAdjustViewBounds(true);

		setOnClickListener(mOnClickListener);
		setClickable(true);

		if (isEnabled()) {
			setImageResource(status ? SEL_IMG : NOR_IMG);
		} else {
			setImageResource(DISABLED_IMG);
		}
	}

	private void setImageResource(int resId) {
		img.setImageResource(resId);
	}

	/**
	 * The listener runs only when the value changes, and before the new value is stored, so
	 * isChecked() inside the callback still returns the old value.
	 */
	public void setChecked(boolean data) {
		if (data != status && mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, data);
		}
		status = data;
		invalidate();
	}

	public boolean isChecked() {
		return status;
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unlike setChecked, a click always notifies, and only after the toggled value is
			// stored.
			status = !status;
			invalidate();
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(MyCheckBox.this,
						status);
			}

		}
	};

	OnCheckedChangeListener mOnCheckedChangeListener;

	public void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener) {
		this.mOnCheckedChangeListener = onCheckedChangeListener;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(MyCheckBox checkbox, boolean status);
	}

	private void setTextColor(int color) {
		text.setTextColor(color);
	}

	/**
	 * Enabling redraws from the current status. Disabling always shows DISABLED_IMG.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			invalidate();
		} else {
			setImageResource(DISABLED_IMG);
		}
	}

	/**
	 * Each redraw request re-syncs the image and caption colour with status and the enabled flag.
	 */
	public void invalidate() {
		if (isEnabled()) {
			if (status) {
				setImageResource(SEL_IMG);
				setTextColor(textSelColor);
			} else {
				setImageResource(NOR_IMG);
				setTextColor(textNorColor);
			}
		} else {
			setImageResource(DISABLED_IMG);
			setTextColor(textSelColor);
		}
		super.invalidate();
	}

	public TextView getTextView() {
		return text;
	}

	public void setNorImg(int norImg) {
		NOR_IMG = norImg;
	}

	public void setSelImg(int selImg) {
		SEL_IMG = selImg;
	}

	public void setDisabledImg(int disabledImg) {
		DISABLED_IMG = disabledImg;
	}

	public ImageView getImageView() {
		return img;
	}

}
