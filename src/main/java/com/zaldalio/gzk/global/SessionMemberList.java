/*
 * Shared holder for the current session's fields and its member list, created lazily and dropped
 * by clear. addNode keeps members unique by user_id, and getTwoManSessionId reads the logged-in
 * uid from GInfo to find the other member of a type-1 session.
 */
package com.zaldalio.gzk.global;

import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;
import java.util.List;

public class SessionMemberList {

    public int sessionType;
    public int sessionId;
    public String sessionName;
    public int isTop;
    public boolean if_use_default_session_name;
    public int createSessionId=0;

    private static SessionMemberList gList;
    private List<NodeBean> mList = new ArrayList<>();

    public static SessionMemberList getInstance()  {
         if(gList==null)
            gList = new SessionMemberList();
        return gList;
    }


    /**
     * Replaces the contents with a copy of the entries, without the user_id duplicate check that
     * addNode does.
     */
    public void setMemberList(List<NodeBean> list) {
        mList.clear();
        mList.addAll(list);
    }

    public List<NodeBean> getMemberList() {
        return mList;
    }

    /**
     * Members match by user_id, not by object identity.
     */
    private boolean hasExist(NodeBean bean) {
        for(NodeBean tem : mList) {
            if(tem.user_id == bean.user_id) {
                return true;
            }
        }
        return false;
    }

    public void addNode(NodeBean bean) {
        if(!hasExist(bean)) {
            mList.add(bean);
        }
    }

    public synchronized void addNode(List<NodeBean> nodeList) {
        for(NodeBean b : nodeList) {
            addNode(b);
        }
    }

    public void removeMember(NodeBean bean) {
        mList.remove(bean);
    }

    /**
     * Removes only the first member with this uid; the break right after the removal ends the loop
     * over the list just modified.
     */
    public void removeMember(int uid) {
        for(NodeBean bean : mList) {
            if(bean.user_id == uid) {
                mList.remove(bean);
                break;
            }
        }
    }

    /**
     * 单聊时返回对方的用户id（没有其他成员时返回自己的id），否则返回0
     */
    public int getTwoManSessionId() {

        // Example: members [10, 42] with self 10 gives 42, self as the only member gives 10, and a
        // type other than 1 gives 0.
        if(sessionType == 1) {
            int uid= GInfo.getInstance().uid;
            //当前用户的id
            for(NodeBean node:mList){
                if(node.user_id!=uid){
                    return node.user_id;//其他人的id
                }
            }
            return uid;
        }
        return 0;
    }

    public static void clear() {
        if(gList != null) {
            if(gList.mList != null) {
                gList.mList.clear();
            }
            gList = null;
        }
    }

}
