/*
 * Plain record; m_is_admin is an int, not a boolean, starting at zero.
 */
package com.zaldalio.gzk.pb.bean;

public class LoginCompanyUserInfo {
	public int m_cid;
	public String m_short_name;
	public String oa_url;
	public int m_is_admin;
}
