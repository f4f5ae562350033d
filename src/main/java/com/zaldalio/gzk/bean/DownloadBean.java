/*
 * Serializable, cloneable record of one file download tied to a chat message. It tracks the URL,
 * file path, current and total size, and a status code that starts as paused.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class DownloadBean implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;
	public static int DOWNLOAD_START = 1;
	public static int DOWNLOAD_PAUSE = 2;
	public static int DOWNLOAD_UNDONE = 3;
	public static int DOWNLOAD_SUCCESS = 0;

	public String url, progress;
	public long download_date;
	public int session_id;
	public int two_man_session_id;
	public int msg_id;
	public int msg_unsent_seq;
	public int msg_from_uid;
	/**
	 * msg_type
	 */
	public int type;

	public String file_name;
	public String file_full_path = null;
	public long current_size = 0;
	public long file_size = 0;
	public int status = DOWNLOAD_PAUSE;//0 success, 1 started, 2 paused, 3 undone
	public int if_download = 1; // 0:下载完成关闭弹窗；1：暂停时关闭弹窗；


	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}
}
