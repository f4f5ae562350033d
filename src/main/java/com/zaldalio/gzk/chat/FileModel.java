/*
 * Renders file-message rows and opens the shared ChatPopupView for them. getView reuses the row's
 * ViewHolder and shows the file name, an icon that getIcon picks from the extension, and the size.
 * It picks the status line and progress bar from sending_status, the progress text and whether the
 * file is in the local file cache. Long presses on the file bubble and taps on the status
 * indicator both go to showOrHidePopupView, which packs the message into a ForwardBean and adds
 * download details when the file must be fetched. The context must be a ChatActivity, because it
 * is cast to one to read isRecord.
 */
package com.zaldalio.gzk.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.MessageContent;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.widget.ChatPopupView;

public class FileModel implements IModelOperate, View.OnLongClickListener, View.OnClickListener {
	
	private Context mContext;
	
	public FileModel( Context context ){
		mContext = context;
	}
	

	@Override
	public View getView(MessageData item, View convertView) {
			ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();	
            
			mHolder.noticeView.setVisibility(View.GONE);
            mHolder.tipView.setVisibility(View.GONE);
            mHolder.msgLayout.setVisibility(View.VISIBLE);
            
            mHolder.imageView.setVisibility(View.GONE);
            mHolder.contentView.setVisibility(View.GONE);
            mHolder.voiceView.setVisibility(View.GONE);
            mHolder.setFileVisable(View.VISIBLE);
			// The message is the tag so the long-press handler can rebuild the ForwardBean from
			// the tapped view.
			mHolder.fileView.setOnLongClickListener(this);
			mHolder.fileView.setTag(item);

			if (item.msg_content_list != null
					&& item.msg_content_list.size() > 0) {
				MessageContent content = item.msg_content_list.get(0);
				mHolder.fileName.setText(content.original_file_name);
				mHolder.fileIcon.setImageResource(FileModel.getIcon(content.original_file_name));
				mHolder.fileSize.setText(FileUtil
						.convertFileSize(content.file_size));
				// sending_status: 1 sending, 4 downloading
				if (item.sending_status == 1
						|| item.sending_status == 4) {
					// Progress text that is empty or starts with "0" counts as not started. It
					// falls through to the label branch, which sets the bar to 0.
					if (!TextUtils.isEmpty(item.progress)
							&& !item.progress.startsWith("0")) {
						mHolder.fileStatus.setText(item.progress);

						try {
							// The bar takes the token before the first space, so a progress of "42
							// x" sets it to 42. A token that is not an integer throws, and the
							// exception is swallowed with the text still shown.
							String progress = item.progress.split(" ")[0];
							mHolder.fileProgress.setVisibility(View.VISIBLE);
							mHolder.fileProgress.setProgress(Integer
									.parseInt(progress));
						} catch (Exception e) {
						}
					} else {
						// For own messages the label reads sending when the original file is in
						// the cache and downloading otherwise. Received files always read
						// downloading.
						if (GInfo.getInstance().uid == item.msg_from_uid) {// 自己
							String originPath = content.original_file_full_path;
							if (originPath != null
									&& FileUtil.isInFileCache(originPath)) {
								mHolder.fileStatus.setText(mContext
										.getString(R.string.sending_new));
							} else {
								mHolder.fileStatus.setText(mContext
										.getString(R.string.downloading_new));
							}
						} else {// 别人发的 下载更新进度
							mHolder.fileStatus.setText(mContext
									.getString(R.string.downloading_new));
						}

						mHolder.fileProgress.setVisibility(View.VISIBLE);
						mHolder.fileProgress.setProgress(0);
					}
					mHolder.fileStatus.setVisibility(View.VISIBLE);
					mHolder.statusView.setVisibility(View.GONE);
					mHolder.progressView.setVisibility(View.GONE);

				} else if (item.sending_status == 3
						|| item.sending_status == 0
						|| item.sending_status == 6) {// 上传成功
																					// 、下载成功
					String originPath = content.original_file_full_path;
					// Finished states read sent (3) or downloaded (6) only while the local copy is
					// in the cache; otherwise the row reads not downloaded. Status 0 with a cached
					// file shows no text.
					if (originPath != null
							&& FileUtil.isInFileCache(originPath)) {
						if (item.sending_status == 3) {
							mHolder.fileStatus.setText(mContext
									.getString(R.string.has_sended));
						} else if (item.sending_status == 6) {
							mHolder.fileStatus.setText(mContext
									.getString(R.string.has_downloaded));
						} else {
							mHolder.fileStatus.setText("");
						}
					} else {
						mHolder.fileStatus.setText(mContext
								.getString(R.string.not_downloaded));
					}
					mHolder.fileProgress.setVisibility(View.GONE);
					mHolder.fileStatus.setVisibility(View.VISIBLE);
					mHolder.statusView.setVisibility(View.GONE);
					mHolder.progressView.setVisibility(View.GONE);

				} else if (item.sending_status == 2
						|| item.sending_status == 5) {
					// 2 marks a failed send and 5 a failed download. Both show the status
					// indicator, and a tap on it opens the popup with operation type 2.
					if (item.sending_status == 2) {
						mHolder.fileStatus.setText(mContext
								.getString(R.string.send_error));
					} else if (item.sending_status == 5) {
						mHolder.fileStatus.setText(mContext
								.getString(R.string.download_error));
					}
					mHolder.statusView.setVisibility(View.VISIBLE);
					mHolder.statusView.setTag(item);
					mHolder.statusView.setOnClickListener(this);

					mHolder.fileStatus.setVisibility(View.VISIBLE);
					mHolder.fileProgress.setVisibility(View.GONE);
					mHolder.progressView.setVisibility(View.GONE);
				} else {
					mHolder.fileStatus.setText("");
					mHolder.fileStatus.setVisibility(View.VISIBLE);
					mHolder.fileProgress.setVisibility(View.GONE);
					mHolder.statusView.setVisibility(View.GONE);
					mHolder.progressView.setVisibility(View.GONE);
				}
			} else {
				// With no content entry, only the progress and status indicators are hidden.
				mHolder.fileProgress.setVisibility(View.GONE);
				mHolder.statusView.setVisibility(View.GONE);
				mHolder.progressView.setVisibility(View.GONE);
			}
		return convertView;
	}

	@Override
	public boolean onLongClick(View v) {
		// While recording, returning true still consumes the long press, so nothing else on the
		// view reacts to it.
		if( ((ChatActivity)mContext).isRecord ){
			return true;   
		}
		showOrHidePopupView(1,v);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if( ((ChatActivity)mContext).isRecord ){
			return;   
		}
		showOrHidePopupView(2,v);
	}
	
	private void showOrHidePopupView( int oper_type, View view ){
		MessageData message = (MessageData) view.getTag();
		ForwardBean forwardBean = new ForwardBean();
    	forwardBean.msg_id = message.msg_id;
    	forwardBean.msg_unsent_seq = message.msg_unsent_seq;
    	forwardBean.oper_type = oper_type;
    	forwardBean.session_id = message.session_id;
    	forwardBean.two_man_session_id = message.two_man_session_id;
    	forwardBean.msg_type = ModelContext.TYPE_FILE;
    	if(message.msg_content_list != null && message.msg_content_list.size() > 0 ){
    		forwardBean.message_content = StringUtil.getString(message.msg_content_list.get(0).message_content);
    		forwardBean.file_full_path = message.msg_content_list.get(0).original_file_full_path;
    		forwardBean.file_name = message.msg_content_list.get(0).original_file_name;
    	}
    	int uid = GInfo.getInstance().uid;
		// A download bean is attached when the local path is empty, the file is not in the cache,
		// or another user sent it. So only the sender's own cached files go without one.
		if (TextUtils.isEmpty(forwardBean.file_full_path)
				|| !FileUtil.isInFileCache(forwardBean.file_full_path) 
				|| message.msg_from_uid != uid) {
			forwardBean.downloadBean = FileDownload.toDownloadBean(message);
    	}
    	
    	ChatPopupView.getInstance(mContext).showOrHidePopupView( view, forwardBean );
	}
	
	
	/**
	 * Compares the text after the last dot, ignoring case, with the known extensions. "Report.PDF"
	 * gives f_pdf, while "a.tar.gz" yields "gz" and falls to f_undefine, as do names with no dot
	 * or a trailing dot. A null filename throws.
	 */
	public static int getIcon(String filename) {
		int last = filename.lastIndexOf(".");
		if (last == -1) {
			return R.drawable.f_undefine;
		}

		String fileExt = filename.substring(last + 1);
		if (fileExt == null) {
			return R.drawable.f_undefine;
		}
		fileExt = fileExt.toLowerCase();
		if (fileExt.equals("xls") || fileExt.equals("xlsx")) {
			return R.drawable.f_xls;
		} else if (fileExt.equals("doc") || fileExt.equals("docx")) {
			return R.drawable.f_doc;
		} else if (fileExt.equals("apk")) {
			return R.drawable.f_apk;
		} else if (fileExt.equals("jpg") || fileExt.equals("jpeg")) {
			return R.drawable.f_jpg;
		} else if (fileExt.equals("txt")) {
			return R.drawable.f_txt;
		} else if (fileExt.equals("rar")) {
			return R.drawable.f_rar;
		} else if (fileExt.equals("ppt") || fileExt.equals("pptx")) {
			return R.drawable.f_ppt;
		} else if (fileExt.equals("zip")) {
			return R.drawable.f_zip;
		} else if (fileExt.equals("acc")) {
			return R.drawable.f_acc;
		} else if (fileExt.equals("ipa")) {
			return R.drawable.f_ipa;
		} else if (fileExt.equals("mp3")) {
			return R.drawable.f_mp3;
		} else if (fileExt.equals("mp4")) {
			return R.drawable.f_mp4;
		} else if (fileExt.equals("wmv")) {
			return R.drawable.f_wmv;
		} else if (fileExt.equals("png")) {
			return R.drawable.f_png;
		} else if (fileExt.equals("pdf")) {
			return R.drawable.f_pdf;
		}

		return R.drawable.f_undefine;
	}
}
