/*
 * Plain record with no methods that callers fill field by field; each public field stays at zero
 * or null until assigned.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetSessionInfoRsp {
	public int                m_rcode;
	public String             error_message;
	public int                type;
	public String             session_name;
	public int                status;
	public int                session_id;
	/**
	 * Times arrive both as strings and as long stamps; nothing here derives one form from the
	 * other, so both must be set.
	 */
	public String             create_time;
	public String             update_time;
	public long 		update_time_stamp;
	public long create_time_stamp;
	public int                creator_uid;
	public int                acceptor_uid;
	public int                latest_msg_id;
	public int                version;
	/**
	 * Stays null until a caller assigns a list.
	 */
	public ArrayList<Integer> id_list;
}
