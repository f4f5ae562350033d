/*
 * Routes events passed to handleMessage(int, Object) by numeric type. Type 1101 goes straight to
 * SendTask, and type 36 is stored as GInfo.pc_status, both on the calling thread. Eight other
 * types are wrapped in a Message and posted to mMainHandler, so their work runs on the main
 * looper. There the handler updates shared singletons (company list, contact nodes, status list),
 * forwards connection and session changes to one static listener each, and records file-transfer
 * progress and results in DownloadDao and FileTask. Session changes may also raise a system
 * notification, and a forced-offline status for the logged-in uid starts the logout path.
 */
package com.zaldalio.gzk.pb;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.LogoutDialogActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.UpgradeDialogActivity;
import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.bean.FileFinishTransferNofitication;
import com.zaldalio.gzk.pb.bean.FileTransferStatusNotification;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.pb.bean.UserStatusChangeElement;
import com.zaldalio.gzk.receiver.MyReceiver;
import com.zaldalio.gzk.service.FileTask;
import com.zaldalio.gzk.service.NotificationService;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.LogoutUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;

public class PBCallback {
    /**
     * Bound to the main looper, so every listener callback and singleton update below runs on the
     * UI thread. Each case casts msg.obj to the type its sender is expected to pair with msg.what,
     * and a mismatch throws ClassCastException on the main thread.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg){
            int msgType = msg.what;
            Object data = msg.obj;
            switch (msgType){
                case 100003: //连接状态变化
                    // Unboxing the Integer throws NullPointerException if a null object was posted
                    // with this type.
                    int status = (Integer)data;
                    if(gOnConnectListener != null){
                        gOnConnectListener.onConnectChanged(status);
                    }
                    break;
                case 11101: //登录用户列表变化
                    // No null check here, so a null list reaches setCompanyList unchanged.
                    ArrayList<LoginCompanyUserInfo> ual = (ArrayList<LoginCompanyUserInfo>)data;
                    GInfo.getInstance().setCompanyList(ual);
                    break;
                case 11006: //联系人节点全部更新
                    ArrayList<NodeBean> nl = (ArrayList<NodeBean>)data;
                    if(nl != null){
                        // A full replacement restarts status requests from the beginning before
                        // swapping in the node list, whereas the partial update in 11007 only
                        // merges nodes through replaceNodeList.
                        StatusList.getInstance().getAllStatusReqFromBegin();
                        ContactList.getInstance().setNodeList(nl);
                        ContactList.getInstance().notifyAllListeners(true);
                    }
                    break;
                case 11007: //联系人节点变化
                    ArrayList<NodeBean> nnl = (ArrayList<NodeBean>)data;
                    if(nnl != null){
                        ContactList.getInstance().replaceNodeList(nnl);
                        ContactList.getInstance().notifyAllListeners(true);
                    }
                    break;
                case 11005: //会话列表变化
                    ArrayList<SessionData> sl = (ArrayList<SessionData>)data;
                    if(sl != null){
                        LogUtil.dout("start SessionData handleMessage "+sl.size());
                        notifySessionChanged(sl);
                    }
                    break;
                case 13: //用户状态变化
                    ArrayList<UserStatusChangeElement> statusElements = (ArrayList<UserStatusChangeElement>)data;
                    if(statusElements != null){
                        notifyUserStatusChange(statusElements);
                    }
                    break;
                    //文件传输进度通知
                case 50000:
                    FileTransferStatusNotification file_status = (FileTransferStatusNotification)data;
                    if(file_status != null){
                        // Every progress event rewrites the row keyed by msg_id and msg_unsent_seq
                        // with the transferred byte count and DOWNLOAD_START, before FileTask
                        // listeners are told.
                        DownloadDao.updateCurrentSize(App.gContext,file_status.msg_id,file_status.msg_unsent_seq,
                                file_status.successsful_transfer_bytes, DownloadBean.DOWNLOAD_START);
                        //下载是异步请求，通知下载进度
                        FileTask.notifyProgress(FileTask.toDownloadBean(file_status));
                        //更新版本通知通知栏
                        if(isUpgradeFile(file_status.file_url)){
                            // Runs only when this transfer's URL equals the pending upgrade URL,
                            // so ordinary file downloads never touch the upgrade notification.
                            NotificationService.getInstance().notifyUpdate(file_status.file_size,
                                    file_status.successsful_transfer_bytes);
                        }
                    }
                    break;
                    //文件传输完成通知
                case 50005:
                    FileFinishTransferNofitication finishNoti = (FileFinishTransferNofitication)data;
                    if(finishNoti != null){
                        // Zero is the only success code, and every nonzero m_rcode takes the pause
                        // branch.
                        if(finishNoti.m_rcode == 0){
                            DownloadDao.updateDownloadStatus(App.gContext,finishNoti.msg_id,finishNoti.msg_unsent_seq,
                                    DownloadBean.DOWNLOAD_SUCCESS);
                            FileTask.notifySuccess(FileTask.toDownloadBean(finishNoti));
                            //更新版本notification
                            if(isUpgradeFile(finishNoti.file_url)){
                                NotificationService.getInstance().notifyComplete();
                            }
                        }else{
                            //下载失败或取消了也算作暂停
                            DownloadDao.updateDownloadStatus(App.gContext,finishNoti.msg_id,finishNoti.msg_unsent_seq,
                                    DownloadBean.DOWNLOAD_PAUSE);
                            FileTask.notifyPause(FileTask.toDownloadBean(finishNoti));
                            //更新版本notification
                            if(isUpgradeFile(finishNoti.file_url)){
                                NotificationService.getInstance().notifyDownloadPause();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true only when both strings are non-null and equal. While
     * UpgradeDialogActivity.downloadUrl is null, every URL gives false.
     */
    public static boolean isUpgradeFile(String url){
        if(UpgradeDialogActivity.downloadUrl != null && url != null &&
                url.equals(UpgradeDialogActivity.downloadUrl)){
            return true;
        }
        return false;
    }

    /**
     * Discards every queued event that has not yet reached handleMessage and drops the session
     * listener. The connection listener is left in place.
     */
    public static void clear(){
        mMainHandler.removeCallbacksAndMessages(null);
        gOnSessionListener = null;
    }

    /**
     * Runs on the caller's thread. Types 1101 and 36 are processed synchronously here, the listed
     * event types are handed to the main thread, and unknown types are only logged.
     */
    public static void handleMessage(int type, Object obj){
        LogUtil.dout("start handleMessage "+type);
        switch(type){
            case 1101: //消息发送回执
                // The object is cast to MessageData, so this type must carry a MessageData.
                SendTask.getInstance().recvMessage((MessageData)obj);
                break;
            case 13:
                sendMessage(type, obj);
                break;
            case 11005:
                sendMessage(type, obj);
                break;
            case 11007:
                sendMessage(type, obj);
                break;
            case 11006:
                sendMessage(type, obj);
                break;
            case 100003:
                sendMessage(type, obj);
                break;
            case 50000:
                sendMessage(type, obj);
                break;
            case 50005:
                sendMessage(type, obj);
                break;
            case 11101:
                sendMessage(type,obj);
                break;
            case 36: //PC端状态
                // Written directly from the calling thread, not through the main handler.
                GInfo.getInstance().pc_status = (UserStatusChangeElement)obj;
                break;
            default:
                break;
        }
        LogUtil.dout("after handleMessage "+type);
    }

    /**
     * Message.obtain takes a message from Android's pool instead of allocating one, and the
     * handler returns it to the pool after dispatch.
     */
    private static void sendMessage(int what, Object obj){
        Message m = Message.obtain();
        m.what = what;
        m.obj = obj;
        mMainHandler.sendMessage(m);
    }

    /**
     * Single slot: each setConnectListener call replaces the previous listener, and null disables
     * callbacks.
     */
    private static OnConnectListener gOnConnectListener;
    public interface OnConnectListener{
        void onConnectChanged(int connect_status);
    }
    public static void setConnectListener(OnConnectListener l){
        gOnConnectListener = l;
    }

    private static OnSessionListener gOnSessionListener;
    public interface OnSessionListener{
        void onSessionChanged(ArrayList<SessionData> sl);
    }
    public static void setSessionListener(OnSessionListener l){
        gOnSessionListener = l;
    }

    /**
     * Public and static, so it runs on whatever thread calls it. From the handler that is the main
     * thread. The listener is told first, then only the first element of the list is examined for
     * a notification.
     */
    public static void notifySessionChanged(ArrayList<SessionData> sl){
        if(gOnSessionListener != null){
            gOnSessionListener.onSessionChanged(sl);
        }

        boolean isApplicationRunning = SystemUtility.isForeground(App.gContext);
        if(!isApplicationRunning && sl != null && sl.size() > 0){//为当前最新的消息，进行通知
            int message_sender_uid = sl.get(0).latest_msg_sender_uid;
            // Skips messages the logged-in user sent and sessions with no unread count, so only
            // incoming unread messages raise a notification.
            if(message_sender_uid != GInfo.getInstance().uid && sl.get(0).unreaded_messsage_cnt > 0){
                String message_content = null;
                //进行消息提示
                if(sl.get(0).session_type == 1){//是点对点消息
                    // Called before the AvatarMap lookup, whose result may be null and is checked
                    // below.
                    ContactList.getInstance().checkContactList();
                    AvatarMap.ShortInfo si = AvatarMap.getInstance().getShortInfo(message_sender_uid);
                    if(si != null && si.user_name != null && !si.user_name.equals("好友")){
                        message_content = si.user_name+":"+StringUtil.getString(sl.get(0).message_content);
                    }else{
                        message_content = StringUtil.getString(sl.get(0).message_content);
                    }
                }else{
                    message_content = StringUtil.getString(sl.get(0).message_content);
                }
                String title = MyReceiver.getTitle(App.gContext);
                // The latest_message_id of that first session is passed along with the title and
                // text.
                MyReceiver.showNotification(App.gContext,title,message_content,sl.get(0).latest_message_id);
            }
        }
    }

    /**
     * Only an element whose uid matches the logged-in uid and whose user_status is 0 acts. Other
     * statuses for that uid and all other users are skipped.
     */
    public static void notifyUserStatusChange(ArrayList<UserStatusChangeElement> l){
        for(UserStatusChangeElement e : l){
            int uid = GInfo.getInstance().uid;
            if(e.uid == uid){
                if(e.user_status == 0){//强制下线
                    // Reason 1, -1001 and -1003 store the password message, while 0 and any other
                    // code store the generic logout message.
                    Prefutil.setBoolean(App.gContext,"pref.notify.logout",false);
                    if(e.reason == 0){
                        Prefutil.setString(App.gContext,"pref.logout.reason",
                                App.gContext.getString(R.string.logout_reason));
                    }else if(e.reason == 1 || e.reason == -1001 || e.reason == -1003){
                        Prefutil.setString(App.gContext,"pref.logout.reason",
                                App.gContext.getString(R.string.logout_password_reason));
                    }else{
                        Prefutil.setString(App.gContext,"pref.logout.reason",
                                App.gContext.getString(R.string.logout_reason));
                    }
                    // In the foreground the user is shown the dialog activity. In the background
                    // the logout runs immediately through LogoutUtil with argument 0.
                    if(SystemUtility.isForeground(App.gContext)){ //如果app前台运行显示不重复登陆页面
                        startLogoutDialogActivity();
                    }else{
                        LogoutUtil.logout(App.gContext, 0);
                    }
                    // Leaves the loop after the first forced logout, so a list holding duplicate
                    // entries for the same uid triggers it once.
                    break;
                }
            }
        }
    }

    //显示被踢出通知
    public static void startLogoutDialogActivity(){
        Intent intent = new Intent(App.gContext, LogoutDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the application
        // Context rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.gContext.startActivity(intent);
    }

    /**
     * Converts the bytes with StringUtil.getString and writes them as a verbose Bugly log. Any
     * Exception or Error inside is swallowed, so the call does not throw to its caller.
     */
    public static void Print_Log_Text(byte[] text){
        try{
            BuglyLog.v("com.zaldalio.bugly",StringUtil.getString(text));
        }catch(Exception e){
        } catch (Error e){
        }
    }
}
