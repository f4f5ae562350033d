/*
 * Wraps PBInferface calls and several local operations in one-shot anonymous ServerClient tasks
 * whose doRequest does the work, so callers pass a Context and an ExcuteFinish and get the outcome
 * through onFinished or onFailed. Arguments are captured as finals, and several requests read the
 * shared GInfo singleton for the uid or company list when the task runs, not at call time.
 * Database, message-list and printer tasks call setIsNeedNet(false) before execute so they run
 * without connectivity. A null doRequest result, or anything thrown inside it, becomes onFailed.
 */
package com.zaldalio.gzk.net;

import android.content.Context;
import android.net.Uri;

import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GCamera;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.GLoader;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.AliyunOssToken;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LifoAsyncTask;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.SystemUtility;

import java.io.File;
import java.util.List;

public class RequestHelper {

    /**
     * The raw Login result is passed to the callback unchanged; ServerClient reports onFailed only
     * when it is null or the call throws.
     */
    public static void login(Context context, final String username, final String password, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return PBInferface.Login(username, password);
            }
        }.execute();
    }

    public static void addSession(Context context, final int uid, final int[] member_id_list, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return PBInferface.CreateSession(uid, member_id_list);
            }
        }.execute();
    }

    public static void changeSessionMember(Context context, final int uid, final int session_id, final int change_type, final int[] member_id_list, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return PBInferface.ChangeSessionMember(uid, session_id, change_type, member_id_list);
            }
        }.execute();
    }

    public static void getLatestSessionMsg(Context context, final int index, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return null;
            }
        }.execute();
    }

    /**
     * Company ids and the uid are read from GInfo when doRequest runs. A null or empty company
     * list returns null, so the callback gets onFailed without any server call.
     */
    public static void getOgnizationInfoListFromNet(Context context, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                int my_uid = GInfo.getInstance().uid;
                List<LoginCompanyUserInfo> lcs = GInfo.getInstance().getCompanyList();
                if (lcs == null || lcs.size() == 0) {
                    return null;
                }
                int len = lcs.size();
                int[] cids = new int[len];
                // Copies each company's m_cid in list order; for example, companies with cids 3
                // and 7 give [3, 7].
                for (int i = 0; i < len; i++) {
                    cids[i] = lcs.get(i).m_cid;
                }
                return PBInferface.GetOgnizationInfoListFromNet(my_uid, cids);
            }
        }.execute();
    }

    /**
     * Delegates to ContactList's own network load, and its return value becomes the callback
     * result.
     */
    public static void firstInit(Context context, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                return ContactList.getInstance().getOgnizationInfoListFromNet();
            }
        }.execute();
    }

    public static void getMsgDataList(Context context, final ChatBean bean, final int msg_id, final int msg_unsent_seq, ServerClient.ExcuteFinish callback) {
        ServerClient client = new ServerClient(context, callback) {
            protected Object doRequest() {
                int uid = GInfo.getInstance().uid;
                int session_id = 0;
                int two_man_session_id = 0;
                // Session type 1 puts the peer's user id in two_man_session_id and leaves
                // session_id at 0. Any other type takes session_id from the bean and leaves
                // two_man_session_id at 0, so only one of the two comes from the bean.
                if (bean.mSessionType == 1) {
                    two_man_session_id = bean.getToUserId();
                } else {
                    session_id = bean.mSessionId;
                }
                return PBInferface.GetMsgDataListByRefMsgIdFromDBAndNet(uid, session_id, two_man_session_id, msg_id, msg_unsent_seq, 20, 1);
            }
        };

        // The network check is turned off, so this query runs even when SystemUtility reports no
        // connectivity.
        client.setIsNeedNet(false);
        client.execute();
    }

    public static void UpdateUserInfo(Context context, final int uid, final int cid, final String ptr_img_url, final String ptr_personal_sig, final String ptr_password_md5, final int[] department_array, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                // Only the image URL, personal signature, password hash and department list are
                // forwarded; the six other string slots of UpdateUserInfo receive null.
                return PBInferface.UpdateUserInfo(uid, cid, ptr_img_url, null, null, null, ptr_personal_sig, null, null, null, ptr_password_md5, department_array);
            }
        }.execute();
    }

    public static void CheckUpgrade(Context context, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                // The version, company and OS values are all read when the task runs, from GInfo
                // and SystemUtility, not when CheckUpgrade is called.
                int uid = GInfo.getInstance().uid;
                int client_app_version_code = SystemUtility.getVersionCode(context);
                int company_cid = GInfo.getInstance().getCid();
                int client_cid = SystemUtility.getClientCid(context);
                String client_app_version_name = SystemUtility.getVersionName(context);
                String client_operating_system_version = SystemUtility.getSystemVersion();
                return PBInferface.CheckUpgrade(uid, client_app_version_code,
                        2, client_cid, company_cid,
                        client_app_version_name,
                        client_operating_system_version);
            }
        }.execute();
    }

    public static void AliyunDownloadFile(Context context, final String key, final String local_file_path, final AliyunOssToken token, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                // The uid comes from GInfo when the task runs; key, destination path and token are
                // passed through unchanged.
                return PBInferface.GetUpdatePackageThroughAliyun(GInfo.getInstance().uid, key, local_file_path, token);
            }
        }.execute();
    }

    public static void logout(Context context, final int report_logout, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                // Shutdown runs in a fixed order: clear statuses, stop both loaders, shut down the
                // LIFO executor, wait for other ServerClient requests, and only then call Logout.
                StatusList.clear();
                GLoader.stop();
                ALoader.stop();

                LifoAsyncTask.shutdownAndAwaitTermination();
                //等待其他请求结束（最多约60秒）
                int i = 0;
                // refCount includes this logout task itself, because doInBackground increments it
                // before calling doRequest, so the loop waits while more than one request is
                // inside doRequest.
                int c = ServerClient.refCount.get();
                // Each pass sleeps 500 ms and the counter allows 120 passes, which gives the 60
                // second cap. An interrupt is printed and the loop continues.
                while (c > 1 && i++ < 2 * 60) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    c = ServerClient.refCount.get();
                }

                LogUtil.dout("Logout begin...");
                PBInferface.Logout(report_logout);
                LogUtil.dout("Logout over ...");
                // Logout's own return value is discarded; returning true makes the callback see
                // success unless Logout throws.
                return true;
            }
        }.execute();
    }

    public static void getOgnizationAndSessionFromDB(Context context, final boolean is_first, ServerClient.ExcuteFinish callback) {
        // When is_first is false, the contact list is reloaded from the database before the
        // session query. That reload's result is discarded; only GetLatestSessionMsgFromDB's
        // result reaches the callback.
        ServerClient client = new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                //联系人列表
                if (!is_first) ContactList.getInstance().getOgnizationInfoListFromDB();

                //会话列表
                int uid = GInfo.getInstance().uid;
                return PBInferface.GetLatestSessionMsgFromDB(uid);
            }
        };
        // Both lookups read the local database path, and the network check is off, so they run
        // without connectivity.
        client.setIsNeedNet(false);
        client.execute();
    }

    public static void changeSessionName(Context context, final int uid, final int session_id, final String session_name, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return PBInferface.ChangeSessionName(uid, session_id, session_name);
            }
        }.execute();
    }

    public static void getUserStatusFromNet(Context context, final int uid, final int[] status_cid_list, final int[] status_uid_list, final long timeStamp, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                return PBInferface.GetUserStatusFromNet(uid, status_cid_list, status_uid_list, timeStamp);
            }
        }.execute();
    }

    /**
     * session_is_on_top is a boxed Integer, so null can be passed; it is forwarded unchanged
     * together with both session ids.
     */
    public static void changeSessionProperty(Context context, final int uid, final int session_id, final int two_man_session_id, final String session_name, final String session_image_url, final Integer session_is_on_top, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                return PBInferface.ChangeSessionProperty(uid, session_id, two_man_session_id,session_name,session_image_url,session_is_on_top);
            }
        }.execute();
    }


    public static void removeSessionHistoryMessage(Context context, final int uid, final int session_id, final int two_man_session_id, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                return PBInferface.RemoveSessionHistoryMessage(uid,session_id,two_man_session_id);
            }
        }.execute();
    }

    public static void checkVerifyCode(Context context, final String mobile, final String verify_code, final int code_type, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                return PBInferface.CheckVerifyCode(mobile,verify_code,code_type);
            }
        }.execute();
    }
    public static void updateUserRegisterInfo(Context context, final int uid, final String mobile, final String verify_code,final String user_name,final String md5_pwd,
                                              final String company_name,final boolean if_register, ServerClient.ExcuteFinish callback){
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {

                return PBInferface.UpdateUserRegisterInfo(uid,mobile,verify_code,user_name,md5_pwd,company_name,if_register);
            }
        }.execute();
    }

    public static void updateDepartmentInfo(Context context, final int uid, final int ptr_pid, final int ptr_cid, final String ptr_name,
                                            final int ptr_ppid,final int ptr_manager_uid,final int[] member_uid_list_add,final int[] member_uid_list_del, final int operation_type, ServerClient.ExcuteFinish callback){
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {

                return PBInferface.UpdateDepartmentInfo(uid,ptr_pid,ptr_cid, ptr_name, ptr_ppid, ptr_manager_uid, member_uid_list_add, member_uid_list_del,operation_type);
            }
        }.execute();
    }

    public static void inviteFriend(Context context, final String phone_list, ServerClient.ExcuteFinish callback){
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {

                return PBInferface.Invitefriend(phone_list);
            }
        }.execute();
    }

    public static void clearCache(Context context, final String path, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                // The directory at path is deleted first, then the two FileUtil directory getters
                // are called with their results unused, and finally every DownloadDao record is
                // removed. Returning true reports success unless one of these steps throws.
                FileUtil.deleteDirectory(path);
                FileUtil.getRootCacheDir();
                FileUtil.getFileDir();
                DownloadDao.deleteAll(context);
                return true;
            }
        }.execute();
    }

    public static void connectPrinter(Context context, final int address1, final String address2, ServerClient.ExcuteFinish callback) {
        ServerClient client = new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                return PInterface.getInstance().connectPrinter(address1,address2);
            }
        };
        // Connecting to the printer skips the network check, so it runs without connectivity.
        client.setIsNeedNet(false);
        client.execute();
    }

    public static void print(Context context, final Barcode barcode, ServerClient.ExcuteFinish callback) {
        ServerClient client = new ServerClient(context, callback){
            @Override
            protected Object doRequest() {

                PInterface.getInstance().print(barcode);
                // print gives no result here, so true is returned to signal completion; an
                // exception from print still becomes onFailed.
                return true;
            }
        };
        client.setIsNeedNet(false);
        client.execute();
    }

    public static void sendImage(Context context, ServerClient.ExcuteFinish callback){
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                // The result of sendImage on the GCamera instance becomes the callback result.
                return GCamera.getCamera().sendImage();
            }
        }.execute();
    }

    public static void sendFile(Context context, final String filePath, ServerClient.ExcuteFinish callback){
        new ServerClient(context, callback){
            @Override
            protected Object doRequest() {
                // The path is wrapped in a file Uri and uploaded through
                // RequestPostHelper.uploadFile, which posts synchronously inside this task. Its
                // String response, or null, decides between onFinished and onFailed.
                return RequestPostHelper.uploadFile(context, Uri.fromFile(new File(filePath)));
            }
        }.execute();
    }
}
