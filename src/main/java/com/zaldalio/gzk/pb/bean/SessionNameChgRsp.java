/*
 * Plain record of m_rcode and error_message only, unset until filled.
 */
package com.zaldalio.gzk.pb.bean;

public class SessionNameChgRsp {
	public int m_rcode;
	public String error_message;
}
