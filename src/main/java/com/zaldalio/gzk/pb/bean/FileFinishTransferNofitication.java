/*
 * Plain record with no behaviour; its session, message id and msg_unsent_seq fields use the same
 * names as in FileTransferStatusNotification.
 */
package com.zaldalio.gzk.pb.bean;

public class FileFinishTransferNofitication {
	public int             m_rcode;
	public String          error_message;
	public int				 if_download;
	public String          file_url;
	public String 		 file_full_path;
	public int transefer_type;
	public int             session_id;
	public int             twoman_session_id;
	public int             msg_id;
	public int msg_unsent_seq;
}
