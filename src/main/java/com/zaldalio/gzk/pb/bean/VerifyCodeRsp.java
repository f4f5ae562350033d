/*
 * Plain record of m_rcode, error_message and an int uid, unset until filled.
 */
package com.zaldalio.gzk.pb.bean;

public class VerifyCodeRsp {
	public int m_rcode;
	public String error_message;
	public int uid;
}
