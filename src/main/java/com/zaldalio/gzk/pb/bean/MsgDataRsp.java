/*
 * Plain record; msg_update_timestamp is a long while the ids stay int.
 */
package com.zaldalio.gzk.pb.bean;

public class MsgDataRsp {
	public int m_rcode;
	public String error_message;
	public int session_id;
	public int msg_id;
	public int msg_unsent_seq;
	public long msg_update_timestamp;
}
