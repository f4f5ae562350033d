/*
 * Plain record with no methods; it keeps the last logon time both as a string and as a long stamp.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class LogonUserData {
	public int uid;
	public String user_name;
	public String img_url;
	public String pass_word_md5;
	public String self_tag;
	public String last_logon_time;
	public long last_logon_time_stamp;
	public long last_get_session_list_time_stamp;
	public int version;
	/**
	 * Starts false until set, and the company list starts null.
	 */
	public boolean if_auto_logon;
	public ArrayList<LoginCompanyUserInfo> m_login_company_user_info_list;
}
