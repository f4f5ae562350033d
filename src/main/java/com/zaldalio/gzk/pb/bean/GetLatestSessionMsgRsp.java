/*
 * Plain record of m_rcode, error_message and a SessionData list, null until set.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetLatestSessionMsgRsp {
	public int m_rcode;
	public String error_message;
	public ArrayList<SessionData> m_latest_session_msg_list;
}
