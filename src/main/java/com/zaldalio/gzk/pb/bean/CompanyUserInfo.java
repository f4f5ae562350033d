/*
 * Plain record with no methods; it is not Serializable, unlike several sibling beans.
 */
package com.zaldalio.gzk.pb.bean;

import java.util.ArrayList;

public class CompanyUserInfo {
	/**
	 * Both ArrayList fields start null until a caller assigns a list.
	 */
	public ArrayList<Integer> m_user_company_id_list;
	public String       m_user_name;
	public String       m_user_position_name;
	public String       m_user_phone_number;
	public ArrayList<Integer> m_user_belongs_deparmentids;
	public String       m_user_search_string;
	public int          m_version;
	public String m_user_mobile_phone_number;
	public int m_user_id;
	public int m_user_status;
}
