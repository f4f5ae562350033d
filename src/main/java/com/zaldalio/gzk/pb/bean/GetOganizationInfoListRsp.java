/*
 * Plain record of m_rcode, error_message and a NodeBean list, null until set.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetOganizationInfoListRsp {
	public int m_rcode;
	public String error_message;
	public ArrayList<NodeBean> m_oganization_info_node_list;
}
