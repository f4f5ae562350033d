/*
 * Holds an in-memory list of organization nodes (companies, departments and users) for the current
 * user's companies and answers lookups over it. setNodeList fills the list, either from the local
 * database or from the network with a database fallback; each request is built from the company
 * ids held by GInfo. replaceNodeList and replaceNodeBean update existing entries in place. Lookups
 * are synchronized on the instance, scan the list linearly and filter by node type. Each of
 * setNodeList, replaceNodeList, replaceNodeBean and clear empties AvatarMap; listeners are
 * notified by replaceNodeBean or by explicit notifyAllListeners calls.
 */
package com.zaldalio.gzk.global;

import android.text.TextUtils;

import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.GetOganizationInfoListRsp;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactList {

	/**
	 * Flat list of every node; the tree shape comes only from each node's father_id. clear() sets
	 * it to null, which is why the lookups check for null first.
	 */
	private List<NodeBean> mList = new ArrayList<NodeBean>();

	public interface OnContactListener {
		public abstract void onContactChanged(boolean isChatActiveValid);
	}

	/**
	 * Not guarded by the instance lock; notifyAllListeners iterates it without synchronization.
	 */
	private List<OnContactListener> listeners = new ArrayList<ContactList.OnContactListener>();

	private static ContactList gList = null;

	/**
	 * Created lazily without locking; after clear() the next call makes a fresh, empty instance.
	 */
	public static ContactList getInstance() {
		if (gList == null) {
			gList = new ContactList();
		}
		return gList;
	}

	public void addListener(OnContactListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OnContactListener listener) {
		listeners.remove(listener);
	}

	public void notifyAllListeners(boolean isChatActiveValid) {
		// Listeners are called in registration order on the caller's thread.
		for (OnContactListener listener : listeners) {
			listener.onContactChanged(isChatActiveValid);
		}
	}

	public synchronized void setNodeList(List<NodeBean> list) {
		LogUtil.dout("ContactList setNodeList");

		AvatarMap.clear();

		// Elements are copied into the same list object, so a reference obtained from getNodeList
		// sees the new content and later changes to the caller's list do not reach this one.
		mList.clear();

		mList.addAll(list);
	}

	/**
	 * Returns the live internal list rather than a copy; callers iterate it outside this lock.
	 */
	public synchronized List<NodeBean> getNodeList() {
		return mList;
	}

	public synchronized List<NodeBean> getNodeListByCid(int cid) {
		if (mList == null) {
			return null;
		}

		// Finds the company node (type 3) with this cid, then collects everything beneath it by
		// node id.
		NodeBean cnb = getNodeBeanByCid(cid);
		return getNodeListById(cnb.id);
	}

	// Node types: 1 = department, 2 = user, 3 = company
	private List<NodeBean> getNodeListById(int id) {
		// Depth-first walk: each direct child of id is added, and a department child is
		// immediately followed by its own descendants. Example: company node 10, department 20
		// with father 10, user 30 with father 20 gives [20, 30]. Only departments are descended
		// into.
		List<NodeBean> plist = new ArrayList<NodeBean>();
		for (NodeBean bean : mList) {
			if (bean.father_id == id) {
				plist.add(bean);
				if (bean.type == 1) {
					plist.addAll(getNodeListById(bean.id));
				}
			}
		}

		return plist;
	}

	/**
	 * Locks the instance while emptying both lists and setting them to null, then drops the
	 * singleton; a ContactList reference still held elsewhere has null lists afterwards.
	 */
	public static void clear() {
		if (gList != null) {
			LogUtil.dout("ContactList clear");
			synchronized (gList) {
				if (gList.mList != null) {
					gList.mList.clear();
					gList.mList = null;
				}
				if (gList.listeners != null) {
					gList.listeners.clear();
					gList.listeners = null;
				}
			}

			AvatarMap.clear();

			gList = null;
		}
	}

	public synchronized NodeBean getNodeBeanById(int id) {
		if (mList == null) {
			return null;
		}

		for (NodeBean bean : mList) {
			if (bean.id == id) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Returns the first user node in list order; a user present in several companies matches its
	 * earliest entry.
	 */
	public synchronized NodeBean getNodeBeanByUid(int uid) {
		if (mList == null) {
			return null;
		}

		for (NodeBean bean : mList) {
			if (bean.user_id == uid) {
				if (bean.type == 2) {
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * Narrows the match to the user node that belongs to company cid.
	 */
	public synchronized NodeBean getNodeBeanByUid(int uid, int cid) {
		if (mList == null) {
			return null;
		}

		for (NodeBean bean : mList) {
			if (bean.user_id == uid) {
				if (bean.type == 2) {
					if (bean.user_cid == cid)
						return bean;
				}
			}
		}
		return null;
	}

	public synchronized NodeBean getNodeBeanByPhone(String phone) {
		if (mList == null) {
			return null;
		}

		// Exact string match on the mobile field; nodes without a mobile never match.
		for (NodeBean bean : mList) {
			if (bean.mobile != null && bean.mobile.equals(phone)
					&& bean.type == 2) {
				return bean;
			}
		}
		return null;
	}

	public synchronized NodeBean getNodeBeanByPid(int pid) {
		if (mList == null) {
			return null;
		}

		for (NodeBean bean : mList) {
			// Matches on department_id, not on the node id.
			if (bean.department_id == pid) {
				if (bean.type == 1) {
					return bean;
				}
			}
		}
		return null;
	}

	public synchronized List<NodeBean> getNodeBeanListByPid(int pid) {
		if (mList == null) {
			return null;
		}

		List<NodeBean> nbeanList = new ArrayList<NodeBean>();
		for (NodeBean bean : mList) {
			// Only direct user children of node pid; users inside nested departments are not
			// included.
			if (bean.father_id == pid) {
				if (bean.type == 2) {
					nbeanList.add(bean);
				}
			}
		}
		return nbeanList;
	}

	public synchronized List<NodeBean> getDepartmentList(int company_id) {
		if (mList == null) {
			return null;
		}
		List<NodeBean> departList = new ArrayList<NodeBean>();
		for (NodeBean bean : mList) {
			// Departments of one company, skipping any whose department_id is -1.
			if (bean.type == 1
					&& bean.department_id != -1
					&& bean.department_company_id == company_id) {
				departList.add(bean);
			}
		}
		return departList;
	}

	public synchronized NodeBean getNodeBeanByCid(int cid) {
		if (mList == null) {
			return null;
		}

		for (NodeBean bean : mList) {
			if (bean.cid == cid) {
				if (bean.type == 3) {
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * A node matches when type and getId() agree and the company field for that type also agrees.
	 * The existing object stays in the list and is updated through cloneBean. Unmatched new nodes
	 * are ignored, so nothing is added or removed.
	 */
	private synchronized void replaceNodeBeanPosById(NodeBean newbean) {
		if (mList == null) {
			return;
		}

		for (int i = 0; i < mList.size(); i++) {
			NodeBean bean = mList.get(i);
			if (bean.type == newbean.type && bean.getId() == newbean.getId()) {
				if (bean.type == 1
						&& bean.department_company_id == newbean.department_company_id) {
					bean.cloneBean(newbean);
				} else if (bean.type == 2
						&& bean.user_cid == newbean.user_cid) {
					bean.cloneBean(newbean);
				} else if (bean.type == 3
						&& bean.cid == newbean.cid) {
					bean.cloneBean(newbean);
				}
			}
		}
	}

	public synchronized void replaceNodeList(List<NodeBean> newlist) {
		// A null list changes nothing, not even AvatarMap.
		if (newlist == null) {
			return;
		}

		AvatarMap.clear();

		for (NodeBean newbean : newlist) {
			replaceNodeBeanPosById(newbean);
		}
	}

	/**
	 * Matches any node type that has this mobile and this user_cid.
	 */
	public synchronized boolean ifExist(String mobile, int cid) {
		if (mList == null) {
			return false;
		}

		for (int i = 0; i < mList.size(); i++) {
			NodeBean bean = mList.get(i);
			if (bean.mobile != null && bean.mobile.equals(mobile)) {
				if (bean.user_cid == cid) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Joins the names of known departments with commas, skipping unknown ids and empty names.
	 * Example: ids [5, 7, 9] with 7 unknown gives "name5,name9".
	 */
	public String getDepartmentName(ArrayList<Integer> departmentIds) {

		if (departmentIds == null) {
			return "";
		}

		String departmentname = "";
		for (int i = 0; i < departmentIds.size(); i++) {
			NodeBean tbean = getNodeBeanByPid(departmentIds.get(i));
			if (tbean != null) {
				if (!TextUtils.isEmpty(tbean.department_name)) {
					if (!TextUtils.isEmpty(departmentname)) {
						departmentname += ",";
					}
					departmentname += tbean.department_name;
				}
			}
		}

		return departmentname;
	}

	/**
	 * Returns true when there are no companies and when the load succeeds; returns false on a
	 * missing response or nonzero m_rcode, leaving the list unchanged.
	 */
	public boolean getOgnizationInfoListFromDB() {
		int uid = GInfo.getInstance().uid;

		List<LoginCompanyUserInfo> list = GInfo.getInstance().getCompanyList();
		if (list == null || list.size() == 0) {
			return true;
		}

		int[] cids = new int[list.size()];
		for (int i = 0; i < cids.length; i++) {
			cids[i] = list.get(i).m_cid;
		}

		GetOganizationInfoListRsp organ_rsp = PBInferface
				.GetOgnizationInfoListFromDB(uid, cids);
		if (organ_rsp != null && organ_rsp.m_rcode == 0) {
			LogUtil.dout("after init GetOgnizationInfoListFromDB and begin setNodeList");
			setNodeList(organ_rsp.m_oganization_info_node_list);
			return true;
		}

		return false;
	}

	/**
	 * Loads from the database only when the list is empty; the lock is held for the whole read,
	 * and setNodeList can re-enter it on the same thread.
	 */
	public synchronized void checkContactList() {
		if (mList == null || mList.size() == 0)
			getOgnizationInfoListFromDB();
	}

	public boolean getOgnizationInfoListFromNet() {
		int uid = GInfo.getInstance().uid;

		List<LoginCompanyUserInfo> list = GInfo.getInstance().getCompanyList();
		if (list == null || list.size() == 0) {
			return true;
		}

		int[] cids = new int[list.size()];
		for (int i = 0; i < cids.length; i++) {
			cids[i] = list.get(i).m_cid;
		}

		GetOganizationInfoListRsp organ_rsp = PBInferface
				.GetOgnizationInfoListFromNet(uid, cids);
		if (organ_rsp != null && organ_rsp.m_rcode == 0) {
			LogUtil.dout("after init GetOgnizationInfoListFromNet and begin setNodeList");
			setNodeList(organ_rsp.m_oganization_info_node_list);
			return true;
		}

		// On a missing or failed network response the result comes from the database load instead.
		return getOgnizationInfoListFromDB();
	}

	/**
	 * Updates every node with this user id, across all companies; a null argument leaves that
	 * field as it was. Listeners are notified with true while the lock is still held.
	 */
	public synchronized void replaceNodeBean(int uid, String personal_sig,
			String image_url) {
		if (mList == null) {
			return;
		}
		for (int i = 0; i < mList.size(); i++) {
			NodeBean bean = mList.get(i);
			if (bean.user_id == uid) {
				if (personal_sig != null) {
					bean.personal_sig = personal_sig;
				}
				if (image_url != null) {
					bean.image_url = image_url;
				}
			}
		}

		AvatarMap.clear();

		notifyAllListeners(true);

	}

	/**
	 * Only posts the request; nothing here changes the list.
	 */
	public void postGetOgnizationInfoFromNetRequest() {
		int user_id = GInfo.getInstance().uid;

		List<LoginCompanyUserInfo> list = GInfo.getInstance().getCompanyList();
		if (list == null || list.size() == 0) {
			return;
		}

		int[] cid_list = new int[list.size()];
		for (int i = 0; i < cid_list.length; i++) {
			cid_list[i] = list.get(i).m_cid;
		}

		PBInferface.PostGetOgnizationInfoFromNetRequest(user_id, cid_list);
	}
}
