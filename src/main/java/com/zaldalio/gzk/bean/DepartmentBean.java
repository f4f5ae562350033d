/*
 * Serializable department record: name and id default to empty and 0, with manager fields, a
 * member NodeBean list and an operation code that defaults to 0.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.pb.bean.NodeBean;

import java.io.Serializable;
import java.util.List;

public class DepartmentBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String department_name = "";
	public int department_id = 0;
	public String manager_name = "";
	public int manager_uid;
	public List<NodeBean> beanList;
	public int operation = 0;
}
