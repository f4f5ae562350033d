/*
 * Plain record of m_rcode, session_id and error_message, unset until filled.
 */
package com.zaldalio.gzk.pb.bean;

public class SessionMemberChgRsp {
	public int m_rcode;
	public int session_id;
	public String error_message;
}
