/*
 * Collects a length, a height, a list of widths and a note, shows a running total under them, and
 * posts the entry to the server as an insert into the width_input table. Every edit to the three
 * measure fields goes through the shared text watcher to showTotal, which reparses all three
 * fields from scratch. The four fields are written to preferences in onPause and read back in
 * onCreate, so an unsaved entry survives leaving the screen. save checks the network and a
 * non-empty width list before sending, and reports the outcome in a toast.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.NumberUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;

import org.json.JSONObject;

/**
 * 码单界面
 */
public class CodeDetailActivity extends BaseActivity implements View.OnClickListener {

	private EditText longET, heightET, widthET,beizhuET;
	private TextView totalTV;
	
	/**
	 * Preference keys shared by saveData, setData and clearAll; renaming one leaves values already
	 * stored under the old key unread.
	 */
	private static final String p_code_length = "pref.code.length";
	private static final String p_code_height = "pref.code.height";
	private static final String p_code_width = "pref.code.width";
	private static final String p_code_beizhu = "pref.code.beizhu";

	/**
	 * Attached only to the length, height and width fields, so editing the note never recomputes
	 * the total.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			showTotal();
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_code_detail);
		initHead();
		longET = (EditText) findViewById(R.id.long_editor);
		longET.addTextChangedListener(mTextWatcher);
		heightET = (EditText) findViewById(R.id.height_editor);
		heightET.addTextChangedListener(mTextWatcher);
		widthET = (EditText) findViewById(R.id.width_editor);
		widthET.addTextChangedListener(mTextWatcher);
		// Limits the width field to digits, a dot, spaces and line breaks, which are the
		// characters showTotal splits on, so several widths can be typed one per line or separated
		// by spaces.
		widthET.setKeyListener(new NumberKeyListener() {

			@Override
			protected char[] getAcceptedChars() {
				char[] numberChars = {'1','2','3','4','5','6','7','8','9','0','.',' ','\r','\n'};
				return numberChars;
			}

			@Override
			public int getInputType() {
				// phone keypad with multiple lines, one width per line
				return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}
			});
		beizhuET = (EditText) findViewById(R.id.beizhu);
		totalTV = (TextView) findViewById(R.id.total);
		findViewById(R.id.save).setOnClickListener(this);
		// Must run after every view is looked up: setText here fires the watcher, and showTotal
		// then reads all three measure fields and totalTV.
		setData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveData();
	}

	private void saveData()
	{
		String toSaveLength = longET.getText().toString().trim();
		String toSaveHeight = heightET.getText().toString().trim();
		String toSaveWidth = widthET.getText().toString().trim();
		String toSaveBeizhu = beizhuET.getText().toString().trim();
		Prefutil.setString(this, p_code_length, toSaveLength);
		Prefutil.setString(this, p_code_height, toSaveHeight);
		Prefutil.setString(this, p_code_width, toSaveWidth);
		Prefutil.setString(this, p_code_beizhu, toSaveBeizhu);
	}
	
	private void setData()
	{
		String lengthstr = Prefutil.getString(this, p_code_length, "");
		String heightstr = Prefutil.getString(this, p_code_height, "");
		String widthstr = Prefutil.getString(this, p_code_width, "");
		String beizhustr = Prefutil.getString(this, p_code_beizhu, "");
		longET.setText(lengthstr);
		heightET.setText(heightstr);
		widthET.setText(widthstr);
		beizhuET.setText(beizhustr);
	}
	

	private void initHead() {
		((TextView) findViewById(R.id.title)).setText("码单录入");
		findViewById(R.id.back).setOnClickListener(this);
		Button mClearButton = (Button) findViewById(R.id.rightBtn);
		mClearButton.setText("清空");
		mClearButton.setVisibility(View.VISIBLE);
		mClearButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			clearAll();
			break;
		case R.id.save:
			save();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the stored draft along with the fields; the setText calls also fire the watcher,
	 * which empties the total once all three fields are blank.
	 */
	private void clearAll() {
		longET.setText("");
		heightET.setText("");
		widthET.setText("");
		totalTV.setText("");
		beizhuET.setText("");
		Prefutil.setString(this, p_code_length, "");
		Prefutil.setString(this, p_code_height, "");
		Prefutil.setString(this, p_code_width, "");
		Prefutil.setString(this, p_code_beizhu, "");
	}

	/**
	 * 计算总数据
	 */
	private void showTotal() {
		double length = 0, height = 0, width = 0;
		String l = longET.getText().toString().trim();
		if (!TextUtils.isEmpty(l)) {
			try {
				length = Double.parseDouble(l);
			} catch (Exception e) {
			}
		}
		String h = heightET.getText().toString().trim();
		if (!TextUtils.isEmpty(h)) {
			try {
				height = Double.parseDouble(h);
			} catch (Exception e) {
			}
		}
		String w = widthET.getText().toString().trim();
		int count = 0;
		if (!TextUtils.isEmpty(w)) {
			// The input is trimmed first, so the split yields no leading empty token, and a run of
			// spaces and line breaks counts as one separator. Every token adds to the piece count
			// even if it fails to parse, but only parsable tokens add to the width: "12 15\n20"
			// gives 3 pieces and a width of 47.
			String[] sarray = w.split("[\\r \\n]+");
			if (sarray != null) {
				count = sarray.length;
				for (int i = 0; i < sarray.length; i++) {
					try {
						width += Double.parseDouble(sarray[i]);
					} catch (Exception e) {
					}
				}
			}
		}
		// The total is hidden only when all three fields are blank; with any one filled, the empty
		// or unparsable ones count as zero.
		if (TextUtils.isEmpty(l) && TextUtils.isEmpty(h)
				&& TextUtils.isEmpty(w)) {
			totalTV.setText("");
			return;
		}
		// Worked example: length 2, height 30 and widths totalling 47 give 2 * 30 / 100 = 0.6,
		// then 0.6 * 47 / 100 = 0.282.
		double total = (length * height / 100.0) * width / 100.0;
		String t = "[累计]\n" + "总宽度:" + showDouble(width) + "cm\n" + "总件数:"
				+ count + "件\n" + "材 积:" + showDouble(total) + "立";
		totalTV.setText(t);
	}
	
	private String showDouble(double d)
	{
		return NumberUtil.showSixDouble(d);
	}
	
	private void save()
	{
		// The network check comes before validation, so an offline user sees the no-network toast
		// even with an empty width list.
		if(!SystemUtility.isNetWorking(CodeDetailActivity.this))
		{
			ToastUtil.showToast(getString(R.string.no_network));
			return;
		}
		String length = longET.getText().toString().trim();
		String height = heightET.getText().toString().trim();
		String width = widthET.getText().toString().trim();
		String beizhu = beizhuET.getText().toString().trim();
		// Only the width list is required; an empty length, height or note is sent as an empty
		// string.
		if(TextUtils.isEmpty(width))
		{
			ToastUtil.showToast(getString(R.string.width_not_empty));
			return;
		}
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "width_input";
		saveBean.operate = "insert";
		JSONObject object = new JSONObject();
		try{
			object.put("long", length);
			object.put("height", height);
			object.put("width_content", width);
			object.put("beizhu", beizhu);
		}catch(Exception e)
		{
			
		}
		saveBean.newFieldValue = object;
		final Dialog pd = DialogUtil.createIndeterminateProgressDialog(CodeDetailActivity.this, getString(R.string.saving), false);
		pd.show();
		// Both callbacks cancel the progress dialog first so it does not outlive the request.
		RequestPostHelper.saveTableContent(CodeDetailActivity.this, saveBean, new ServerClient.ExcuteFinish()
		{

			@Override
			public void onFinished(Object result) {
				pd.cancel();
				JSONObject objResult = (JSONObject)result;
				if(null!=objResult)
				{
					try{
						int errCode = objResult.getInt("errCode");
						// Success needs a JSON result whose errCode is 0; a null result, a missing
						// or non-numeric errCode, or any other code falls through to the error
						// toast below.
						if(0 == errCode)
						{
							ToastUtil.showToast(getString(R.string.change_success));
							return;
						}
					}catch(Exception e)
					{
						
					}
				}
				ToastUtil.showToast(getString(R.string.change_error));
			}

			@Override
			public void onFailed() {
				pd.cancel();
				ToastUtil.showToast(getString(R.string.change_error));
			}
			
		});
	}
}
