/*
 * Plain record; user_info is a nested UserShortInfo, null until assigned.
 */
package com.zaldalio.gzk.pb.bean;

public class InviteFriendRsp {
	public int m_rcode;
	public UserShortInfo user_info;
	public String error_message;
}
