// Stand-in for the native library libgzk behind pb/PBInferface: a Robolectric shadow that is a thin HTTP client of StandInServer.
package com.zaldalio.gzk.stubs;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldalio.gzk.pb.PBCallback;
import com.zaldalio.gzk.pb.PBInferface;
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
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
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
import com.zaldalio.gzk.pb.bean.UserStatusChangeElement;
import com.zaldalio.gzk.pb.bean.VerifyCodeRsp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The server is the "host:port" of the app's server setting (IP_DISTRIBUTOR_SERVICENAME; a bare
 * host takes IP_DISTRIBUTOR_SERVICEPORT). The last logon, the org list and the sessions are kept
 * under the data path of SetWorkingPath, so they outlive an app restart. Arguments are read by
 * position as the callers pass them, whatever PBInferface names them.
 */
@Implements(value = PBInferface.class, isInAndroidSdk = false)
public class ShadowPBInferface {
    private static final Map<String, String> config = Collections.synchronizedMap(new HashMap<>());
    /** The bean each server event is turned into, before it goes to PBCallback. */
    private static final Map<Integer, Class<?>> EVENT_BEANS = Map.of(13, UserStatusChangeElement.class, 36, UserStatusChangeElement.class,
            11101, LoginCompanyUserInfo.class, 11005, SessionData.class, 11006, NodeBean.class, 11007, NodeBean.class, 1101, MessageData.class);
    private static volatile File dataDir;
    private static volatile String token; // the server's name for the current log-in
    private static volatile int uid;
    private static volatile int generation; // bumped when a log-in ends or the app starts again; ends the old event thread
    private static volatile CountDownLatch reconnecting = new CountDownLatch(0);

    @Implementation protected static void __staticInitializer__() {}

    @Resetter public static void reset() { generation++; token = null; uid = 0; }

    // ---- set-up, log-in, log-out ----

    @Implementation protected static boolean SetWorkingPath(String rootDir, String dataPath) {
        dataDir = new File(dataPath);
        return dataDir.isDirectory() || dataDir.mkdirs();
    }

    @Implementation protected static boolean SetConfiguration(String name, String value) { config.put(name, value); return true; }

    @Implementation protected static String GetConfiguration(String name) { return config.get(name); }

    @Implementation protected static int SetMessageCallbackFunction(Context context, String callbackClass, String callback, String logClass, String log) { return 0; }

    @Implementation protected static boolean SetDefaultDownloadImageResolution(int width, int height) { return true; }

    @Implementation protected static void SetLogUitilityState(int logLevel, boolean on) {}

    /** The last logon (empty list if none); with auto-login on, it logs in again in the background. */
    @Implementation protected static ArrayList<LogonUserData> Init(DeviceSystemData dsd, boolean autoLogin) {
        generation++;
        ArrayList<LogonUserData> list = new ArrayList<>();
        LogonUserData last = bean(LogonUserData.class, (JSONObject) load("logon.json"));
        if (last == null) return list;
        list.add(last);
        if (autoLogin) reconnect(last);
        return list;
    }

    @Implementation protected static LoginRsp Login(String account, String md5) { return bean(LoginRsp.class, logon(account, md5)); }

    /** type 1 = the user logs out, 0 = forced; either way this log-in ends on the server. */
    @Implementation protected static void Logout(int type) { drop(); uid = 0; }

    @Implementation protected static void PostReconnectRequest() {
        LogonUserData last = bean(LogonUserData.class, (JSONObject) load("logon.json"));
        if (last != null && uid != 0) reconnect(last);
    }

    @Implementation protected static void PostStopReconnectRequest() { generation++; event(100003, 1); }

    private static JSONObject logon(String account, String md5) {
        drop();
        JSONObject r = call("/im/login", "account", account, "md5", md5, "os", 2);
        int rc = r == null ? 1 : r.getIntValue("m_rcode");
        if (rc == 0 || rc == -1004) {
            token = r.getString("token");
            uid = r.getIntValue("m_uid");
            save("logon.json", new JSONObject().fluentPut("uid", uid).fluentPut("user_name", account).fluentPut("pass_word_md5", md5)
                    .fluentPut("if_auto_logon", true).fluentPut("m_login_company_user_info_list", r.get("m_login_company_user_info_list")));
            listen(token, generation);
            event(100003, 0);
        }
        return r;
    }

    /** Logs in again in the background; calls that need the log-in wait for it (token()). */
    private static void reconnect(LogonUserData last) {
        CountDownLatch done = reconnecting = new CountDownLatch(1);
        async(() -> {
            try {
                relogin(last.uid, last.user_name, last.pass_word_md5);
            } finally {
                done.countDown();
            }
        });
    }

    private static String token() {
        try {
            reconnecting.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return token;
    }

    private static void relogin(int lastUid, String account, String md5) {
        event(100003, 2);
        JSONObject r = logon(account, md5);
        int rc = r == null ? 1 : r.getIntValue("m_rcode");
        if (r == null) {
            event(100003, 1);
        } else if (rc == 0 || rc == -1004) {
            event(11101, list(LoginCompanyUserInfo.class, r.get("m_login_company_user_info_list")));
        } else { // the password changed or the user is gone: the app logs out with this reason
            UserStatusChangeElement e = new UserStatusChangeElement();
            e.uid = lastUid;
            e.reason = rc;
            event(13, new ArrayList<>(Collections.singletonList(e)));
        }
    }

    /** Ends the current log-in on the server and stops its event thread. */
    private static void drop() {
        generation++;
        String t = token;
        token = null;
        if (t != null) call("/im/logout", "token", t);
    }

    /** Long-polls the server's events for one log-in and hands them to PBCallback. */
    private static void listen(String tok, int g) {
        async(() -> {
            while (g == generation) {
                JSONObject r = call("/im/events", "token", tok);
                if (g != generation) return;
                if (r == null) { event(100003, 1); return; }
                for (Object o : r.getJSONArray("events")) {
                    JSONObject e = (JSONObject) o;
                    int type = e.getIntValue("type");
                    Object data = e.get("data");
                    if (type == 11006) save("org-" + uid + ".json", data);
                    Class<?> c = EVENT_BEANS.get(type);
                    if (c != null) event(type, data instanceof JSONArray ? list(c, data) : bean(c, (JSONObject) data));
                }
                if (r.getBooleanValue("closed")) return;
            }
        });
    }

    private static void event(int type, Object obj) { PBCallback.handleMessage(type, obj); }

    // ---- verify codes, registration, profile ----

    @Implementation protected static int SendVerifyCodeToMobile(String phone, int type) {
        JSONObject r = call("/im/code/send", "phone", phone, "type", type);
        return r == null ? -1 : r.getIntValue("m_rcode");
    }

    @Implementation protected static VerifyCodeRsp CheckVerifyCode(String phone, String code, int type) {
        return bean(VerifyCodeRsp.class, call("/im/code/check", "phone", phone, "code", code, "type", type));
    }

    @Implementation protected static UpdateUserInfoRsp UpdateUserRegisterInfo(int uid, String phone, String code, String name,
                                                                               String md5, String company, boolean register) {
        return bean(UpdateUserInfoRsp.class, call("/im/register", "uid", uid, "phone", phone, "code", code, "name", name,
                "md5", md5, "company", company, "register", register));
    }

    /** Positions: uid, cid, avatar file, name, phone, -, signature, -, -, -, new password md5, department ids. Only the password is served yet. */
    @Implementation protected static UpdateUserInfoRsp UpdateUserInfo(int uid, int cid, String avatarPath, String name, String phone, String a6,
                                                                       String signature, String a8, String a9, String a10, String md5, int[] deptIds) {
        return bean(UpdateUserInfoRsp.class, call("/im/user", "token", token(), "uid", uid, "cid", cid, "md5", md5));
    }

    // ---- organisation and sessions ----

    @Implementation protected static GetOganizationInfoListRsp GetOgnizationInfoListFromNet(int uid, int[] cids) {
        JSONObject r = call("/im/org", "token", token(), "cids", cids);
        if (r == null || r.getIntValue("m_rcode") != 0) return null;
        save("org-" + uid + ".json", r.get("m_oganization_info_node_list"));
        return bean(GetOganizationInfoListRsp.class, r);
    }

    @Implementation protected static GetOganizationInfoListRsp GetOgnizationInfoListFromDB(int uid, int[] cids) {
        Object nodes = load("org-" + uid + ".json");
        GetOganizationInfoListRsp r = new GetOganizationInfoListRsp();
        r.m_rcode = nodes == null ? -1 : 0;
        r.m_oganization_info_node_list = list(NodeBean.class, nodes);
        return r;
    }

    @Implementation protected static void PostGetOgnizationInfoFromNetRequest(int uid, int[] cids) {
        async(() -> {
            GetOganizationInfoListRsp r = GetOgnizationInfoListFromNet(uid, cids);
            if (r != null) event(11006, r.m_oganization_info_node_list);
        });
    }

    @Implementation protected static GetLatestSessionMsgRsp GetLatestSessionMsgFromDB(int uid) {
        GetLatestSessionMsgRsp r = new GetLatestSessionMsgRsp();
        r.m_latest_session_msg_list = list(SessionData.class, load("sessions-" + uid + ".json"));
        return r;
    }

    @Implementation protected static void PostGetLatestSessionsFromNetRequest() {
        async(() -> {
            JSONObject r = call("/im/sessions", "token", token());
            int me = uid;
            if (r == null || r.getIntValue("m_rcode") != 0) return;
            save("sessions-" + me + ".json", r.get("m_latest_session_msg_list"));
            event(11005, list(SessionData.class, r.get("m_latest_session_msg_list")));
        });
    }

    @Implementation protected static SessionData GetSessionInfoFromDB(int uid, int sid, int peer) {
        for (SessionData s : GetLatestSessionMsgFromDB(uid).m_latest_session_msg_list)
            if (sid != 0 ? s.session_id == sid : s.two_man_session_id == peer) return s;
        SessionData s = new SessionData();
        s.session_id = sid;
        s.two_man_session_id = peer;
        s.member_id_list = new ArrayList<>();
        s.message_content = new byte[0];
        return s;
    }

    // ---- not served yet: empty but valid answers (later issues fill them in) ----

    @Implementation protected static String ConvertTimeToStringFromNow(long ms) { return ""; }
    @Implementation protected static PinyinRsp GetPinyinString(String text) { return null; }
    @Implementation protected static String GetUserHeadIconStorePath(int uid) { return null; }
    @Implementation protected static boolean AliyunDownloadImage(int type, int size, int sid, int peer, int ownerUid, String key, int w, int h) { return false; }
    @Implementation protected static String GetImageStorePath(int imageType) { return null; }
    @Implementation protected static String GetAppUpgradePath(int code) { return null; }
    @Implementation protected static int GetUpdatePackageThroughAliyun(int uid, String url, String md5, AliyunOssToken token) { return -1; }
    @Implementation protected static boolean EditSessionDrafts(int uid, int sid, int peer, String text) { return true; }
    @Implementation protected static boolean TestExecuteSql(int uid, String sql) { return false; }
    @Implementation protected static CheckUpgradeRsp CheckUpgrade(int uid, int versionCode, int platform, int clientCid, int companyCid, String versionName, String osVersion) {
        return new CheckUpgradeRsp();
    }
    @Implementation protected static SessionCreateRsp CreateSession(int creatorUid, int[] uids) { return rcode(new SessionCreateRsp(), -1); }
    @Implementation protected static ArrayList<NodeBean> GetUserInfoFromDBByCid(int uid, int[] uids) { return new ArrayList<>(); }
    @Implementation protected static UpdateDeptRsp UpdateDepartmentInfo(int uid, int deptId, int cid, String name, int parentDeptId, int managerUid, int[] add, int[] del, int op) {
        return rcode(new UpdateDeptRsp(), -1);
    }
    @Implementation protected static GetUserStatusRsp GetUserStatusFromNet(int uid, int[] cids, int[] uids, long since) {
        GetUserStatusRsp r = new GetUserStatusRsp();
        r.time_stamp = since;
        r.user_status_list = new ArrayList<>();
        return r;
    }
    @Implementation protected static GetUserShortInfoRsp GetUserShortInfoFromDbAndNet(int uid, int[] uids) {
        GetUserShortInfoRsp r = new GetUserShortInfoRsp();
        r.user_short_info_list = new ArrayList<>();
        return r;
    }
    @Implementation protected static int RemoveSessionHistoryMessage(int uid, int sid, int peer) { return -1; }
    @Implementation protected static GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDB(int uid, int sid, int peer, int refMsgId, int refSeq, int count, int dir) {
        return messages();
    }
    @Implementation protected static GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDBAndNet(int uid, int sid, int peer, int refMsgId, int refSeq, int count, int dir) {
        return messages();
    }
    @Implementation protected static GetSessionInfoRsp GetSessionInfoFromNet(int type, int sid) {
        GetSessionInfoRsp r = new GetSessionInfoRsp();
        r.id_list = new ArrayList<>();
        return r;
    }
    @Implementation protected static SessionMemberChgRsp ChangeSessionMember(int uid, int sid, int op, int[] uids) { return rcode(new SessionMemberChgRsp(), -1); }
    @Implementation protected static SessionNameChgRsp ChangeSessionName(int uid, int sid, String name) { return rcode(new SessionNameChgRsp(), -1); }
    @Implementation protected static InviteFriendRsp Invitefriend(String phone) { return rcode(new InviteFriendRsp(), -1); }
    @Implementation protected static boolean SetActiveSession(int uid, int sid) { return true; }
    @Implementation protected static boolean RemoveActiveSession(int uid, int sid) { return true; }
    @Implementation protected static boolean SetActiveTwoManSession(int uid, int peer) { return true; }
    @Implementation protected static boolean RemoveActiveTwoManSession(int uid, int peer) { return true; }
    @Implementation protected static MsgDataRsp SendMessageToSession(int uid, MessageData m) { return rcode(new MsgDataRsp(), -1); }
    @Implementation protected static MsgDataRsp SendMessageToUid(int uid, MessageData m) { return rcode(new MsgDataRsp(), -1); }
    @Implementation protected static int CancelFileTransfer(int uid, String key) { return 0; }
    @Implementation protected static MsgDataRsp ForwardMessage(int uid, int srcSid, int srcPeer, int srcMsgId, int srcSeq, int dstSid, int dstPeer) {
        return rcode(new MsgDataRsp(), -1);
    }
    @Implementation protected static MsgDataRsp ResendMessage(int uid, int sid, int peer, int msgId, int seq) { return rcode(new MsgDataRsp(), -1); }
    @Implementation protected static int ChangeSessionProperty(int uid, int sid, int peer, String name, String imageUrl, Integer top) { return -1; }
    @Implementation protected static boolean StoreLocalFilePathMappingToDB(int uid, int type, int sid, int msgId, int size, String url, String name, String path) { return false; }
    @Implementation protected static int GetFileThroughAliyun(int fromUid, int sid, int peer, int msgId, int seq, String key, String destPath, long size) { return -1; }
    @Implementation protected static int SendFileThroughAliyun(int uid, int sid, int peer, int msgId, int seq, String key, String localPath) { return -1; }
    @Implementation protected static int WifiPrint(String filename, String ip, String port) { return -1; }
    @Implementation protected static boolean AliyunDownloadFile(int type, int sid, int peer, int fromUid, String name, AliyunOssToken token, String path) { return false; }

    private static GetMsgDataListRsp messages() {
        GetMsgDataListRsp r = new GetMsgDataListRsp();
        r.m_message_data_list = new ArrayList<>();
        return r;
    }

    private static <T> T rcode(T rsp, int rcode) {
        try {
            rsp.getClass().getField("m_rcode").setInt(rsp, rcode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rsp;
    }

    // ---- HTTP, local cache, JSON to beans ----

    /** POSTs the pairs as a JSON object; null when the server cannot be reached or refuses. */
    private static JSONObject call(String path, Object... pairs) {
        String host = config.get("IP_DISTRIBUTOR_SERVICENAME");
        if (host == null) return null;
        if (!host.contains(":")) host += ":" + config.getOrDefault("IP_DISTRIBUTOR_SERVICEPORT", "80");
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toJSONString().getBytes(UTF_8));
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void async(Runnable r) {
        Thread t = new Thread(r, "libgzk");
        t.setDaemon(true);
        t.start();
    }

    private static void save(String name, Object json) {
        if (dataDir == null) return;
        try {
            Files.write(new File(dataDir, "gzk-" + name).toPath(), JSON.toJSONString(json).getBytes(UTF_8));
        } catch (IOException e) {
            // the cache only saves a trip to the server
        }
    }

    private static Object load(String name) {
        File f = dataDir == null ? null : new File(dataDir, "gzk-" + name);
        try {
            return f == null || !f.isFile() ? null : JSON.parse(new String(Files.readAllBytes(f.toPath()), UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** A pb bean whose public fields are filled from the JSON keys of the same name. */
    private static <T> T bean(Class<T> c, JSONObject o) {
        if (o == null) return null;
        try {
            T b = c.getDeclaredConstructor().newInstance();
            for (Field f : c.getFields())
                if (!Modifier.isStatic(f.getModifiers()) && o.get(f.getName()) != null) f.set(b, value(f.getGenericType(), o.get(f.getName())));
            return b;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A list of beans (or Integers) from a JSON array; empty, never null, for a missing one. */
    private static <T> ArrayList<T> list(Class<T> c, Object array) {
        ArrayList<T> l = new ArrayList<>();
        if (array != null) for (Object x : (JSONArray) array) l.add(c.cast(value(c, x)));
        return l;
    }

    private static Object value(Type t, Object v) {
        if (t == int.class || t == Integer.class) return ((Number) v).intValue();
        if (t == long.class || t == Long.class) return ((Number) v).longValue();
        if (t == boolean.class || t == Boolean.class) return v instanceof Boolean ? v : ((Number) v).intValue() != 0;
        if (t == String.class) return v.toString();
        if (t == byte[].class) return v.toString().getBytes(UTF_8);
        if (t == int[].class) {
            JSONArray a = (JSONArray) v;
            int[] r = new int[a.size()];
            for (int i = 0; i < r.length; i++) r[i] = a.getIntValue(i);
            return r;
        }
        if (t instanceof ParameterizedType) return list((Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0], v);
        return bean((Class<?>) t, (JSONObject) v);
    }
}
