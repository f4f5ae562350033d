/*
 * Serializable record of one message holding a list of MessageContent items, which must also stay
 * Serializable for default serialization of this class to succeed; no field is checked or derived
 * here.
 */
package com.zaldalio.gzk.pb.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageData implements Serializable{
	private static final long serialVersionUID = 1L;
	public int             msg_id;
	public int             pre_msg_id;
	public int             session_id;
	public int             two_man_session_id;
	public int             msg_type;
	public byte[]          msg_text;
	public ArrayList<MessageContent> msg_content_list;
	public String          msg_time;
	public int             msg_from_uid;
	/**
	 * Unlike the other String fields here, progress starts as an empty string rather than null.
	 */
	public String progress = "";
	public int msg_unsent_seq;
	public int pre_msg_unsent_seq;
	public int operation_type;
	public int sending_status;
	public long        m_time_stamp;
	public int             error_code;
	public String          error_str;
	public int session_type;
	public int oss_sync_precent;
	public boolean msg_may_has_miss_msg_before;
}
