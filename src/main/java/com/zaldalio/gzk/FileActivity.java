/*
 * Shows one file transfer, either a download or an outgoing send, and lets the user open, share,
 * retry or cancel it. onCreate reads a DownloadBean from the launching intent and picks a screen
 * from its status: finished with a cached file, in progress, paused, or not started, where the
 * last also starts the transfer at once. The activity registers with FileTask as a listener. Its
 * start, progress, success and pause callbacks redraw the screen and copy the new status into
 * mBean, so later taps act on the current state. isSame keeps only callbacks for this activity's
 * transfer, and onDestroy unregisters the listener.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.chat.FileIntent;
import com.zaldalio.gzk.chat.FileModel;
import com.zaldalio.gzk.download.DownloadService;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.service.FileTask;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class FileActivity extends BaseActivity implements View.OnClickListener, FileTask.OnFileListener{

	private View appLayout;
	private View progressLayout;
	private ProgressBar progress;
	private TextView progressText;
	/**
	 * The transfer shown by this screen, read from the DOWNLOAD_BEAN extra. The FileTask callbacks
	 * update its status and file_full_path, and the click handlers read them.
	 */
	private DownloadBean mBean;
	private View clearView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		mBean = (DownloadBean) getIntent().getSerializableExtra("DOWNLOAD_BEAN");
		// Without a bean nothing else is set up: no views are bound, no listener is registered and
		// no button is wired.
		if(mBean == null){
			return;
		}
		progressLayout = findViewById(R.id.progress_layout);
		progressLayout.setOnClickListener(this);
		appLayout = findViewById(R.id.app_layout);
		
		TextView fileName = (TextView) findViewById(R.id.file_name);
		ImageView fileIcon = (ImageView) findViewById(R.id.file_icon);
		
		progress = (ProgressBar) findViewById(R.id.progress_bar);
		progressText = (TextView) findViewById(R.id.progress_text);
		clearView = findViewById(R.id.clear);
		clearView.setOnClickListener(this);
		progressText.setVisibility(View.GONE);
		
		// Registered before the status branches below, some of which start the transfer, so this
		// screen is already listening when it begins.
		FileTask.addListener(this);
		
		fileName.setText(mBean.file_name);
		fileIcon.setImageResource(FileModel.getIcon(mBean.file_name));
		
		// The open/share view appears only when the transfer succeeded and the file is still in
		// the file cache. A success whose file is gone matches none of the other status checks,
		// reaches the final branch and restarts the transfer.
		if(mBean.status == DownloadBean.DOWNLOAD_SUCCESS && mBean.file_full_path != null && FileUtil.isInFileCache(mBean.file_full_path)){
			progressLayout.setVisibility(View.GONE);
			appLayout.setVisibility(View.VISIBLE);
		}else if(mBean.status == DownloadBean.DOWNLOAD_START){
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			
			progressText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			clearView.setVisibility(View.VISIBLE);
			// With no stored progress text, the text is rebuilt from the byte counts. Its first
			// space-separated token is parsed as the bar percentage, and text starting with "0" is
			// replaced by a plain downloading or sending label.
			if(TextUtils.isEmpty(mBean.progress)){
				String progressStr = FileUtil.getProgress(mBean.current_size,mBean.file_size);
				if(progressStr != null && !progressStr.startsWith("0")){
					progressText.setText(progressStr);
					progress.setProgress(Integer.parseInt(progressStr.split(" ")[0]));
				}else{
					if(mBean.if_download == 1){
						progressText.setText(getString(R.string.downloading));
					}else{
						progressText.setText(getString(R.string.sending));
					}
				}
			}else{
				// Stored progress text is shown as it is, and its leading token sets the bar the
				// same way.
				progressText.setText(mBean.progress);
				String progressStr = mBean.progress.split(" ")[0];
				if(progressStr != null && !progressStr.startsWith("0")){
					progress.setProgress(Integer.parseInt(progressStr.split(" ")[0]));
				}else{
					if(mBean.if_download == 1){
						progressText.setText(getString(R.string.downloading));
					}else{
						progressText.setText(getString(R.string.sending));
					}
				}
			}
		}else if(mBean.status == DownloadBean.DOWNLOAD_PAUSE){
			// Paused: the bar and the cancel control are hidden and the text offers a retry, which
			// a tap on progressLayout triggers through onClick.
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);

			progressText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			clearView.setVisibility(View.GONE);
			if(mBean.if_download == 1){
				progressText.setText(getString(R.string.redownload));
			}else{
				progressText.setText(getString(R.string.resend));
			}
		}else if(mBean.status == DownloadBean.DOWNLOAD_UNDONE){
			// Not started: the label is shown and the transfer begins at once.
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			clearView.setVisibility(View.GONE);
			clearView.setVisibility(View.GONE);
			progressText.setVisibility(View.VISIBLE);
			if(mBean.if_download == 1){
				progressText.setText(getString(R.string.no_download));
			}else{
				progressText.setText(getString(R.string.no_send));
			}
			doDownload();
		}else{
			// Any other status, including a success whose file is no longer in the cache, is
			// handled like not started.
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			clearView.setVisibility(View.GONE);
			progressText.setVisibility(View.VISIBLE);
			if(mBean.if_download == 1){
				progressText.setText(getString(R.string.no_download));
			}else{
				progressText.setText(getString(R.string.no_send));
			}
			doDownload();
		}
		initHead();
		((Button)findViewById(R.id.file_open)).setOnClickListener(this);
		findViewById(R.id.file_share).setOnClickListener(this);
	}

	private void initHead(){
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mBean.file_name);
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.file_open:
			// An analytics event is recorded before opening; sharing does the same.
			MobclickAgent.onEvent(this, "文件下载界面_打开");
			openFile();
			break;
		case R.id.file_share:
			MobclickAgent.onEvent(this, "文件下载界面_分享");
			share();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.progress_layout:
			// Only a paused or not-started transfer restarts on tap; for any other status the tap
			// is ignored.
			if(mBean.status == DownloadBean.DOWNLOAD_PAUSE || mBean.status == DownloadBean.DOWNLOAD_UNDONE){
				doDownload();
			}
			break;
		case R.id.clear:
			// Type 1 transfers are cancelled through PBInferface.CancelFileTransfer, and return
			// codes 0 and -108 both lead to FileTask.notifyPause, while other codes change nothing
			// here. Other types are cancelled by passing the URL to DownloadService.
			if(mBean.type == 1){
				int ret = PBInferface.CancelFileTransfer(GInfo.getInstance().uid,mBean.url);
				if(ret == 0||ret == -108){
					FileTask.notifyPause(mBean);
				}
			}else{
				doCancelHTTPDownLoad(this,mBean.url);
			}
			break;
		}
	}

	/**
	 * Static, needing only a Context and the URL; it starts DownloadService with the URL under the
	 * "URL" extra.
	 */
	public static void doCancelHTTPDownLoad(Context context,String url) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("URL", url);
		context.startService(intent);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in onCreate, so FileTask no longer holds this activity
		// after it is destroyed.
		FileTask.removeListener(this);
	}

	private void openFile(){
		// isShowLock, inherited from BaseActivity, is cleared before another app takes the file.
		// The open and share buttons sit in appLayout, which is made visible only once
		// file_full_path is known.
		isShowLock = false;
		FileIntent.openFile(FileActivity.this, new File(mBean.file_full_path));
	}
	
	private void share(){
		isShowLock = false;
		FileIntent.shareFile(FileActivity.this, new File(mBean.file_full_path));
	}
	
	@Override
	public void onFileStart(DownloadBean file) {
		if(isSame(file)){
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			clearView.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			if(file.if_download == 1){
				progressText.setText(getString(R.string.downloading));
			}else{
				progressText.setText(getString(R.string.sending));
			}
			mBean.status = DownloadBean.DOWNLOAD_START;
		}
	}

	@Override
	public void onFileProgress(DownloadBean file) {
		if(isSame(file)){
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			progressText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			clearView.setVisibility(View.VISIBLE);
			progressText.setText(FileUtil.getProgress(file.current_size,file.file_size));
			if(file.file_size > 0){
				// Example: 512 of 2048 bytes gives 512*100/2048 = 25. The long literal keeps the
				// multiply in 64-bit arithmetic, and a zero or negative size leaves the bar at 0
				// rather than dividing.
				progress.setProgress((int)(file.current_size*100l/file.file_size));
			}else{
				progress.setProgress(0);
			}
			// Keeping mBean.status in step means a tap on progressLayout during a running transfer
			// does not start it again.
			mBean.status = DownloadBean.DOWNLOAD_START;
		}
	}

	@Override
	public void onFileSuccess(DownloadBean file) {
		if(isSame(file)){
			progressLayout.setVisibility(View.GONE);
			appLayout.setVisibility(View.VISIBLE);
			// The path is copied so that open and share use the finished file.
			mBean.file_full_path = file.file_full_path;
			mBean.status = DownloadBean.DOWNLOAD_SUCCESS;
		}
	}

	@Override
	public void onFilePause(DownloadBean file) {
		if(isSame(file)){
			progressLayout.setVisibility(View.VISIBLE);
			appLayout.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			clearView.setVisibility(View.GONE);
			mBean.status = DownloadBean.DOWNLOAD_PAUSE;
			progressText.setVisibility(View.VISIBLE);
			if(file.if_download == 1){
				progressText.setText(getString(R.string.redownload));
				// A pause is reported to the user as a download or send error toast, alongside the
				// retry label.
				ToastUtil.showToast(getString(R.string.download_error));
			}else{
				progressText.setText(getString(R.string.resend));
				ToastUtil.showToast(getString(R.string.send_error));
			}
		}
	}
	
	private void doDownload(){
		// if_download equal to 1 fetches through FileDownload; any other value sends through the
		// SendTask singleton, so one screen drives both directions.
		if(mBean.if_download == 1){
			FileDownload.doDownLoad(this, mBean);
		}else{
			SendTask.getInstance().sendFileMessage(mBean);
		}
	}
	
	private boolean isSame(DownloadBean file){
		if(file == null || mBean == null){
			return false;
		}
		// Matching goes by the incoming bean's type. Type 1 matches on msg_id plus msg_unsent_seq,
		// and other types match on equal non-null urls. A null bean on either side never matches.
		if(file.type == 1){
			if(mBean.msg_id == file.msg_id && mBean.msg_unsent_seq == file.msg_unsent_seq){
				return true;
			}
		}else{
			if(mBean.url != null && file.url != null && file.url.equals(mBean.url)){
				return true;
			}
		}
		return false;
	}
}
