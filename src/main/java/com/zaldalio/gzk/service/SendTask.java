/*
 * Sends chat messages and files through PBInferface and reports each message's progress to
 * registered OnSendListener objects. Outgoing sends run on the caller's thread. When the server
 * accepts one, toMessageData builds a local MessageData, the server's msg_id and msg_unsent_seq
 * are copied into it, and onStart fires directly. Status updates from outside enter through
 * recvMessage, which moves them to the main thread. There mMainHandler dispatches on
 * sending_status to onStart, onSuccess, onFail, onReceiver or FileTask. clear drops pending
 * main-thread messages and the listener list, and getInstance then creates a fresh instance.
 */
package com.zaldalio.gzk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.MediaController;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.MessageContent;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.pb.bean.MsgDataRsp;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SendTask {

	/**
	 * Created eagerly when the class loads; getInstance only rebuilds it after clear.
	 */
	private static SendTask sendTask = new SendTask();

	public interface OnSendListener {

		/**
		 * 发送开始
		 */
		void onStart (MessageData data, boolean addNewListAdapter);

		/**
		 * 发送成功
		 */
		void onSuccess (MessageData data);

		/**
		 * 发送失败
		 */
		void onFail (MessageData data);

		/**
		 * Called for status 0 messages delivered through recvMessage.
		 */
		void onReceiver (MessageData data);
	}

	private List<OnSendListener> gSendListenerList = new ArrayList<>();

	public void addSendListener (OnSendListener listener) {
		gSendListenerList.add(listener);
	}

	public void removeSendListener (OnSendListener listener) {
		gSendListenerList.remove(listener);
	}

	public static SendTask getInstance () {
		if (sendTask == null) {
			sendTask = new SendTask();
		}
		return sendTask;
	}

	/**
	 * Callbacks dispatched here run on the UI thread, while the send methods call listeners on
	 * whatever thread invoked them.
	 */
	protected Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int sending_status = msg.what;
			MessageData data = (MessageData)msg.obj;

			if (data == null) {
				LogUtil.dout("SendTask :: handleMessage null");
				return;
			}

			LogUtil.dout("SendTask :: handleMessage" + data.session_id + "::" + data.msg_id + "::" + data.sending_status + "::" + msg.what + "::" + data.operation_type + "::" + data.msg_type);

			// Status values outside 0 to 4 are ignored. Status 1 reaches onStart only for msg_type
			// 5, with addNewListAdapter false.
			switch (sending_status) {
				case 1: // 发送中
					if (data.msg_type == 5) {
						onStart(data, false);
					}
					break;
				case 3: // 发送成功
					onSuccess(data);
					break;
				case 2: // 发送失败
					onFail(data);
					break;
				case 4: // 文件发送开始
					// Status 4 goes to FileTask listeners, not to send listeners. The DownloadBean
					// is built from the first content item's path, with if_download set to 1.
					FileTask.notifyStart(FileTask.toDownloadBean(data));
					break;
				case 0:
					onReceiver(data);
					break;
			}
		}
	};

	/**
	 * A null chatBean is ignored. Session type 1 goes to a single user and all other types go to a
	 * session. A null or rejected response fires nothing, and any exception thrown here is
	 * swallowed.
	 */
	public void sendMessage (ChatBean chatBean, String textInfo, int msgType, int msgId, int msgUnsentSeq) {
		if (chatBean == null) {
			return;
		}
		try {
			int uid = GInfo.getInstance().uid;
			MessageData data = toMessageData(chatBean, textInfo, msgType, msgId, msgUnsentSeq);
			if (chatBean.mSessionType == 1) {
				MsgDataRsp msgDataRsp = PBInferface.SendMessageToUid(uid, data);
				if (msgDataRsp != null && msgDataRsp.m_rcode == 0) {
					// The server-assigned ids replace the caller's ids, so listeners can match
					// later status updates.
					data.msg_id = msgDataRsp.msg_id;
					data.msg_unsent_seq = msgDataRsp.msg_unsent_seq;
					onStart(data, false);
				}
			} else {
				MsgDataRsp msgDataRsp = PBInferface.SendMessageToSession(uid, data);
				if (msgDataRsp != null && msgDataRsp.m_rcode == 0) {
					data.msg_id = msgDataRsp.msg_id;
					data.msg_unsent_seq = msgDataRsp.msg_unsent_seq;
					onStart(data, false);
				}
			}
		} catch (Exception e) {
		}
	}

	public void sendFileMessage (ChatBean chatBean, String filePath, int msgType, int msgId, int msgUnsentSeq, String fileUrl, boolean isUploaded) {

		// The existence check applies only when filePath is null: fileUrl must then be non-null
		// and name an existing file. A non-null filePath skips the check.
		if (filePath == null) {
			if (fileUrl == null) {
				ToastUtil.showToast("文件不存在，无法上传。");
				return;
			} else {
				File file = new File(fileUrl);
				if (!file.exists()) {
					ToastUtil.showToast("文件不存在，无法上传。");
					return;
				}
			}
		}

		int uid = GInfo.getInstance().uid;
		int sessionid =0;
		int twomansessionid = 0;

		// For session type 1 the peer's user id goes in the two-man slot; otherwise the session id
		// is used. The unused slot stays 0.
		if (chatBean.mSessionType == 1) {
			twomansessionid = chatBean.getToUserId();
		} else {
			sessionid = chatBean.mSessionId;
		}
		// Once the file is uploaded, filePath is passed as the URL; otherwise FileUtil supplies
		// one.
		String url = isUploaded? filePath : FileUtil.getOssUrl();

		int  result = PBInferface.SendFileThroughAliyun(uid, sessionid, twomansessionid, msgId, msgUnsentSeq, url, fileUrl);
		// Results 0 and -106 are both treated as accepted.
		if ((result == 0) || (result == -106)) {
			// Listeners are told only in the uploaded case, and onStart then receives true.
			if (isUploaded) {
				MessageData data = toMessageData(chatBean, filePath, msgType, msgId, msgUnsentSeq);
				onStart(data, isUploaded);
			}
		} else {
			ToastUtil.showToast("文件上传失败");
		}

	}

	/**
	 * Retries with the caller's existing msgId and msgUnsentSeq; on acceptance listeners get
	 * addNewListAdapter true.
	 */
	public void reSendMessage (ChatBean chatBean, String textInfo, int msgType, int msgId, int msgUnsentSeq) {
		int uid = GInfo.getInstance().uid;
		int sessionid =0;
		int tuid = 0;

		if (chatBean.mSessionType == 1) {
			tuid = chatBean.getToUserId();
		} else {
			sessionid = chatBean.mSessionId;
		}
		MsgDataRsp msgDataRsp = PBInferface.ResendMessage(uid, sessionid, tuid, msgId, msgUnsentSeq);
		if (msgDataRsp != null && msgDataRsp.m_rcode == 0) {
			MessageData data = toMessageData(chatBean, textInfo, msgType, msgId, msgUnsentSeq);
			data.msg_id = msgDataRsp.msg_id;
			data.msg_unsent_seq = msgDataRsp.msg_unsent_seq;
			onStart(data, true);
		}
	}

	/**
	 * The source message is identified by forwardData's ids and the destination by chatBean. The
	 * local copy reuses the forwarded content and type.
	 */
	public void sendForwardMessage (ForwardBean forwardData ,ChatBean chatBean, int msgId, int msgUnsentSeq) {
		int chatSessionId = 0;
		int chatTwoManId = 0;
		if (chatBean.mSessionType == 1) {
			chatTwoManId = chatBean.getToUserId();
		} else {
			chatSessionId = chatBean.mSessionId;
		}
		MsgDataRsp msgDataRsp = PBInferface.ForwardMessage(GInfo.getInstance().uid, forwardData.session_id,
				forwardData.two_man_session_id, forwardData.msg_id, forwardData.msg_unsent_seq,
				chatSessionId, chatTwoManId);
		if (msgDataRsp != null && msgDataRsp.m_rcode == 0) {
			MessageData data = toMessageData(chatBean, forwardData.message_content, forwardData.msg_type, msgId, msgUnsentSeq);
			data.msg_id = msgDataRsp.msg_id;
			data.msg_unsent_seq = msgDataRsp.msg_unsent_seq;
			onStart(data, false);
		}
	}

	/**
	 * Builds the local copy of an outgoing message with sending_status 1 and the current time. It
	 * holds one content item containing textInfo as UTF-8 bytes, so textInfo must not be null.
	 */
	private MessageData toMessageData (ChatBean chatBean, String textInfo, int msg_type, int msg_id, int msg_unsent_seq) {
		MessageData data = new MessageData();
		if (chatBean.mSessionType == 1) {
			data.session_id = 0;
			data.two_man_session_id = chatBean.getToUserId();
		} else {
			data.session_id = chatBean.mSessionId;
			data.two_man_session_id = 0;
		}
		data.session_type = chatBean.mSessionType;
		data.msg_type = msg_type;
		data.msg_id = msg_id;
		data.msg_unsent_seq = msg_unsent_seq;
		data.msg_from_uid = GInfo.getInstance().uid;
		data.sending_status = 1;
		data.m_time_stamp = System.currentTimeMillis();
		data.msg_content_list = new ArrayList<>();
		MessageContent content = new MessageContent();
		content.type = msg_type;
		try {
			content.message_content = textInfo.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// For voice, textInfo is a file name in the audio folder. The duration in milliseconds is
		// divided by 1000 and rounded down, with 0 raised to 1: 1500 ms gives 1, and 400 ms gives
		// 0 and then 1. Path and length are set only if the file exists.
		if (msg_type == 2) {
			String path = FileUtil.getAudioRecordDir() + "/" + textInfo;
			File file = new File(path);
			if (file.exists()) {
				int duration = MediaController.getDuration(App.gContext, path)/1000;
				content.voice_length = duration == 0? 1 : duration;
				content.original_file_full_path = path;
			}
		} else if (msg_type == 4) {
			String path =  FileUtil.getCachePath(msg_type, textInfo);
			File file = new File(path);
			if (file.exists()) {
				content.original_file_full_path = path;
			}
		}
		data.msg_content_list.add(content);
		return data;
	}

	/**
	 * Existence is checked only when url is null, and file_full_path must then be non-null. The
	 * bean's ids pass straight to the server, and FileTask listeners hear of acceptance.
	 */
	public void sendFileMessage (DownloadBean downloadBean) {

		if (downloadBean.url == null && !new File(downloadBean.file_full_path).exists()) {
			ToastUtil.showToast("文件不存在，无法上传。");
			return;
		}

		int uid = GInfo.getInstance().uid;
		int session_id = downloadBean.session_id;
		int two_man_session_id = downloadBean.two_man_session_id;
		int msg_id = downloadBean.msg_id;
		int msg_unsent_seq = downloadBean.msg_unsent_seq;
		String file_url = downloadBean.url;
		String file_full_path = downloadBean.file_full_path;

		int ret = PBInferface.SendFileThroughAliyun(uid, session_id, two_man_session_id, msg_id, msg_unsent_seq, file_url, file_full_path);
		if ((ret == 0) || (ret == -106)) {
			FileTask.notifyStart(downloadBean);
		} else {
			ToastUtil.showToast("文件上传失败");
		}

	}

	/**
	 * bean must not be null. Its sending_status becomes the message's what, which selects the
	 * callback in mMainHandler.
	 */
	public void recvMessage (MessageData bean) {
		Message msg = Message.obtain();
		msg.what = bean.sending_status;
		msg.obj = bean;
		mMainHandler.sendMessage(msg);
	}

	private void onStart (MessageData bean, boolean resend) {
		for (OnSendListener listener : gSendListenerList) {
			listener.onStart(bean, resend);
		}
	}

	private void onSuccess (MessageData bean) {
		for (OnSendListener listener : gSendListenerList) {
			listener.onSuccess(bean);
		}
	}

	private void onFail (MessageData bean) {
		for (OnSendListener listener : gSendListenerList) {
			listener.onFail(bean);
		}
	}

	private void onReceiver (MessageData bean) {
		for (OnSendListener listener : gSendListenerList) {
			listener.onReceiver(bean);
		}
	}

	/**
	 * The old instance's list becomes null, so callers must fetch the instance again through
	 * getInstance before adding listeners.
	 */
	public static void clear () {
		if (sendTask != null) {
			sendTask.mMainHandler.removeCallbacksAndMessages(null);
			sendTask.gSendListenerList.clear();
			sendTask.gSendListenerList = null;
			sendTask = null;
		}
	}

}
