/*
 * Plain record whose company list uses LoginCompanyUserInfo, the same element type that
 * LogonUserData stores.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class LoginRsp {
	public int m_rcode;
	public ArrayList<LoginCompanyUserInfo> m_login_company_user_info_list;
	public String error_message;
	public int m_uid;
	public String user_name;
}
