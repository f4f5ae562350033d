/*
 * Contact entry holding name, phone, search string and NodeBean. sortLetters starts as an empty
 * string rather than null.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.pb.bean.NodeBean;

import java.io.Serializable;

/**
 * 联系人数据结构
 */
public class UserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String user_name;

	public String sortLetters = "";

	public String user_phone;

	public NodeBean nodeBean;

	public String user_search_string;
}
