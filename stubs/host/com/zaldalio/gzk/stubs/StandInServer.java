// Stand-in for the servers behind libgzk (IM/dispatch server, SMS gateway): one JDK HTTP server on 127.0.0.1, seeded from stubs/data.
package com.zaldalio.gzk.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The IM calls of the native library arrive as POST /im/... with a JSON body and are answered with
 * JSON whose keys are the field names of the pb beans. Events for a logged-in client are fetched by
 * long polling /im/events. GET /sms[?phone=] lists the verify codes "sent" (the SMS outbox).
 */
public class StandInServer {
    /** How long a verify code stays valid. */
    public long codeLifeMillis = 10 * 60 * 1000;

    private final HttpServer http;
    private final TableApi tables;
    final JSONArray users, companies, departments, members, sessions;
    final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> codes = new HashMap<>(); // "phone/type" -> {code, expires, uid}
    final JSONArray outbox = new JSONArray();
    final SecureRandom random = new SecureRandom();
    int nextUid, nextCid;
    private final ImService im;

    /** One logged-in client (the app, or another log-in of some user) with its pending events. */
    static class Client {
        final int uid, os;
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        volatile boolean closed;
        Client(int uid, int os) { this.uid = uid; this.os = os; }
    }

    public StandInServer(int port, File seed) throws IOException {
        // The seed is read once, and registrations, new passwords and log-ins are kept only in
        // memory and never written back, so a restart returns to the seed file's state, whereas a
        // real account server keeps them.
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), UTF_8));
        users = s.getJSONArray("users");
        companies = s.getJSONArray("companies");
        departments = s.getJSONArray("departments");
        members = s.getJSONArray("members");
        sessions = s.getJSONArray("sessions");
        for (Object u : users) nextUid = Math.max(nextUid, ((JSONObject) u).getIntValue("uid") + 1);
        for (Object c : companies) nextCid = Math.max(nextCid, ((JSONObject) c).getIntValue("cid") + 1);
        tables = new TableApi(users, members, seed.getAbsoluteFile().getParentFile());
        im = new ImService(this, seed.getAbsoluteFile().getParentFile(), s.getJSONObject("upgrade"));
        // Unlike the servers it imitates, which the app reaches over the network, this one binds
        // only to the loopback address, so only processes on the same machine can connect.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Usage: StandInServer [port (0 = any free port)] [seed file, default stubs/data/seed.json] */
    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/data/seed.json"));
        System.out.println("stand-in server at 127.0.0.1:" + s.port() + ", SMS outbox at http://127.0.0.1:" + s.port() + "/sms");
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        if (tables.handle(ex)) return; // the company server's side: raw bodies and non-JSON replies
        if (ex.getRequestURI().getPath().startsWith("/files/")) { file(ex); return; }
        int status = 200;
        Object reply;
        try {
            JSONObject q = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            if (body.startsWith("{")) q.putAll(JSON.parseObject(body));
            String path = ex.getRequestURI().getPath();
            reply = path.equals("/im/events") ? events(q.getString("token")) : route(path, q, ex.getRequestHeaders().getFirst("Host"));
            if (reply == null) { status = 404; reply = new JSONObject(); }
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject().fluentPut("error", e.toString());
        }
        byte[] b = JSON.toJSONString(reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** GET /files/<key>: a stored blob by URL, from the offset of a "Range: bytes=N-" header on (206), else whole (200). */
    private void file(HttpExchange ex) throws IOException {
        String key = URLDecoder.decode(ex.getRequestURI().getPath().substring(7), "UTF-8"), range = ex.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d+-.*") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        JSONObject r;
        synchronized (this) {
            r = (JSONObject) im.route("/im/blob/get", new JSONObject().fluentPut("key", key).fluentPut("offset", from).fluentPut("length", Integer.MAX_VALUE), 0, null);
        }
        long size = r.getLongValue("size");
        byte[] b = r.getIntValue("m_rcode") != 0 || from > size ? null : Base64.getDecoder().decode(r.getString("data"));
        if (b != null && from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(b == null ? (from > size ? 416 : 404) : from > 0 ? 206 : 200, b == null || b.length == 0 ? -1 : b.length);
        if (b != null && b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    private synchronized Object route(String path, JSONObject q, String host) {
        Client c = q.containsKey("token") ? clients.get(q.getString("token")) : null;
        int uid = c == null || c.closed ? 0 : c.uid;
        switch (path) {
            case "/im/login": return login(q.getString("account"), q.getString("md5"), q.getIntValue("os"), host);
            case "/im/logout":
                if (c != null) { c.closed = true; clients.remove(q.getString("token")); }
                return rcode(0);
            case "/im/org": return uid == 0 ? rcode(-1) : rcode(0).fluentPut("m_oganization_info_node_list", org(uid, q.getJSONArray("cids")));
            case "/im/code/send": return rcode(sendCode(q.getString("phone"), q.getIntValue("type")));
            case "/im/code/check": return checkCode(q.getString("phone"), q.getString("code"), q.getIntValue("type"));
            case "/im/register": return register(q);
            case "/sms": return sms(q.getString("phone"));
            // the HTTP table API, files, /qiandao, map icons and the OA page: TableApi, ahead of route() in handle()
            default: return im.route(path, q, uid, q.getString("token"));
        }
    }

    static JSONObject rcode(int rcode) { return new JSONObject().fluentPut("m_rcode", rcode); }

    static JSONObject copy(JSONObject o) { return new JSONObject(new HashMap<>(o)); }

    static JSONObject find(JSONArray a, String key, Object value) {
        for (Object o : a) if (value != null && value.toString().equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        return null;
    }

    /** A user by log-in account or mobile number. */
    JSONObject user(String account) {
        JSONObject u = find(users, "account", account);
        return u != null ? u : find(users, "mobile", account);
    }

    // ---- log-in, clients and their events ----

    private JSONObject login(String account, String md5, int os, String host) {
        JSONObject u = user(account);
        if (u == null) return rcode(-1002);
        if (md5 == null || !md5.equalsIgnoreCase(u.getString("md5"))) return rcode(-1001);
        int uid = u.getIntValue("uid");
        kick(uid, 0, os, null);
        String token = UUID.randomUUID().toString();
        clients.put(token, new Client(uid, os));
        return rcode(u.getBooleanValue("must_change") ? -1004 : 0).fluentPut("m_uid", uid).fluentPut("token", token)
                .fluentPut("user_name", u.getString("name")).fluentPut("m_login_company_user_info_list", companies(uid, host));
    }

    /** The user's companies; oa_url points back at the host the request came to. */
    private JSONArray companies(int uid, String host) {
        JSONArray a = new JSONArray();
        for (Object o : members) {
            JSONObject m = (JSONObject) o;
            if (m.getIntValue("uid") != uid) continue;
            int cid = m.getIntValue("cid");
            a.add(new JSONObject().fluentPut("m_cid", cid).fluentPut("m_short_name", find(companies, "cid", cid).getString("short_name"))
                    .fluentPut("oa_url", "http://" + host + "/oa/" + cid + "/index.html").fluentPut("m_is_admin", m.getBooleanValue("admin") ? 1 : 0));
        }
        return a;
    }

    void push(Client c, int type, Object data) {
        c.events.add(new JSONObject().fluentPut("type", type).fluentPut("data", data));
    }

    /** Ends the user's other log-ins (os -1 = on every device), telling each with event 13. */
    private void kick(int uid, int reason, int os, String except) {
        clients.forEach((token, c) -> {
            if (c.uid != uid || c.closed || token.equals(except) || (os >= 0 && c.os != os)) return;
            push(c, 13, new JSONArray().fluentAdd(new JSONObject().fluentPut("uid", uid).fluentPut("user_status", 0)
                    .fluentPut("reason", reason).fluentPut("os_type", c.os)));
            c.closed = true;
        });
    }

    /** Long poll: waits up to 3 s for the client's events; "closed" once the log-in has ended. */
    private Object events(String token) throws InterruptedException {
        Client c = token == null ? null : clients.get(token);
        JSONArray out = new JSONArray();
        if (c != null) {
            Object e = c.events.poll(3, TimeUnit.SECONDS);
            if (e != null) out.add(e);
            c.events.drainTo(out);
            if (c.closed) clients.remove(token);
        }
        return new JSONObject().fluentPut("events", out).fluentPut("closed", c == null || c.closed);
    }

    // ---- organisation and sessions ----

    /** A flat node list per company: company (type 3), departments (1), users (2, one node per department). */
    JSONArray org(int uid, JSONArray cids) {
        JSONArray nodes = new JSONArray();
        int id = 0;
        for (Object o : cids) {
            int cid = ((Number) o).intValue();
            if (member(uid, cid) == null) continue;
            int top = ++id;
            nodes.add(copy(find(companies, "cid", cid)).fluentPut("type", 3).fluentPut("id", top).fluentPut("father_id", 0));
            Map<Integer, Integer> deptNode = new HashMap<>();
            for (Object d : departments) if (((JSONObject) d).getIntValue("cid") == cid) deptNode.put(((JSONObject) d).getIntValue("id"), ++id);
            for (Object x : departments) {
                JSONObject d = (JSONObject) x;
                if (d.getIntValue("cid") != cid) continue;
                int parent = d.getIntValue("parent");
                nodes.add(new JSONObject().fluentPut("type", 1).fluentPut("id", deptNode.get(d.getIntValue("id")))
                        .fluentPut("father_id", parent == 0 ? top : deptNode.get(parent)).fluentPut("department_id", d.get("id"))
                        .fluentPut("department_company_id", cid).fluentPut("department_name", d.get("name"))
                        .fluentPut("father_department_id", parent).fluentPut("department_managerer_id_list", new JSONArray().fluentAdd(d.get("manager"))));
            }
            for (Object x : members) {
                JSONObject m = (JSONObject) x;
                if (m.getIntValue("cid") != cid) continue;
                JSONObject u = find(users, "uid", m.get("uid"));
                JSONArray depts = m.getJSONArray("depts");
                for (int i = 0; i < Math.max(1, depts.size()); i++) {
                    nodes.add(new JSONObject().fluentPut("type", 2).fluentPut("id", ++id)
                            .fluentPut("father_id", depts.isEmpty() ? top : deptNode.get(depts.getIntValue(i)))
                            .fluentPut("user_id", u.get("uid")).fluentPut("user_cid", cid).fluentPut("user_name", u.get("name"))
                            .fluentPut("mobile", u.get("mobile")).fluentPut("user_phone_number", u.get("phone")).fluentPut("email", u.get("email"))
                            .fluentPut("user_position_name", u.get("position")).fluentPut("image_url", u.get("image_url"))
                            .fluentPut("personal_sig", u.get("signature")).fluentPut("user_belongs_deparmentids", depts)
                            .fluentPut("user_search_string", u.get("name") + "|" + ImService.pinyin(u.getString("name")) + "|" + u.get("mobile")));
                }
            }
        }
        return nodes;
    }

    JSONObject member(int uid, int cid) {
        for (Object o : members) {
            JSONObject m = (JSONObject) o;
            if (m.getIntValue("uid") == uid && m.getIntValue("cid") == cid) return m;
        }
        return null;
    }

    // ---- verify codes, registration, password ----

    private int sendCode(String phone, int type) {
        JSONObject u = user(phone);
        if (type == 1 && u != null) return -1012;
        if (type != 1 && u == null) return -1002;
        String code = String.format("%06d", random.nextInt(1000000));
        long expires = System.currentTimeMillis() + codeLifeMillis;
        codes.put(phone + "/" + type, new JSONObject().fluentPut("code", code).fluentPut("expires", expires)
                .fluentPut("uid", u != null ? u.getIntValue("uid") : nextUid++));
        // Unlike an SMS gateway, which delivers the text to the phone number, nothing is delivered
        // here: the message is only appended to the outbox that GET /sms lists.
        outbox.add(new JSONObject().fluentPut("phone", phone).fluentPut("type", type).fluentPut("code", code).fluentPut("expires", expires)
                .fluentPut("text", "验证码 " + code + "，" + codeLifeMillis / 60000 + " 分钟内有效"));
        return 0;
    }

    /** 0 with the uid the code was issued for (a new one for a registration), -1011 wrong, -1010 expired, -1012 registered. */
    private JSONObject checkCode(String phone, String code, int type) {
        JSONObject c = codes.get(phone + "/" + type);
        if (c == null || !c.getString("code").equals(code)) return rcode(-1011);
        if (System.currentTimeMillis() >= c.getLongValue("expires")) return rcode(-1010);
        if (type == 1 && user(phone) != null) return rcode(-1012).fluentPut("error_message", "该手机号已注册");
        return rcode(0).fluentPut("uid", c.get("uid"));
    }

    /** Register (a user and a company with the user as admin) or reset the password, with a verify code still valid. */
    private JSONObject register(JSONObject q) {
        boolean register = q.getBooleanValue("register");
        String phone = q.getString("phone");
        JSONObject r = checkCode(phone, q.getString("code"), register ? 1 : 2);
        if (r.getIntValue("m_rcode") == -1011) r.put("m_rcode", -1010); // used up or replaced
        if (r.getIntValue("m_rcode") != 0) return r;
        int uid = r.getIntValue("uid");
        if (uid != q.getIntValue("uid")) return rcode(-1).fluentPut("error_message", "用户不匹配");
        codes.remove(phone + "/" + (register ? 1 : 2));
        if (register) {
            users.add(new JSONObject().fluentPut("uid", uid).fluentPut("account", phone).fluentPut("mobile", phone).fluentPut("md5", q.getString("md5"))
                    .fluentPut("must_change", false).fluentPut("name", q.getString("name")).fluentPut("phone", "").fluentPut("email", "")
                    .fluentPut("position", "").fluentPut("signature", ""));
            if (q.getString("company") != null) {
                int cid = nextCid++;
                companies.add(new JSONObject().fluentPut("cid", cid).fluentPut("short_name", q.getString("company")).fluentPut("full_name", q.getString("company")));
                members.add(new JSONObject().fluentPut("uid", uid).fluentPut("cid", cid).fluentPut("admin", true).fluentPut("depts", new JSONArray()));
            }
        } else {
            setPassword(user(phone), q.getString("md5"), null);
        }
        return rcode(0).fluentPut("uid", uid);
    }

    /** A new password ends the user's other log-ins (event 13, reason 1). */
    void setPassword(JSONObject u, String md5, String exceptToken) {
        u.put("md5", md5);
        u.put("must_change", false);
        kick(u.getIntValue("uid"), 1, -1, exceptToken);
    }

    /** The SMS outbox, all or for one phone, oldest first. */
    public synchronized JSONArray sms(String phone) {
        JSONArray a = new JSONArray();
        for (Object o : outbox) if (phone == null || phone.equals(((JSONObject) o).getString("phone"))) a.add(o);
        return a;
    }
}
