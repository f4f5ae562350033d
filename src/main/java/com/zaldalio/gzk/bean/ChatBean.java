/*
 * Describes one chat session and its member nodes. It can be built from raw values, from a single
 * node, or from SessionData, where each member uid is resolved to a node. The two getters find the
 * chat partner as the first member whose uid differs from the current user read from GInfo.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.FriendList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.pb.bean.UserShortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mSessionId;
	public int mSessionType;
	public int mCreateSessionId = 0;
	public List<NodeBean> mNodeList;
	public String mSessionName;
	public int mIsTop;
	public String draft_content_text;
	public boolean mIf_use_default_session_name;

	public ChatBean(int sessionId, int sessionType, int createSessionId,
			List<NodeBean> nodeList) {
		this.mSessionId = sessionId;
		this.mSessionType = sessionType;
		this.mCreateSessionId = createSessionId;
		this.mNodeList = nodeList;
	}
	
	/**
	 * Single-node form: session id 0, type 1, and the node as the only member.
	 */
	public ChatBean(NodeBean node) {
		mSessionId = 0;
		mSessionType = 1;
		mNodeList = new ArrayList<NodeBean>();
		mNodeList.add(node);
	}
	
	public ChatBean(SessionData session) {
		mSessionId = session.session_id;
		mSessionType = session.session_type;
		mCreateSessionId = session.creator_uid;
		mSessionName = session.session_name;
		mIsTop = session.if_stay_on_top;
		mIf_use_default_session_name = session.if_use_default_session_name;
		draft_content_text = session.draft_content_text;
		mNodeList = new ArrayList<NodeBean>();
		// Each uid is tried first in ContactList, then in FriendList's short info, and finally
		// becomes a placeholder user node named 好友 with no image, so every member id yields
		// exactly one node, in list order.
		for(Integer uid : session.member_id_list) {
			NodeBean node = ContactList.getInstance().getNodeBeanByUid(uid.intValue());
			if(node != null) {
				mNodeList.add(node);
			} else {
				UserShortInfo su = FriendList.getInstance().getUserShortInfo(uid);
				if(su != null) {
					// 2: user node
					NodeBean nb = new NodeBean(2, uid.intValue(), su.name, su.image_url);
					mNodeList.add(nb);
				} else {
					NodeBean nb = new NodeBean(2, uid.intValue(), "好友", null);
					mNodeList.add(nb);
				}
			}
		}
	}
	
	/**
	 * Returns the first member uid different from the current user. If the list is empty or holds
	 * only the current user, as in a self-chat, the current user's own uid comes back.
	 */
	public int getToUserId() {
		int curUserId = GInfo.getInstance().uid;
		for(NodeBean node : mNodeList) {
			if(node.user_id != curUserId) {
				return node.user_id;
			}
		}
		return curUserId;
	}
	
	public String getToUserName() {
		int curUserId = GInfo.getInstance().uid;
		for(NodeBean node : mNodeList) {
			if(node.user_id != curUserId) {
				return node.user_name;
			}
		}
		// No other member was found: an empty list falls back to the current user's contact name,
		// then to the GInfo username, while a list holding only the current user yields 好友.
		if(mNodeList.size() == 0) {
			NodeBean nBean = ContactList.getInstance().getNodeBeanByUid(curUserId);
			if(nBean != null) {
				return nBean.user_name;
			} else {
				return GInfo.getInstance().username;
			}
		} else {
			return "好友";
		}
	}
}
