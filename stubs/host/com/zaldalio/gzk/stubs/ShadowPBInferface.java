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
import com.zaldalio.gzk.pb.bean.FileFinishTransferNofitication;
import com.zaldalio.gzk.pb.bean.FileTransferStatusNotification;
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
import com.zaldalio.gzk.pb.bean.MessageContent;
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
import com.zaldalio.gzk.util.FileUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
    private static volatile File dataDir, logFile;
    private static volatile boolean logging;
    private static final Object DB_LOCK = new Object();
    private static volatile String token; // the server's name for the current log-in
    private static volatile int uid;
    private static volatile int generation; // bumped when a log-in ends or the app starts again; ends the old event thread
    private static volatile CountDownLatch reconnecting = new CountDownLatch(0);
    private static final int CHUNK = 64 * 1024;
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "libgzk-serial"); t.setDaemon(true); return t; });
    private static final AtomicInteger localSeq = new AtomicInteger();
    private static volatile int lastMsgId; // the newest server message id seen: the anchor of a send that names none
    private static final Map<String, JSONObject> pending = new ConcurrentHashMap<>(); // "id/seq" of a failed send -> {path, body, local}
    private static final Set<String> running = ConcurrentHashMap.newKeySet(), cancelled = ConcurrentHashMap.newKeySet();

    /**
     * Robolectric runs this empty body in place of PBInferface's own static initializer, so none
     * of that class's static set-up code runs under this shadow, unlike on a device, where it runs
     * when the class is first loaded.
     */
    @Implementation protected static void __staticInitializer__() {}

    @Resetter public static void reset() { generation++; token = null; uid = 0; logging = false; pending.clear(); }

    // ---- set-up, log-in, log-out ----

    @Implementation protected static boolean SetWorkingPath(String rootDir, String dataPath) {
        logFile = new File(rootDir, "log/libgzk.log");
        dataDir = new File(dataPath);
        return dataDir.isDirectory() || dataDir.mkdirs();
    }

    @Implementation protected static boolean SetConfiguration(String name, String value) {
        if (name.equals("ENABLE_LOGGING")) logging = "1".equals(value);
        config.put(name, value);
        return true;
    }

    @Implementation protected static String GetConfiguration(String name) { return config.get(name); }

    @Implementation protected static int SetMessageCallbackFunction(Context context, String callbackClass, String callback, String logClass, String log) { return 0; }

    @Implementation protected static boolean SetDefaultDownloadImageResolution(int width, int height) { return true; }

    /** While on, every server call is logged to <working path>/log/libgzk.log (one log for all levels). */
    @Implementation protected static void SetLogUitilityState(int logLevel, boolean on) { logging = on; }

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
            save("companies-" + uid + ".json", r.get("m_login_company_user_info_list")); // opens the user's database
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
                    if (type == 11005) mergeSessions((JSONArray) data);
                    if (type == 1101) lastMsgId = Math.max(lastMsgId, ((JSONObject) data).getIntValue("msg_id"));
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

    /**
     * Positions: uid (0 = add a user), cid, avatar (a name in FileUtil.getCachePath(6, name), or a path), name, phone, -,
     * signature, -, -, -, new password md5, department ids ({0} = none). The avatar is uploaded under its name, its key.
     */
    @Implementation protected static UpdateUserInfoRsp UpdateUserInfo(int uid, int cid, String avatar, String name, String phone, String a6,
                                                                       String signature, String a8, String a9, String a10, String md5, int[] deptIds) {
        if (avatar != null) {
            File f = new File(avatar).isFile() ? new File(avatar) : new File(FileUtil.getCachePath(6, avatar));
            if (!transfer(false, avatar, f, null)) return rcode(new UpdateUserInfoRsp(), -1);
        }
        return bean(UpdateUserInfoRsp.class, call("/im/user", "token", token(), "uid", uid, "cid", cid, "avatar", avatar, "name", name,
                "phone", phone, "signature", signature, "md5", md5, "depts", deptIds));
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

    /** The session as the server has it now (members after a change), else from the cache. */
    @Implementation protected static SessionData GetSessionInfoFromDB(int uid, int sid, int peer) {
        JSONObject r = call("/im/session", "token", token(), "sid", sid, "peer", peer);
        if (r != null && r.getIntValue("m_rcode") == 0) return bean(SessionData.class, r.getJSONObject("session"));
        for (SessionData s : GetLatestSessionMsgFromDB(uid).m_latest_session_msg_list)
            if (sid != 0 ? s.session_id == sid : s.two_man_session_id == peer) return s;
        SessionData s = new SessionData();
        s.session_id = sid;
        s.two_man_session_id = peer;
        s.member_id_list = new ArrayList<>();
        s.message_content = new byte[0];
        return s;
    }

    /** Keeps the cached session list in step with 11005 (0 add, 1 update, 2 delete, by session_id). */
    private static synchronized void mergeSessions(JSONArray changes) {
        String name = "sessions-" + uid + ".json";
        JSONArray all = load(name) instanceof JSONArray ? (JSONArray) load(name) : new JSONArray();
        for (Object o : changes) {
            JSONObject c = (JSONObject) o;
            all.removeIf(x -> ((JSONObject) x).getIntValue("session_id") == c.getIntValue("session_id"));
            if (c.getIntValue("operation_type") != 2) all.add(c);
        }
        save(name, all);
    }

    @Implementation protected static GetUserStatusRsp GetUserStatusFromNet(int uid, int[] cids, int[] uids, long since) {
        return bean(GetUserStatusRsp.class, call("/im/status", "token", token(), "cids", cids, "uids", uids, "since", since));
    }

    @Implementation protected static GetUserShortInfoRsp GetUserShortInfoFromDbAndNet(int uid, int[] uids) {
        return bean(GetUserShortInfoRsp.class, call("/im/short", "token", token(), "uids", uids));
    }

    /** Positions: log-in uid, deptId|0, cid, name, parentDeptId, managerUid, added uids, removed uids, op 0 create / 1 edit / 2 delete. */
    @Implementation protected static UpdateDeptRsp UpdateDepartmentInfo(int uid, int deptId, int cid, String name, int parentDeptId, int managerUid, int[] add, int[] del, int op) {
        return bean(UpdateDeptRsp.class, call("/im/dept", "token", token(), "dept", deptId, "cid", cid, "name", name, "parent", parentDeptId,
                "manager", managerUid, "add", add, "del", del, "op", op));
    }

    @Implementation protected static InviteFriendRsp Invitefriend(String phone) { return bean(InviteFriendRsp.class, call("/im/invite", "token", token(), "phone", phone)); }

    @Implementation protected static PinyinRsp GetPinyinString(String text) {
        PinyinRsp r = new PinyinRsp();
        r.full_pinyin_search = ImService.pinyin(text);
        StringBuilder h = new StringBuilder();
        for (char c : text.toCharArray()) h.append(ImService.pinyin(String.valueOf(c)).charAt(0));
        r.header_pinyin_search = h.toString();
        return r;
    }

    @Implementation protected static String ConvertTimeToStringFromNow(long ms) { return ImService.fromNow(ms); }

    // ---- sessions ----

    @Implementation protected static SessionCreateRsp CreateSession(int creatorUid, int[] uids) {
        return bean(SessionCreateRsp.class, call("/im/session/create", "token", token(), "uids", uids));
    }

    @Implementation protected static SessionMemberChgRsp ChangeSessionMember(int uid, int sid, int op, int[] uids) {
        return bean(SessionMemberChgRsp.class, call("/im/session/member", "token", token(), "sid", sid, "op", op, "uids", uids));
    }

    @Implementation protected static SessionNameChgRsp ChangeSessionName(int uid, int sid, String name) {
        return bean(SessionNameChgRsp.class, call("/im/session/name", "token", token(), "sid", sid, "name", name));
    }

    @Implementation protected static int ChangeSessionProperty(int uid, int sid, int peer, String name, String imageUrl, Integer top) {
        return rc(call("/im/session/prop", "token", token(), "sid", sid, "peer", peer, "name", name, "image", imageUrl, "top", top));
    }

    @Implementation protected static int RemoveSessionHistoryMessage(int uid, int sid, int peer) {
        return rc(call("/im/session/clear", "token", token(), "sid", sid, "peer", peer));
    }

    @Implementation protected static boolean EditSessionDrafts(int uid, int sid, int peer, String text) {
        serial.execute(() -> call("/im/session/draft", "token", token(), "sid", sid, "peer", peer, "text", text));
        return true;
    }

    @Implementation protected static boolean SetActiveSession(int uid, int sid) { return active(sid, 0, true); }
    @Implementation protected static boolean RemoveActiveSession(int uid, int sid) { return active(sid, 0, false); }
    @Implementation protected static boolean SetActiveTwoManSession(int uid, int peer) { return active(0, peer, true); }
    @Implementation protected static boolean RemoveActiveTwoManSession(int uid, int peer) { return active(0, peer, false); }

    /** Marks the chat on screen, in call order, so that its messages arrive as 1101 and do not count as unread. */
    private static boolean active(int sid, int peer, boolean on) {
        serial.execute(() -> call("/im/active", "token", token(), "sid", sid, "peer", peer, "on", on));
        return true;
    }

    /** Newest first: the latest page, or the page older than the reference message. */
    @Implementation protected static GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDB(int uid, int sid, int peer, int refMsgId, int refSeq, int count, int dir) {
        GetMsgDataListRsp r = bean(GetMsgDataListRsp.class, call("/im/msgs", "token", token(), "sid", sid, "peer", peer, "ref", refMsgId, "seq", refSeq, "count", count));
        if (r == null) {
            r = new GetMsgDataListRsp();
            r.m_rcode = -1;
        }
        if (r.m_message_data_list == null) r.m_message_data_list = new ArrayList<>();
        for (MessageData m : r.m_message_data_list) lastMsgId = Math.max(lastMsgId, m.msg_id);
        return r;
    }

    @Implementation protected static GetMsgDataListRsp GetMsgDataListByRefMsgIdFromDBAndNet(int uid, int sid, int peer, int refMsgId, int refSeq, int count, int dir) {
        return GetMsgDataListByRefMsgIdFromDB(uid, sid, peer, refMsgId, refSeq, count, dir);
    }

    // ---- messages: provisional ids at once, then 1101 status 3 (pre_* = provisional) or 2 ----

    @Implementation protected static MsgDataRsp SendMessageToSession(int uid, MessageData m) { return send(m); }

    @Implementation protected static MsgDataRsp SendMessageToUid(int uid, MessageData m) { return send(m); }

    private static MsgDataRsp send(MessageData m) {
        JSONObject local = json(m);
        JSONObject body = new JSONObject().fluentPut("sid", m.session_id).fluentPut("peer", m.two_man_session_id)
                .fluentPut("msg_type", m.msg_type).fluentPut("msg_content_list", local.get("msg_content_list"));
        return provisional(m.msg_id, "/im/send", body, local);
    }

    @Implementation protected static MsgDataRsp ResendMessage(int uid, int sid, int peer, int msgId, int seq) {
        JSONObject p = pending.remove(msgId + "/" + seq);
        if (p == null) return rcode(new MsgDataRsp(), -1);
        MsgDataRsp r = rcode(new MsgDataRsp(), 0);
        r.msg_id = msgId;
        r.msg_unsent_seq = seq;
        async(() -> deliver(p.getString("path"), p.getJSONObject("body"), p.getJSONObject("local"), msgId, seq));
        return r;
    }

    @Implementation protected static MsgDataRsp ForwardMessage(int uid, int srcSid, int srcPeer, int srcMsgId, int srcSeq, int dstSid, int dstPeer) {
        JSONObject local = new JSONObject().fluentPut("session_id", dstSid).fluentPut("two_man_session_id", dstPeer)
                .fluentPut("session_type", dstSid == 0 ? 1 : 2).fluentPut("msg_from_uid", uid).fluentPut("m_time_stamp", System.currentTimeMillis());
        return provisional(lastMsgId, "/im/forward", new JSONObject().fluentPut("src_sid", srcSid).fluentPut("src_peer", srcPeer)
                .fluentPut("src_msg", srcMsgId).fluentPut("dst_sid", dstSid).fluentPut("dst_peer", dstPeer), local);
    }

    /** Ids after the anchor message, unique on this client; the server's answer follows as event 1101. */
    private static MsgDataRsp provisional(int anchor, String path, JSONObject body, JSONObject local) {
        MsgDataRsp r = rcode(new MsgDataRsp(), 0);
        r.msg_id = anchor;
        r.msg_unsent_seq = localSeq.incrementAndGet();
        async(() -> deliver(path, body, local, r.msg_id, r.msg_unsent_seq));
        return r;
    }

    /** Uploads a voice or image message's file, sends, and reports 1101 status 3 or 2 (kept for ResendMessage). */
    private static void deliver(String path, JSONObject body, JSONObject local, int id, int seq) {
        JSONObject c = local.getJSONArray("msg_content_list") == null || local.getJSONArray("msg_content_list").isEmpty()
                ? null : local.getJSONArray("msg_content_list").getJSONObject(0);
        boolean ok = true;
        if (c != null && (local.getIntValue("msg_type") == 2 || local.getIntValue("msg_type") == 4)) {
            String name = c.getString("message_content"), file = c.getString("original_file_full_path");
            if (file == null) file = local.getIntValue("msg_type") == 2 ? FileUtil.getAudioRecordDir() + "/" + name : FileUtil.getCachePath(4, name);
            ok = transfer(false, name, new File(file), null);
        }
        JSONObject r = ok ? call(path, body.fluentPut("token", token())) : null;
        JSONObject m;
        if (r != null && r.getIntValue("m_rcode") == 0) {
            m = r.getJSONObject("msg").fluentPut("sending_status", 3);
            lastMsgId = Math.max(lastMsgId, m.getIntValue("msg_id"));
        } else {
            pending.put(id + "/" + seq, new JSONObject().fluentPut("path", path).fluentPut("body", body).fluentPut("local", local));
            m = copy(local).fluentPut("msg_id", id).fluentPut("msg_unsent_seq", seq).fluentPut("sending_status", 2)
                    .fluentPut("error_str", r != null && r.getString("error_str") != null ? r.getString("error_str") : "发送失败");
        }
        event(1101, bean(MessageData.class, m.fluentPut("pre_msg_id", id).fluentPut("pre_msg_unsent_seq", seq)));
    }

    private static JSONObject json(MessageData m) {
        JSONArray cs = new JSONArray();
        if (m.msg_content_list != null) for (MessageContent c : m.msg_content_list)
            cs.add(new JSONObject().fluentPut("type", c.type).fluentPut("message_content", c.message_content == null ? "" : new String(c.message_content, UTF_8))
                    .fluentPut("original_file_name", c.original_file_name).fluentPut("original_file_full_path", c.original_file_full_path)
                    .fluentPut("voice_length", c.voice_length).fluentPut("file_size", c.file_size));
        return new JSONObject().fluentPut("session_id", m.session_id).fluentPut("two_man_session_id", m.two_man_session_id)
                .fluentPut("session_type", m.session_type).fluentPut("msg_type", m.msg_type).fluentPut("msg_from_uid", m.msg_from_uid)
                .fluentPut("m_time_stamp", m.m_time_stamp).fluentPut("progress", "").fluentPut("msg_content_list", cs);
    }

    private static JSONObject copy(JSONObject o) { return JSON.parseObject(o.toJSONString()); }

    // ---- files through the server's blob store, with 50000 progress and 50005 at the end ----

    /** A new file (ids 0/0) first gets its bubble (1101 status 1); then 1101 status 4, the upload, and the message. 0 = accepted. */
    @Implementation protected static int SendFileThroughAliyun(int uid, int sid, int peer, int msgId, int seq, String key, String localPath) {
        File f = localPath == null ? null : new File(localPath);
        if (f == null || !f.isFile() || key == null) return -1;
        boolean fresh = msgId == 0 && seq == 0;
        int id = fresh ? lastMsgId : msgId, s = fresh ? localSeq.incrementAndGet() : seq;
        JSONArray cs = new JSONArray().fluentAdd(new JSONObject().fluentPut("type", 5).fluentPut("message_content", key)
                .fluentPut("original_file_name", f.getName()).fluentPut("original_file_full_path", localPath).fluentPut("file_size", f.length()));
        JSONObject local = new JSONObject().fluentPut("msg_id", id).fluentPut("msg_unsent_seq", s).fluentPut("session_id", sid)
                .fluentPut("two_man_session_id", peer).fluentPut("session_type", sid == 0 ? 1 : 2).fluentPut("msg_type", 5).fluentPut("msg_from_uid", uid)
                .fluentPut("m_time_stamp", System.currentTimeMillis()).fluentPut("progress", "").fluentPut("msg_content_list", cs);
        async(() -> {
            if (fresh) event(1101, bean(MessageData.class, copy(local).fluentPut("sending_status", 1)));
            event(1101, bean(MessageData.class, copy(local).fluentPut("sending_status", 4)));
            if (transfer(false, key, f, local)) deliver("/im/send", new JSONObject().fluentPut("sid", sid).fluentPut("peer", peer)
                    .fluentPut("msg_type", 5).fluentPut("msg_content_list", cs), local, id, s);
            else event(1101, bean(MessageData.class, copy(local).fluentPut("sending_status", 2).fluentPut("pre_msg_id", id)
                    .fluentPut("pre_msg_unsent_seq", s).fluentPut("error_str", "文件上传失败")));
        });
        return 0;
    }

    /** Downloads into destPath (resuming a part already there); progress only through 50000/50005. */
    @Implementation protected static int GetFileThroughAliyun(int fromUid, int sid, int peer, int msgId, int seq, String key, String destPath, long size) {
        if (key == null || destPath == null) return -1;
        JSONObject ids = new JSONObject().fluentPut("msg_id", msgId).fluentPut("msg_unsent_seq", seq).fluentPut("session_id", sid).fluentPut("two_man_session_id", peer);
        async(() -> transfer(true, key, new File(destPath), ids));
        return 0;
    }

    /** 0 = a running transfer of the key is stopped (it ends with 50005 m_rcode -108), -108 = none was running. */
    @Implementation protected static int CancelFileTransfer(int uid, String key) {
        if (!running.contains(key)) return -108;
        cancelled.add(key);
        return 0;
    }

    /** The image into FileUtil's small (size 0) or HD (1) cache path, where the caller decodes it. */
    @Implementation protected static boolean AliyunDownloadImage(int type, int size, int sid, int peer, int ownerUid, String key, int w, int h) {
        return key != null && transfer(true, key, new File(size == 0 ? FileUtil.getSmallCachePath(type, key) : FileUtil.getHdCachePath(type, key)), null);
    }

    /** A voice file into FileUtil.getAudioRecordDir() under its own name. */
    @Implementation protected static boolean AliyunDownloadFile(int type, int sid, int peer, int fromUid, String name, AliyunOssToken token, String path) {
        return name != null && transfer(true, name, new File(path != null ? path : FileUtil.getAudioRecordDir() + "/" + name), null);
    }

    @Implementation protected static CheckUpgradeRsp CheckUpgrade(int uid, int versionCode, int platform, int clientCid, int companyCid, String versionName, String osVersion) {
        return bean(CheckUpgradeRsp.class, call("/im/upgrade", "versionCode", versionCode));
    }

    /** Downloads the package to root/app_upgrade/<last segment of url>; 50000/50005 carry file_url = url. */
    @Implementation protected static int GetUpdatePackageThroughAliyun(int uid, String url, String md5, AliyunOssToken token) {
        if (url == null) return -1;
        File dest = new File(FileUtil.mkdirs(FileUtil.getRootCacheDir() + "/app_upgrade"), url.substring(url.lastIndexOf('/') + 1));
        async(() -> transfer(true, url, dest, new JSONObject()));
        return 0;
    }

    /**
     * Moves a file to (down = false) or from the blob store in chunks. With ids (msg_id, msg_unsent_seq,
     * session_id, two_man_session_id) it sends 50000 after each chunk and 50005 at the end (-108 cancelled, -1 failed).
     */
    private static boolean transfer(boolean down, String key, File file, JSONObject ids) {
        synchronized (file.getAbsolutePath().intern()) { // one transfer a file at a time: an avatar is asked for by several views
            return transferNow(down, key, file, ids);
        }
    }

    private static boolean transferNow(boolean down, String key, File file, JSONObject ids) {
        running.add(key);
        cancelled.remove(key);
        int rc = -1;
        long done = 0, size = down ? 0 : file.length();
        try {
            if (down && file.getParentFile() != null) file.getParentFile().mkdirs();
            if (down) done = file.isFile() ? file.length() : 0;
            do {
                if (cancelled.remove(key)) { rc = -108; break; }
                JSONObject r;
                if (down) {
                    r = call("/im/blob/get", "key", key, "offset", done, "length", CHUNK);
                    if (r == null || r.getIntValue("m_rcode") != 0) break;
                    size = r.getLongValue("size");
                    if (done > size) { done = 0; Files.write(file.toPath(), new byte[0]); continue; }
                    byte[] b = Base64.getDecoder().decode(r.getString("data"));
                    Files.write(file.toPath(), b, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    done += b.length;
                } else {
                    byte[] b = new byte[(int) Math.min(CHUNK, size - done)];
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        in.seek(done);
                        in.readFully(b);
                    }
                    r = call("/im/blob/put", "key", key, "offset", done, "data", Base64.getEncoder().encodeToString(b));
                    if (r == null || r.getIntValue("m_rcode") != 0) break;
                    done += b.length;
                }
                if (ids != null) event(50000, bean(FileTransferStatusNotification.class, copy(ids).fluentPut("twoman_session_id", ids.get("two_man_session_id"))
                        .fluentPut("file_url", key).fluentPut("if_download", down ? 1 : 0).fluentPut("file_size", size).fluentPut("successsful_transfer_bytes", done)));
                if (done >= size) rc = 0;
            } while (rc != 0);
        } catch (IOException e) {
            rc = -1;
        } finally {
            running.remove(key);
        }
        if (ids != null) event(50005, bean(FileFinishTransferNofitication.class, copy(ids).fluentPut("twoman_session_id", ids.get("two_man_session_id"))
                .fluentPut("m_rcode", rc).fluentPut("file_url", key).fluentPut("file_full_path", file.getPath()).fluentPut("if_download", down ? 1 : 0)));
        return rc == 0;
    }

    // ---- never called: empty answers ----

    @Implementation protected static String GetUserHeadIconStorePath(int uid) { return null; }
    @Implementation protected static String GetImageStorePath(int imageType) { return null; }
    @Implementation protected static String GetAppUpgradePath(int code) { return null; }
    @Implementation protected static boolean TestExecuteSql(int uid, String sql) { return false; }
    @Implementation protected static ArrayList<NodeBean> GetUserInfoFromDBByCid(int uid, int[] uids) { return new ArrayList<>(); }
    @Implementation protected static GetSessionInfoRsp GetSessionInfoFromNet(int type, int sid) {
        GetSessionInfoRsp r = new GetSessionInfoRsp();
        r.id_list = new ArrayList<>();
        return r;
    }
    @Implementation protected static boolean StoreLocalFilePathMappingToDB(int uid, int type, int sid, int msgId, int size, String url, String name, String path) { return false; }
    @Implementation protected static int WifiPrint(String filename, String ip, String port) { return -1; }

    private static int rc(JSONObject r) { return r == null ? -1 : r.getIntValue("m_rcode"); }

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
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return call(path, body);
    }

    private static JSONObject call(String path, JSONObject body) {
        String host = config.get("IP_DISTRIBUTOR_SERVICENAME");
        if (logging && logFile != null) log(path);
        if (host == null) return null;
        if (!host.contains(":")) host += ":" + config.getOrDefault("IP_DISTRIBUTOR_SERVICEPORT", "80");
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

    private static synchronized void log(String path) {
        try {
            logFile.getParentFile().mkdirs();
            Files.write(logFile.toPath(), (new java.util.Date() + " " + path + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // a lost log line
        }
    }

    private static void async(Runnable r) {
        Thread t = new Thread(r, "libgzk");
        t.setDaemon(true);
        t.start();
    }

    /** The library's databases under the data path: the last logon in gzk_common.db, a user's org and sessions in <uid>.db. */
    private static File db(String name) {
        int dash = name.lastIndexOf('-');
        return new File(dataDir, dash < 0 ? "gzk_common.db" : name.substring(dash + 1, name.lastIndexOf('.')) + ".db");
    }

    /** Each database is one JSON object; the name is its key there. */
    private static void save(String name, Object json) {
        if (dataDir == null) return;
        synchronized (DB_LOCK) {
            File f = db(name);
            try {
                JSONObject all = f.isFile() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), UTF_8)) : new JSONObject();
                Files.write(f.toPath(), JSON.toJSONString(all.fluentPut(name, json)).getBytes(UTF_8));
            } catch (IOException e) {
                // the cache only saves a trip to the server
            }
        }
    }

    private static Object load(String name) {
        if (dataDir == null) return null;
        synchronized (DB_LOCK) {
            File f = db(name);
            try {
                return f.isFile() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), UTF_8)).get(name) : null;
            } catch (IOException e) {
                return null;
            }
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
