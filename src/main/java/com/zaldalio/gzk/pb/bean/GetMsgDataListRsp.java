/*
 * Plain record of m_rcode, error_message and a MessageData list, null until set.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class GetMsgDataListRsp {
	public int             m_rcode;
	public String          error_message;
	public ArrayList<MessageData> m_message_data_list;
}
