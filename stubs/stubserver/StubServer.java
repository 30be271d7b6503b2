/*
 * Stand-in for the app's server (the HTTP API that com.jalroto.hx.request.HttpConstants names,
 * and the firmware service of DeviceUpdateManager). A small working server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1, with its data kept in memory.
 *
 * Replies follow the app's convention {"ret": 200, "errDesc": payload or message}; a failure
 * has another ret and a message. The firmware check replies {"status": 0, "ret": 0, "errDesc": [...]}.
 * Endpoints with user data need the session cookie that the phone login sets.
 * The phone login (user/login) reads phone and userpwd from a POST form.
 * SMS codes are issued by POST sms/send (form field phone) and printed to stdout.
 *
 * Start alone (after mvn compile), port default 8080:
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar stubserver.StubServer 8080
 * Seeded data: the demo account 13800138000 / 123456, the authorizable IDs 10001-10003, one firmware release.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.Records.Client;
import stubserver.Records.Feedback;
import stubserver.Records.Firmware;
import stubserver.Records.Medicine;
import stubserver.Records.Profile;
import stubserver.Records.Sport;
import stubserver.Records.StoredFile;
import stubserver.Records.User;

public class StubServer {

    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int NOT_LOGGED_IN = 401;
    static final int NOT_FOUND = 404;
    static final int WRONG_METHOD = 405;
    static final int CONFLICT = 409;
    /** The firmware service's "no firmware for this device" code. */
    static final int NO_FIRMWARE = -20001;

    static final String SESSION_COOKIE = "HXSESSION";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final String[] ARRHYTHMIA_TYPES = {"tachycardia", "bradycardia", "pvc", "apb", "arrest", "vt"};

    private static StubServer forTests;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    // ---- data, guarded by "this" ----
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> {code, issuedAtMillis}
    private final Map<Integer, Sport> sports = new LinkedHashMap<>();
    private final Map<String, Medicine> medicines = new LinkedHashMap<>();
    private final Map<Integer, Client> clients = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> authorizations = new HashMap<>(); // user -> client ids
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final List<Firmware> firmwares = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private int nextUser = 1;
    private int nextSport = 1;
    private int nextMedicine = 1;
    private int nextFile = 1;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        seed();
        http.start();
    }

    // ------------------------------------------------------------------ API

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (forTests == this) forTests = null;
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** One server per JVM on a free port; points the setting hx.server.url at it. */
    public static synchronized StubServer startForTests() {
        if (forTests == null) {
            forTests = start(0);
            System.setProperty("hx.server.url", forTests.baseUrl());
        }
        return forTests;
    }

    /** The last code issued for phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        String[] c = smsCodes.get(phone);
        return c == null ? null : c[0];
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("Stub server listening on " + s.baseUrl());
    }

    // ------------------------------------------------------------------ seed data

    /** A demo account, the salesmen/doctors that can be authorized, and one firmware release. */
    private void seed() {
        User demo = newUser("13800138000", "123456");
        demo.nickname = "演示用户";
        demo.gender = 1;
        demo.height = 172f;
        demo.weight = 65f;
        demo.bfr = 0.2f;
        demo.birthday = parseDate("1985-06-15");
        demo.bloodType = "A";
        demo.chronicIllnessHistory = "";
        demo.otherMedicalHistory = "";
        demo.medicationHistory = "";
        demo.allergicHistory = "";
        demo.menstrualCycle = "30";
        demo.fbg = "5.6";
        demo.bp = "78/118";
        demo.derive();

        String card = storeFile("card.png", "image/png", credentialImage());
        addClient(10001, "王医生", card);
        addClient(10002, "李医生", card);
        addClient(10003, "张顾问", null);

        Firmware fw = new Firmware();
        fw.product = "心电贴";
        fw.version = "V0.5.2";
        fw.forced = "V0.4.0";
        fw.remark = "优化蓝牙连接稳定性";
        fw.file = storeFile("firmware_V0.5.2.zip", "application/zip", firmwareZip(fw.version));
        firmwares.add(fw);
    }

    private void addClient(int id, String name, String card) {
        Client c = new Client();
        c.id = id;
        c.nick_name = name;
        c.picture_url = "";
        c.cards = card == null ? Collections.<String>emptyList() : Collections.singletonList(card);
        clients.put(id, c);
    }

    /** A Nordic DFU package: manifest.json plus the application image and its init packet. */
    private static byte[] firmwareZip(String version) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                byte[] bin = new byte[4096];
                // The application image is a filler byte pattern made from the version text, and
                // the init packet is plain text, so unlike a real firmware release neither holds a
                // program or init data a device could use. Only the package's entry names and
                // manifest give it the shape of a DFU package.
                for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 31 + version.hashCode());
                byte[] dat = ("init " + version).getBytes(StandardCharsets.UTF_8);
                String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}";
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("app.bin"));
                zip.write(bin);
                zip.putNextEntry(new ZipEntry("app.dat"));
                zip.write(dat);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small PNG (a card outline on white) that stands for a credential photo. */
    private static byte[] credentialImage() {
        int w = 160, h = 100;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                boolean edge = x < 4 || y < 4 || x >= w - 4 || y >= h - 4 || (y > 20 && y < 26 && x > 60);
                raw[i++] = (byte) (edge ? 0x3a : 0xff);
                raw[i++] = (byte) (edge ? 0x8e : 0xff);
                raw[i++] = (byte) (edge ? 0xe6 : 0xff);
            }
        }
        java.util.zip.Deflater d = new java.util.zip.Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, d.deflate(buf));
        d.end();
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h);
        ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        pngChunk(out, "IHDR", ihdr.array());
        pngChunk(out, "IDAT", idat);
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            String p = r.path;
            if (p.startsWith("files/")) {
                sendFile(ex, r, p.substring(6));
            } else if (p.startsWith("page/")) {
                sendPage(ex, p.substring(5));
            } else {
                Reply reply;
                synchronized (this) {
                    reply = route(r);
                }
                send(ex, reply.httpHeaders, reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject o = new JsonObject();
            o.addProperty("ret", 500);
            o.addProperty("errDesc", "服务器错误");
            send(ex, null, o);
        } finally {
            ex.close();
        }
    }

    private Reply route(Request r) {
        final String p = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        final String m = r.method;
        if (p.equals("device/version")) return firmware(r);
        switch (p) {
            case "sms/send": return need(m, "POST", () -> sendSms(r));
            case "user/login": return need(m, "POST", () -> login(r));
            case "user/register": return need(m, "POST", () -> register(r));
            case "user/resetPwd": return need(m, "POST", () -> resetPassword(r));
            case "device/ecg": return need(m, "POST", () -> deviceUpload(r));
            default: break;
        }
        User u = sessionUser(r);
        if (u == null) return fail(NOT_LOGGED_IN, "请先登录");
        switch (p) {
            case "user/edit": return need(m, "PUT", () -> editUser(r, u));
            case "user/destroy": return need(m, "POST", () -> destroy(r, u));
            case "file/image": return need(m, "POST", () -> upload(r, "image/jpeg", ".jpg"));
            case "file/ecg": return need(m, "POST", () -> upload(r, "application/octet-stream", ".ecg"));
            case "sport/add": return need(m, "POST", () -> addSport(r, u));
            case "sport/update": return need(m, "PUT", () -> updateSport(r, u));
            case "sport/list": return need(m, "GET", () -> listSports(r, u));
            case "sport/last": return need(m, "GET", () -> lastSport(u));
            case "sport/month": return need(m, "GET", () -> statistics(r, u, false));
            case "sport/year": return need(m, "GET", () -> statistics(r, u, true));
            case "medicine/list": return need(m, "GET", () -> listMedicines(u));
            case "medicine/add": return need(m, "POST", () -> saveMedicine(r, u, false));
            case "medicine/update": return need(m, "PUT", () -> saveMedicine(r, u, true));
            case "author/list": return need(m, "GET", () -> listAuthorizations(r, u));
            case "author/add": return need(m, "POST", () -> addAuthorization(r, u));
            case "feedback": return need(m, "POST", () -> feedback(r, u));
            default: break;
        }
        if (p.startsWith("sport/")) {
            String id = p.substring(6);
            if (m.equals("GET")) return getSport(id, u);
            return need(m, "DELETE", () -> deleteSport(id, u));
        }
        if (p.startsWith("medicine/")) return need(m, "DELETE", () -> deleteMedicine(p.substring(9), u));
        if (p.startsWith("author/")) return need(m, "DELETE", () -> cancelAuthorization(p.substring(7), u));
        return fail(NOT_FOUND, "接口不存在");
    }

    private interface Action {
        Reply run();
    }

    private static Reply need(String method, String wanted, Action a) {
        return method.equals(wanted) ? a.run() : fail(WRONG_METHOD, "请求方式错误");
    }

    // ------------------------------------------------------------------ SMS and accounts

    private Reply sendSms(Request r) {
        String phone = r.str("phone").trim();
        if (phone.isEmpty()) return fail(BAD_REQUEST, "请输入手机号");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
        System.out.println("SMS code for " + phone + ": " + code);
        return ok("验证码已发送");
    }

    /** Checks the code for phone; a matching code is used up. Returns a message, or null when valid. */
    private String checkCode(String phone, String code) {
        if (code == null || code.trim().isEmpty()) return "请输入验证码";
        String[] c = smsCodes.get(phone);
        if (c == null || !c[0].equals(code.trim())) return "验证码错误";
        if (System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_LIFETIME_MS) return "验证码已过期";
        smsCodes.put(phone, new String[]{c[0], "0"});
        return null;
    }

    private static String checkPassword(String pwd) {
        if (pwd.isEmpty()) return "请输入密码";
        if (pwd.length() < 6 || pwd.length() > 20) return "密码长度为6-20位";
        return null;
    }

    private User newUser(String phone, String password) {
        User u = new User();
        u.num = nextUser++;
        u.id = String.valueOf(u.num);
        u.phone = phone;
        u.password = password;
        u.nickname = "";
        usersByPhone.put(phone, u);
        return u;
    }

    private Reply login(Request r) {
        String phone = r.str("phone").trim();
        String pwd = r.str("userpwd");
        if (phone.isEmpty() || pwd.isEmpty()) return fail(BAD_REQUEST, "请输入手机号和密码");
        User u = usersByPhone.get(phone);
        if (u == null) return fail(NOT_FOUND, "该手机号未注册");
        if (!u.password.equals(pwd)) return fail(NOT_LOGGED_IN, "密码错误");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), u);
        u.derive();
        Reply reply = ok(gson.toJsonTree(u));
        reply.httpHeaders = Collections.singletonMap("Set-Cookie",
                SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=2592000; HttpOnly");
        return reply;
    }

    private User sessionUser(Request r) {
        String token = r.cookies.get(SESSION_COOKIE);
        return token == null ? null : sessions.get(token);
    }

    private Reply register(Request r) {
        String phone = r.str("phone").trim();
        String pwd = r.str("userpwd");
        if (phone.isEmpty()) return fail(BAD_REQUEST, "请输入手机号");
        if (usersByPhone.containsKey(phone)) return fail(CONFLICT, "该手机号已注册");
        String err = checkPassword(pwd);
        if (err == null) err = checkCode(phone, r.get("code"));
        if (err != null) return fail(BAD_REQUEST, err);
        newUser(phone, pwd);
        return ok("注册成功");
    }

    private Reply resetPassword(Request r) {
        String phone = r.str("phone").trim();
        String pwd = r.str("userpwd");
        User u = usersByPhone.get(phone);
        if (u == null) return fail(NOT_FOUND, "该手机号未注册");
        String err = checkPassword(pwd);
        if (err == null) err = checkCode(phone, r.get("code"));
        if (err != null) return fail(BAD_REQUEST, err);
        u.password = pwd;
        sessions.values().removeIf(s -> s == u);
        return ok("密码重置成功");
    }

    private Reply editUser(Request r, User u) {
        Records.assign(u, r.params, PROFILE_FIXED);
        String birthday = r.get("birthday");
        if (birthday != null && !birthday.equals("null") && !birthday.isEmpty()) {
            long t = birthday.matches("\\d{9,}") ? Long.parseLong(birthday) : parseDate(birthday);
            if (t == Long.MIN_VALUE) return fail(BAD_REQUEST, "生日格式错误");
            u.birthday = t;
        }
        u.derive();
        return ok("保存成功");
    }

    private Reply destroy(Request r, User u) {
        String phone = r.str("phone").trim();
        if (!phone.equals(u.phone)) return fail(BAD_REQUEST, "手机号与当前账号不符");
        String err = checkCode(phone, r.get("code"));
        if (err != null) return fail(BAD_REQUEST, err);
        usersByPhone.remove(u.phone);
        sessions.values().removeIf(s -> s == u);
        sports.values().removeIf(s -> s.userid == u.num);
        medicines.values().removeIf(md -> md.userId.equals(u.id));
        authorizations.remove(u.num);
        feedbacks.removeIf(f -> f.userid == u.num);
        return ok("账号已注销");
    }

    // ------------------------------------------------------------------ files

    private Reply upload(Request r, String defaultType, String defaultExt) {
        if (r.files.isEmpty()) return fail(BAD_REQUEST, "请选择文件");
        Request.Upload up = r.files.values().iterator().next();
        if (up.data.length == 0) return fail(BAD_REQUEST, "文件为空");
        String name = up.fileName == null ? "" : up.fileName.replaceAll("[^A-Za-z0-9._-]", "");
        if (!name.contains(".")) name = name + defaultExt;
        String type = up.contentType.startsWith("application/octet") ? defaultType : up.contentType;
        return ok(r.base + "files/" + storeFile(name, type, up.data));
    }

    /** Stores data under a new unique name and returns that name. */
    private String storeFile(String name, String type, byte[] data) {
        String stored = (nextFile++) + "_" + name;
        files.put(stored, new StoredFile(type, data));
        return stored;
    }

    private void sendFile(HttpExchange ex, Request r, String name) throws IOException {
        StoredFile f;
        synchronized (this) {
            f = files.get(name);
        }
        if (f == null) {
            sendBytes(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), r.method);
        } else {
            sendBytes(ex, 200, f.contentType, f.data, r.method);
        }
    }

    private void sendPage(HttpExchange ex, String name) throws IOException {
        byte[] page = null;
        if (!name.contains("..")) {
            try (InputStream in = StubServer.class.getResourceAsStream("pages/" + name)) {
                if (in != null) page = in.readAllBytes();
            }
        }
        if (page == null) {
            sendBytes(ex, 404, "text/html; charset=utf-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8), "GET");
        } else {
            sendBytes(ex, 200, "text/html; charset=utf-8", page, ex.getRequestMethod());
        }
    }

    // ------------------------------------------------------------------ sport records

    private static final Set<String> SPORT_FIXED = new HashSet<>(Arrays.asList(
            "id", "userid", "sportdateFormat", "year", "quarter", "month", "day", "week",
            "offLine", "isAnalyze", "inuse", "state", "createtime", "updatetime"));
    private static final Set<String> PROFILE_FIXED = new HashSet<>(Arrays.asList("id", "bmi", "age", "birthday"));
    private static final Set<String> MEDICINE_FIXED = new HashSet<>(Arrays.asList("id", "userId"));

    private Reply addSport(Request r, User u) {
        if (r.get("timestamp") == null) return fail(BAD_REQUEST, "缺少记录时间");
        Sport s = new Sport();
        Records.assign(s, r.params, SPORT_FIXED);
        s.isAnalyze = 1;
        s.offLine = 0;
        s.extend = u.copyProfile();
        Records.assign(s.extend, r.params, PROFILE_FIXED);
        s.extend.derive();
        storeSport(s, u);
        return ok(s.id);
    }

    private void storeSport(Sport s, User u) {
        s.id = nextSport++;
        s.userid = u.num;
        s.createtime = s.updatetime = System.currentTimeMillis();
        s.dateFields();
        sports.put(s.id, s);
    }

    /**
     * The device's own upload of an offline recording (multipart: ecFile, phone, timestamp, time):
     * it becomes a record not yet analyzed, which the app analyzes and completes with sport/update.
     */
    private Reply deviceUpload(Request r) {
        User u = usersByPhone.get(r.str("phone").trim());
        if (u == null) return fail(NOT_FOUND, "该手机号未注册");
        Reply stored = upload(r, "application/octet-stream", ".ecg");
        if (stored.ret != OK) return stored;
        Sport s = new Sport();
        Records.assign(s, r.params, SPORT_FIXED);
        if (s.timestamp == 0) s.timestamp = System.currentTimeMillis();
        s.ec = stored.body.get("errDesc").getAsString();
        s.offLine = 1;
        s.isAnalyze = 0;
        s.extend = u.copyProfile();
        storeSport(s, u);
        return ok(s.id);
    }

    private Sport ownSport(String id, User u) {
        try {
            Sport s = sports.get(Integer.parseInt(id.trim()));
            return s != null && s.userid == u.num ? s : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply updateSport(Request r, User u) {
        Sport s = ownSport(r.str("id"), u);
        if (s == null) return fail(NOT_FOUND, "记录不存在");
        Records.assign(s, r.params, SPORT_FIXED);
        if (r.get("xlm") != null || r.get("ahr") != null) s.isAnalyze = 1;
        s.updatetime = System.currentTimeMillis();
        s.dateFields();
        return ok("保存成功");
    }

    private Reply getSport(String id, User u) {
        Sport s = ownSport(id, u);
        return s == null ? fail(NOT_FOUND, "记录不存在") : ok(report(s));
    }

    private Reply deleteSport(String id, User u) {
        Sport s = ownSport(id, u);
        if (s == null) return fail(NOT_FOUND, "记录不存在");
        sports.remove(s.id);
        return ok("删除成功");
    }

    /** The ReportEntity shape: the record, its profile, and the share of records it beats on xlm. */
    private JsonObject report(Sport s) {
        int others = 0, lower = 0;
        for (Sport o : sports.values()) {
            if (o == s || o.isAnalyze != 1) continue;
            others++;
            if (o.xlm < s.xlm) lower++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("xlm_percent", String.valueOf(others == 0 ? 100 : lower * 100 / others));
        o.add("sportExtend", gson.toJsonTree(s.extend));
        o.add("sport", gson.toJsonTree(s));
        return o;
    }

    private List<Sport> userSports(User u) {
        List<Sport> list = new ArrayList<>();
        for (Sport s : sports.values()) if (s.userid == u.num) list.add(s);
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return list;
    }

    private Reply lastSport(User u) {
        List<Sport> list = userSports(u);
        return ok(list.isEmpty() ? new JsonObject() : report(list.get(0)));
    }

    private Reply listSports(Request r, User u) {
        int page = intParam(r, "page", 1), size = intParam(r, "recordNumber", 10);
        if (page < 1 || size < 1) return fail(BAD_REQUEST, "分页参数错误");
        List<Sport> list = userSports(u);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            Sport s = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("is_analyze", s.isAnalyze);
            o.addProperty("off_line", s.offLine);
            o.addProperty("timestamp", s.timestamp);
            o.addProperty("xlm", s.xlm);
            out.add(o);
        }
        return ok(out);
    }

    /**
     * The StatisticsMainEntity shape for one month (one entry per day with records) or one year
     * (one entry per month): averages of the analyzed records, and arrhythmia counts in timeMap.
     */
    private Reply statistics(Request r, User u, boolean byYear) {
        int year = intParam(r, "year", -1), month = intParam(r, "month", -1);
        if (year < 0 || (!byYear && (month < 1 || month > 12))) return fail(BAD_REQUEST, "请选择年月");
        Map<Integer, List<Sport>> groups = new TreeMap<>();
        long[] counts = new long[ARRHYTHMIA_TYPES.length];
        for (Sport s : userSports(u)) {
            if (s.isAnalyze != 1 || s.year != year || (!byYear && s.month != month)) continue;
            groups.computeIfAbsent(byYear ? s.month : s.day, k -> new ArrayList<>()).add(s);
            addArrhythmia(s.arhythmia, counts);
        }
        JsonArray dataList = new JsonArray();
        for (Map.Entry<Integer, List<Sport>> g : groups.entrySet()) {
            List<Sport> l = g.getValue();
            double xlm = 0, hr = 0, arr = 0, fatigue = 0, steps = 0, temp = 0;
            for (Sport s : l) {
                xlm += s.xlm;
                hr += s.ahr;
                arr += s.arhythmiaTimes;
                fatigue += s.fatigueIndex;
                steps += s.steps;
                temp += s.shellTemperatureAvg;
            }
            int n = l.size();
            JsonObject o = new JsonObject();
            o.addProperty("month", byYear ? g.getKey() : month);
            o.addProperty("day", byYear ? 0 : g.getKey());
            o.addProperty("xlm_AVG", Math.round(xlm / n));
            o.addProperty("HR_AVG", Math.round(hr / n));
            o.addProperty("arhythmia_times_AVG", Math.round(arr / n));
            o.addProperty("fatigue_index_AVG", Math.round(fatigue / n));
            o.addProperty("steps_AVG", Math.round(steps / n));
            o.addProperty("shell_temperature_AVG", Math.round(temp / n));
            dataList.add(o);
        }
        JsonObject timeMap = new JsonObject();
        for (int i = 0; i < ARRHYTHMIA_TYPES.length; i++) timeMap.addProperty(ARRHYTHMIA_TYPES[i], counts[i]);
        JsonObject out = new JsonObject();
        out.add("timeMap", timeMap);
        out.add("dataList", dataList);
        return ok(out);
    }

    /** Adds the counts of an ArhythmiaEntity JSON text ({type: {count, time}}) to counts. */
    private static void addArrhythmia(String json, long[] counts) {
        if (json == null || json.isEmpty()) return;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return;
            for (int i = 0; i < ARRHYTHMIA_TYPES.length; i++) {
                JsonElement t = e.getAsJsonObject().get(ARRHYTHMIA_TYPES[i]);
                if (t != null && t.isJsonObject() && t.getAsJsonObject().has("count")) {
                    counts[i] += t.getAsJsonObject().get("count").getAsLong();
                }
            }
        } catch (RuntimeException ignored) {
            // not an arrhythmia object: nothing to count
        }
    }

    // ------------------------------------------------------------------ medicines

    private Reply listMedicines(User u) {
        List<Medicine> list = new ArrayList<>();
        for (Medicine md : medicines.values()) if (md.userId.equals(u.id)) list.add(md);
        return ok(gson.toJsonTree(list));
    }

    private Reply saveMedicine(Request r, User u, boolean update) {
        Medicine md;
        if (update) {
            md = medicines.get(r.str("id"));
            if (md == null || !md.userId.equals(u.id)) return fail(NOT_FOUND, "用药记录不存在");
        } else {
            md = new Medicine();
        }
        Medicine next = new Medicine();
        next.weeks = md.weeks;
        next.times = md.times;
        next.medicineName = md.medicineName;
        Records.assign(next, r.params, MEDICINE_FIXED);
        if (next.medicineName == null || next.medicineName.trim().isEmpty()) return fail(BAD_REQUEST, "请输入药品名称");
        if (!isEmptyOrJsonArray(next.weeks) || !isEmptyOrJsonArray(next.times)) return fail(BAD_REQUEST, "用药时间格式错误");
        Records.assign(md, r.params, MEDICINE_FIXED);
        if (!update) {
            md.id = String.valueOf(nextMedicine++);
            md.userId = u.id;
            medicines.put(md.id, md);
        }
        return ok(update ? "修改成功" : "添加成功");
    }

    private static boolean isEmptyOrJsonArray(String s) {
        try {
            return s == null || s.isEmpty() || JsonParser.parseString(s).isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Reply deleteMedicine(String id, User u) {
        Medicine md = medicines.get(id);
        if (md == null || !md.userId.equals(u.id)) return fail(NOT_FOUND, "用药记录不存在");
        medicines.remove(id);
        return ok("删除成功");
    }

    // ------------------------------------------------------------------ authorizations, feedback

    private Reply listAuthorizations(Request r, User u) {
        JsonArray out = new JsonArray();
        for (int id : authorizations.getOrDefault(u.num, Collections.emptySet())) {
            Client c = clients.get(id);
            List<String> urls = new ArrayList<>();
            for (String card : c.cards) urls.add(r.base + "files/" + card);
            c.credentials_url = urls.isEmpty() ? "" : gson.toJson(urls);
            out.add(gson.toJsonTree(c));
        }
        return ok(out);
    }

    private Reply addAuthorization(Request r, User u) {
        int id;
        try {
            id = Integer.parseInt(r.str("salesmanId").trim());
        } catch (NumberFormatException e) {
            return fail(BAD_REQUEST, "请输入正确的授权ID");
        }
        if (!clients.containsKey(id)) return fail(NOT_FOUND, "该授权ID不存在");
        if (!authorizations.computeIfAbsent(u.num, k -> new java.util.LinkedHashSet<>()).add(id)) {
            return fail(CONFLICT, "已授权给该用户");
        }
        return ok("授权成功");
    }

    private Reply cancelAuthorization(String id, User u) {
        Set<Integer> set = authorizations.get(u.num);
        try {
            if (set == null || !set.remove(Integer.parseInt(id.trim()))) return fail(NOT_FOUND, "授权不存在");
        } catch (NumberFormatException e) {
            return fail(NOT_FOUND, "授权不存在");
        }
        return ok("已取消授权");
    }

    private Reply feedback(Request r, User u) {
        String suggest = r.str("suggest").trim();
        if (suggest.isEmpty()) return fail(BAD_REQUEST, "请输入反馈内容");
        String pictures = r.get("pictureurl");
        if (pictures != null && !isEmptyOrJsonArray(pictures)) return fail(BAD_REQUEST, "图片地址格式错误");
        Feedback f = new Feedback();
        f.userid = u.num;
        f.time = System.currentTimeMillis();
        f.suggest = suggest;
        f.pictureurl = pictures == null || pictures.isEmpty() ? "[]" : pictures;
        feedbacks.add(f);
        return ok("反馈成功");
    }

    // ------------------------------------------------------------------ firmware

    /** Firmware check: parent1 = product, parent2 = model number, parent3 = hardware version. */
    private Reply firmware(Request r) {
        String product = r.get("parent1") != null ? r.get("parent1") : "心电贴";
        String model = r.str("parent2");
        String hardware = r.str("parent3");
        Firmware found = null;
        for (Firmware f : firmwares) {
            if (f.product.equals(product) && (f.model == null || f.model.equals(model))
                    && (f.hardware == null || f.hardware.equals(hardware))) {
                found = f;
            }
        }
        JsonObject o = new JsonObject();
        if (found == null) {
            o.addProperty("status", NO_FIRMWARE);
            o.addProperty("ret", NO_FIRMWARE);
            o.addProperty("errDesc", "暂无固件版本");
        } else {
            JsonObject latest = new JsonObject();
            latest.addProperty("firmware", found.version);
            latest.addProperty("parth", r.base + "files/" + found.file);
            latest.addProperty("remark", found.remark);
            JsonObject forced = new JsonObject();
            forced.addProperty("forcedFirmware", found.forced);
            JsonArray a = new JsonArray();
            a.add(latest);
            a.add(forced);
            o.addProperty("status", 0);
            o.addProperty("ret", 0);
            o.add("errDesc", a);
        }
        return new Reply(0, o);
    }

    // ------------------------------------------------------------------ helpers

    static final class Reply {
        final int ret;
        final JsonObject body;
        Map<String, String> httpHeaders;

        Reply(int ret, JsonObject body) {
            this.ret = ret;
            this.body = body;
        }
    }

    private Reply ok(Object payload) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", OK);
        o.add("errDesc", payload instanceof JsonElement ? (JsonElement) payload : gson.toJsonTree(payload));
        return new Reply(OK, o);
    }

    private static Reply fail(int ret, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("errDesc", message);
        return new Reply(ret, o);
    }

    private static int intParam(Request r, String name, int dflt) {
        String v = r.get(name);
        if (v == null || v.trim().isEmpty()) return dflt;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "yyyy-M-d" in the local time zone, or Long.MIN_VALUE. */
    private static long parseDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s.trim()).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private void send(HttpExchange ex, Map<String, String> headers, JsonObject body) throws IOException {
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        sendBytes(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8), "GET");
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] data, String method) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (method.equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
