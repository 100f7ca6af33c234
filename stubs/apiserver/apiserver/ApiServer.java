/*
 * Stand-in for the app's HTTP JSON API server and for the SMS gateway behind it (neither can be
 * had here). It keeps everything in memory, listens on 127.0.0.1 on a free port (the JDK's
 * com.sun.net.httpserver) and answers the paths, methods, bodies and JSON names that
 * com.selbera.android.http.RequestClient sends, computing each answer from what it was sent.
 * The routes live in AccountRoutes, AlbumRoutes, FileRoutes and FeedRoutes; the README says how
 * tests and the start use it.
 */
package apiserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import apiserver.Model.Album;
import apiserver.Model.Batch;
import apiserver.Model.Comment;
import apiserver.Model.Event;
import apiserver.Model.FileItem;
import apiserver.Model.Member;
import apiserver.Model.User;

public class ApiServer {
    /** The system property the app's ApplicationConfig reads its API host from. */
    public static final String HOST_PROPERTY = "api.host";
    static final int READ = 0, MEMBER = 1, OWNER = 2;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    final Random random = new Random();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(); // token -> user id
    final Map<String, String[]> smsCodes = new HashMap<>(); // mobile -> {code, purpose}
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>(); // albumId + "/" + batchId
    final Map<String, FileItem> files = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Integer> eventCursors = new HashMap<>(); // user id -> next index in events
    final Map<String, Map<String, String>> contacts = new HashMap<>(); // user id -> number -> name
    final List<JSONObject> reports = new ArrayList<>();
    final List<String> sensitiveWords = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private long lastId, lastTime;
    private HttpServer http;
    private ExecutorService executor;

    public ApiServer() {
        AccountRoutes.register(this);
        AlbumRoutes.register(this);
        FileRoutes.register(this);
        FeedRoutes.register(this);
    }

    /** Starts a server and points the app at it (the {@value #HOST_PROPERTY} system property). */
    public static ApiServer startForApp() throws IOException {
        ApiServer server = new ApiServer().start();
        System.setProperty(HOST_PROPERTY, server.getBaseUrl());
        return server;
    }

    public ApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", without a trailing "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- test accessors -------------------------------------------------------------------

    /** The last confirmation code "texted" to this mobile (the SMS gateway stand-in). */
    public synchronized String lastSmsCode(String mobile) {
        String[] sent = smsCodes.get(mobile);
        return sent == null ? null : sent[0];
    }

    /** Registers a user directly; returns the id. */
    public synchronized String addUser(String mobile, String password, String name) {
        User u = newUser(name);
        u.mobile = mobile;
        u.password = password;
        return u.id;
    }

    /** A fresh bearer token for the user, as a login would give. */
    public synchronized String tokenFor(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** Drops every token of the user: their next request is answered 401 invalid_token. */
    public synchronized void revokeTokens(String userId) {
        tokens.values().removeIf(userId::equals);
    }

    /**
     * Runs one request in-process, under the same rules as over HTTP. body is a JSON String,
     * raw upload bytes (sent with a whole-file Content-Range) or null.
     */
    public synchronized Res call(String token, String method, String pathAndQuery, Object body) {
        int q = pathAndQuery.indexOf('?');
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        String range = body instanceof byte[] ? "bytes 0-" + (bytes.length - 1) + "/" + bytes.length : null;
        return dispatch(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), token == null ? null : "Bearer " + token, range, bytes);
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile != null && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Album album(String id) {
        return albums.get(id);
    }

    public synchronized List<Album> albums() {
        return new ArrayList<>(albums.values());
    }

    public synchronized FileItem file(String id) {
        return files.get(id);
    }

    /** The album's active (uploaded, not deleted) files, oldest first. */
    public synchronized List<FileItem> files(String albumId) {
        return activeFiles(albumId);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The word list GET list serves; its version is the number of words. */
    public synchronized void addSensitiveWord(String word) {
        sensitiveWords.add(word);
    }

    // ---- HTTP plumbing --------------------------------------------------------------------

    interface Handler {
        Res handle(Req r);
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.auth = auth;
            this.handler = handler;
        }

        boolean matches(String m, String[] seg) {
            if (!method.equals(m) || seg.length != pattern.length) {
                return false;
            }
            for (int i = 0; i < seg.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Adds a route; "*" matches one path segment. The first match wins. */
    void on(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        byte[] body = ex.getRequestBody().readAllBytes();
        Res res;
        synchronized (this) {
            res = dispatch(ex.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(),
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Range"), body);
        }
        boolean noBody = res.body == null || res.status == 204 || res.status == 304;
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
        if (!noBody) {
            ex.getResponseBody().write(res.body);
        }
        ex.close();
    }

    private Res dispatch(String method, String path, String query, String auth, String range, byte[] body) {
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(ApiServer::decode)
                .toArray(String[]::new);
        Map<String, String> args = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    args.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Req r = new Req(method, seg, args, body, range, token, token == null ? null : users.get(tokens.get(token)));
        for (Route route : routes) {
            if (route.matches(method, seg)) {
                if (route.auth && r.user == null) {
                    return token == null ? Res.error(401, "unauthorized", "no access token")
                            : Res.error(401, "invalid_token", "unknown access token");
                }
                try {
                    return route.handler.handle(r);
                } catch (Fail f) {
                    return f.res;
                } catch (RuntimeException e) {
                    return Res.error(500, "internal_error", String.valueOf(e));
                }
            }
        }
        return Res.error(404, "not_found", method + " " + path);
    }

    /** Query values are sent unencoded; a literal "+" stays a plus (the app sends "%2B" too). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** One request as the routes see it. */
    static final class Req {
        final String method, range, token;
        final String[] seg;
        final Map<String, String> args;
        final byte[] body;
        final User user;
        private JSONObject json;

        Req(String method, String[] seg, Map<String, String> args, byte[] body, String range, String token,
                User user) {
            this.method = method;
            this.seg = seg;
            this.args = args;
            this.body = body;
            this.range = range;
            this.token = token;
            this.user = user;
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        String arg(String name) {
            return args.get(name);
        }

        int intArg(String name, int def) {
            try {
                return Integer.parseInt(args.get(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JSONObject json() {
            if (json == null) {
                json = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            }
            return json;
        }
    }

    /** One answer: a status and a JSON (or raw) body. */
    public static final class Res {
        public final int status;
        final byte[] body;
        final String type;

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public String text() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            return JSON.parseObject(text());
        }

        static Res json(Object o) {
            return new Res(200, JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Res ok() {
            return json(new JSONObject());
        }

        static Res empty(int status) {
            return new Res(status, null, "text/plain");
        }

        static Res error(int status, String code, String message) {
            Res r = json(obj("code", code, "message", message));
            return new Res(status, r.body, r.type);
        }
    }

    /** Thrown by a route to answer with an error at once. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Res res;

        Fail(int status, String code, String message) {
            super(message, null, false, false);
            res = Res.error(status, code, message);
        }
    }

    // ---- shared helpers for the routes ----------------------------------------------------

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String iso(long time) {
        return ISO.format(Instant.ofEpochMilli(time));
    }

    /** Strictly increasing milliseconds, so that everything has its own time. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    String newId(String prefix) {
        return prefix + (++lastId);
    }

    User newUser(String name) {
        User u = new User(newId("u"));
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    /** pos/limit paging of a list (limit 100 when absent). */
    static <T> List<T> page(List<T> list, Req r) {
        int pos = Math.max(0, r.intArg("pos", 0)), limit = r.intArg("limit", 100);
        return list.subList(Math.min(pos, list.size()), Math.min(list.size(), pos + Math.max(0, limit)));
    }

    Album album(String id, User u, int need) {
        Album a = albums.get(id);
        if (a == null || a.deleted) {
            throw new Fail(404, "not_found", "no album " + id);
        }
        if (need == READ && !a.readableBy(u.id) || need == MEMBER && !a.members.containsKey(u.id)
                || need == OWNER && !a.owner.equals(u.id)) {
            throw new Fail(403, "not_allowed", "not allowed in album " + id);
        }
        return a;
    }

    FileItem file(String id, User u) {
        FileItem f = files.get(id);
        if (f == null || f.deleted) {
            throw new Fail(404, "not_found", "no file " + id);
        }
        album(f.albumId, u, READ);
        return f;
    }

    List<FileItem> activeFiles(String albumId) {
        return files.values().stream().filter(f -> f.albumId.equals(albumId) && f.isActive())
                .collect(Collectors.toList());
    }

    /** The chosen thumbnail while it is there, else the newest file; null when empty. */
    String coverOf(Album a) {
        FileItem thumb = a.thumbFileId == null ? null : files.get(a.thumbFileId);
        if (thumb != null && thumb.isActive()) {
            return thumb.id;
        }
        List<FileItem> active = activeFiles(a.id);
        return active.isEmpty() ? null : active.get(active.size() - 1).id;
    }

    /**
     * Records a change for GET event: it goes to the album's members (or, without an album, to
     * everyone sharing an album with the actor) and to alsoTo, never to the actor.
     */
    void event(String opType, User actor, Album album, JSONObject object, String... alsoTo) {
        Set<String> to = new LinkedHashSet<>(Arrays.asList(alsoTo));
        for (Album a : albums.values()) {
            if (a == album || album == null && !a.deleted && a.members.containsKey(actor.id)) {
                to.addAll(a.members.keySet());
            }
        }
        to.remove(actor.id);
        events.add(new Event(newId("e"), opType, actor.id, now(), object, to));
    }

    // ---- the JSON the app reads (names as in com.selbera.android.data) --------------------

    JSONObject albumJson(Album a, User caller) {
        return obj("id", a.id, "name", a.name, "note", a.note, "owner", a.owner, "thumb_file_id", a.thumbFileId,
                "invite_code", a.inviteCode, "link", a.inviteCode, "mod_date", iso(a.modDate),
                "permissions", a.permissions, "size", activeFiles(a.id).size(), "members", a.members.size(),
                "shares", a.shares, "views", a.viewers.size(), "is_private", a.isPrivate, "like_off", a.likeOff,
                "comment_off", a.commentOff, "is_locked", a.isLocked, "no_push", caller != null && a.noPush.contains(caller.id));
    }

    JSONObject fileJson(FileItem f) {
        return obj("id", f.id, "album", f.albumId, "batch_id", f.batchId, "seq_num", f.seqNum, "owner", f.owner,
                "create_date", iso(f.created), "mime_type", f.mimeType, "status", f.status, "likes", f.likes.size(), "comments", f.comments.size(),
                "downloads", f.downloads, "shares", f.shares);
    }

    JSONObject batchJson(Batch b) {
        return obj("batch_id", b.id, "album_id", b.albumId, "owner", b.owner, "create_date", iso(b.created),
                "size", files.values().stream().filter(f -> f.isActive() && f.albumId.equals(b.albumId)
                        && f.batchId.equals(b.id)).count());
    }

    JSONObject memberJson(Member m) {
        return obj("album_id", m.albumId, "user_id", m.userId, "name", users.get(m.userId).name, "role", m.role,
                "permissions", m.permissions);
    }

    JSONObject commentJson(Comment c) {
        return obj("id", c.id, "obj_id", c.fileId, "user_id", c.owner, "name", users.get(c.owner).name,
                "reply_to_user", c.replyTo, "msg", c.msg, "create_date", iso(c.created));
    }

    JSONObject likeJson(FileItem f, String uid) {
        return obj("id", f.id + "_" + uid, "obj_id", f.id, "user_id", uid, "name", users.get(uid).name,
                "create_date", iso(f.likes.get(uid)));
    }

    /** UserInfo (GET user/me). */
    JSONObject meJson(User u) {
        JSONObject counts = userCounts(u);
        return obj("id", u.id, "name", u.name, "mobile", u.mobile, "open_album", u.openAlbum, "quota", counts);
    }

    /** ContactUserInfo (GET user/{id}). */
    JSONObject contactUserJson(User u) {
        JSONObject o = obj("id", u.id, "name", u.name, "open_album", u.openAlbum);
        o.putAll(userCounts(u));
        return o;
    }

    private JSONObject userCounts(User u) {
        long created = albums.values().stream().filter(a -> !a.deleted && a.owner.equals(u.id)).count();
        long joined = albums.values().stream().filter(a -> !a.deleted && !a.owner.equals(u.id)
                && a.members.containsKey(u.id)).count();
        long uploaded = files.values().stream().filter(f -> f.isActive() && f.owner.equals(u.id)
                && !albums.get(f.albumId).deleted).count();
        return obj("created_albums", created, "joined_albums", joined, "uploaded_files", uploaded);
    }
}
