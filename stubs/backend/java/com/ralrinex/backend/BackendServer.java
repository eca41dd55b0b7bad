// Stand-in for the app's backend (in-memory, for local runs and tests): HTTP transport, data API and batch.
package com.ralrinex.backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

/** The backend: data API under /api/v1/, file storage under /storage/v1/files/{appId}/. All state is in memory. */
public final class BackendServer {
    static final String API = "/api/v1/", STORAGE = "/storage/v1/files/";
    /** Data API routes; "*" is one non-empty path segment. */
    private static final String[] ROUTES = {"POST users/facebook", "POST sessions/facebook", "GET sessions/*",
        "POST users/query", "POST entities/*/query", "POST entities/*", "PUT entities/*/*", "POST devices",
        "PUT devices/*", "PUT notifications/users", "POST batch"};
    private static final Gson GSON = new Gson();

    /** A response: JSON, or raw bytes for downloads. */
    record Reply(int status, JsonElement json, byte[] raw) {
        Reply(int status, JsonElement json) {
            this(status, json, null);
        }
    }

    /** A failure answered as {"status", "subcode", "message", "description"}. */
    static final class Fail extends RuntimeException {
        final int status, subcode;
        final String description;

        Fail(int status, int subcode, String description) {
            super(Map.of(400, "Bad request", 401, "Bad credentials", 403, "Forbidden", 404, "Not found", 409, "Conflict")
                    .getOrDefault(status, "Internal error"));
            this.status = status;
            this.subcode = subcode;
            this.description = description;
        }

        Reply reply() {
            return new Reply(status, obj("status", status, "subcode", subcode, "message", getMessage(),
                    "description", description));
        }
    }

    private final Object lock = new Object();
    private final HttpServer server;
    private final ExecutorService pool;
    private final FileStore files = new FileStore();
    /** Data-API state in one JSON tree, so a batch can snapshot and restore it: entities is {type: {id: ENTITY_OUT}},
     *  users, sessions and devices map their id (token, deviceId) to the document, notifications is a list. */
    private JsonObject db = parseObject("{entities: {}, users: {}, sessions: {}, devices: {}, notifications: []}");

    private BackendServer(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    /** Starts serving on localhost:{@code port} (0 picks a free port, see {@link #port()}). */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        BackendServer backend = new BackendServer(http, pool);
        http.createContext("/", backend::serve);
        http.setExecutor(pool);
        http.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on http://localhost:" + b.port() + "/");
    }

    public List<JsonObject> entities(String type) {
        synchronized (lock) {
            return copies(values(table("entities", type)));
        }
    }

    public List<JsonObject> users() {
        synchronized (lock) {
            return copies(values(db.getAsJsonObject("users")));
        }
    }

    public List<JsonObject> devices() {
        synchronized (lock) {
            return copies(values(db.getAsJsonObject("devices")));
        }
    }

    public List<JsonObject> notifications() {
        synchronized (lock) {
            return copies(db.getAsJsonArray("notifications"));
        }
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Headers h = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), token = h.getFirst("X-Ralrinex-Token");
            String appId = h.getFirst("X-Ralrinex-AppId");
            if (appId == null || appId.isEmpty()) throw fail(400, "the X-Ralrinex-AppId header is missing");
            synchronized (lock) {
                if (path.startsWith(STORAGE)) {
                    String rest = path.substring(STORAGE.length());
                    int slash = rest.indexOf('/');
                    r = files.handle(method, slash < 0 ? rest : rest.substring(0, slash), slash < 0 ? "/" : rest.substring(slash),
                            userOf(token), body, h.getFirst("Content-Type"));
                } else {
                    r = api(method, path, token, formJson(body));
                }
                out = r.raw != null ? r.raw : r.json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            r = failure(e).reply();
            out = r.json.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type",
                r.raw != null ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Other runtime exceptions mostly come from Gson's getAsX on a value of the wrong kind, i.e. from bad input. */
    private static Fail failure(RuntimeException e) {
        boolean bug = e instanceof NullPointerException || e instanceof IndexOutOfBoundsException;
        return e instanceof Fail f ? f : fail(bug ? 500 : 400, e.toString());
    }

    /** The "json" parameter of a form-encoded body, or null. */
    static String formJson(byte[] body) {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("json")) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ---- data API ----

    private Reply api(String method, String path, String token, String json) {
        String[] s = path.startsWith(API) ? path.substring(API.length()).split("/", -1) : new String[0];
        String route = null;
        for (String r : ROUTES) {
            String[] p = r.split("[ /]");
            boolean ok = p[0].equals(method) && p.length == s.length + 1;
            for (int i = 1; ok && i < p.length; i++) {
                ok = p[i].equals("*") ? !s[i - 1].isEmpty() : p[i].equals(s[i - 1]);
            }
            route = route == null && ok ? r : route;
        }
        if (route == null) throw fail(404, "no route for " + method + " " + path);
        JsonObject in = method.equals("GET") ? null : parseObject(json);
        // registering, signing in and reading a session back by its token need no session
        String me = route.endsWith("/facebook") || route.equals("GET sessions/*") ? null : userOf(token);
        return switch (route) {
            case "POST users/facebook" -> registerUser(in);
            case "POST sessions/facebook" -> openSession(in);
            case "GET sessions/*" -> new Reply(200, session(s[1]));
            case "POST users/query" -> new Reply(200, array(Query.run(in, values(db.getAsJsonObject("users")), d -> d), null));
            case "POST entities/*/query" -> queryEntities(s[1], me, in);
            case "POST entities/*" -> createEntity(s[1], me, in);
            case "PUT entities/*/*" -> updateEntity(s[1], s[2], me, in);
            case "POST devices" -> saveDevice(string(in, "deviceId"), me, in, false);
            case "PUT devices/*" -> saveDevice(s[1], me, in, true);
            case "PUT notifications/users" -> notifyUsers(me, in);
            default -> batch(token, in);
        };
    }

    private Reply createEntity(String type, String me, JsonObject in) {
        long now = System.currentTimeMillis();
        JsonObject e = obj("id", newId(), "type", type, "owner", me, "createdAt", now, "updatedAt", now, "version", 1,
                "custom", custom(in), "acl", acl(in.get("acl")));
        table("entities", type).add(e.get("id").getAsString(), e);
        return new Reply(201, e);
    }

    private Reply updateEntity(String type, String id, String me, JsonObject in) {
        JsonObject e = table("entities", type).getAsJsonObject(id);
        if (e == null) throw fail(404, "no " + type + " entity " + id);
        String owner = e.get("owner").getAsString();
        if (!allowed(owner, e.getAsJsonObject("acl"), me, true)) throw fail(403, "you may not write " + type + " entity " + id);
        long version = e.get("version").getAsLong();
        JsonElement expected = in.get("version");
        if (expected != null && !expected.isJsonNull() && expected.getAsDouble() != version) {
            throw new Fail(409, 30, "entity " + id + " is at version " + version + ", not " + expected);
        }
        JsonObject acl = in.has("acl") ? acl(in.get("acl")) : null;
        e.add("custom", custom(in));
        if (acl != null && owner.equals(me)) e.add("acl", acl);
        e.addProperty("version", version + 1);
        e.addProperty("updatedAt", System.currentTimeMillis());
        return new Reply(200, e);
    }

    private Reply queryEntities(String type, String me, JsonObject q) {
        List<JsonObject> readable = values(table("entities", type));
        readable.removeIf(e -> !allowed(e.get("owner").getAsString(), e.getAsJsonObject("acl"), me, false));
        JsonElement fields = q.get("fields");
        return new Reply(200, array(Query.run(q, readable, d -> d.getAsJsonObject("custom")),
                fields == null || fields.isJsonNull() ? null : fields.getAsJsonArray()));
    }

    private Reply registerUser(JsonObject in) {
        JsonElement uid = Query.get(in, "authenticators.facebook.uid");
        if (uid == null || !uid.isJsonPrimitive() || uid.getAsString().isEmpty()) throw fail(400, "no Facebook uid");
        if (userByUid(uid.getAsString()) != null) throw new Fail(409, 47, "Facebook uid " + uid.getAsString() + " is taken");
        long now = System.currentTimeMillis();
        JsonObject u = obj("id", newId(), "fullName", in.get("fullName"), "picture", in.get("picture"), "custom", custom(in),
                "createdAt", now, "updatedAt", now,
                "authenticators", obj("facebook", obj("uid", uid, "createdAt", now, "updatedAt", now))); // never the token
        db.getAsJsonObject("users").add(u.get("id").getAsString(), u);
        return new Reply(201, u);
    }

    private Reply openSession(JsonObject in) {
        String uid = string(in, "uid"), fbToken = string(in, "token");
        JsonObject user = uid == null ? null : userByUid(uid);
        if (user == null || fbToken == null || fbToken.isEmpty()) throw fail(401, "unknown Facebook uid or empty token");
        long now = System.currentTimeMillis();
        JsonObject s = obj("token", UUID.randomUUID().toString(), "userId", user.get("id"), "createdAt", now);
        db.getAsJsonObject("sessions").add(s.get("token").getAsString(), s);
        return new Reply(201, s);
    }

    private Reply saveDevice(String deviceId, String me, JsonObject in, boolean mustExist) {
        JsonObject all = db.getAsJsonObject("devices");
        if (deviceId == null || deviceId.isEmpty()) throw fail(400, "deviceId is missing");
        if (mustExist && !all.has(deviceId)) throw fail(404, "no device " + deviceId);
        JsonObject d = in; // DEVICE_OUT: the input fields plus userId and updatedAt
        d.addProperty("deviceId", deviceId);
        d.addProperty("userId", me);
        d.addProperty("updatedAt", System.currentTimeMillis());
        all.add(deviceId, d);
        return new Reply(mustExist ? 200 : 201, d);
    }

    private Reply notifyUsers(String me, JsonObject in) {
        JsonElement ids = in.get("userIds");
        if (ids == null || !ids.isJsonArray()) throw fail(400, "userIds must be an array");
        db.getAsJsonArray("notifications").add(obj("from", me, "userIds", ids, "bodyMessage", in.get("bodyMessage")));
        return new Reply(200, obj("sent", ids.getAsJsonArray().size()));
    }

    /** Runs each sub-request in turn; on the first failure restores the state from before the batch and answers that failure. */
    private Reply batch(String token, JsonObject in) {
        JsonElement requests = in.get("requests");
        if (requests == null || !requests.isJsonArray()) throw fail(400, "requests must be an array");
        JsonObject snapshot = copy(db).getAsJsonObject();
        try {
            JsonArray responses = new JsonArray();
            for (JsonElement req : requests.getAsJsonArray()) {
                JsonObject r = req.getAsJsonObject();
                String method = string(r, "method"), url = string(r, "url");
                String path = url == null ? null : URI.create(url).getPath(); // a full URL or just the path
                if (method == null || path == null || !path.startsWith(API) || path.startsWith(API + "batch")) {
                    throw fail(400, "a batch may only hold data API calls, not " + r.get("url"));
                }
                JsonElement j = r.get("json");
                String json = j == null || j.isJsonNull() ? null : j.isJsonPrimitive() ? j.getAsString() : j.toString();
                Reply sub = api(method.toUpperCase(), path, token, json);
                responses.add(obj("status", sub.status, "body", copy(sub.json)));
            }
            return new Reply(200, obj("responses", responses));
        } catch (RuntimeException e) {
            db = snapshot;
            throw e;
        }
    }

    // ---- helpers ----

    private String userOf(String token) {
        return session(token).get("userId").getAsString();
    }

    private JsonObject session(String token) {
        JsonObject s = token == null ? null : db.getAsJsonObject("sessions").getAsJsonObject(token);
        if (s == null) throw fail(401, token == null ? "no session token" : "unknown session token");
        return s;
    }

    private JsonObject userByUid(String uid) {
        for (JsonObject u : values(db.getAsJsonObject("users"))) {
            if (uid.equals(Query.get(u, "authenticators.facebook.uid").getAsString())) return u;
        }
        return null;
    }

    private JsonObject table(String kind, String name) {
        JsonObject all = db.getAsJsonObject(kind);
        if (!all.has(name)) all.add(name, new JsonObject());
        return all.getAsJsonObject(name);
    }

    private static List<JsonObject> values(JsonObject map) {
        return map.entrySet().stream().map(e -> e.getValue().getAsJsonObject()).collect(Collectors.toList());
    }

    private static List<JsonObject> copies(Iterable<? extends JsonElement> docs) {
        List<JsonObject> out = new ArrayList<>();
        docs.forEach(d -> out.add(copy(d).getAsJsonObject()));
        return out;
    }

    /** A JSON array of copies of {@code docs}; with {@code fields}, each "custom" keeps only those keys. */
    private static JsonArray array(List<JsonObject> docs, JsonArray fields) {
        JsonArray out = new JsonArray();
        for (JsonObject d : copies(docs)) {
            if (fields != null) d.add("custom", Query.project(d.getAsJsonObject("custom"), fields));
            out.add(d);
        }
        return out;
    }

    static JsonElement copy(JsonElement e) {
        return new JsonParser().parse(e.toString());
    }

    static JsonObject parseObject(String json) {
        if (json == null) throw fail(400, "the form parameter \"json\" is missing");
        JsonElement e;
        try {
            e = new JsonParser().parse(json);
        } catch (JsonParseException ex) {
            throw fail(400, "malformed json: " + ex.getMessage());
        }
        if (!e.isJsonObject()) throw fail(400, "the json must be an object");
        return e.getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject custom(JsonObject in) {
        JsonElement c = in.get("custom");
        if (c != null && !c.isJsonNull() && !c.isJsonObject()) throw fail(400, "custom must be an object");
        return c == null || c.isJsonNull() ? new JsonObject() : c.getAsJsonObject();
    }

    /** Validates an ACL ({"ALL" or userId: "READ" or "RW"}); null means owner only, i.e. {}. */
    static JsonObject acl(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonObject();
        if (!e.isJsonObject()) throw fail(400, "an ACL must be an object");
        for (Map.Entry<String, JsonElement> g : e.getAsJsonObject().entrySet()) {
            String access = g.getValue().isJsonPrimitive() ? g.getValue().getAsString() : "";
            if (!access.equals("READ") && !access.equals("RW")) throw fail(400, "ACL access must be READ or RW: " + g);
        }
        return e.getAsJsonObject();
    }

    /** The owner may do anything; others need ACL "ALL" or their id set to RW (or READ, when only reading). */
    static boolean allowed(String owner, JsonObject acl, String user, boolean write) {
        if (user.equals(owner)) return true;
        for (String grantee : new String[] {"ALL", user}) {
            JsonElement a = acl.get(grantee);
            String access = a == null || a.isJsonNull() ? "" : a.getAsString();
            if (access.equals("RW") || !write && access.equals("READ")) return true;
        }
        return false;
    }

    /** A new id: 24 random hex digits. */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** A JSON object from key, value pairs; a value is a JsonElement, string, number, boolean or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    static Fail fail(int status, String description) {
        return new Fail(status, status == 401 ? 40 : 0, description);
    }
}
