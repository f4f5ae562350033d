/*
 * Plain record of one session; member_id_list and message_content start null, and if_stay_on_top
 * is an int while if_use_default_session_name is a boolean.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class SessionData {
	public int session_id;
	public int session_type;
	public int two_man_session_id;
	public ArrayList<Integer> member_id_list;
	public String session_name;
	public boolean if_use_default_session_name;
	public int creator_uid;
	public String session_image_url;
	public int latest_message_id;
	public long message_time_stamp;
	public int unreaded_messsage_cnt;
	public int message_type;
	public byte[] message_content;
	public String search_string;
	public int if_stay_on_top;
	public int version;
	public String session_update_time;
	public int latest_msg_sender_uid;
	public int latest_readed_message_id;
	public int operation_type;
	public String draft_content_text;
	/**
	 * Kept apart from message_time_stamp; nothing here links or derives the two values.
	 */
	public long session_ordering_time_stamp;
}
