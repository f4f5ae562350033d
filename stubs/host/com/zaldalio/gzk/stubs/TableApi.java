// Stand-in for the company server's HTTP side (table API, temporary uploads, stored files, /qiandao, map icons, OA page), seeded from stubs/data.
package com.zaldalio.gzk.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Rows live per company (cid) and table, each with an auto "id". Table and file calls carry
 * user (log-in account or mobile), password (md5) and cid, checked against the users and their
 * memberships. Views: my_* (the base table's rows that name the requesting user in an owner
 * column), *_simple and *_view (joins adding *_name columns), my_nearby_kehu and my_user_gps (a
 * bounding box from paraValue with a computed distance in km), duanluomingxi (one duanluo by
 * paraValue.id) and daqu_weihuqu_taizhan (one cell holding the region tree as JSON).
 */
public class TableApi {
    /** Columns that tie a row to its user for the my_* views. */
    private static final String[] OWNER = {"user_id", "zhuyewuyuan", "canyurenyuan", "xunshirenyuan", "zhibanrenyuan", "zhanzhang", "jianshouyuangong", "jianshouyuangong2"};
    private static final String[] USER_LISTS = {"xunshirenyuan", "zhibanrenyuan"};

    private final JSONArray users, members, places;
    private final JSONObject defaults;
    /**
     * Rows, uploads and stored files live only in these maps and are never written back to
     * tables.json or anywhere else, so they last only as long as the process, whereas the company
     * server keeps saved rows and files.
     */
    private final Map<String, Map<String, List<JSONObject>>> data = new HashMap<>(); // cid -> table -> rows
    private final Map<String, Integer> nextIds = new HashMap<>(); // "cid/table" -> next id
    private final Map<String, byte[]> files = new HashMap<>(); // stored file key -> bytes
    private final Map<String, byte[]> temps = new HashMap<>(); // temporary file id -> bytes
    private final Map<String, byte[]> icons = new HashMap<>();
    private int nextFile = 1;

    public TableApi(JSONArray users, JSONArray members, File dataDir) throws IOException {
        this.users = users;
        this.members = members;
        JSONObject seed = JSON.parseObject(read(new File(dataDir, "tables.json")), Feature.OrderedField);
        defaults = seed.getJSONObject("defaults");
        File p = new File(dataDir, "places.json");
        places = p.isFile() ? JSON.parseArray(read(p)) : new JSONArray();
        JSONObject t = seed.getJSONObject("tables");
        for (String cid : t.keySet()) {
            JSONObject tables = t.getJSONObject(cid);
            for (String name : tables.keySet()) {
                List<JSONObject> rows = table(cid, name);
                for (Object o : tables.getJSONArray(name)) {
                    JSONObject row = new JSONObject(true);
                    row.putAll((JSONObject) o);
                    rows.add(row);
                    nextIds.merge(cid + "/" + name, row.getIntValue("id") + 1, Math::max);
                }
            }
        }
    }

    private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    /** Serves the request when its path is one of the company server's; false leaves it to the other routes. */
    public boolean handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher oa = Pattern.compile("/oa/(\\d+)/index\\.html").matcher(path);
        boolean icon = path.startsWith("/common/images/map/") && path.endsWith(".png");
        if (!oa.matches() && !icon && !Arrays.asList("/getTableInfoContent", "/saveTableContent", "/uploadTempFile", "/getfield", "/qiandao").contains(path)) return false;
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                JSONObject u = login(q);
                if (icon) {
                    type = "image/png";
                    out = icon(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
                } else if (oa.matches()) {
                    type = "text/html; charset=utf-8";
                    out = page(u != null && oa.group(1).equals(q.get("cid")) ? oa.group(1) : null).getBytes(UTF_8);
                } else if (path.equals("/qiandao")) {
                    // GET replies are URL-decoded by the app before parsing, so the JSON goes out encoded.
                    out = URLEncoder.encode(qiandao(q).toJSONString(), "UTF-8").getBytes(UTF_8);
                } else if (u == null) {
                    status = path.equals("/getTableInfoContent") || path.equals("/saveTableContent") ? 200 : 403;
                    out = error(1, "用户名、密码或公司不正确").toJSONString().getBytes(UTF_8);
                } else if (path.equals("/getTableInfoContent")) {
                    out = get(q.get("cid"), u, request(body)).toJSONString().getBytes(UTF_8);
                } else if (path.equals("/saveTableContent")) {
                    out = save(q.get("cid"), request(body)).toJSONString().getBytes(UTF_8);
                } else if (path.equals("/uploadTempFile")) {
                    type = "text/plain; charset=utf-8";
                    String id = "tmp" + nextFile++;
                    temps.put(id, upload(body, ex.getRequestHeaders().getFirst("Content-Type")));
                    out = id.getBytes(UTF_8);
                } else {
                    out = field(q.get("cid"), q.get("tableName"), q.get("fieldName"), q.get("keyValue"));
                    type = "application/octet-stream";
                    if (out == null) { status = 404; out = new byte[0]; }
                }
            }
        } catch (Exception e) {
            status = 500;
            out = error(500, e.toString()).toJSONString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
        return true;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** The POST body: URLEncoder-encoded JSON as the app sends it (plain JSON is taken too). */
    private static JSONObject request(byte[] body) throws IOException {
        String s = new String(body, UTF_8).trim();
        return JSON.parseObject(s.startsWith("{") ? s : URLDecoder.decode(s, "UTF-8"), Feature.OrderedField);
    }

    private static JSONObject error(int code, String msg) { return new JSONObject(true).fluentPut("errCode", code).fluentPut("errMsg", msg); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    // ---- users ----

    private JSONObject user(String key, String value) {
        for (Object o : users) if (value != null && value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        return null;
    }

    private boolean inCompany(Object uid, String cid) {
        for (Object o : members) {
            JSONObject m = (JSONObject) o;
            if (m.getString("uid").equals(String.valueOf(uid)) && m.getString("cid").equals(cid)) return true;
        }
        return false;
    }

    /** The user whose account (or mobile), md5 and company match the query, else null. */
    private JSONObject login(Map<String, String> q) {
        String account = q.get("user") == null ? null : q.get("user").trim();
        JSONObject u = user("account", account);
        if (u == null) u = user("mobile", account);
        if (u == null || !u.getString("md5").equalsIgnoreCase(q.get("password")) || !inCompany(u.get("uid"), q.get("cid"))) return null;
        return u;
    }

    // ---- tables ----

    private List<JSONObject> table(String cid, String name) {
        return data.computeIfAbsent(cid, k -> new HashMap<>()).computeIfAbsent(name, k -> new ArrayList<>());
    }

    private static JSONObject byId(List<JSONObject> rows, Object id) {
        for (JSONObject r : rows) if (r.getString("id").equals(String.valueOf(id))) return r;
        return null;
    }

    private static List<JSONObject> copies(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows) { JSONObject c = new JSONObject(true); c.putAll(r); out.add(c); }
        return out;
    }

    private JSONObject get(String cid, JSONObject u, JSONObject req) {
        JSONArray results = new JSONArray();
        for (Object o : req.getJSONArray("tables")) {
            JSONObject t = (JSONObject) o;
            List<JSONObject> rows = view(cid, u, t.getString("tableName"), t.getJSONObject("paraValue"));
            JSONArray filters = t.getJSONArray("filter");
            if (filters != null) rows.removeIf(r -> {
                for (Object f : filters) if (!matches(r, (JSONObject) f)) return true;
                return false;
            });
            JSONArray sort = t.getJSONArray("sort");
            if (sort != null) {
                Comparator<JSONObject> c = (a, b) -> 0;
                for (Object s : sort) {
                    String field = ((JSONObject) s).getString("fieldName");
                    boolean up = !"false".equals(((JSONObject) s).getString("ascendent"));
                    Comparator<JSONObject> by = (a, b) -> compare(str(a.get(field)), str(b.get(field)));
                    c = c.thenComparing(up ? by : by.reversed());
                }
                rows.sort(c);
            }
            int begin = Math.max(0, t.getIntValue("beginRow"));
            int count = t.containsKey("rowCount") ? t.getIntValue("rowCount") : 30;
            int end = (int) Math.min(rows.size(), (long) begin + count);
            Set<String> cols = new LinkedHashSet<>();
            if (t.getJSONArray("givenField") != null) for (Object f : t.getJSONArray("givenField")) cols.add(f.toString());
            else for (JSONObject r : rows) cols.addAll(r.keySet());
            JSONArray values = new JSONArray();
            for (int i = begin; i < end; i++) {
                JSONArray v = new JSONArray();
                for (String col : cols) v.add(rows.get(i).get(col));
                values.add(v);
            }
            results.add(new JSONObject(true).fluentPut("columnNames", new ArrayList<>(cols)).fluentPut("fieldValues", values)
                    .fluentPut("hasMore", end < rows.size() ? 1 : 0));
        }
        return error(0, "").fluentPut("results", results);
    }

    /** The rows a table name stands for, as copies the caller may change. */
    private List<JSONObject> view(String cid, JSONObject u, String name, JSONObject para) {
        List<JSONObject> rows;
        String uid = u.getString("uid");
        if (name.equals("daqu_weihuqu_taizhan")) {
            JSONArray tree = new JSONArray();
            for (JSONObject d : table(cid, "daqu")) {
                JSONArray areas = new JSONArray();
                for (JSONObject w : table(cid, "weihuqu")) {
                    if (!w.getString("daqu_id").equals(d.getString("id"))) continue;
                    JSONArray stations = new JSONArray();
                    for (JSONObject s : table(cid, "taizhan"))
                        if (s.getString("weihuqu_id").equals(w.getString("id"))) stations.add(node(s, null));
                    areas.add(node(w, stations));
                }
                tree.add(node(d, areas));
            }
            rows = new ArrayList<>();
            rows.add(new JSONObject(true).fluentPut("tree", tree.toJSONString()));
            return rows;
        } else if (name.equals("duanluomingxi")) {
            JSONObject d = para == null ? null : byId(table(cid, "duanluo"), para.get("id"));
            rows = copies(d == null ? new ArrayList<>() : List.of(d));
            for (JSONObject r : rows) r.put("xunxianfangshi", para.get("xunxianfangshi"));
        } else if (name.equals("my_user_gps")) {
            rows = box(copies(table(cid, "user_gps")), para);
            for (JSONObject r : rows) {
                JSONObject p = user("uid", r.getString("user_id"));
                if (p != null) r.fluentPut("mobile", p.get("mobile")).fluentPut("user_name", p.get("name"));
            }
        } else if (name.equals("my_nearby_kehu")) {
            rows = box(mine(kehu(cid), uid), para);
        } else if (name.startsWith("my_")) {
            String base = name.substring(3);
            rows = mine(base.equals("kehu") ? kehu(cid) : copies(table(cid, base)), uid);
        } else if (name.endsWith("_simple") || name.endsWith("_view")) {
            rows = copies(table(cid, name.substring(0, name.lastIndexOf('_'))));
        } else {
            return name.equals("kehu") ? kehu(cid) : copies(table(cid, name));
        }
        for (JSONObject r : rows) join(cid, r);
        return rows;
    }

    private static JSONObject node(JSONObject row, JSONArray items) {
        JSONObject n = new JSONObject(true).fluentPut("id", row.get("id")).fluentPut("name", row.get("name"));
        return items == null ? n : n.fluentPut("items", items);
    }

    /** Customers, each with search_info: its names and numbers as a comma list. */
    private List<JSONObject> kehu(String cid) {
        List<JSONObject> rows = copies(table(cid, "kehu"));
        for (JSONObject r : rows) if (!r.containsKey("search_info")) {
            List<String> words = new ArrayList<>();
            for (String k : new String[]{"company_name", "lianxiren_name", "phone", "mobile"}) if (!str(r.get(k)).isEmpty()) words.add(str(r.get(k)));
            r.put("search_info", String.join(",", words));
        }
        return rows;
    }

    private static List<JSONObject> mine(List<JSONObject> rows, String uid) {
        rows.removeIf(r -> {
            for (String c : OWNER) if (member(str(r.get(c)), uid)) return false;
            return true;
        });
        return rows;
    }

    /** Rows inside paraValue's box (latitude/longitude or lat/lng), with distance in km from the current position. */
    private static List<JSONObject> box(List<JSONObject> rows, JSONObject p) {
        if (p == null) return rows;
        rows.removeIf(r -> {
            double lat = coord(r, "latitude", "lat"), lng = coord(r, "longitude", "lng");
            return Double.isNaN(lat) || lat < p.getDoubleValue("begin_latitude") || lat > p.getDoubleValue("end_latitude")
                    || lng < p.getDoubleValue("begin_longitude") || lng > p.getDoubleValue("end_longitude");
        });
        for (JSONObject r : rows) r.put("distance", p.containsKey("current_latitude") && p.containsKey("current_longitude")
                ? String.format("%.2f", metres(p.getDoubleValue("current_latitude"), p.getDoubleValue("current_longitude"),
                coord(r, "latitude", "lat"), coord(r, "longitude", "lng")) / 1000) : "");
        return rows;
    }

    private static double coord(JSONObject r, String a, String b) {
        String s = str(r.containsKey(a) ? r.get(a) : r.get(b));
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137 * Math.asin(Math.sqrt(h));
    }

    /** Adds X_name for each X_id (from_/to_ prefixes name the same table) and the names of user lists. */
    private void join(String cid, JSONObject r) {
        for (String k : new ArrayList<>(r.keySet())) {
            if (!k.endsWith("_id") || r.containsKey(k.substring(0, k.length() - 3) + "_name") || r.get(k) == null) continue;
            String base = k.substring(0, k.length() - 3);
            Map<String, List<JSONObject>> db = data.get(cid);
            String t = db.containsKey(base) ? base : base.substring(base.lastIndexOf('_') + 1);
            JSONObject ref = db.containsKey(t) ? byId(db.get(t), r.get(k)) : k.equals("user_id") ? user("uid", r.getString(k)) : null;
            if (ref != null) r.put(base + "_name", ref.get("name"));
        }
        for (String k : USER_LISTS) if (r.get(k) != null && !r.containsKey(k + "_names")) {
            List<String> names = new ArrayList<>();
            for (String id : str(r.get(k)).split(",")) {
                JSONObject p = user("uid", id.trim());
                if (p != null) names.add(p.getString("name"));
            }
            r.put(k + "_names", String.join(",", names));
        }
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    private static boolean member(String list, String item) {
        for (String s : list.split(",")) if (s.trim().equals(item)) return true;
        return false;
    }

    /** Numbers numerically, anything else (dates "yyyy-MM-dd HH:mm:ss" included) as strings. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static boolean matches(JSONObject row, JSONObject f) {
        String a = str(row.get(f.getString("fieldName"))), b = str(f.get("operand"));
        String op = f.getString("operator");
        if ("contains with".equals(op)) return a.contains(b); // search text in search_info, a uid in a comma list
        int c = compare(a, b);
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            case ">=": return c >= 0;
            default: throw new IllegalArgumentException("operator " + op);
        }
    }

    // ---- saving ----

    private JSONObject save(String cid, JSONObject req) {
        String name = req.getString("tableName"), op = req.getString("operate");
        if (name == null || op == null) return error(2, "缺少表名或操作");
        List<JSONObject> rows = table(cid, name);
        JSONArray fileFields = req.getJSONArray("newFieldValueFileContent");
        JSONObject attach = req.getJSONObject("attachTable2FileId2FileName");
        List<String> ids = new ArrayList<>();
        if (fileFields != null) for (Object o : fileFields) for (Object f : ((JSONObject) o).values()) ids.add(((JSONObject) f).getString("id"));
        if (attach != null) for (Object o : attach.values()) ids.addAll(((JSONObject) o).keySet());
        for (String id : ids) if (!temps.containsKey(id)) return error(4, "临时文件不存在: " + id);
        JSONObject newValues = req.getJSONObject("newFieldValue");
        JSONObject row;
        if (op.equals("insert")) {
            row = new JSONObject(true);
            if (defaults.getJSONObject(name) != null) row.putAll(defaults.getJSONObject(name));
            if (newValues != null) row.putAll(newValues);
            row.put("id", nextId(cid, name));
            row.putIfAbsent("create_time", now());
            rows.add(row);
        } else {
            JSONObject key = req.getJSONObject("oldPrimaryKeyValue");
            row = key == null ? null : byId(rows, key.get("id"));
            if (row == null) return error(3, "记录不存在");
            if (op.equals("delete")) rows.remove(row);
            else if (op.equals("update")) { Object id = row.get("id"); if (newValues != null) row.putAll(newValues); row.put("id", id); }
            else return error(2, "未知操作: " + op);
        }
        if (fileFields != null) for (Object o : fileFields) {
            JSONObject fields = (JSONObject) o;
            for (String field : fields.keySet()) {
                JSONObject f = fields.getJSONObject(field);
                row.put(field, store(f.getString("id")));
                row.put((field.endsWith("_content") ? field.substring(0, field.length() - 8) : field) + "_name", f.getString("fileName"));
            }
        }
        JSONObject records = new JSONObject(true);
        if (attach != null) for (String table : attach.keySet()) {
            JSONObject names = attach.getJSONObject(table), made = new JSONObject(true);
            List<JSONObject> target = table(cid, table);
            for (String tempId : names.keySet()) {
                int id = nextId(cid, table);
                target.add(new JSONObject(true).fluentPut("id", id).fluentPut(name + "_id", row.get("id")).fluentPut("file_content", store(tempId))
                        .fluentPut("file_name", names.getString(tempId)).fluentPut("create_time", now()));
                made.put(tempId, id);
            }
            records.put(table, made);
        }
        return error(0, "").fluentPut("newPrimaryKeyValue", new JSONObject().fluentPut("id", row.get("id")))
                .fluentPut("attachTable2FileId2RecordId", records);
    }

    private int nextId(String cid, String table) {
        int id = nextIds.getOrDefault(cid + "/" + table, 1);
        nextIds.put(cid + "/" + table, id + 1);
        return id;
    }

    /** Moves a temporary upload into the file store; the key is what the row holds. */
    private String store(String tempId) {
        String key = "file" + nextFile++;
        files.put(key, temps.remove(tempId));
        return key;
    }

    /** The first part of a multipart/form-data body, or the whole body for any other type. */
    private static byte[] upload(byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find() || !contentType.startsWith("multipart/")) return body;
        String s = new String(body, ISO_8859_1), boundary = "--" + m.group(1);
        int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
        int end = s.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) throw new IllegalArgumentException("bad multipart body");
        return Arrays.copyOfRange(body, start, end);
    }

    private byte[] field(String cid, String table, String field, String id) {
        JSONObject row = table == null || field == null ? null : byId(table(cid, table), id);
        return row == null ? null : files.get(row.getString(field));
    }

    // ---- sign-in place, icons, OA page ----

    /** The nearest seeded place within accuracy metres of the position, and the server's time. */
    private JSONObject qiandao(Map<String, String> q) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        try {
            double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude")), accuracy = Double.parseDouble(q.get("accuracy"));
            if (inCompany(q.get("user_id"), q.get("cid"))) for (Object o : places) {
                JSONObject p = (JSONObject) o;
                double d = metres(lat, lng, p.getDoubleValue("lat"), p.getDoubleValue("lng"));
                if (d <= accuracy && d < bestDistance) { best = p; bestDistance = d; }
            }
        } catch (RuntimeException e) {
            best = null;
        }
        return new JSONObject(true).fluentPut("success", best != null).fluentPut("address", best == null ? "" : best.getString("address"))
                .fluentPut("datetime", now());
    }

    /** A solid circle on a clear ground; the colour comes from the name, the size from its trailing number (default 64). */
    private byte[] icon(String name) throws IOException {
        // Map icons are drawn on request as plain filled circles rather than served as stored
        // image files, and each drawn PNG is cached by name.
        byte[] png = icons.get(name);
        if (png != null) return png;
        Matcher m = Pattern.compile("(\\d+)$").matcher(name);
        int size = m.find() ? Math.min(256, Math.max(8, Integer.parseInt(m.group(1)))) : 64;
        Color c = name.contains("red") ? Color.RED : name.contains("yellow") ? new Color(0xF0C000) : name.contains("blue") ? new Color(0x1E78F0)
                : name.contains("green") ? new Color(0x20A040) : Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.7f, 0.8f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.fillOval(1, 1, size - 2, size - 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        icons.put(name, png = out.toByteArray());
        return png;
    }

    /** The company's OA page: its script sets the app list and the task list through the app's jsObj bridge and has a form whose fields open the app's pickers. */
    private String page(String cid) {
        if (cid == null) return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>用户名、密码或公司不正确</body></html>";
        JSONArray tasks = new JSONArray();
        for (JSONObject t : table(cid, "renwu")) tasks.add(new JSONObject(true).fluentPut("recordId", t.getString("id")).fluentPut("leftData", t.get("title"))
                .fluentPut("detailData", t.get("neirong")).fluentPut("rightData", t.get("riqi")));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>办公平台</title></head>\n"
                + "<body>\n<h3>办公平台</h3>\n<form>\n"
                + "<p>日期 <input id=\"date\" readonly onclick=\"var d = new Date(); jsObj.openDateTickPicker(J({showDate:true,showTime:false,onOkFunc:'date',year:d.getFullYear(),month:d.getMonth() + 1,day:d.getDate()}))\"></p>\n"
                + "<p>类型 <input id=\"kind\" readonly onclick=\"jsObj.openSelectDialog(J({title:'类型',singleValue:true,onOkFunc:'kind',"
                + "list:[{value:'1',display:'巡检'},{value:'2',display:'维修'},{value:'3',display:'其他'}]}))\"></p>\n"
                + "<p>照片 <input id=\"photo\" readonly onclick=\"jsObj.openCamera(J({onSuccess:'photo'}))\"></p>\n"
                + "<p>位置 <input id=\"position\" readonly onclick=\"jsObj.getCurrentPosition(J({onSuccess:'position',showLoading:true}))\"></p>\n"
                + "<p><button type=\"button\" onclick=\"jsObj.openConfirmDialog(J({title:'提交',content:'提交表单?',buttons:[{buttonText:'确定',onClick:'submitted'},{buttonText:'取消',onClick:''}]}))\">提交</button></p>\n"
                + "</form>\n<script>\n"
                + "var TASKS = " + tasks.toJSONString() + ";\n"
                + "function J(o) { return JSON.stringify(o); }\n"
                + "function show(id) { return function (p) { delete p.funcIndex; document.getElementById(id).value = J(p); }; }\n"
                + "var icon = location.protocol + '//' + location.host + '/common/images/map/';\n"
                + "var apps = [['sign', '外勤签到', 'openWaiqinqiandao', 'green'], ['kehu', '我的客户', 'openKehuList', 'blue'],\n"
                + "  ['genjin', '跟进提醒', 'openGenjintixing', 'yellow'], ['gonghai', '客户公海', 'openKehugonghai', 'blue'],\n"
                + "  ['nearKehu', '附近客户', 'openNearbyKehu', 'green'], ['nearUser', '附近同事', 'openNearbyUser', 'green'],\n"
                + "  ['xunxian', '巡线记录', 'openXunxianjilu', 'blue'], ['yinhuan', '隐患地图', 'openYinhuanMap', 'red'],\n"
                + "  ['waiqin', '外勤记录', 'openWaiqinjilu', 'yellow'], ['width', '木材检尺', 'openWidthDetail', 'blue']];\n"
                + "var calls = { date: show('date'), kind: show('kind'), photo: show('photo'), position: show('position'),\n"
                + "  submitted: function () { jsObj.showToast(J({message: '已提交'})); },\n"
                + "  task: function (p) { jsObj.showToast(J({message: '任务 ' + p.recordId})); },\n"
                + "  tasks: loadTasks, apps: loadApps };\n"
                + "apps.forEach(function (a) { calls[a[0]] = function () { jsObj[a[2]](); }; });\n"
                + "function runCallbackFunc(p) { var f = calls[p.funcIndex]; if (f) f(p); }\n"
                + "function setMobileInfo(info) {}\n"
                + "function loadApps() {\n"
                + "  jsObj.setAppList(J({onRefreshData: 'apps', appList: apps.map(function (a) {\n"
                + "    return {id: a[0], name: a[1], iconUrl: icon + 'app_' + a[3] + '64.png', unreadCount: 0, onClick: a[0]}; })}));\n"
                + "}\n"
                + "function loadTasks() {\n"
                + "  jsObj.createList(J({controlId: '0', title: '任务', removeOldData: true, hasMoreData: false, onClickItem: 'task',\n"
                + "    onRefreshData: 'tasks', onLoadMoreData: '', dataList: TASKS}));\n"
                + "}\n"
                + "if (window.jsObj) { loadApps(); loadTasks(); }\n"
                + "</script>\n</body></html>\n";
    }
}
