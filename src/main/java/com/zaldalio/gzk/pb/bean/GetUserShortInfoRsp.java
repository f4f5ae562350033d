/*
 * Plain record of m_rcode, error_message and a UserShortInfo list, null until set.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetUserShortInfoRsp {
	public int m_rcode;
	public String error_message;
	public ArrayList<UserShortInfo> user_short_info_list;
}
