/*
 * Keeps one shared DepartmentBean for the department being worked on, plus add and delete node
 * lists that callers fill directly. toDepartmentBean overwrites the shared bean in place. For
 * operation 2 it fills the bean from an existing department node and that node's direct users from
 * ContactList. For operation 1 it keeps only the department id. For any other operation it resets
 * the bean with id -1. getDepartBean returns the same object each time.
 */
package com.zaldalio.gzk.global;

import com.zaldalio.gzk.bean.DepartmentBean;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;
import java.util.List;

public class GDepartmentList {

	private static GDepartmentList gList = null;

	public static GDepartmentList getInstance() {
		if (gList == null) {
			gList = new GDepartmentList();
		}
		return gList;
	}

	/**
	 * A single reused bean, so anyone holding it sees every later toDepartmentBean call.
	 */
	private DepartmentBean dbean = new DepartmentBean();
	public List<NodeBean> addList = new ArrayList<NodeBean>();
	public List<NodeBean> deleteList = new ArrayList<NodeBean>();

	public void toDepartmentBean(NodeBean tbean, int operation) {
		if (tbean != null && operation == 2) {
			dbean.department_name = tbean.department_name;
			dbean.department_id = tbean.department_id;
			// getManagerName also sets manager_uid, but only when the manager list is non-empty;
			// otherwise manager_uid keeps its earlier value.
			dbean.manager_name = getManagerName(tbean);
			// Passes the node id, which is what children store in father_id, not department_id.
			dbean.beanList = ContactList.getInstance().getNodeBeanListByPid(
					tbean.id);
			dbean.operation = operation;
		} else if (tbean != null && operation == 1) {
			dbean.department_name = "";
			dbean.department_id = tbean.department_id;
			dbean.manager_name = "";
			dbean.beanList = new ArrayList<NodeBean>();
			dbean.operation = operation;
		} else {
			dbean.department_name = "";
			dbean.department_id = -1;
			dbean.manager_name = "";
			dbean.beanList = new ArrayList<NodeBean>();
			dbean.operation = operation;
		}
	}

	public DepartmentBean getDepartBean() {
		return dbean;
	}

	private String getManagerName(NodeBean tbean) {

		if (tbean.department_managerer_id_list != null) {
			if (tbean.department_managerer_id_list.size() > 0) {
				// Only the first listed manager is used.
				int muid = tbean.department_managerer_id_list.get(0);

				dbean.manager_uid = muid;

				AvatarMap.ShortInfo sinfo = AvatarMap.getInstance().getShortInfo(muid);
				// A null info, a null name, or a name equal to the fixed string compared here all
				// give an empty name.
				if (sinfo != null && sinfo.user_name != null
						&& !sinfo.user_name.equals("好友")) {
					return sinfo.user_name;
				}
			}
		}
		return "";
	}

	/**
	 * Clears both lists and drops the bean; the next getInstance creates a fresh bean.
	 */
	public static void clear() {
		if (gList != null) {
			gList.addList.clear();
			gList.deleteList.clear();
			gList.dbean = null;
			gList = null;
		}
	}
}
