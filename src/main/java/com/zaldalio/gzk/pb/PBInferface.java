/*
 * Declares the Java side of a native library. A static initializer loads five shared libraries
 * when the class is first initialized, and every method is a static native with no Java body, so
 * each call crosses into that code. Arguments are plain ints, longs, strings, int arrays and bean
 * objects. Results come back as primitives, strings or pb.bean response objects, and the void Post
 * methods give the caller nothing back. Because every member is static and the class holds no
 * fields, there is no Java-side state to manage between calls.
 */
package com.zaldalio.gzk.pb;

import android.content.Context;

import com.zaldalio.gzk.pb.bean.AliyunOssToken;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.pb.bean.DeviceSystemData;
import com.zaldalio.gzk.pb.bean.GetLatestSessionMsgRsp;
import com.zaldalio.gzk.pb.bean.GetMsgDataListRsp;
import com.zaldalio.gzk.pb.bean.GetOganizationInfoListRsp;
import com.zaldalio.gzk.pb.bean.GetSessionInfoRsp;
import com.zaldalio.gzk.pb.bean.GetUserShortInfoRsp;
import com.zaldalio.gzk.pb.bean.GetUserStatusRsp;
import com.zaldalio.gzk.pb.bean.InviteFriendRsp;
import com.zaldalio.gzk.pb.bean.LoginRsp;
import com.zaldalio.gzk.pb.bean.LogonUserData;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.pb.bean.MsgDataRsp;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.PinyinRsp;
import com.zaldalio.gzk.pb.bean.SessionCreateRsp;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.pb.bean.SessionMemberChgRsp;
import com.zaldalio.gzk.pb.bean.SessionNameChgRsp;
import com.zaldalio.gzk.pb.bean.UpdateDeptRsp;
import com.zaldalio.gzk.pb.bean.UpdateUserInfoRsp;
import com.zaldalio.gzk.pb.bean.VerifyCodeRsp;

import java.util.ArrayList;

/**
 * Only static members are declared, so the class is used statically. Renaming any native method or
 * changing its parameter types breaks its binding to the loaded code, and calls then fail with
 * UnsatisfiedLinkError.
 */
public class PBInferface {

    static {
        // Runs once during class initialization, before any native method here can be called. If a
        // library cannot load, the UnsatisfiedLinkError fails initialization and later uses of the
        // class throw NoClassDefFoundError.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("curl");
        System.loadLibrary("iconv");
        // Loaded last, so the four libraries above are already in the process when it loads. Keep
        // this order if the list changes.
        System.loadLibrary("gzk");
    }

    // 静态方法包列表
    ////////////////////////////////////////////
    public static native String ConvertTimeToStringFromNow(long timestamp);
    /**
     * Returns a PinyinRsp object instead of a plain string, so callers read the converted text
     * from its fields.
     */
    public static native PinyinRsp GetPinyinString(String text);
    //获取头像，缩略图，无压缩图
    public static native String GetUserHeadIconStorePath(int uid);
    /**
     * Eight positional arguments, seven of them int. Swapping two int arguments still compiles but
     * sends wrong values across the boundary, so match the declared order exactly.
     */
    public static native boolean AliyunDownloadImage(int uid,int sessionType,int sessionId,int msg_id,int imageType,
                                                     String file_url,int file_srcimage_type_code,int parent_file_src_key_code);
    //获取图片
    public static native String GetImageStorePath(int imageType);
    /**
     * Takes a level and a boolean flag together in one call, with no return value to confirm the
     * setting.
     */
    public static native void SetLogUitilityState(int logLevel, boolean isClear);
    /**
     * Returns void, so any outcome of the request cannot come back through this call.
     */
    public static native void PostReconnectRequest();
    /**
     * Also void, and paired with PostReconnectRequest above.
     */
    public static native void PostStopReconnectRequest();

    /**
     * Takes only an int code and returns a string.
     */
    public static native String GetAppUpgradePath(int code);
    /**
     * Returns an int status and takes an AliyunOssToken bean, whose fields must be filled before
     * the call.
     */
    public static native int GetUpdatePackageThroughAliyun(int platform_code, String platform_name, String url, AliyunOssToken token);

    /**
     * Takes a name and returns its value as a string. It pairs with SetConfiguration, which takes
     * the same name with a value.
     */
    public static native String GetConfiguration(String name);
    /**
     * Returns a boolean, so callers can detect a rejected write.
     */
    public static native boolean SetConfiguration(String name, String value);

    /**
     * Takes two separate path strings and returns a boolean result.
     */
    public static native boolean SetWorkingPath(String workingPath, String dataPath);

    /**
     * The session is identified by the uid, type and id triple, with the draft text as the last
     * argument.
     */
    public static native boolean EditSessionDrafts(int uid,int sessionType,int sessionId,String drafts);



    //TODO 测试用的
    public static native boolean TestExecuteSql(int uid,String sql);


    //设置默认的下载的图片的尺寸
    public static native boolean SetDefaultDownloadImageResolution(int imageType,int resolution);



    /////////////////////////////////////////////
    // 方法包列表
    ////////////////////////////////////////////


    public static native CheckUpgradeRsp CheckUpgrade(int mobile_type, int osversion, int app_code,
                                                      int app_version,int platform,String userAgent,String imei);
    /**
     * Returns a plain int rather than a response bean.
     */
    public static native int SendVerifyCodeToMobile(String mobileNumber,int type);
    /**
     * Takes an account name, a code and a mobile type, and returns a VerifyCodeRsp.
     */
    public static native VerifyCodeRsp CheckVerifyCode(String accountName,String verifyCode, int mobile_type);
    /**
     * Five strings in a row. Argument order alone decides which field each value fills, and the
     * boolean comes last.
     */
    public static native UpdateUserInfoRsp UpdateUserRegisterInfo(int uid,
                                                                  String mobile_account_name,
                                                                  String mobile_account_password,
                                                                  String name,
                                                                  String country_name,
                                                                  String invite_code,
                                                                  boolean isNotEncryption);
    /**
     * Ten consecutive String parameters followed by an int array. As with the call above,
     * reordering arguments compiles silently, so check each position against this signature.
     */
    public static native UpdateUserInfoRsp UpdateUserInfo(int uid,
                                                          int cid,
                                                          String name,
                                                          String nickName,
                                                          String gender,
                                                          String birthday,
                                                          String mobile,
                                                          String email,
                                                          String address,
                                                          String signature,
                                                          String avatarUrl,
                                                          int[] targetUids);



    //返回个人所属公共区域信息列表
    public static native ArrayList<LogonUserData> Init(DeviceSystemData dsd, boolean clear);
    //用户登出
    public static native void Logout(int uid);
    //设置消息的回调接口
    public static native int SetMessageCallbackFunction(Context context,
                                                        String log_path,
                                                        String err_path,
                                                        String http_path,
                                                        String iky_path);
    /**
     * The target users are passed as an int array, and the created session comes back inside
     * SessionCreateRsp.
     */
    public static native SessionCreateRsp CreateSession(int session_type, int[] targetUids);

    //获取用户信息
    public static native ArrayList<NodeBean> GetUserInfoFromDBByCid(int nUid, int[] targetUids);

    //获取部门信息,从DB中取出数据
    public static native GetOganizationInfoListRsp GetOgnizationInfoListFromDB(int uid, int[] departIDs);


    //获取部门信息
    public static native GetOganizationInfoListRsp GetOgnizationInfoListFromNet(int uid, int[] orgIds);
    /**
     * Void companion to GetOgnizationInfoListFromNet with the same parameters, so it returns no
     * result to the caller.
     */
    public static native void PostGetOgnizationInfoFromNetRequest(int uid, int[] orgIds);

    //更新部门信息
    public static native UpdateDeptRsp UpdateDepartmentInfo(int uid, int cid, int dept_id, String name, int parent_id,
                                                            int sort_order,int[] superiors,int[] subordinates,int leader_id);
    //获取用户状态
    public static native GetUserStatusRsp GetUserStatusFromNet(int uid, int[] uids,int[] device_ids,long time );
    //获取联系人信息
    public static native GetUserShortInfoRsp GetUserShortInfoFromDbAndNet(int uid,int[] tagtUid);

    /**
     * Identifies the message by session type, session id and msg_id, and returns an int status.
     */
    public static native int RemoveSessionHistoryMessage(int session_type,int session_id,int msg_id);

    /**
     * Takes a single int message id and returns a GetLatestSessionMsgRsp.
     */
    public static native GetLatestSessionMsgRsp GetLatestSessionMsgFromDB(int advertising_message_id);
    /**
     * Takes no arguments and returns void.
     */
    public static native void PostGetLatestSessionsFromNetRequest();

    /**
     * Seven int parameters. This DB-only variant and the DB-and-net variant below share the exact
     * same list, so switching between them needs only the name changed.
     */
    public static native GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDB(int uid,int session_type,int session_id,
                                                                          int ref_msg_id,int size,int msg_direction,int msg_attr);
    /**
     * Same parameters and return type as the variant above.
     */
    public static native GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDBAndNet(int uid,int session_type,int session_id,
                                                                int ref_msg_id,int size,int msg_direction,int msg_attr);

    /**
     * Needs only session type and id, unlike the DB variant below, which also takes a uid and
     * returns SessionData instead of a response bean.
     */
    public static native GetSessionInfoRsp GetSessionInfoFromNet(int session_type, int session_id);
    public static native SessionData GetSessionInfoFromDB(int uid,int session_type, int session_id);

    /**
     * change_type and the array of affected user ids are passed together in one call.
     */
    public static native SessionMemberChgRsp ChangeSessionMember(int session_type, int session_id,int change_type,int[] change_user_id);
    /**
     * Takes session type and id plus the new name, and returns a SessionNameChgRsp.
     */
    public static native SessionNameChgRsp ChangeSessionName(int session_type, int session_id, String new_session_name);
    /**
     * Takes the mobile and password strings and returns a LoginRsp.
     */
    public static native LoginRsp Login(String mobile, String psw);

    /**
     * Takes a single account name string.
     */
    public static native InviteFriendRsp Invitefriend(String account_name);
    /**
     * 设置会话为活动会话
     *
     * @param cid_or_pid session type
     * @param sid_or_uid session id
     */
    public static native boolean SetActiveSession(int cid_or_pid, int sid_or_uid);
    /**
     * 删除会话为活动会话
     *
     * @param cid_or_pid session type
     * @param sid_or_uid session id
     */
    public static native boolean RemoveActiveSession(int cid_or_pid, int sid_or_uid);

    /**
     * Takes the two uids in a fixed order, with myself_uid first and peer_uid second. It pairs
     * with RemoveActiveTwoManSession below.
     */
    public static native boolean SetActiveTwoManSession(int myself_uid,int peer_uid);

    /**
     * Uses the same argument order as SetActiveTwoManSession.
     */
    public static native boolean RemoveActiveTwoManSession(int myself_uid,int peer_uid);

    /**
     * 发送消息到会话
     */
    public static native MsgDataRsp SendMessageToSession(int uid, MessageData s);

    //发消息–点对点
    public static native MsgDataRsp SendMessageToUid(int cid, MessageData s);

    //取消文件传输
    public static native int CancelFileTransfer(int msg_id,String url);

    //会话聊天记录转发
    public static native MsgDataRsp ForwardMessage(int sessionType,int sessionId,
                                                   int msgId,int At_uid,int msg_session_type,int msg_session_id,int uid);
    //消息重发
    public static native MsgDataRsp ResendMessage(int sessionType,int sessionId,
                                                  int msgId,int At_uid,int uid);
    //设置会话属性
    public static native int ChangeSessionProperty(int uid,int sessionType,int sessionId,
                                                   String key,String value,Integer flag);

    /**
     * fileSize is an int, so sizes above Integer.MAX_VALUE bytes cannot be passed through this
     * signature.
     */
    public static native boolean StoreLocalFilePathMappingToDB(int uid,
                                                               int sessionType,
                                                               int sessionId,
                                                               int msgId,
                                                               int fileSize,
                                                               String fileUrl,
                                                               String fileName,
                                                               String localPath);

    /**
     * The only file call here that takes a long timestamp. msgId and msgSeq together identify the
     * message, and it returns an int.
     */
    public static native int GetFileThroughAliyun(int uid,
                                                  int sessionType,
                                                  int sessionId,
                                                  int msgId,
                                                  int msgSeq,
                                                  String fileName,
                                                  String localPath,
                                                  long timestamp);

    /**
     * Its parameter order differs from GetFileThroughAliyun: localPath comes before fileName here.
     * Check the order when copying a call between the two.
     */
    public static native int SendFileThroughAliyun(int uid,
                                                   int sessionType,
                                                   int sessionId,
                                                   int msgId,
                                                   int msg_seq,
                                                   String localPath,
                                                   String fileName);

    /**
     * The port is passed as a String rather than an int.
     */
    public static native int WifiPrint(String filename,
                                       String ipaddress,
                                       String port);

    /**
     * The sesssionId parameter name is spelled as declared, and the download uses the supplied
     * AliyunOssToken and target localPath.
     */
    public static native boolean AliyunDownloadFile(int uid,
                                                     int sessionType,
                                                     int sesssionId,
                                                     int msgId,
                                                     String fileUrl,
                                                     AliyunOssToken aot,
                                                     String localPath);
}
