/*
 * Lets the user turn app logging on or off and, while it is on, pack the log folder plus two
 * database files into a zip that is then either forwarded inside the app or shared. The on/off
 * state is kept in the "pref.app.log" preference and pushed to PBInferface and LogUtil.debugFlag
 * by setLogUitilityState, and the same preference decides at startup whether the upload and share
 * rows are shown. Each tap on those rows starts a fresh LogTask: it shows a progress dialog,
 * builds the zip on a background thread, then either opens ForwardChoiceActivity or the share
 * sheet with the zip path, or shows a failure toast.
 */
package com.zaldalio.gzk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.chat.FileIntent;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.util.ZipUtil;

import java.io.File;
import java.util.UUID;

/**
 * Screen for the log tools; the upload and share rows are only visible while logging is on.
 */
public class AssistantActivity extends BaseActivity implements View.OnClickListener {

	private CheckBox mLogCheckBox;
	private View uploadLogLayout;
	private View shareLogLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assistant);
		initHead();

		uploadLogLayout = findViewById(R.id.upload_log_layout);
		uploadLogLayout.setOnClickListener(this);
		shareLogLayout = findViewById(R.id.share_log_layout);
		shareLogLayout.setOnClickListener(this);
		findViewById(R.id.log_layout).setOnClickListener(this);
		mLogCheckBox = (CheckBox) findViewById(R.id.log_check);
		// The preference defaults to false, so the upload and share rows stay hidden until the
		// user has turned logging on at least once.
		boolean isOnLog = Prefutil.getBoolean(this, "pref.app.log", false);
		if(isOnLog){
			uploadLogLayout.setVisibility(View.VISIBLE);
			shareLogLayout.setVisibility(View.VISIBLE);
		}else{
			uploadLogLayout.setVisibility(View.GONE);
			shareLogLayout.setVisibility(View.GONE);
		}
		mLogCheckBox.setChecked(isOnLog);
	}

	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.assistant_function));
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.upload_log_layout:
			new LogTask(1).execute();
			break;

		case R.id.share_log_layout:
			new LogTask(2).execute();
			break;
			
		case R.id.log_layout:
			// The row click reads the check state before flipping it, so isOnLog is the old value:
			// false means the user is switching logging on, so the rows appear and the new state
			// is saved.
			boolean isOnLog = mLogCheckBox.isChecked();
			if(!isOnLog){
				uploadLogLayout.setVisibility(View.VISIBLE);
				shareLogLayout.setVisibility(View.VISIBLE);
				setLogUitilityState(this,true);
			}else{
				uploadLogLayout.setVisibility(View.GONE);
				shareLogLayout.setVisibility(View.GONE);
				setLogUitilityState(this,false);
			}
			mLogCheckBox.setChecked(!isOnLog);
			break;

		}
	}

	/**
	 * Static so other code can change logging without this screen, and it writes the preference
	 * last so that onCreate shows the same state next time. Three PBInferface channels, the
	 * LogUtil flag and the stored value are all set to the same boolean.
	 */
	public static void setLogUitilityState(Context ctx, boolean isOnLog) {
		PBInferface.SetLogUitilityState(1, isOnLog);
		PBInferface.SetLogUitilityState(2, isOnLog);
		PBInferface.SetLogUitilityState(3, isOnLog);
		LogUtil.debugFlag = isOnLog;
		Prefutil.setBoolean(ctx, "pref.app.log", isOnLog);
	}

	/**
	 * Packs the zip path into a ForwardBean, with the message type fixed at 5, and hands it to
	 * ForwardChoiceActivity through the "FORWARD_BEAN" extra.
	 */
	private void startForwardChoiceActivity(String file_full_path) {
		Intent intent = new Intent(AssistantActivity.this,
				ForwardChoiceActivity.class);
		ForwardBean bean = new ForwardBean();
		bean.msg_type = 5;
		bean.file_full_path = file_full_path;
		intent.putExtra("FORWARD_BEAN", bean);
		startActivity(intent);
	}
	
	private void share(String path){
		FileIntent.shareFile(this, new File(path));
	}

	/**
	 * Builds the log zip off the UI thread. Any mType other than 1 is treated as share in
	 * onPostExecute.
	 */
	private class LogTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog mDialog;
		private int mType; // 1:send 2:share
		/**
		 * Set only when the last copy step succeeds, and read only when the result is true, so it
		 * is never null when it is used.
		 */
		private String mZipFilePath;

		public LogTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			mDialog = DialogUtil
					.createIndeterminateProgressDialog(
							AssistantActivity.this,
							getString(R.string.processing),
							false);
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each step depends on the one before it: copy the logs, then the per-user database,
			// then the common database, then zip. A failure at any step deletes the temp folder
			// and falls through to return false.
			String logPath = FileUtil.getLogDir();
			String tempLogPath = FileUtil.getTempDir() + "/log";
			// clear old log files in temp folder
			FileUtil.deleteDirectory(tempLogPath);
			// copy log folder to the temp log folder
			boolean isCopyLog = FileUtil.copyFolder(logPath, tempLogPath);
			// copy databases to the temp log folder
			if (!isCopyLog) {
				FileUtil.deleteDirectory(tempLogPath);
			} else {
				// The database files are looked up in the app-private "database" directory; for
				// uid 42 the user file is ".../42.db".
				File dbFile = getDir("database", Context.MODE_PRIVATE);
				int uid = GInfo.getInstance().uid;
				String uDbPath = dbFile.getAbsolutePath() + "/" + uid + ".db";
				boolean isCopyUserDatabase = FileUtil.copyFile(uDbPath,
						tempLogPath);
				if (!isCopyUserDatabase) {
					FileUtil.deleteDirectory(tempLogPath);
				} else {
					String commonDbPath = dbFile.getAbsolutePath()
							+ "/gzk_common.db";
					boolean isCommonDatabase = FileUtil.copyFile(commonDbPath,
							tempLogPath);
					if (!isCommonDatabase) {
						FileUtil.deleteDirectory(tempLogPath);
					} else {
						// zip the temp log folder into the file folder
						mZipFilePath = FileUtil.getFileDir() + "/"
								+ UUID.randomUUID().toString() + ".zip";
						boolean ret = ZipUtil.zipFolder(tempLogPath,
								mZipFilePath);
						// The temp copy is removed whether or not zipping succeeded; the result of
						// zipFolder alone decides success.
						FileUtil.deleteDirectory(tempLogPath);
						return ret;
					}
				}
			}
			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Closes the progress dialog if the task is cancelled, because onPostExecute does not
			// run in that case.
			mDialog.cancel();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mDialog.cancel();
			// doInBackground always returns a non-null Boolean, so unboxing it here cannot fail.
			if (result) {
				if (mType == 1) {
					startForwardChoiceActivity(mZipFilePath);
				} else {
					share(mZipFilePath);
				}
			} else {
				ToastUtil.showToast(getString(R.string.fail_open_log));
			}
		}
	}
}
