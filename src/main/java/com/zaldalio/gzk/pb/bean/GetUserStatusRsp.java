/*
 * Plain record holding a long time_stamp and a UserStatusChangeElement list, which stays null
 * until set.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetUserStatusRsp {
	public int                          m_rcode;
	public String                       error_message;
	public long                       time_stamp;
	public ArrayList<UserStatusChangeElement> user_status_list;
}
