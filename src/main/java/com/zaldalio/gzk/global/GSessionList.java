/*
 * Keeps a shared reference to the session list a caller supplies. getSessionList returns a fresh
 * list holding only the sessions of type 1 or 2, while getList returns the stored list itself.
 */
package com.zaldalio.gzk.global;

import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.ArrayList;
import java.util.List;

public class GSessionList {

    private static GSessionList list;
    private List<SessionData> sessionList;

    public static GSessionList getInstance() {
        if (list == null) {
            list = new GSessionList();
        }
        return list;
    }

    /**
     * Stores the caller's list without copying it, so clear() also empties the caller's list.
     */
    public void setSessionList(List<SessionData> sessionList) {
        this.sessionList = sessionList;
    }

    public List<SessionData> getSessionList() {
        // Null means nothing has been set yet, unlike an empty filtered result.
        if(sessionList == null) return null;
        List<SessionData> gList = new ArrayList<>();
        for(SessionData session : sessionList) {
            if (session.session_type == 1
                    || session.session_type == 2) {
                gList.add(session);
            }
        }
        return gList;
    }

    public List<SessionData> getList() {
        return sessionList;
    }

    public static void clear()  {
        if(list!=null) {
            if (list.sessionList != null) {
                list.sessionList.clear();
            }
            list = null;
        }
    }
}
