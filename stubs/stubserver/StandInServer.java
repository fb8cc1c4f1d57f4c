/*
 * Stand-in for the app's servers, for tests and manual runs on this machine only. It answers, from
 * the data files in stubs/data and the state it keeps in memory:
 *  - the CMS files under RTEFacade_RIGHTV/images/CMS2/Mobile/ (config JSON, language and colour
 *    packs, menu images, help pages) and placeholder images under RTEFacade_RIGHTV/images/;
 *  - the AppGrid API at the root (session, status, metadata, asset, application/log, event/log,
 *    user and group settings);
 *  - the RiGHTv middleware under RTEFacade_RIGHTV/, the Compass API under compass/ and the search
 *    under search/compass/SearchAll (see Middleware);
 *  - the single sign-on steps under sso/ (token, userinfo, logout);
 *  - the stream URLs it hands out, under stream/.
 * The app reaches it when its one server setting replaces the scheme and host of every default URL
 * with getBaseUrl().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class StandInServer {

    static final String SCHEMA = "RTEFacade_RIGHTV";
    private static final String CMS = SCHEMA + "/images/CMS2/Mobile";
    private static final String CONFIG_FILE = "Production_config_V2.1.json";
    private static final long APPGRID_SESSION_MS = 60 * 60 * 1000L;
    private static final long SSO_TOKEN_MS = 60 * 60 * 1000L;

    /** One request, with its query parameters and cookies already decoded. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final Headers headers;
        final String body;
        /** The server's base URL as the client addressed it, ending with '/'. */
        final String base;

        Request(HttpExchange exchange, String defaultHost) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            if ("POST".equals(method) && String.valueOf(headers.getFirst("Content-Type")).contains("form-urlencoded")) {
                parseForm(body, query);
            }
            String cookieHeader = headers.getFirst("Cookie");
            if (cookieHeader != null) {
                // The app sends: a="1"; b="2"; (values quoted, trailing separator)
                for (String part : cookieHeader.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
                    }
                }
            }
            String host = headers.getFirst("Host");
            base = "http://" + (host != null ? host : defaultHost) + "/";
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(query.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String host() {
            return base.substring("http://".length(), base.length() - 1).replaceFirst(":\\d+$", "");
        }
    }

    /** Test only: a request as the stand-in received it. */
    public static final class Received {
        public final String method;
        /** Without the leading '/' and the query, e.g. "session" or "RTEFacade_RIGHTV/GetUnifiedList". */
        public final String path;
        public final Map<String, String> query;
        public final String body;
        private final Headers headers;

        Received(Request r) {
            method = r.method;
            path = r.path;
            query = r.query;
            body = r.body;
            headers = r.headers;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    /** What to send back. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return text(status, "application/json; charset=UTF-8", GSON.toJson(value));
        }

        static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        Reply cookie(String cookie) {
            cookies.add(cookie);
            return this;
        }
    }

    static final Gson GSON = new Gson();

    private final File dataDir;
    private final HttpServer server;
    private final Middleware middleware;
    /**
     * Shared by all stand-ins of the process: the app keeps its AppGrid session across tests, as it
     * would across a server restart, and a server does not forget a session before it expires.
     */
    private static final Map<String, Long> appGridSessions = new ConcurrentHashMap<>();
    private final Map<String, String> appGridSettings = new ConcurrentHashMap<>();
    private final Map<String, Object[]> ssoTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private volatile String failingPathEnd;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile long appGridSessionMs = APPGRID_SESSION_MS;
    private volatile Object[] answering;

    private StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.middleware = new Middleware(new Catalog(dataDir), dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the loopback interface.
     *
     * @param dataDir the data files (stubs/data)
     * @param port the port, 0 for a free one
     */
    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer standIn = new StandInServer(dataDir, port);
        standIn.server.start();
        return standIn;
    }

    /** @return e.g. "http://127.0.0.1:41234/" */
    public String getBaseUrl() {
        return "http://" + hostAndPort() + "/";
    }

    private String hostAndPort() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Test only: the household may watch the video (movie or episode) for the rental period. */
    public void grantRental(String household, String videoExternalId) {
        middleware.grantRental(household, videoExternalId);
    }

    /** Test only: the household subscribes to a service (id or external id, e.g. "302" or "SG_CINEMA"). */
    public void grantSubscription(String household, String serviceId) {
        middleware.grantSubscription(household, serviceId);
    }

    /** Test only: the household gets a channel package (id or external id, e.g. "203" or "TV_PREMIUM"). */
    public void grantPackage(String household, String packageId) {
        middleware.grantPackage(household, packageId);
    }

    /**
     * Test only: every request whose path ends with the given name (e.g. "GetUnifiedList" or
     * "Production_config_V2.1.json") gets an empty 500 reply; null ends this.
     */
    public void failRequests(String pathEnd) {
        failingPathEnd = pathEnd;
    }

    /** Test only: every request received so far, oldest first. */
    public List<Received> received() {
        return received;
    }

    /** Test only: how long the AppGrid sessions handed out from now on last; 0 restores one hour. */
    public void setAppGridSessionLength(long ms) {
        appGridSessionMs = ms > 0 ? ms : APPGRID_SESSION_MS;
    }

    /**
     * Test only: every request whose path ends with the given name gets this answer instead: the
     * status with the text as body, or for status 0 no answer at all (the connection is closed).
     * A null name ends this.
     */
    public void answerRequests(String pathEnd, int status, String text) {
        answering = pathEnd == null ? null : new Object[] {pathEnd, status, text};
    }

    /** Manual runs: java stubserver.StandInServer [dataDir] [port] */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer standIn = start(dataDir, port);
        System.out.println("Stand-in server at " + standIn.getBaseUrl());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, hostAndPort());
            received.add(new Received(request));
            Object[] answer = answering;
            if (answer != null && request.path.endsWith((String) answer[0])) {
                if ((Integer) answer[1] == 0) {
                    exchange.close();
                    return;
                }
                reply = Reply.text((Integer) answer[1], "application/json", (String) answer[2]);
            } else {
                reply = route(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain", String.valueOf(e));
        }
        if (!reply.cookies.isEmpty()) {
            setCookieHeader(exchange.getResponseHeaders(), reply.cookies);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /**
     * The JDK server writes every header name as "Set-cookie", but the app looks the header up by
     * the exact name "Set-Cookie"; the name is therefore put into the header map as it is.
     */
    private static void setCookieHeader(Headers headers, List<String> cookies) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method offset = unsafeClass.getMethod("objectFieldOffset", Field.class);
            Method get = unsafeClass.getMethod("getObject", Object.class, long.class);
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) get.invoke(unsafe, headers,
                    offset.invoke(unsafe, Headers.class.getDeclaredField("map")));
            map.put("Set-Cookie", cookies);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply route(Request r) throws IOException {
        String path = r.path;
        String failing = failingPathEnd;
        if (failing != null && path.endsWith(failing)) {
            return Reply.empty(500);
        }
        if (path.startsWith(CMS + "/") || path.startsWith("asset_")) {
            return cmsFile(r, path.substring(path.lastIndexOf('/') + 1));
        }
        if (path.startsWith(CMS) && !path.startsWith(CMS + "/")) {
            // in file mode the app reads AppGrid data (log level, settings) from the CMS folder,
            // leaving out the '/' and the session
            return appGridCall(path.substring(CMS.length()), r);
        }
        if (path.startsWith(SCHEMA + "/images/")) {
            return image(path);
        }
        if (path.startsWith(SCHEMA + "/")) {
            return middleware.rightv(path.substring(SCHEMA.length() + 1), r);
        }
        if (path.startsWith("compass/")) {
            return middleware.compass(path.substring("compass/".length()), r);
        }
        if (path.equals("search/compass/SearchAll")) {
            return middleware.search(r);
        }
        if (path.startsWith("sso/")) {
            return sso(path.substring("sso/".length()), r);
        }
        if (path.startsWith("stream/")) {
            return path.endsWith(".ts") ? new Reply(200, "video/mp2t", new byte[0]) : Reply.text(200, "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + r.base + path + ".ts\n#EXT-X-ENDLIST\n");
        }
        return appGrid(path, r);
    }

    // ---------------------------------------------------------------- CMS files and images

    private Reply cmsFile(Request r, String name) throws IOException {
        if (name.equals(CONFIG_FILE)) {
            return Reply.json(200, config(r));
        }
        if (name.startsWith("asset_setting_language_")) {
            String language = name.substring("asset_setting_language_".length()).replace(".txt", "");
            JsonObject ro = readJson("lang-ro.json");
            JsonObject pack = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : ro.entrySet()) {
                if ("ro".equals(language)) {
                    pack.add(entry.getKey(), entry.getValue());
                } else if ("en".equals(language)) {
                    pack.addProperty(entry.getKey(), entry.getKey());
                }
            }
            return pack.size() == 0 ? Reply.empty(404) : Reply.text(200, "text/plain; charset=UTF-8", pack.toString());
        }
        if (name.startsWith("asset_setting_color_")) {
            File file = new File(dataDir, "theme-" + name.substring("asset_setting_color_".length()).replace(".txt", "") + ".json");
            return file.isFile() ? Reply.text(200, "text/plain; charset=UTF-8", readJson(file.getName()).toString()) : Reply.empty(404);
        }
        if (name.matches("user-help-(en|ro)\\.html")) {
            return new Reply(200, "text/html; charset=UTF-8", Files.readAllBytes(new File(dataDir, name).toPath()));
        }
        if (name.startsWith("asset_img_")) {
            return image(name);
        }
        return Reply.empty(404);
    }

    /** The config file with this server's own address; only string values. */
    private JsonObject config(Request r) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, "config.json").toPath()), StandardCharsets.UTF_8);
        JsonObject config = JsonParser.parseString(text.replace("${base}", r.base).replace("${host}", r.host())).getAsJsonObject();
        config.remove("_comment");
        return config;
    }

    private JsonObject readJson(String name) throws IOException {
        JsonObject object = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        object.remove("_comment");
        return object;
    }

    /** A plain placeholder picture, one solid colour per path. */
    private Reply image(String path) throws IOException {
        byte[] png = images.get(path);
        if (png == null) {
            BufferedImage picture = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f));
            graphics.fillRect(0, 0, 160, 90);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            png = out.toByteArray();
            images.put(path, png);
        }
        return new Reply(200, "image/png", png);
    }

    // ---------------------------------------------------------------- AppGrid API

    private Reply appGrid(String path, Request r) throws IOException {
        if (path.equals("session")) {
            if (r.header("X-Application-Key") == null || r.header("X-Application-Key").isEmpty()) {
                return Reply.empty(401);
            }
            String key = UUID.randomUUID().toString();
            long expiry = System.currentTimeMillis() + appGridSessionMs;
            appGridSessions.put(key, expiry);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ssZ");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return Reply.json(200, Catalog.map("sessionKey", key, "expiration", format.format(new Date(expiry))));
        }
        if (!path.matches("status|metadata(/.*)?|asset|application/log/.+|event/log|(user|group)/.+")) {
            return Reply.empty(404);
        }
        Long expiry = r.header("X-Session") == null ? null : appGridSessions.get(r.header("X-Session"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            // no valid session: empty 401, which the app counts as a failed call
            return Reply.empty(401);
        }
        return appGridCall(path, r);
    }

    private Reply appGridCall(String path, Request r) throws IOException {
        if (path.equals("status")) {
            return Reply.json(200, Catalog.map("status", "active", "message", ""));
        }
        if (path.startsWith("metadata")) {
            JsonObject config = config(r);
            if (path.startsWith("metadata/")) {
                JsonObject some = new JsonObject();
                for (String key : path.substring("metadata/".length()).split(",")) {
                    if (config.has(key)) {
                        some.add(key, config.get(key));
                    }
                }
                config = some;
            }
            return Reply.json(200, config);
        }
        if (path.equals("asset")) {
            Map<String, Object> assets = new LinkedHashMap<>();
            for (String name : new String[] {"home", "onNow", "tvListing", "tvShow", "movie", "rental", "recordings",
                    "favorite", "setting", "signIn"}) {
                assets.put("asset_img_menu_" + name, r.base + CMS + "/asset_img_menu_" + name + ".png");
            }
            assets.put("asset_img_bg", r.base + CMS + "/asset_img_bg.png");
            assets.put("asset_setting_color_blue", r.base + CMS + "/asset_setting_color_blue.txt");
            assets.put("asset_setting_language_en", r.base + CMS + "/asset_setting_language_en.txt");
            assets.put("asset_setting_language_ro", r.base + CMS + "/asset_setting_language_ro.txt");
            return Reply.json(200, assets);
        }
        if (path.equals("application/log/level")) {
            return Reply.json(200, Catalog.map("level", "error"));
        }
        if (path.startsWith("application/log/") || path.equals("event/log")) {
            return Reply.json(200, new JsonObject());
        }
        if (path.matches("(user|group)/.+")) {
            return settings(path, r);
        }
        return Reply.empty(404);
    }

    /** user/<uuid>[/<key>] and group/<uuid>[/<key>]: GET reads, POST writes (a raw value, or a JSON map). */
    private Reply settings(String path, Request r) {
        String[] parts = path.split("/");
        String owner = parts[0] + "/" + parts[1] + "/";
        if ("POST".equals(r.method)) {
            if (parts.length > 2) {
                appGridSettings.put(owner + parts[2], r.body);
            } else {
                try {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(r.body).getAsJsonObject().entrySet()) {
                        appGridSettings.put(owner + entry.getKey(), entry.getValue().toString());
                    }
                } catch (JsonSyntaxException | IllegalStateException e) {
                    return Reply.json(400, Catalog.map("code", "400", "message", "A JSON object is expected"));
                }
            }
            return Reply.json(200, new JsonObject());
        }
        if (parts.length > 2) {
            String value = appGridSettings.get(owner + parts[2]);
            // a missing key gets an empty 404, so the app falls back to its default
            return value == null ? Reply.empty(404) : Reply.text(200, "application/json; charset=UTF-8", asJson(value).toString());
        }
        JsonObject all = new JsonObject();
        for (Map.Entry<String, String> entry : appGridSettings.entrySet()) {
            if (entry.getKey().startsWith(owner)) {
                all.add(entry.getKey().substring(owner.length()), asJson(entry.getValue()));
            }
        }
        return Reply.json(200, all);
    }

    private static JsonElement asJson(String value) {
        try {
            return JsonParser.parseString(value);
        } catch (JsonSyntaxException e) {
            return new JsonPrimitive(value);
        }
    }

    // ---------------------------------------------------------------- single sign-on

    /**
     * token: POST username, password (form) -> {access_token, token_type, expires_in} or 401;
     * userinfo: GET with "Authorization: Bearer <token>" -> the profile (ottid = household) or 401;
     * logout: POST household_id -> ends the sign-ons of that household.
     */
    private Reply sso(String step, Request r) {
        switch (step) {
            case "token": {
                Middleware.Account account = middleware.account(r.param("username"));
                if (account == null || !account.password.equals(r.param("password"))) {
                    return Reply.json(401, Catalog.map("error", "invalid_grant", "error_description", "Invalid user name or password"));
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                ssoTokens.put(token, new Object[] {account, System.currentTimeMillis() + SSO_TOKEN_MS});
                return Reply.json(200, Catalog.map("access_token", token, "token_type", "Bearer", "expires_in", SSO_TOKEN_MS / 1000));
            }
            case "userinfo": {
                String authorization = String.valueOf(r.header("Authorization"));
                Object[] entry = ssoTokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
                    return Reply.json(401, Catalog.map("error", "invalid_token"));
                }
                Middleware.Account account = (Middleware.Account) entry[0];
                return Reply.json(200, Catalog.map("uid", account.uid, "mail", account.mail, "birthday", account.birthday,
                        "sex", account.sex, "cn", account.cn, "sn", account.sn, "ottid", account.household,
                        "uri", "urn:account:" + account.uid, "phone", account.phone));
            }
            case "logout": {
                String household = r.param("household_id");
                ssoTokens.values().removeIf(entry -> ((Middleware.Account) entry[0]).household.equals(household));
                return Reply.json(200, Catalog.map("status", "SUCCESS"));
            }
            default:
                return Reply.empty(404);
        }
    }
}
