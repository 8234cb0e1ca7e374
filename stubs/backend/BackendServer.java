package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend: both hosts of LocatorApi (the locator API under /fl/v1/api and
 * the feedback API) served by one small HTTP server on 127.0.0.1, with its data in memory. Every
 * answer is HTTP 200 with the ApiResult envelope {"code":..,"ts":..,"result":..}; a missing or
 * wrong Authentication token answers 620, an unknown path or resource 404, an unreadable body 405.
 */
public class BackendServer {

    public static class User {
        public String uid, name, photoUrl, phoneNumber, email, provider, fcmToken;
        /** The last uploaded place; members that share in a circle see it there. */
        public transient Place lastPlace;
    }

    public static class Place {
        public String uId, name, address, photoUrl;
        public double latitude, longitude;
        public long updateTime;
    }

    public static class Member {
        /** 1 = shares the location in this circle, 0 = not (the place stays as last shared). */
        public int status = 1;
        public Place place;
    }

    public static class Circle {
        public String id, name, inviteCode;
        public Place createPlace;
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Place> checkins = new ArrayList<>();
    }

    private static final String API = "/fl/v1/api/";
    private static final String FEEDBACK = "/hk/gf/api/v1/comment/save";
    /** The key of the app's EncryptUtils.encrypt. */
    private static final byte[] KEY = "FamilyLocatorKey".getBytes(StandardCharsets.UTF_8);

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private HttpServer server;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Circle> circles = new LinkedHashMap<>();
    private final Map<String, String> inviteCodes = new HashMap<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private int nextCircleId = 1;

    public BackendServer(int port) {
        requestedPort = port;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start());
    }

    // ================ What the server holds, for tests ===============================

    public synchronized User getUser(String uid) {
        return users.get(uid);
    }

    public synchronized Circle getCircle(String cid) {
        return circles.get(cid);
    }

    public synchronized List<Circle> circlesOf(String uid) {
        List<Circle> list = new ArrayList<>();
        for (Circle c : circles.values()) {
            if (c.members.containsKey(uid)) list.add(c);
        }
        return list;
    }

    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    // ================ HTTP ===============================

    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            String body = readBody(exchange.getRequestBody());
            JsonElement result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authentication"), body);
            }
            answer.addProperty("code", 200);
            answer.add("result", result);
        } catch (ApiError e) {
            answer.addProperty("code", e.code);
            answer.addProperty("msg", e.getMessage());
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | GeneralSecurityException e) {
            answer.addProperty("code", 405);
            answer.addProperty("msg", "bad body: " + e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer.addProperty("code", 500);
            answer.addProperty("msg", e.toString());
        }
        answer.addProperty("ts", System.currentTimeMillis());
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> q, String token, String body)
            throws GeneralSecurityException {
        boolean post = "POST".equals(method);
        if (post && FEEDBACK.equals(path)) return feedback(json(body));
        if (path == null || !path.startsWith(API)) throw new ApiError(404, "no such path");
        String[] p = path.substring(API.length()).split("/");

        if (post && match(p, "user/login")) return login(json(body));
        if (!post && match(p, "user/userinfo/*")) return ownUser(user(auth(p[2], token)), token, 0);
        if (post && match(p, "user/update/*")) return update(auth(p[2], token), token, json(body));
        if (!post && match(p, "user/logout/*")) {
            String uid = auth(p[2], token);
            tokens.remove(token);
            return new JsonPrimitive(uid);
        }
        if (!post && match(p, "user/delete/*")) return deleteUser(auth(p[2], token));

        if (!post && match(p, "location/*/*/get/*")) {
            Circle c = memberCircle(auth(p[1], token), p[4]);
            Member target = c.members.get(p[2]);
            if (target == null) throw new ApiError(404, "not a member: " + p[2]);
            return target.place == null ? JsonNull.INSTANCE : gson.toJsonTree(target.place);
        }
        if (post && match(p, "location/update/*")) return uploadLocation(auth(p[2], token), decrypt(body));
        if (post && match(p, "location/checkin/*/*")) return checkin(auth(p[2], token), p[3], decrypt(body));

        if (post && match(p, "circle/create/*")) return createCircle(auth(p[2], token), json(body));
        if (!post && match(p, "circle/*/*/invite_code")) {
            return new JsonPrimitive(memberCircle(auth(p[1], token), p[2]).inviteCode);
        }
        if (!post && match(p, "circle/*/info")) return circleInfo(auth(p[1], token), q);
        if (!post && match(p, "circle/*/join")) return join(auth(p[1], token), q.get("cid"), q.get("invite_code"));
        if (!post && match(p, "circle/*/leave/*")) {
            String uid = auth(p[1], token);
            removeMember(memberCircle(uid, p[3]), uid);
            return new JsonPrimitive(p[3]);
        }
        if (!post && match(p, "circle/*/all_info")) {
            String uid = auth(p[1], token);
            JsonArray list = new JsonArray();
            for (Circle c : circlesOf(uid)) list.add(circleJson(c, uid));
            return list;
        }
        if (!post && match(p, "circle/*/*/setting")) return setting(memberCircle(auth(p[2], token), p[1]), p[2], q.get("sharable"));
        throw new ApiError(404, "no such path");
    }

    private static boolean match(String[] segments, String pattern) {
        String[] parts = pattern.split("/");
        if (segments.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            boolean ok = parts[i].equals("*") ? !segments[i].isEmpty() : parts[i].equals(segments[i]);
            if (!ok) return false;
        }
        return true;
    }

    /** Returns uid when token is a live token of that user; otherwise answers 620. */
    private String auth(String uid, String token) {
        if (token == null || !uid.equals(tokens.get(token))) throw new ApiError(620, "authentication failed");
        return uid;
    }

    // ================ User ===============================

    private JsonElement login(JsonObject b) {
        String uid = str(b, "uid");
        if (uid == null) throw new ApiError(404, "uid missing");
        User u = users.get(uid);
        boolean isNew = u == null;
        if (isNew) {
            u = new User();
            u.uid = uid;
            users.put(uid, u);
        }
        // A later login only fills what the profile lacks, so an edited name is not overwritten.
        merge(u, b, !isNew);
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        return ownUser(u, token, isNew ? 1 : 0);
    }

    private JsonElement update(String uid, String token, JsonObject b) {
        String bodyUid = str(b, "uid");
        if (bodyUid != null && !bodyUid.equals(uid)) throw new ApiError(404, "uid mismatch");
        User u = user(uid);
        merge(u, b, false);
        return ownUser(u, token, 0);
    }

    private JsonElement deleteUser(String uid) {
        for (Circle c : circlesOf(uid)) removeMember(c, uid);
        tokens.values().removeAll(Arrays.asList(uid));
        users.remove(uid);
        return new JsonPrimitive(uid);
    }

    private void merge(User u, JsonObject b, boolean fillOnly) {
        u.name = pick(u.name, str(b, "name"), fillOnly);
        u.email = pick(u.email, str(b, "email"), fillOnly);
        u.phoneNumber = pick(u.phoneNumber, str(b, "phoneNumber"), fillOnly);
        u.photoUrl = pick(u.photoUrl, str(b, "photoUrl"), fillOnly);
        u.provider = pick(u.provider, str(b, "provider"), fillOnly);
        u.fcmToken = pick(u.fcmToken, str(b, "fcmToken"), false);
    }

    private static String pick(String old, String value, boolean fillOnly) {
        return value == null || (fillOnly && old != null) ? old : value;
    }

    private User user(String uid) {
        User u = users.get(uid);
        if (u == null) throw new ApiError(404, "no such user");
        return u;
    }

    private JsonObject ownUser(User u, String token, int isRegister) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.addProperty("token", token);
        o.addProperty("isRegister", isRegister);
        return o;
    }

    // ================ Locations ===============================

    private JsonElement uploadLocation(String uid, JsonObject b) {
        Place place = place(uid, b);
        user(uid).lastPlace = place;
        for (Circle c : circlesOf(uid)) {
            Member m = c.members.get(uid);
            if (m.status == 1) m.place = place;
        }
        return new JsonPrimitive(uid);
    }

    private JsonElement checkin(String uid, String cid, JsonObject b) {
        String bodyCid = str(b, "circleId");
        if (bodyCid != null && !bodyCid.equals(cid)) throw new ApiError(404, "circle id mismatch");
        Circle c = memberCircle(uid, cid);
        Place place = place(uid, b);
        c.members.get(uid).place = place;
        c.checkins.add(place);
        return new JsonPrimitive(cid);
    }

    private Place place(String uid, JsonObject b) {
        if (!b.has("latitude") || !b.has("longitude")) throw new ApiError(404, "latitude and longitude required");
        Place place = gson.fromJson(b, Place.class);
        if (Math.abs(place.latitude) > 90 || Math.abs(place.longitude) > 180) throw new ApiError(404, "bad coordinates");
        place.uId = uid;
        place.updateTime = System.currentTimeMillis();
        return place;
    }

    /** Reverses EncryptUtils.encrypt: Base64 of a 16-byte IV and the AES/CBC/PKCS5Padding cipher text. */
    private JsonObject decrypt(String body) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(body.trim());
        if (data.length < 32) throw new IllegalArgumentException("too short");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return json(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
    }

    // ================ Circle ===============================

    private JsonElement createCircle(String uid, JsonObject b) {
        String name = str(b, "name");
        if (name == null || name.trim().isEmpty()) throw new ApiError(404, "name required");
        Circle c = new Circle();
        c.id = String.valueOf(nextCircleId++);
        c.name = name.trim();
        if (b.has("createPlace") && b.get("createPlace").isJsonObject()) {
            c.createPlace = gson.fromJson(b.get("createPlace"), Place.class);
            c.createPlace.uId = uid;
            c.createPlace.updateTime = System.currentTimeMillis();
        }
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append((char) ('A' + random.nextInt(26)));
            c.inviteCode = code.toString();
        } while (inviteCodes.containsKey(c.inviteCode));
        inviteCodes.put(c.inviteCode, c.id);
        circles.put(c.id, c);
        addMember(c, uid);
        return circleJson(c, uid);
    }

    private JsonElement circleInfo(String uid, Map<String, String> q) {
        if (q.get("invite_code") != null) return circleJson(byCode(q.get("invite_code")), uid);
        if (q.get("cid") != null) return circleJson(memberCircle(uid, q.get("cid")), uid);
        throw new ApiError(404, "cid or invite_code required");
    }

    private JsonElement join(String uid, String cid, String code) {
        Circle c = byCode(code);
        if (!c.id.equals(cid)) throw new ApiError(404, "invite code does not match the circle");
        if (!c.members.containsKey(uid)) addMember(c, uid);
        return circleJson(c, uid);
    }

    private JsonElement setting(Circle c, String uid, String sharable) {
        int value = Integer.parseInt(String.valueOf(sharable));
        if (value != 0 && value != 1) throw new ApiError(404, "sharable must be 0 or 1");
        Member m = c.members.get(uid);
        m.status = value;
        if (value == 1 && user(uid).lastPlace != null) m.place = user(uid).lastPlace;
        return new JsonPrimitive(String.valueOf(value));
    }

    private Circle byCode(String code) {
        String cid = code == null ? null : inviteCodes.get(code.toUpperCase());
        if (cid == null) throw new ApiError(404, "no circle with this invite code");
        return circles.get(cid);
    }

    private Circle memberCircle(String uid, String cid) {
        Circle c = circles.get(cid);
        if (c == null || !c.members.containsKey(uid)) throw new ApiError(404, "no such circle of this user");
        return c;
    }

    private void addMember(Circle c, String uid) {
        Member m = new Member();
        m.place = user(uid).lastPlace;
        c.members.put(uid, m);
    }

    /** The last member to leave ends the circle and frees its invite code. */
    private void removeMember(Circle c, String uid) {
        c.members.remove(uid);
        if (c.members.isEmpty()) {
            circles.remove(c.id);
            inviteCodes.remove(c.inviteCode);
        }
    }

    /** status is the viewer's sharing flag; places are shown to members only. */
    private JsonObject circleJson(Circle c, String viewer) {
        Member me = c.members.get(viewer);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("status", me != null ? me.status : 0);
        if (c.createPlace != null) o.add("createPlace", gson.toJsonTree(c.createPlace));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Member> e : c.members.entrySet()) {
            JsonObject u = gson.toJsonTree(users.get(e.getKey())).getAsJsonObject();
            if (!e.getKey().equals(viewer)) u.remove("fcmToken");
            u.addProperty("status", e.getValue().status);
            if (me != null && e.getValue().place != null) u.add("currentPlace", gson.toJsonTree(e.getValue().place));
            list.add(u);
        }
        o.add("users", list);
        return o;
    }

    // ================ Feedback ===============================

    private JsonElement feedback(JsonObject b) {
        if (str(b, "content") == null) throw new ApiError(404, "content required");
        Map<String, String> entry = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (e.getValue().isJsonPrimitive()) entry.put(e.getKey(), e.getValue().getAsString());
        }
        feedbacks.add(entry);
        return new JsonPrimitive(String.valueOf(feedbacks.size()));
    }

    // ================ Parsing ===============================

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty()) return null;
        return e.getAsString();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
