/*
 * Shows a date picker and a 24-hour time picker, preset from intent extras or the current time,
 * and returns the choice to script callbacks held by the BrowserWindow singleton as a JSON object
 * keyed by funcIndex. The picker listeners keep the mYear to mMin fields current, and each button
 * picks which callback id is sent. With a validateFunc id, confirm first sends the values there
 * and waits: setReturnValue, received through the listener registered in onCreate, forwards them
 * to onOkFunc and closes on an empty answer, or shows the answer as a toast and keeps the screen
 * open.
 */
package com.zaldalio.gzk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateActivity extends BaseActivity implements View.OnClickListener, BrowserWindow.onReturnValueListener {


	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMin;

	private String mOkFun;

	private String mValidateFunc;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_date);

		DatePicker dp = (DatePicker) findViewById(R.id.datePicker);
		TimePicker tp = (TimePicker) findViewById(R.id.timePicker);

		tp.setIs24HourView(true);
		// Blocking descendant focus stops the pickers' text fields from taking focus and raising
		// the keyboard.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		Calendar c = Calendar.getInstance();

		int currentYear = c.get(Calendar.YEAR);
		int currentMonth = c.get(Calendar.MONTH);
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		int currentMinute = c.get(Calendar.MINUTE);

		mYear = getIntent().getIntExtra("year", currentYear);
		// the month extra is 1-based, the picker is 0-based
		mMonth = getIntent().getIntExtra("month", currentMonth + 1);
		mDay = getIntent().getIntExtra("day", currentDay);
		mHour = getIntent().getIntExtra("hour", currentHour);
		mMin = getIntent().getIntExtra("minute", currentMinute);
		// Converts to the picker's 0-based month: an extra of 3 becomes 2, and the default
		// currentMonth + 1 returns to Calendar's own value.
		mMonth--;
		
		// showDate and showTime default to true; a hidden picker still leaves its preset field
		// values to be sent.
		if (getIntent().getBooleanExtra("showDate", true)) {
			dp.setVisibility(View.VISIBLE);
			dp.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
				}
			});
		} else {
			dp.setVisibility(View.GONE);
		}
		
		if (getIntent().getBooleanExtra("showTime", true)) {
			tp.setVisibility(View.VISIBLE);
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMin);

			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					mHour = hourOfDay;
					mMin = minute;
				}
			});
		} else {
			tp.setVisibility(View.GONE);
		}
		
		mOkFun = getIntent().getStringExtra("onOkFunc");
		mValidateFunc = getIntent().getStringExtra("validateFunc");

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);

		BrowserWindow.getInstance().addReturnValueListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;

		case R.id.clear:
			// Clear sends only the onOkFunc id, with no date or time fields.
			runCallbackFunc(mOkFun);
			finish();
			break;

		case R.id.confirm:
			// With a validator, confirm does not finish; closing waits for setReturnValue.
			if (!TextUtils.isEmpty(mValidateFunc)) {
				// The + 1 restores the 1-based month, so picker month 11 is sent as 12.
				setTime(mValidateFunc, mYear, mMonth + 1, mDay, mHour, mMin);
			} else {
				setTime(mOkFun, mYear, mMonth + 1, mDay, mHour, mMin);
				finish();
			}
			break;

		default:
			break;
		}
	}

	private void setTime(String id, int year, int month, int day, int hour,
			int min) {
		JSONObject result = new JSONObject();
		try {
			result.put("funcIndex", id);
			result.put("year", year);
			result.put("month", month);
			result.put("day", day);
			result.put("hour", hour);
			result.put("minute", min);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(result);
	}

	private void runCallbackFunc(String id) {
		JSONObject result = new JSONObject();
		try {
			result.put("funcIndex", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(result);
	}

	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener from the singleton so it stops calling back into a finished
		// activity.
		BrowserWindow.getInstance().removeReturnValueListener(this);
		super.onDestroy();
		
	}
	
	

	@Override
	public void setReturnValue(String json) {
		// An empty answer means validation passed, so the values go to onOkFunc and the screen
		// closes.
		if (TextUtils.isEmpty(json)) {
			setTime(mOkFun, mYear, mMonth + 1, mDay, mHour, mMin);
			finish();
		} else {
			ToastUtil.showToast(json);
		}
	}

	@Override
	public void setScanDesc(String json) {
		
	}
}
