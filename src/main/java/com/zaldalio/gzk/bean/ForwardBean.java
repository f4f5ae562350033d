/*
 * Serializable payload for forwarding a message: message type, an operation code, content, target
 * session and message ids, an optional attached DownloadBean, and the dialog title and file
 * details.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class ForwardBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int msg_type;

	public int oper_type;// 操作类型（'1':'转发','2':'收藏相关','3':'个人名片'）
	public String message_content;// 转发内容
	public int session_id; // 目标session
	public int two_man_session_id;
	public int msg_id;
	public int msg_unsent_seq;
	public DownloadBean downloadBean;// 转发附件按鈕点击

	public String title;// 转发弹框名字
	public String file_name; // 文件名
	public String file_full_path = null;
}
