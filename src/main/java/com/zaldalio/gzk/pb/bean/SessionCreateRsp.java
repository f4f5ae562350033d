/*
 * Plain record of m_rcode, error_message and a session_id, all unset until filled.
 */
package com.zaldalio.gzk.pb.bean;

public class SessionCreateRsp {
	public int m_rcode;
	public String error_message;
	public int session_id;
}
