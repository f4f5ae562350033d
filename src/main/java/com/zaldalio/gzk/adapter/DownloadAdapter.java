/*
 * Binds rows of a downloads cursor: file name, size or progress, date and source, plus one action
 * button whose label and behavior follow the download status. newView inflates a row and stores a
 * holder. bindView turns the current cursor row into a bean, fills the row and attaches that bean
 * to the button. A button click reads the bean back and either views the file, restarts the
 * download, or cancels it by the route that matches the download type.
 */
package com.zaldalio.gzk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.FileActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

public class DownloadAdapter extends CursorAdapter implements
		View.OnClickListener {

	/**
	 * autoRequery is passed straight through to the support CursorAdapter.
	 */
	public DownloadAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The bean is rebuilt from the cursor row on each bind, with the cursor already positioned
		// by the base adapter.
		DownloadBean downloadBean = DownloadDao.getDownloadBean(cursor);
		holder.fileNameView.setText(downloadBean.file_name);
		// Type 1 downloads append the sender's user name, looked up in the avatar map by the
		// message's sender uid.
		if(downloadBean.type == 1){
			String user_name = AvatarMap.getInstance().getShortInfo(downloadBean.msg_from_uid).user_name;
			holder.fileCommentView.setText(TimeUtil.formatTime(downloadBean.download_date)+" 来自"+user_name);
		}else{
			holder.fileCommentView.setText(TimeUtil.formatTime(downloadBean.download_date));
		}
		
		if(downloadBean.status == DownloadBean.DOWNLOAD_START){
			holder.operView.setText(mContext.getString(R.string.cancel_download));
			holder.operView.setEnabled(true);
			
			// While downloading, a progress string starting with "0" shows only the total size.
			// Otherwise the progress is followed by current and total sizes in parentheses.
			String progress = FileUtil.getProgress(downloadBean.current_size,downloadBean.file_size);
			if(progress.startsWith("0")){
				holder.fileSizeView.setText(FileUtil.convertFileSize(downloadBean.file_size));
			}else{
				holder.fileSizeView.setText(progress+"("+FileUtil.convertFileSize(downloadBean.current_size)+"/"+FileUtil.convertFileSize(downloadBean.file_size)+")");
			}
		}else if(downloadBean.status == DownloadBean.DOWNLOAD_SUCCESS){
			holder.operView.setText(mContext.getString(R.string.view_new));
			holder.operView.setEnabled(true);
			
			holder.fileSizeView.setText(FileUtil.convertFileSize(downloadBean.file_size));
		}else if(downloadBean.status == DownloadBean.DOWNLOAD_PAUSE){
			holder.operView.setText(mContext.getString(R.string.reload));
			holder.operView.setEnabled(true);
			
			// The red span starts right after the first "(" and covers four characters. That range
			// must fit within the text for setSpan to accept it.
			String fileSize = FileUtil.convertFileSize(downloadBean.file_size)+"("+mContext.getString(R.string.load_error)+")";
			int startS = fileSize.indexOf("(")+1;
			int endS = startS+4;
			SpannableStringBuilder builder = new SpannableStringBuilder(fileSize);
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			builder.setSpan(redSpan, startS, endS, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.fileSizeView.setText(builder);
		}else{
			// Any other status leaves the button empty and disabled.
			holder.operView.setText("");
			holder.operView.setEnabled(false);
			holder.fileSizeView.setText(FileUtil.convertFileSize(downloadBean.file_size));
		}
		
		// The bean travels on the button tag, so the shared click handler knows which row was
		// tapped.
		holder.operView.setTag(downloadBean);
		holder.operView.setOnClickListener(this);

	}

	/**
	 * Inflates without a parent and caches the row's views in a tag holder that bindView reads.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_download, null, false);
		DownloadAdapter.ViewHolder holder = new DownloadAdapter.ViewHolder();
		holder.iconView = (ImageView) view.findViewById(R.id.file_icon);
		holder.fileNameView = (TextView) view.findViewById(R.id.file_name);
		holder.fileSizeView = (TextView) view.findViewById(R.id.file_size);
		holder.fileCommentView = (TextView) view.findViewById(R.id.file_comment);
		holder.operView = (Button) view.findViewById(R.id.file_oper);
		view.setTag(holder);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.file_oper:
			MobclickAgent.onEvent(mContext, "下载管理_下载");
			DownloadBean bean = (DownloadBean) v.getTag();
			// Success opens the file viewer, pause restarts the download, and start cancels it.
			// Any other status does nothing.
			if(bean.status == DownloadBean.DOWNLOAD_SUCCESS){
			    //查看文件
				 startFileActivity(bean);
			} else if (bean.status == DownloadBean.DOWNLOAD_PAUSE) {
				//重新下载
				FileDownload.doDownLoad(mContext, bean);
			} else if (bean.status == DownloadBean.DOWNLOAD_START){
				//取消下载
				if(bean.type != 1){
					FileActivity.doCancelHTTPDownLoad(mContext, bean.url);
					break;
				}
			    int code = PBInferface.CancelFileTransfer(GInfo
						.getInstance().uid, bean.url);
			    // Only return codes 0 and -108 mark the row paused in the table. Any other code
			    // leaves its status unchanged.
			    if(code == 0 || code == -108){
			    	DownloadDao.updateDownloadStatus(mContext, bean.url, DownloadBean.DOWNLOAD_PAUSE);
			    }
			} 
			break;
		default:
			break;
		}
	}

	public class ViewHolder {
		public TextView fileNameView;
		public ImageView iconView;
		public TextView fileSizeView;
		public TextView fileCommentView;
		public Button operView;
	}
	
	/**
	 * The whole bean is passed as an extra, so DownloadBean must be serializable or parcelable.
	 * The context must be an Activity.
	 */
	private void startFileActivity(DownloadBean bean) {
		Intent intent = new Intent(mContext, FileActivity.class);
		intent.putExtra("DOWNLOAD_BEAN", bean);
		((Activity) mContext).startActivity(intent);
	}

}
