/*
 * Plain record of m_rcode, error_message and an int pid, unset until filled.
 */
package com.zaldalio.gzk.pb.bean;

public class UpdateDeptRsp {
	public int m_rcode;
	public String error_message;
	public int pid;
}
