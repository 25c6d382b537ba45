// Stand-in for the app's book service, which can't be had: a small working server (see the class comment).
package com.mellevik.dushusheng.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's book service, which can't be had. It serves every URL the app calls, on the
 * app's own host names (a JVM hosts file maps them to 127.0.0.1), over http :80 and https :443, and
 * does the real work from the data in standin/users.json and standin/books.json on the class path:
 * users and sessions by cookie, SMS and captcha codes (printed to the console, as there is no SMS
 * gateway), books, chapters, categories, search, shelves, feedback and the version check. Images and
 * audio files are made on the fly. State is in memory, per server process.
 */
public final class BookServer {

    private static final Gson gson = new Gson();
    private static final Random random = new SecureRandom();
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");
    private static final byte[] AUDIO = new byte[64 * 1024];

    private static Catalog catalog;
    private static Map<Integer, User> users;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, String> lastSent = new HashMap<>();
    private static final List<String> feedback = new ArrayList<>();
    private static final Set<String> failing = new HashSet<>();
    private static final Map<String, String> answers = new HashMap<>();
    private static final Set<String> cleartext = new LinkedHashSet<>();
    private static long codeTtlMs;

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31 + i / 256);
        }
    }

    // ---- data ----

    static class User {
        int id;
        String name, phone, password, headImageUrl, nickName, note, email, openId;
        int sex, status, flowPlay, flowDownLoad, roleId;
        long crateTime;
        List<Integer> shelf = new ArrayList<>();
    }

    static class Users {
        List<User> users;
    }

    static class Chapter {
        int id, bookId;
        String bookName, name;
        long crateTime;
        String palySize, soundUrl, playTime;
    }

    static class Book {
        int id;
        String name, author, publish, firstPageUrl, notes, isbn, h5Url, category;
        List<Chapter> bookResourceList;
    }

    static class Category {
        int id;
        String name, imageUrl;
        List<Category> categorySubList;
    }

    static class Advert {
        int status;
        String storeOnlineUrl;
        int version;
        String url;
    }

    static class Version {
        String versionName, downloadUrl;
        List<String> content;
    }

    static class Catalog {
        List<Book> books;
        List<Category> categories;
        List<String> hotWords, hotCategories;
        List<Integer> hotBooks;
        List<Advert> adverts;
        Version version;
    }

    static class Session {
        final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        int userId;
        String captcha;
    }

    static class Code {
        final String code;
        final long time = System.currentTimeMillis();

        Code(String code) {
            this.code = code;
        }
    }

    private static <T> T read(String name, Class<T> cls) {
        try (Reader r = new InputStreamReader(BookServer.class.getResourceAsStream("/standin/" + name), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, cls);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read standin/" + name, e);
        }
    }

    private static Catalog readCatalog() {
        Catalog c = read("books.json", Catalog.class);
        for (Book b : c.books) {
            for (Chapter ch : b.bookResourceList) {
                ch.bookId = b.id;
                ch.bookName = b.name;
                ch.soundUrl = "/audio/" + b.id + "/" + ch.id + ".mp3";
            }
        }
        return c;
    }

    /** (Re)loads the data files and forgets sessions, codes and feedback. */
    private static synchronized void load() {
        catalog = readCatalog();
        users = new LinkedHashMap<>();
        for (User u : read("users.json", Users.class).users) {
            users.put(u.id, u);
        }
        sessions.clear();
        codes.clear();
        lastSent.clear();
        feedback.clear();
        failing.clear();
        answers.clear();
        cleartext.clear();
        codeTtlMs = Long.getLong("standin.codeTtlMs", 5 * 60 * 1000L);
    }

    // ---- start ----

    /** Starts the servers once per JVM (the guard is a system property: Robolectric loads a second copy of this class). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        System.setProperty("standin.started", "true");
        load();
        HttpHandler h = BookServer::handle;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", h);
            http.start();
        } catch (BindException e) {
            System.out.println("[stand-in] port 80 is in use: using the stand-in already running there");
            return;
        }
        String keystore = System.getProperty("standin.keystore");
        if (keystore == null) {
            System.out.println("[stand-in] no -Dstandin.keystore: https is not served");
            return;
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        // Pin the JDK provider: inside Robolectric, Conscrypt is the first security provider.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Warm-up: run SunJSSE's static init now, before Robolectric puts Conscrypt first.
        ssl.createSSLEngine();
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", h);
            https.start();
            System.out.println("[stand-in] book service listening on 127.0.0.1:80 and :443");
        } catch (BindException e) {
            System.out.println("[stand-in] port 443 is in use: using the stand-in already running there");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    // ---- for tests: these go through the running server, whichever class loader or JVM holds it ----

    public static void reset() {
        control("reset");
    }

    public static void setCodeTtlMs(long ms) {
        control("ttl?ms=" + ms);
    }

    /** The last SMS code sent to this phone, or null. */
    public static String lastCode(String phone) {
        return control("code?phone=" + phone);
    }

    /** The text of the last captcha drawn for this phone, or null. */
    public static String lastCaptcha(String phone) {
        return control("captcha?phone=" + phone);
    }

    /** The next call to this path answers HTTP 500, as a server in trouble does. */
    public static void failNext(String path) {
        control("fail?path=" + path);
    }

    /** The next call to this path answers HTTP 200 with this body, as a server that breaks its format does. */
    public static void answerNext(String path, String body) {
        try {
            control("answer?path=" + path + "&body=" + URLEncoder.encode(body, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service calls (not pictures or audio) that came over plain http since reset(), or null. */
    public static String cleartext() {
        return control("cleartext");
    }

    /** The last feedback kept, as "userId: content", or null. */
    public static String lastFeedback() {
        return control("feedback");
    }

    /** soundUrl -> play time in ms of every chapter in the data file. */
    public static Map<String, Integer> audioDurations() {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (Book b : readCatalog().books) {
            for (Chapter ch : b.bookResourceList) {
                m.put(ch.soundUrl, Integer.valueOf(ch.playTime));
            }
        }
        return m;
    }

    private static String control(String op) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/standin/" + op).openConnection();
            try (InputStream in = c.getInputStream()) {
                String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return s.isEmpty() ? null : s;
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in not reachable", e);
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json;charset=UTF-8";
        int code = 200;
        byte[] body;
        try {
            if (!(ex instanceof HttpsExchange) && !path.startsWith("/img/") && !path.startsWith("/audio/")
                    && !path.startsWith("/standin/")) {
                synchronized (BookServer.class) {
                    cleartext.add(path);
                }
            }
            if (path.startsWith("/img/")) {
                type = "image/png";
                body = picture(path);
            } else if (path.startsWith("/audio/") && !isFailing(path)) {
                type = "audio/mpeg";
                body = AUDIO;
            } else {
                Object out;
                Map<String, String> p = params(ex);
                synchronized (BookServer.class) {
                    if (failing.remove(path)) {
                        code = 500;
                        out = res(500, "服务器繁忙，请稍后再试", null);
                    } else if (answers.containsKey(path)) {
                        out = answers.remove(path);
                    } else {
                        out = route(ex, path, p);
                    }
                }
                if (out instanceof byte[]) {
                    type = "image/png";
                    body = (byte[]) out;
                } else if (out instanceof String) {
                    type = "text/plain;charset=UTF-8";
                    body = ((String) out).getBytes(StandardCharsets.UTF_8);
                } else {
                    if (out == null) {
                        code = 404;
                        out = res(404, "no such call: " + path, null);
                    }
                    body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = gson.toJson(res(500, String.valueOf(e), null)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(body);
            }
        }
    }

    private static synchronized boolean isFailing(String path) {
        return failing.contains(path);
    }

    /** Query parameters, then the body's: a JSON object or a url-encoded form. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    p.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } else {
            decodeForm(body, p);
        }
        return p;
    }

    private static void decodeForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static Map<String, Object> res(Object statusCode, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statusCode", statusCode);
        if (message != null) {
            m.put("message", message);
        }
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    // ---- the calls ----

    private static Object route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Session s = session(ex);
        User u = s == null ? null : users.get(s.userId);
        String phone = nz(p.get("phone"));
        switch (path) {
            case "/user/login": {
                User found = byPhone(nz(p.get("userName")));
                if (found == null) {
                    return res(-700, "用户不存在", null);
                }
                if (found.password == null || found.password.isEmpty()) {
                    return res(-701, "该账号未设置密码，请用验证码登录", null);
                }
                if (!found.password.equals(p.get("password"))) {
                    return res(-702, "密码错误", null);
                }
                return login(ex, null, found);
            }
            case "/user/oAuth": {
                String openId = nz(p.get("openId"));
                User found = null;
                for (User x : users.values()) {
                    if (openId.equals(x.openId)) {
                        found = x;
                    }
                }
                if (found == null) {
                    found = newUser("");
                    found.openId = openId;
                    found.name = found.nickName = nz(p.get("nickName"));
                    found.headImageUrl = nz(p.get("headImageUrl"));
                    found.sex = p.get("sex") != null && p.get("sex").matches("\\d+") ? Integer.parseInt(p.get("sex")) : 0;
                }
                return login(ex, null, found);
            }
            case "/user/sendCode":
                newSession(ex);
                sendCode(phone);
                return res("200", "验证码已发送", null);
            case "/user/loginCode":
            case "/user/getBackPassword": {
                int check = checkCode(phone, nz(p.get("inputCode")));
                if (check == 1) {
                    return res(1, "验证码错误", null);
                }
                if (check == 2) {
                    return res(2, "验证码已过期", null);
                }
                User found = byPhone(phone);
                if (found == null) {
                    found = newUser(phone);
                }
                if (path.endsWith("getBackPassword")) {
                    found.password = p.get("newPassword");
                }
                return login(ex, s, found);
            }
            case "/user/getPicture": {
                String text = "";
                for (int i = 0; i < 4; i++) {
                    text += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
                }
                newSession(ex).captcha = text;
                lastSent.put("captcha:" + phone, text);
                System.out.println("[stand-in] captcha for " + phone + ": " + text);
                return captcha(text);
            }
            case "/user/sendPhoneCode":
                if (s == null) {
                    s = newSession(ex);
                }
                if (s.captcha == null || !s.captcha.equalsIgnoreCase(nz(p.get("inputCode")).trim())) {
                    return res("1", "图形验证码错误", null);
                }
                sendCode(phone);
                return res("200", "验证码已发送", null);
            case "/user/loginOut":
                if (u == null) {
                    return outOfSession();
                }
                sessions.remove(s.id);
                return res(200, "退出登录成功", null);
            case "/user/addOrUpdateObject":
                if (u == null) {
                    return outOfSession();
                }
                if (p.containsKey("flowPlay")) {
                    u.flowPlay = Integer.parseInt(p.get("flowPlay"));
                }
                if (p.containsKey("flowDownLoad")) {
                    u.flowDownLoad = Integer.parseInt(p.get("flowDownLoad"));
                }
                if (p.containsKey("nickName")) {
                    u.nickName = p.get("nickName");
                }
                return res(200, "修改成功", userJson(u));
            case "/react/addObject":
                if (u == null) {
                    return outOfSession();
                }
                feedback.add(u.id + ": " + nz(p.get("content")));
                System.out.println("[stand-in] feedback from user " + u.id + ": " + p.get("content"));
                return res(200, "提交成功", null);
            case "/bookApp/selectHotWord": {
                List<Object> list = new ArrayList<>();
                for (String w : catalog.hotWords) {
                    list.add(one("name", w));
                }
                return res(200, null, list);
            }
            case "/bookApp/selectHotBook": {
                List<Object> list = new ArrayList<>();
                for (int id : catalog.hotBooks) {
                    list.add(item(book(id), u));
                }
                return res(200, null, list);
            }
            case "/bookApp/selectHotCategorySub": {
                List<Object> list = new ArrayList<>();
                for (String name : catalog.hotCategories) {
                    Map<String, Object> m = one("name", name);
                    m.put("imageUrl", category(name).imageUrl);
                    list.add(m);
                }
                return res(200, null, list);
            }
            case "/bookApp/selectCategory":
                return res(200, null, catalog.categories);
            case "/user/selectWheelImage":
                return res(200, null, catalog.adverts);
            case "/bookApp/selectObject":
                return selectObject(p, u);
            case "/bookApp/selectBookByIsbnAndName": {
                String isbn = nz(p.get("isbn")).replace("-", "").trim();
                List<Object> list = new ArrayList<>();
                for (Book b : catalog.books) {
                    if (b.isbn.equals(isbn) || b.name.equals(p.get("name"))) {
                        list.add(item(b, u));
                    }
                }
                return res(200, null, list);
            }
            case "/bookApp/checkObject": {
                Book b = book(num(p.get("id"), -1));
                if (b == null) {
                    return res(404, "书籍不存在", null);
                }
                JsonObject o = gson.toJsonTree(b).getAsJsonObject();
                o.addProperty("isAlreadyAdd", added(b, u));
                return res(200, null, o);
            }
            case "/bookApp/addBookshelves": {
                if (u == null) {
                    return outOfSession();
                }
                Book b = book(num(p.get("bookId"), -1));
                if (b == null) {
                    return res(404, "书籍不存在", null);
                }
                if (!u.shelf.contains(b.id)) {
                    u.shelf.add(b.id);
                }
                return res(200, "已加入书架", null);
            }
            case "/bookApp/selectBookshelves": {
                if (u == null) {
                    return outOfSession();
                }
                List<Object> list = new ArrayList<>();
                for (int id : u.shelf) {
                    list.add(item(book(id), u));
                }
                return res(200, null, list);
            }
            case "/bookApp/isNewVersionAndroid": {
                Version v = catalog.version;
                Map<String, Object> info = one("versionName", v.versionName);
                info.put("content", String.join("@", v.content));
                info.put("downloadUrl", v.downloadUrl);
                Map<String, Object> data = one("flag", older(nz(p.get("versionCode")), v.versionName) ? 1 : 0);
                data.put("versionInfo", info);
                return res(200, null, data);
            }
            // control calls for tests (see reset(), lastCode() ...)
            case "/standin/reset":
                load();
                return "ok";
            case "/standin/ttl":
                codeTtlMs = Long.parseLong(p.get("ms"));
                return "ok";
            case "/standin/fail":
                failing.add(p.get("path"));
                return "ok";
            case "/standin/answer":
                answers.put(p.get("path"), p.get("body"));
                return "ok";
            case "/standin/cleartext":
                return String.join(",", cleartext);
            case "/standin/feedback":
                return feedback.isEmpty() ? "" : feedback.get(feedback.size() - 1);
            case "/standin/code":
                return nz(lastSent.get(phone));
            case "/standin/captcha":
                return nz(lastSent.get("captcha:" + phone));
            default:
                return null;
        }
    }

    private static Object selectObject(Map<String, String> p, User u) {
        String param = nz(p.get("param")).trim();
        int start = num(p.get("startNumber"), 0);
        int limits = num(p.get("limits"), 10);
        List<Book> found = new ArrayList<>();
        if ("1".equals(p.get("type"))) {
            Set<String> names = new HashSet<>();
            for (Category c : catalog.categories) {
                for (Category sub : c.categorySubList) {
                    if (c.name.equals(param) || sub.name.equals(param)) {
                        names.add(sub.name);
                    }
                }
            }
            for (Book b : catalog.books) {
                if (names.contains(b.category)) {
                    found.add(b);
                }
            }
        } else if ("2".equals(p.get("type"))) {
            for (Book b : catalog.books) {
                if (b.name.contains(param) || b.author.contains(param)) {
                    found.add(b);
                }
            }
        } else {
            return res(400, "type 只能是 1 或 2", null);
        }
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < Math.min(start + limits, found.size()); i++) {
            page.add(item(found.get(i), u));
        }
        return res(200, null, one("resultList", page));
    }

    // ---- helpers ----

    private static Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private static Session newSession(HttpExchange ex) {
        Session s = new Session();
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        return s;
    }

    private static Object login(HttpExchange ex, Session s, User u) {
        if (s == null) {
            s = newSession(ex);
        }
        s.userId = u.id;
        s.captcha = null;
        return res(200, "登录成功", userJson(u));
    }

    private static Object outOfSession() {
        return res(10, "登录已失效，请重新登录", null);
    }

    private static JsonObject userJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("openId");
        o.remove("shelf");
        return o;
    }

    private static User byPhone(String phone) {
        for (User u : users.values()) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private static User newUser(String phone) {
        User u = new User();
        for (int id : users.keySet()) {
            u.id = Math.max(u.id, id);
        }
        u.id++;
        u.phone = u.name = phone;
        u.nickName = phone.length() >= 4 ? "用户" + phone.substring(phone.length() - 4) : "用户" + u.id;
        u.headImageUrl = "/img/avatar/" + u.id + ".png";
        u.status = 1;
        u.roleId = 2;
        u.note = u.email = "";
        u.crateTime = System.currentTimeMillis();
        users.put(u.id, u);
        System.out.println("[stand-in] new user " + u.id + " " + phone);
        return u;
    }

    private static void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new Code(code));
        lastSent.put(phone, code);
        System.out.println("[stand-in] SMS code for " + phone + ": " + code);
    }

    /** 0 right, 1 wrong, 2 expired. A right code is used up. */
    private static int checkCode(String phone, String input) {
        Code c = codes.get(phone);
        if (c == null || !c.code.equals(input.trim())) {
            return 1;
        }
        if (System.currentTimeMillis() - c.time > codeTtlMs) {
            return 2;
        }
        codes.remove(phone);
        return 0;
    }

    private static Book book(int id) {
        for (Book b : catalog.books) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    private static Category category(String name) {
        for (Category c : catalog.categories) {
            if (c.name.equals(name)) {
                return c;
            }
            for (Category sub : c.categorySubList) {
                if (sub.name.equals(name)) {
                    return sub;
                }
            }
        }
        return null;
    }

    private static int added(Book b, User u) {
        return u != null && u.shelf.contains(b.id) ? 1 : 0;
    }

    /** A book as the list calls give it (hot books, search, scan, shelf). */
    private static Map<String, Object> item(Book b, User u) {
        Map<String, Object> m = one("id", b.id);
        m.put("name", b.name);
        m.put("author", b.author);
        m.put("publish", b.publish);
        m.put("firstPageUrl", b.firstPageUrl);
        m.put("notes", b.notes);
        m.put("isAlreadyAdd", added(b, u));
        return m;
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /** True when dotted version a is older than b ("1.0.0" < "1.1.0"). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---- pictures ----

    private static byte[] captcha(String text) throws IOException {
        BufferedImage im = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0xEEF2F5));
        g.fillRect(0, 0, 100, 40);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
            g.drawString(text.substring(i, i + 1), 8 + i * 22, 30 + random.nextInt(6) - 3);
        }
        g.dispose();
        return png(im);
    }

    /** A small picture for any image path: a colour from the path with its file name on it. */
    private static byte[] picture(String path) throws IOException {
        boolean banner = path.startsWith("/img/banner/");
        boolean cover = path.startsWith("/img/cover/");
        int w = banner ? 360 : cover ? 150 : 120, h = banner ? 150 : cover ? 200 : 120;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""), 10, h - 14);
        g.dispose();
        return png(im);
    }

    private static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
