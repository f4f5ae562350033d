/*
 * Caches each user's presence status by uid and refreshes it from the server through a Handler.
 * Single-user requests (what 1) are throttled per uid to one every 10 seconds. Full refreshes
 * (what 2) query every company in the login info and send back the last server timestamp, so later
 * calls can get only changes. After each full refresh, successful or failed, the next one is
 * scheduled three minutes later. Responses update statusMap, the current user's own entry goes to
 * GInfo instead, and registered listeners are notified; clear() resets everything and drops the
 * singleton.
 */
package com.zaldalio.gzk.global;

import android.os.Handler;
import android.os.Message;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.GetUserStatusRsp;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.UserStatusChangeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusList {

    /**
     * Status codes returned by getStatus. An unknown uid also yields 0, so unknown and offline
     * look the same; non-online server values are stored as-is, so other values can appear.
     */
    public static int OUT_LINE = 0;

    public static int PC_ON_LINE = 1;

    public static int PC_LEFT = 2;

    public static int MOBILE_ON_LINE = 3;

    private Map<Integer, Integer> statusMap = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Time each single-user request was queued, read by getStatusReq for the 10-second throttle.
     */
    private Map<Integer, Long> reqTimeMap = new ConcurrentHashMap<Integer, Long>();

    /**
     * Starts at 0, so the first contact click always triggers a full refresh.
     */
    private long contactClickTime = 0;

    /**
     * Server time_stamp from the last successful full refresh, sent with the next one; 0 asks for
     * the whole list.
     */
    private long statusReqTimestamp = 0;

    public interface OnStatusListener {
        void onStatusChanged();
    }

    private List<OnStatusListener> listenerList = new ArrayList<OnStatusListener>();

    private static StatusList gList;

    /**
     * Lazily created; clear() nulls it, so the next call builds a fresh instance.
     */
    public static StatusList getInstance() {
        if (gList == null)
            gList = new StatusList();
        return gList;
    }

    /**
     * The current user always reads as mobile online, whatever the server reported.
     */
    public int getStatus(int uid) {

        if (uid == GInfo.getInstance().uid) {
            return MOBILE_ON_LINE;
        }

        if (statusMap.get(uid) != null)
            return statusMap.get(uid);

        return 0;
    }

    /**
     * Example: a request sent at t=0 makes a call at 8 s a no-op, while a call at 12 s sends
     * again.
     */
    public void getStatusReq(int uid) {
        Long req = reqTimeMap.get(uid);
        if (req != null) {
            // 超过10s再去请求状态
            if (System.currentTimeMillis() - req > 10 * 1000) {
                sendStatusReq(uid);
            }
        } else {
            sendStatusReq(uid);
        }
    }

    private void sendStatusReq(int uid) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = uid;
        handler.sendMessage(msg);
        // Stamped when queued, not on reply, so a failed request still blocks retries for 10
        // seconds.
        reqTimeMap.put(uid, System.currentTimeMillis());
    }

    public void getAllStatusReqFromBegin() {
        statusReqTimestamp = 0;
        getAllStatusReq();
    }

    public void getAllStatusReq() {
        // Drops every pending message, including the scheduled three-minute refresh and queued
        // single-user requests, so only one polling cycle stays alive.
        handler.removeCallbacksAndMessages(null);
        Message msg = Message.obtain();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Allows at most one refresh per 30 seconds of contact clicks.
     */
    public void getAllStatusReqOnContactClick() {
        // 超过30s再去请求状态
        if ((System.currentTimeMillis() - contactClickTime) > 30 * 1000) {
            getAllStatusReq();
            contactClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Called from both callbacks of a full refresh, so polling continues after errors too.
     */
    private void getAllStatusReqDelay() {
        Message msg = Message.obtain();
        msg.what = 2;
        handler.sendMessageDelayed(msg, 3 * 60 * 1000);
    }

    private void getUserStatusFromNet(int[] cidArr, int[] uidArr, long ts, final boolean isGetAllStatus) {

        int gid = GInfo.getInstance().uid;
        final int[] _uidArr = uidArr;

        RequestHelper.getUserStatusFromNet(App.gContext, gid, cidArr, uidArr, ts, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object t) {
                GetUserStatusRsp status = (GetUserStatusRsp) t;
                // m_rcode 0 is success; the timestamp is kept only for full refreshes.
                if (status != null && status.m_rcode == 0) {
                    if (isGetAllStatus) {
                        statusReqTimestamp = status.time_stamp;
                    }
                    ArrayList<UserStatusChangeElement> usList = status.user_status_list;

                    if (usList != null) {
                        for (UserStatusChangeElement us : usList) {
                            if (GInfo.getInstance().uid == us.uid) {
                                GInfo.getInstance().pc_status = us;
                                continue;
                            }

                            // 如果用户在线 则看客户端类型
                            if (us.user_status == 1) {

                                if (us.os_type == 0)
                                    statusMap.put(us.uid, PC_ON_LINE);
                                else
                                    statusMap.put(us.uid, MOBILE_ON_LINE);
                            } else {
                                statusMap.put(us.uid, us.user_status);
                            }
                        }

                        // An empty reply marks each requested uid offline; for a full refresh
                        // uidArr is empty, so nothing changes.
                        if (usList.size() == 0) {
                            for (int i : _uidArr) {
                                statusMap.put(i, OUT_LINE);
                            }
                        }

                        notifyStatusChanged();

                    }

                }
                // Rescheduled even when the reply was null or had a nonzero code.
                if (isGetAllStatus)
                    getAllStatusReqDelay();
            }

            @Override
            public void onFailed() {
                if (isGetAllStatus)
                    getAllStatusReqDelay();
            }
        });
    }

    private void notifyStatusChanged() {
        List<OnStatusListener> l = listenerList;
        for (OnStatusListener listener : l) {
            listener.onStatusChanged();
        }
    }

    public void addListener(OnStatusListener listener) {
        listenerList.add(listener);
    }

    public void removeListener(OnStatusListener listener) {
        listenerList.remove(listener);
    }

    public void clearMsg() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Also removes pending messages and listeners before dropping the instance.
     */
    public static void clear() {

        if (gList != null) {
            // free memory
            gList.statusReqTimestamp = 0;
            gList.contactClickTime = 0;
            gList.statusMap.clear();
            gList.reqTimeMap.clear();
            gList.listenerList.clear();
            gList.clearMsg();
            gList = null;
        }
    }

    public class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int[] uidArr;
            int[] cidArr;
            // For what 2 with no companies, nothing is sent and no delayed refresh is queued, so
            // polling stops until getAllStatusReq is called again.
            switch (msg.what) {
            case 1:
                int uid = (Integer) msg.obj;
                uidArr = new int[1];
                uidArr[0] = uid;
                cidArr = new int[0];
                getUserStatusFromNet(cidArr, uidArr, 0, false);
                break;

            case 2:
                List<LoginCompanyUserInfo> cList = GInfo.getInstance().getCompanyList();
                if (cList != null && cList.size() > 0) {
                    uidArr = new int[0];
                    cidArr = new int[cList.size()];
                    for (int i = 0; i < cList.size(); i++) {
                        int cid = cList.get(i).m_cid;
                        cidArr[i] = cid;
                    }
                    getUserStatusFromNet(cidArr, uidArr, statusReqTimestamp, true);
                }
                break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this instance.
     */
    private MyHandler handler = new MyHandler();

    public int i = 0;

}
