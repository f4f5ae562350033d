// Stand-in for the IM server's contacts, sessions, messages, blob store (cloud storage) and upgrade check; part of StandInServer.
package com.zaldalio.gzk.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Calls under /im/ that StandInServer hands on (a token names the log-in). Another user's client is
 * just another log-in: POST /im/login {account, md5, os (0 = PC)} gives a token, and POST /im/send
 * {token, sid | peer, msg_type, msg_content_list:[{type, message_content}]} sends as that user.
 * Messages, per-user session state and blobs live in memory.
 */
class ImService {
    private final StandInServer s;
    private final File dataDir;
    private JSONObject upgrade;
    private final Map<Integer, List<JSONObject>> msgs = new HashMap<>();
    private final Map<String, JSONObject> states = new HashMap<>(); // "uid/sid" -> {unread, top, draft, cleared, hidden}
    private final Map<String, Integer> active = new HashMap<>(); // token -> sid on screen
    private final Map<String, ByteArrayOutputStream> blobs = new HashMap<>();
    private final Map<Integer, long[]> statuses = new HashMap<>(); // uid -> {status, os, seq}
    private int nextSid, nextMsgId = 1, statusSeq;

    ImService(StandInServer s, File dataDir, JSONObject upgrade) {
        this.s = s;
        this.dataDir = dataDir;
        this.upgrade = upgrade;
        for (Object o : s.sessions) nextSid = Math.max(nextSid, ((JSONObject) o).getIntValue("session_id") + 1);
    }

    Object route(String path, JSONObject q, int uid, String token) {
        if (path.startsWith("/im/blob/")) return blob(path, q);
        if (path.equals("/im/upgrade")) return upgrade(q.getIntValue("versionCode"));
        if (path.equals("/im/upgrade/set")) return StandInServer.rcode(0).fluentPut("upgrade", upgrade = q);
        if (path.equals("/im/invite")) return invite(uid, q.getString("phone"));
        if (uid == 0) return path.startsWith("/im/") ? StandInServer.rcode(-1) : null;
        JSONObject sess = q.containsKey("sid") || q.containsKey("peer") ? session(uid, q.getIntValue("sid"), q.getIntValue("peer")) : null;
        switch (path) {
            case "/im/user": return updateUser(uid, q, token);
            case "/im/dept": return dept(uid, q);
            case "/im/status": return status(uid, q.getJSONArray("cids"), q.getJSONArray("uids"), q.getLongValue("since"));
            case "/im/short": return shortInfo(q.getJSONArray("uids"));
            case "/im/sessions": {
                JSONArray a = new JSONArray();
                for (Object o : s.sessions) if (visible((JSONObject) o, uid)) a.add(view((JSONObject) o, uid, 0));
                return StandInServer.rcode(0).fluentPut("m_latest_session_msg_list", a);
            }
            case "/im/session": return sess == null ? StandInServer.rcode(-1) : StandInServer.rcode(0).fluentPut("session", view(sess, uid, 1));
            case "/im/session/create": {
                JSONArray ids = new JSONArray().fluentAdd(uid);
                for (Object o : q.getJSONArray("uids")) if (!ids.contains(o)) ids.add(o);
                JSONObject n = new JSONObject().fluentPut("session_id", nextSid++).fluentPut("session_type", 2).fluentPut("session_name", "")
                        .fluentPut("creator_uid", uid).fluentPut("member_id_list", ids).fluentPut("session_ordering_time_stamp", System.currentTimeMillis());
                s.sessions.add(n);
                post(n, uid, 10, tip(name(uid) + "创建了群聊"), null);
                return StandInServer.rcode(0).fluentPut("session_id", n.get("session_id"));
            }
            case "/im/session/member": {
                if (sess == null || sess.getIntValue("session_type") != 2) return StandInServer.rcode(-1);
                JSONArray ids = sess.getJSONArray("member_id_list"), change = q.getJSONArray("uids");
                List<Integer> gone = new ArrayList<>();
                for (Object o : change) {
                    if (q.getIntValue("op") == 1 && !ids.contains(o)) ids.add(o);
                    else if (q.getIntValue("op") == 2 && ids.remove(o)) gone.add(((Number) o).intValue());
                }
                String names = names(change);
                String text = q.getIntValue("op") == 1 ? name(uid) + "邀请" + names + "加入了群聊"
                        : gone.size() == 1 && gone.get(0) == uid ? names + "退出了群聊" : name(uid) + "将" + names + "移出了群聊";
                post(sess, uid, q.getIntValue("op") == 1 ? 11 : 12, tip(text), gone);
                return StandInServer.rcode(0).fluentPut("session_id", sess.get("session_id"));
            }
            case "/im/session/name": return rename(sess, uid, q.getString("name"));
            case "/im/session/prop": {
                if (sess == null) return StandInServer.rcode(-1);
                if (q.get("top") != null) state(uid, sess).put("top", q.getIntValue("top"));
                if (q.getString("name") != null) return rename(sess, uid, q.getString("name"));
                tell(uid, sess, 1);
                return StandInServer.rcode(0);
            }
            case "/im/session/clear": {
                if (sess == null) return StandInServer.rcode(-1);
                List<JSONObject> l = msgs(sess);
                state(uid, sess).fluentPut("cleared", l.isEmpty() ? 0 : l.get(l.size() - 1).getIntValue("msg_id")).fluentPut("hidden", true).put("unread", 0);
                tell(uid, sess, 2);
                return StandInServer.rcode(0);
            }
            case "/im/session/draft":
                if (sess == null) return StandInServer.rcode(-1);
                state(uid, sess).put("draft", q.getString("text"));
                tell(uid, sess, 1);
                return StandInServer.rcode(0);
            case "/im/active":
                if (sess == null) return StandInServer.rcode(-1);
                if (q.getBooleanValue("on")) {
                    active.put(token, sess.getIntValue("session_id"));
                    state(uid, sess).put("unread", 0);
                    if (visible(sess, uid)) tell(uid, sess, 1);
                } else {
                    active.remove(token, sess.getIntValue("session_id"));
                }
                return StandInServer.rcode(0);
            case "/im/msgs": {
                JSONArray a = new JSONArray();
                if (sess == null) return StandInServer.rcode(0).fluentPut("m_message_data_list", a);
                int ref = q.getIntValue("ref"), cleared = state(uid, sess).getIntValue("cleared"), count = Math.max(1, q.getIntValue("count"));
                List<JSONObject> l = msgs(sess);
                for (int i = l.size() - 1; i >= 0 && a.size() < count; i--) {
                    int id = l.get(i).getIntValue("msg_id");
                    if (id <= cleared) break;
                    if (ref == 0 || id < ref || (id == ref && q.getIntValue("seq") > 0)) a.add(message(l.get(i), sess, uid));
                }
                return StandInServer.rcode(0).fluentPut("m_message_data_list", a);
            }
            case "/im/send": {
                if (sess == null || !sess.getJSONArray("member_id_list").contains(uid) || sess.getIntValue("session_type") > 2)
                    return StandInServer.rcode(-1).fluentPut("error_str", "不在该会话中");
                JSONArray cs = new JSONArray();
                for (Object o : q.getJSONArray("msg_content_list")) cs.add(o);
                return StandInServer.rcode(0).fluentPut("msg", message(post(sess, uid, q.getIntValue("msg_type"), cs, null), sess, uid));
            }
            case "/im/forward": {
                JSONObject src = session(uid, q.getIntValue("src_sid"), q.getIntValue("src_peer")), m = null;
                if (src != null) for (JSONObject x : msgs(src)) if (x.getIntValue("msg_id") == q.getIntValue("src_msg")) m = x;
                JSONObject dst = session(uid, q.getIntValue("dst_sid"), q.getIntValue("dst_peer"));
                if (m == null || dst == null || !dst.getJSONArray("member_id_list").contains(uid)) return StandInServer.rcode(-1).fluentPut("error_str", "转发失败");
                JSONArray cs = new JSONArray();
                for (Object o : m.getJSONArray("contents")) {
                    JSONObject c = StandInServer.copy((JSONObject) o);
                    if (m.getIntValue("from") != uid) c.remove("original_file_full_path");
                    cs.add(c);
                }
                return StandInServer.rcode(0).fluentPut("msg", message(post(dst, uid, m.getIntValue("msg_type"), cs, null), dst, uid));
            }
            default: return null;
        }
    }

    // ---- sessions and messages ----

    /** A session by id, or the two-person session with peer (made on first use). */
    private JSONObject session(int uid, int sid, int peer) {
        for (Object o : s.sessions) {
            JSONObject x = (JSONObject) o;
            JSONArray ids = x.getJSONArray("member_id_list");
            if (sid != 0 ? x.getIntValue("session_id") == sid
                    : x.getIntValue("session_type") == 1 && ids.contains(uid) && ids.contains(peer)) return x;
        }
        if (sid != 0 || peer == 0 || StandInServer.find(s.users, "uid", peer) == null) return null;
        JSONObject n = new JSONObject().fluentPut("session_id", nextSid++).fluentPut("session_type", 1).fluentPut("creator_uid", uid)
                .fluentPut("member_id_list", new JSONArray().fluentAdd(uid).fluentAdd(peer)).fluentPut("session_ordering_time_stamp", System.currentTimeMillis());
        s.sessions.add(n);
        return n;
    }

    private List<JSONObject> msgs(JSONObject sess) { return msgs.computeIfAbsent(sess.getIntValue("session_id"), k -> new ArrayList<>()); }

    private JSONObject state(int uid, JSONObject sess) {
        return states.computeIfAbsent(uid + "/" + sess.getIntValue("session_id"), k -> new JSONObject());
    }

    private boolean visible(JSONObject sess, int uid) {
        return sess.getJSONArray("member_id_list").contains(uid) && !state(uid, sess).getBooleanValue("hidden")
                && (sess.getIntValue("session_type") != 1 || !msgs(sess).isEmpty());
    }

    private static int peer(JSONObject sess, int uid) {
        JSONArray ids = sess.getJSONArray("member_id_list");
        return ids.getIntValue(0) == uid && ids.size() > 1 ? ids.getIntValue(1) : ids.getIntValue(0);
    }

    /** Stores a message and tells every member: the message itself where the chat is on screen, the session row always. */
    private JSONObject post(JSONObject sess, int from, int type, JSONArray contents, Collection<Integer> removed) {
        long now = System.currentTimeMillis();
        JSONObject m = new JSONObject().fluentPut("msg_id", nextMsgId++).fluentPut("from", from).fluentPut("msg_type", type)
                .fluentPut("ts", now).fluentPut("contents", contents);
        msgs(sess).add(m);
        sess.put("session_ordering_time_stamp", now);
        Set<Integer> to = new LinkedHashSet<>(sess.getJSONArray("member_id_list").toJavaList(Integer.class));
        if (removed != null) to.addAll(removed);
        for (int uid : to) {
            JSONObject st = state(uid, sess);
            st.put("hidden", false);
            boolean shown = false;
            if (uid != from || type >= 10) for (Map.Entry<String, StandInServer.Client> e : s.clients.entrySet()) {
                if (e.getValue().uid != uid || e.getValue().closed || !Integer.valueOf(sess.getIntValue("session_id")).equals(active.get(e.getKey()))) continue;
                s.push(e.getValue(), 1101, message(m, sess, uid).fluentPut("sending_status", 0));
                shown = true;
            }
            if (uid != from && type < 10 && !shown) st.put("unread", st.getIntValue("unread") + 1);
            tell(uid, sess, removed != null && removed.contains(uid) ? 2 : 1);
        }
        return m;
    }

    private JSONObject rename(JSONObject sess, int uid, String name) {
        if (sess == null || sess.getIntValue("session_type") != 2) return StandInServer.rcode(-1);
        sess.put("session_name", name);
        post(sess, uid, 13, tip(name(uid) + "修改群名为“" + name + "”"), null);
        return StandInServer.rcode(0);
    }

    private static JSONArray tip(String text) {
        return new JSONArray().fluentAdd(new JSONObject().fluentPut("type", 1).fluentPut("message_content", text));
    }

    /** Event 11005 with the session as uid sees it, to each of uid's log-ins. */
    private void tell(int uid, JSONObject sess, int op) { toUser(uid, 11005, new JSONArray().fluentAdd(view(sess, uid, op))); }

    private void toUser(int uid, int type, Object data) {
        for (StandInServer.Client c : s.clients.values()) if (c.uid == uid && !c.closed) s.push(c, type, data);
    }

    /** MessageData as the viewer sees it; only the sender sees his own local file path. */
    private JSONObject message(JSONObject m, JSONObject sess, int viewer) {
        boolean two = sess.getIntValue("session_type") == 1;
        int from = m.getIntValue("from");
        JSONArray cs = new JSONArray();
        for (Object o : m.getJSONArray("contents")) {
            JSONObject c = StandInServer.copy((JSONObject) o);
            if (viewer != from) c.remove("original_file_full_path");
            cs.add(c);
        }
        return new JSONObject().fluentPut("msg_id", m.get("msg_id")).fluentPut("msg_unsent_seq", 0)
                .fluentPut("session_id", two ? 0 : sess.get("session_id")).fluentPut("two_man_session_id", two ? peer(sess, viewer) : 0)
                .fluentPut("session_type", sess.get("session_type")).fluentPut("msg_type", m.get("msg_type")).fluentPut("msg_from_uid", from)
                .fluentPut("m_time_stamp", m.get("ts")).fluentPut("msg_time", fromNow(m.getLongValue("ts")))
                .fluentPut("sending_status", viewer == from ? 3 : 0).fluentPut("progress", "").fluentPut("msg_content_list", cs);
    }

    /** SessionData as uid sees it. */
    private JSONObject view(JSONObject sess, int uid, int op) {
        JSONObject st = state(uid, sess);
        int type = sess.getIntValue("session_type");
        JSONArray ids = sess.getJSONArray("member_id_list");
        String name = type == 1 ? name(peer(sess, uid)) : sess.getString("session_name");
        boolean byDefault = type == 2 && (name == null || name.isEmpty());
        if (byDefault) name = names(ids);
        JSONObject last = null;
        for (JSONObject m : msgs(sess)) if (m.getIntValue("msg_id") > st.getIntValue("cleared")) last = m;
        long ts = last != null ? last.getLongValue("ts") : sess.getLongValue("session_ordering_time_stamp");
        return new JSONObject().fluentPut("session_id", sess.get("session_id")).fluentPut("session_type", type)
                .fluentPut("two_man_session_id", type == 1 ? peer(sess, uid) : 0).fluentPut("member_id_list", new JSONArray(new ArrayList<>(ids)))
                .fluentPut("session_name", name).fluentPut("if_use_default_session_name", byDefault).fluentPut("creator_uid", sess.get("creator_uid"))
                .fluentPut("session_image_url", sess.get("session_image_url")).fluentPut("latest_message_id", last == null ? 0 : last.get("msg_id"))
                .fluentPut("message_time_stamp", ts).fluentPut("message_type", last == null ? 0 : last.get("msg_type"))
                .fluentPut("message_content", last == null ? "" : preview(last)).fluentPut("latest_msg_sender_uid", last == null ? 0 : last.get("from"))
                .fluentPut("unreaded_messsage_cnt", st.getIntValue("unread")).fluentPut("if_stay_on_top", st.getIntValue("top"))
                .fluentPut("draft_content_text", st.getString("draft")).fluentPut("session_update_time", fromNow(ts))
                .fluentPut("session_ordering_time_stamp", ts).fluentPut("search_string", name + "|" + pinyin(name)).fluentPut("operation_type", op);
    }

    private static String preview(JSONObject m) {
        JSONObject c = m.getJSONArray("contents").isEmpty() ? new JSONObject() : m.getJSONArray("contents").getJSONObject(0);
        switch (m.getIntValue("msg_type")) {
            case 2: return "[语音]";
            case 4: return "[图片]";
            case 5: return "[文件]" + c.getString("original_file_name");
            default: return String.valueOf(c.getString("message_content"));
        }
    }

    private String name(int uid) {
        JSONObject u = StandInServer.find(s.users, "uid", uid);
        return u == null ? "好友" : u.getString("name");
    }

    private String names(JSONArray uids) {
        StringBuilder b = new StringBuilder();
        for (Object o : uids) b.append(b.length() == 0 ? "" : "、").append(name(((Number) o).intValue()));
        return b.toString();
    }

    // ---- contacts ----

    /** UpdateUserInfo: uid 0 adds a user to cid with an initial password (sent to the SMS outbox); else avatar, signature, password, departments. */
    private JSONObject updateUser(int caller, JSONObject q, String token) {
        int uid = q.getIntValue("uid"), cid = q.getIntValue("cid");
        JSONObject me = s.member(caller, cid);
        boolean admin = me != null && me.getBooleanValue("admin");
        if (uid == 0) {
            String phone = q.getString("phone");
            if (!admin || phone == null || phone.isEmpty()) return StandInServer.rcode(-1).fluentPut("error_message", "无权添加");
            JSONObject u = s.user(phone);
            if (u != null && s.member(u.getIntValue("uid"), cid) != null) return StandInServer.rcode(-1014).fluentPut("error_message", "已是公司成员");
            if (u == null) {
                String pwd = String.format("%06d", s.random.nextInt(1000000));
                u = new JSONObject().fluentPut("uid", s.nextUid++).fluentPut("account", phone).fluentPut("mobile", phone).fluentPut("md5", md5(pwd.getBytes(UTF_8)))
                        .fluentPut("must_change", true).fluentPut("name", q.getString("name")).fluentPut("phone", "").fluentPut("email", "")
                        .fluentPut("position", "").fluentPut("signature", "");
                s.users.add(u);
                s.outbox.add(new JSONObject().fluentPut("phone", phone).fluentPut("password", pwd)
                        .fluentPut("text", name(caller) + "已将您加入" + StandInServer.find(s.companies, "cid", cid).getString("short_name") + "，初始密码 " + pwd));
            }
            s.members.add(new JSONObject().fluentPut("uid", u.get("uid")).fluentPut("cid", cid).fluentPut("admin", false).fluentPut("depts", new JSONArray()));
            orgChanged(cid);
            return StandInServer.rcode(0).fluentPut("uid", u.get("uid"));
        }
        JSONObject u = StandInServer.find(s.users, "uid", uid), m = s.member(uid, cid);
        if (u == null || (caller != uid && !admin)) return StandInServer.rcode(-1).fluentPut("error_message", "无权修改");
        if (q.getString("md5") != null) s.setPassword(u, q.getString("md5"), token);
        if (q.getString("avatar") != null) u.put("image_url", q.getString("avatar"));
        if (q.getString("signature") != null) u.put("signature", q.getString("signature"));
        if (q.getJSONArray("depts") != null && m != null) {
            JSONArray d = new JSONArray();
            for (Object o : q.getJSONArray("depts")) if (((Number) o).intValue() != 0) d.add(o);
            m.put("depts", d);
            orgChanged(cid);
        } else if (q.getString("avatar") != null || q.getString("signature") != null) {
            for (StandInServer.Client c : s.clients.values()) {
                if (c.closed) continue;
                JSONArray changed = new JSONArray();
                for (Object o : s.org(c.uid, cids(c.uid))) if (((JSONObject) o).getIntValue("type") == 2 && ((JSONObject) o).getIntValue("user_id") == uid) changed.add(o);
                if (!changed.isEmpty()) s.push(c, 11007, changed);
            }
        }
        return StandInServer.rcode(0);
    }

    /** UpdateDepartmentInfo: op 0 create, 1 edit, 2 delete (its sub-departments and members move up). */
    private JSONObject dept(int uid, JSONObject q) {
        int cid = q.getIntValue("cid"), id = q.getIntValue("dept"), op = q.getIntValue("op");
        JSONObject me = s.member(uid, cid), d = null;
        if (me == null || !me.getBooleanValue("admin")) return StandInServer.rcode(-1).fluentPut("error_message", "无权操作");
        int max = 0;
        for (Object o : s.departments) {
            JSONObject x = (JSONObject) o;
            max = Math.max(max, x.getIntValue("id"));
            if (x.getIntValue("id") == id && x.getIntValue("cid") == cid) d = x;
            else if (op != 2 && x.getIntValue("cid") == cid && x.getString("name").equals(q.getString("name"))) return StandInServer.rcode(-1013).fluentPut("error_message", "部门已存在");
        }
        if (op == 0) s.departments.add(d = new JSONObject().fluentPut("id", id = max + 1).fluentPut("cid", cid));
        if (d == null) return StandInServer.rcode(-1).fluentPut("error_message", "部门不存在");
        if (op == 2) {
            s.departments.remove(d);
            for (Object o : s.departments) if (((JSONObject) o).getIntValue("parent") == id) ((JSONObject) o).put("parent", d.get("parent"));
            for (Object o : s.members) if (((JSONObject) o).getIntValue("cid") == cid) ((JSONObject) o).getJSONArray("depts").remove((Object) id);
        } else {
            d.fluentPut("name", q.getString("name")).fluentPut("parent", q.getIntValue("parent")).put("manager", q.getIntValue("manager"));
            for (String k : new String[]{"add", "del"}) {
                if (q.getJSONArray(k) != null) for (Object o : q.getJSONArray(k)) {
                    JSONObject m = s.member(((Number) o).intValue(), cid);
                    if (m == null) continue;
                    m.getJSONArray("depts").remove((Object) id);
                    if (k.equals("add")) m.getJSONArray("depts").add(id);
                }
            }
        }
        orgChanged(cid);
        return StandInServer.rcode(0).fluentPut("pid", id);
    }

    /** Event 11006 (the whole list) to every log-in of the company's members. */
    private void orgChanged(int cid) {
        for (StandInServer.Client c : s.clients.values())
            if (!c.closed && s.member(c.uid, cid) != null) s.push(c, 11006, s.org(c.uid, cids(c.uid)));
    }

    private JSONArray cids(int uid) {
        JSONArray a = new JSONArray();
        for (Object o : s.members) if (((JSONObject) o).getIntValue("uid") == uid) a.add(((JSONObject) o).get("cid"));
        return a;
    }

    /** Status of the asked uids, or of everyone in cids that changed after the cursor; the own entry tells whether a PC client is on. */
    private JSONObject status(int me, JSONArray cids, JSONArray uids, long since) {
        Set<Integer> ask = new LinkedHashSet<>();
        boolean asked = uids != null && !uids.isEmpty();
        if (asked) ask.addAll(uids.toJavaList(Integer.class));
        else if (cids != null) for (Object o : s.members) if (cids.contains(((JSONObject) o).get("cid"))) ask.add(((JSONObject) o).getIntValue("uid"));
        JSONArray out = new JSONArray();
        for (int uid : ask) {
            int st = 0, os = 0;
            for (StandInServer.Client c : s.clients.values())
                if (c.uid == uid && !c.closed && (uid != me || c.os == 0)) { st = 1; os = Math.max(os, c.os); }
            long[] l = statuses.get(uid);
            if (uid != me && (l == null || l[0] != st || l[1] != os)) statuses.put(uid, l = new long[]{st, os, ++statusSeq});
            if (uid == me || asked || since == 0 || l[2] > since)
                out.add(new JSONObject().fluentPut("uid", uid).fluentPut("user_status", st).fluentPut("os_type", os));
        }
        return StandInServer.rcode(0).fluentPut("time_stamp", statusSeq).fluentPut("user_status_list", out);
    }

    private JSONObject shortInfo(JSONArray uids) {
        JSONArray a = new JSONArray();
        for (Object o : uids) {
            JSONObject u = StandInServer.find(s.users, "uid", o);
            if (u != null) a.add(new JSONObject().fluentPut("uid", o).fluentPut("name", u.get("name")).fluentPut("image_url", u.get("image_url")));
        }
        return StandInServer.rcode(0).fluentPut("user_short_info_list", a);
    }

    /** A known number gives the user; another gets an invitation in the SMS outbox (rcode 1). */
    private JSONObject invite(int uid, String phone) {
        JSONObject u = phone == null ? null : s.user(phone);
        if (u != null) return StandInServer.rcode(0).fluentPut("user_info", new JSONObject().fluentPut("uid", u.get("uid"))
                .fluentPut("name", u.get("name")).fluentPut("image_url", u.get("image_url")));
        if (uid == 0 || phone == null) return StandInServer.rcode(-1);
        s.outbox.add(new JSONObject().fluentPut("phone", phone).fluentPut("text", name(uid) + "邀请您使用工作助手，下载后用本手机号注册"));
        return StandInServer.rcode(1).fluentPut("error_message", "已发送邀请");
    }

    // ---- blobs and upgrade ----

    /** /im/blob/put {key, offset, data base64} appends (offset 0 starts over); /im/blob/get {key, offset, length} reads. */
    private JSONObject blob(String path, JSONObject q) {
        String key = q.getString("key");
        if (key == null) return StandInServer.rcode(-1);
        ByteArrayOutputStream b = blobs.get(key);
        if (path.equals("/im/blob/put")) {
            if (q.getLongValue("offset") == 0) blobs.put(key, b = new ByteArrayOutputStream());
            if (b == null || b.size() != q.getLongValue("offset")) return StandInServer.rcode(-1).fluentPut("size", b == null ? 0 : b.size());
            b.writeBytes(Base64.getDecoder().decode(q.getString("data")));
            return StandInServer.rcode(0).fluentPut("size", b.size());
        }
        if (b == null) return StandInServer.rcode(-1);
        byte[] all = b.toByteArray();
        int from = (int) Math.min(all.length, q.getLongValue("offset")), to = (int) Math.min(all.length, from + Math.max(1, q.getLongValue("length")));
        return StandInServer.rcode(0).fluentPut("size", all.length).fluentPut("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(all, from, to)));
    }

    /**
     * The package of seed "upgrade" {versionCode, versionName, notes, force, file (in stubs/data)}, replaced by
     * POST /im/upgrade/set with the same keys; upgrade 1 only when it is newer. A missing file cannot be downloaded.
     */
    private JSONObject upgrade(int versionCode) {
        JSONObject r = StandInServer.rcode(0).fluentPut("upgrade", 0).fluentPut("aliyun_token", new JSONObject());
        if (upgrade == null || upgrade.getIntValue("versionCode") <= versionCode) return r;
        File f = new File(dataDir, String.valueOf(upgrade.getString("file")));
        String key = "app_upgrade/" + f.getName();
        try {
            byte[] bytes = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            if (f.isFile()) blobs.put(key, new ByteArrayOutputStream());
            if (f.isFile()) blobs.get(key).writeBytes(bytes);
            return r.fluentPut("upgrade", 1).fluentPut("force_upgrade", upgrade.getBooleanValue("force") ? 1 : 0).fluentPut("change_notes", upgrade.get("notes"))
                    .fluentPut("download_url", key).fluentPut("file_md5", f.isFile() ? md5(bytes) : "").fluentPut("version", upgrade.get("versionCode"))
                    .fluentPut("version_name", upgrade.get("versionName"));
        } catch (IOException e) {
            return StandInServer.rcode(-1);
        }
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- text ----

    /** Full pinyin without tones, lower case; other characters are kept. */
    static String pinyin(String text) {
        if (text == null) return "";
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder b = new StringBuilder();
        for (char ch : text.toCharArray()) {
            try {
                String[] p = PinyinHelper.toHanyuPinyinStringArray(ch, f);
                b.append(p != null && p.length > 0 ? p[0] : String.valueOf(ch).toLowerCase());
            } catch (Exception e) {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /** 刚刚, N分钟前, 今天 HH:mm, 昨天 HH:mm, MM-dd HH:mm this year, else yyyy-MM-dd; "" for no time. */
    static String fromNow(long ms) {
        if (ms <= 0) return "";
        long now = System.currentTimeMillis(), ago = now - ms;
        if (ago >= 0 && ago < 60_000) return "刚刚";
        if (ago >= 0 && ago < 3_600_000) return ago / 60_000 + "分钟前";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int days = (int) ((midnight(now) - midnight(ms)) / 86_400_000L);
        Date d = new Date(ms);
        if (days == 0) return "今天 " + new SimpleDateFormat("HH:mm").format(d);
        if (days == 1) return "昨天 " + new SimpleDateFormat("HH:mm").format(d);
        return new SimpleDateFormat(c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "MM-dd HH:mm" : "yyyy-MM-dd").format(d);
    }

    private static long midnight(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
