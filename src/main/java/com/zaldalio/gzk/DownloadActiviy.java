/*
 * Lists download records from a database cursor, with a header button that, after confirmation,
 * deletes the download directory and all download records. The cursor is opened in onCreate, read
 * by the list adapter for the activity's life, and closed in onDestroy.
 */
package com.zaldalio.gzk;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.adapter.DownloadAdapter;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.widget.EmptyView;
import com.umeng.analytics.MobclickAgent;

public class DownloadActiviy extends BaseActivity implements View.OnClickListener{

	/**
	 * Kept as a field only so onDestroy can close it after the adapter is done with it.
	 */
	private Cursor mCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		
		initHead();
		
		mCursor = DownloadDao.getCursor(this);
		
		DownloadAdapter adapter = new DownloadAdapter(this, mCursor, true);
		ListView myListView = (ListView)findViewById(R.id.my_list);
		myListView.setAdapter(adapter);
		// Shows the no-file text in place of the list when the cursor has no rows.
		EmptyView.addView(this, myListView, getString(R.string.download_no_file));
		
	}
	
	private void initHead(){
		((TextView) findViewById(R.id.title)).setText(getString(R.string.download_manager));
		findViewById(R.id.back).setOnClickListener(this);
		// The standard right-hand view is hidden and replaced by a text button that clears
		// downloads.
		findViewById(R.id.right).setVisibility(View.GONE);
		Button btn1 = (Button)findViewById(R.id.rightBtn);
		btn1.setVisibility(View.VISIBLE);
		btn1.setText(getString(R.string.clear));
		btn1.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mCursor != null){
			mCursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			// Logged before the dialog appears, so it counts taps on clear, not confirmed clears.
			MobclickAgent.onEvent(this, "下载管理_清空");
			deleteWithCheck();
			break;

		default:
			break;
		}
	}
	
	private void deleteWithCheck(){
		
		ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.clear), getString(R.string.clear_all_file), getString(R.string.cancel), getString(R.string.confirm));
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			
			@Override
			public void onConfirmListener() {
				// Files are deleted before the records, and only on confirm; cancel does nothing.
				FileUtil.deleteDirectory(FileUtil.getDownloadDir());
				DownloadDao.deleteAll(DownloadActiviy.this);
			}
			
			@Override
			public void onCancelListener() {
			}
		});
		
		dialog.show();
	}

}
