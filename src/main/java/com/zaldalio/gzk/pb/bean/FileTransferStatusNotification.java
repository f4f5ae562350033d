/*
 * Plain record; file_size and successsful_transfer_bytes are long, so byte counts past 2 GiB do
 * not overflow as an int would.
 */
package com.zaldalio.gzk.pb.bean;

public class FileTransferStatusNotification {
	public String          file_url;
	public int              if_download;
	public long          		file_size;
	public long 		 successsful_transfer_bytes;
	public int transefer_type;
	public int             session_id;
	public int             twoman_session_id;
	public int             msg_id;
	public int msg_unsent_seq;
}
