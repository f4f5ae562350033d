/*
 * Passes file-transfer events to registered listeners and converts three kinds of server
 * notification into a DownloadBean. The listeners sit in one static list shared by the whole
 * process. Each notify method calls every listener in registration order, on the calling thread.
 * The converters copy ids, URL and transfer fields and all set type to 1; they differ in which
 * size and path fields they fill.
 */
package com.zaldalio.gzk.service;

import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.pb.bean.FileFinishTransferNofitication;
import com.zaldalio.gzk.pb.bean.FileTransferStatusNotification;
import com.zaldalio.gzk.pb.bean.MessageData;

import java.util.ArrayList;
import java.util.List;

public class FileTask {

	public interface OnFileListener {

		/**
		 * 下载开始
		 */
		void onFileStart (DownloadBean data);

		/**
		 * 下载成功
		 */
		void onFileSuccess (DownloadBean data);

		/**
		 * 下载进度
		 */
		void onFileProgress (DownloadBean data);

		/**
		 * 下载暂停
		 */
		void onFilePause (DownloadBean data);
	}

	/**
	 * The notify methods iterate this list with for-each, so a listener that adds or removes
	 * listeners during a callback causes a ConcurrentModificationException.
	 */
	private static List<OnFileListener> listenerList = new ArrayList<>();

	public static void addListener (OnFileListener listener) {
		listenerList.add(listener);
	}

	public static void removeListener (OnFileListener listener) {
		listenerList.remove(listener);
	}

	public static void notifyStart (DownloadBean data) {
		for (OnFileListener listener : listenerList) {
			listener.onFileStart(data);
		}
	}

	public static void notifySuccess (DownloadBean data) {
		for (OnFileListener listener : listenerList) {
			listener.onFileSuccess(data);
		}
	}

	public static void notifyProgress (DownloadBean data) {
		for (OnFileListener listener : listenerList) {
			listener.onFileProgress(data);
		}
	}

	public static void notifyPause (DownloadBean data) {
		for (OnFileListener listener : listenerList) {
			listener.onFilePause(data);
		}
	}

	/**
	 * Progress form: fills current_size from successsful_transfer_bytes and file_size, but no
	 * local file path.
	 */
	public static DownloadBean toDownloadBean (FileTransferStatusNotification bean) {
		DownloadBean data = new DownloadBean();
		data.msg_id = bean.msg_id;
		data.msg_unsent_seq = bean.msg_unsent_seq;
		data.current_size = bean.successsful_transfer_bytes;
		data.file_size = bean.file_size;
		data.session_id = bean.session_id;
		data.two_man_session_id = bean.twoman_session_id;
		data.url = bean.file_url;
		data.if_download = bean.if_download;
		data.type = 1;
		return data;
	}

	/**
	 * Finish form: carries file_full_path but leaves both sizes at DownloadBean's defaults.
	 */
	public static DownloadBean toDownloadBean (FileFinishTransferNofitication bean) {
		DownloadBean data = new DownloadBean();
		data.msg_id = bean.msg_id;
		data.msg_unsent_seq = bean.msg_unsent_seq;
		data.session_id = bean.session_id;
		data.two_man_session_id = bean.twoman_session_id;
		data.url = bean.file_url;
		data.type = 1;
		data.file_full_path = bean.file_full_path;
		data.if_download = bean.if_download;
		return data;
	}

	/**
	 * Built from a chat message: there is no URL, if_download is forced to 1, and the path comes
	 * from the first content item only when the list is non-empty.
	 */
	public static DownloadBean toDownloadBean (MessageData bean) {
		DownloadBean data = new DownloadBean();
		data.msg_id = bean.msg_id;
		data.msg_unsent_seq = bean.msg_unsent_seq;
		data.session_id = bean.session_id;
		data.two_man_session_id = bean.two_man_session_id;
		data.type = 1;

		if (bean.msg_content_list != null && bean.msg_content_list.size() > 0) {
			data.file_full_path = bean.msg_content_list.get(0).original_file_full_path;
		}

		data.if_download = 1;
		return data;
	}

}
