/*
 * Shows a date picker in a title-less window and returns the choice through setResult. The initial
 * date comes from the intent's year, 0-based month and day, with today used for any value that is
 * missing. Confirm returns the picked date with a 1-based month, clear returns all three values as
 * 0, and cancel finishes without a result.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;

import java.util.Calendar;

/**
 * Date picker answering through setResult. In: "year", 0-based "month", "day" (today when
 * absent). Out: RESULT_OK with int "year", 1-based "month" and "day"; all three 0 after clear.
 */
public class CustomerDateActivity extends BaseActivity implements View.OnClickListener {

	private DatePicker mDatePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_date);

		Calendar c = Calendar.getInstance();
		mDatePicker = (DatePicker) findViewById(R.id.datePicker);
		// Blocks focus inside the picker, so its fields cannot be typed into and are changed only
		// by scrolling.
		mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// Calendar.MONTH is 0-based like DatePicker's month, so the default and a passed value use
		// the same scale.
		mDatePicker.init(getIntent().getIntExtra("year", c.get(Calendar.YEAR)),
				getIntent().getIntExtra("month", c.get(Calendar.MONTH)),
				getIntent().getIntExtra("day", c.get(Calendar.DAY_OF_MONTH)), null);
		// The layout also contains a time picker, which this screen hides.
		findViewById(R.id.timePicker).setVisibility(View.GONE);

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			// No setResult is called here, so the caller gets RESULT_CANCELED.
			finish();
			break;
		case R.id.clear:
			// Zeros tell the caller that the date was cleared.
			setDate(0, 0, 0);
			break;
		case R.id.confirm:
			// The month is converted to 1-based: January is 0 in the picker and 1 in the result. A
			// caller passing this value back in must subtract 1.
			setDate(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth());
			break;
		default:
			break;
		}
	}

	private void setDate(int year, int month, int day) {
		Intent intent = new Intent();
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		setResult(RESULT_OK, intent);
		finish();
	}
}
