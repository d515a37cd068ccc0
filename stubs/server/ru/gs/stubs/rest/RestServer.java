// Replacement of the app's REST server (Retrofit 1 IssuesService, Retrofit 2 RestApiService, the users websocket): OkHttp's MockWebServer over TLS + Gson on 127.0.0.1.
package ru.gs.stubs.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ru.gs.stubs.Certificates;

/**
 * Answers the app's REST calls from the {@link Store}. Routes are a table of method + path pattern
 * ("{name}" matches one segment); each group of endpoints registers its own (see AuthRoutes, StartRoutes).
 * Routes marked with a token answer 401 without a live `token` query parameter and 423 for a locked account.
 * The data starts empty: whoever starts the server seeds it through the setup methods below.
 * It answers over TLS with a self-signed certificate for 127.0.0.1 ({@link #trustCertificate()}), and upgrades
 * /v2/ws on the same host and port to the users websocket ({@link UsersSocket}), where the app connects.
 */
public class RestServer {

    /** A reply that is not JSON: bytes of a content type. */
    public static class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        /** The reply, serialised with Gson (a JsonElement as it is); null answers 204. */
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] segments;
        final boolean token;
        final Handler handler;

        Route(String method, String pattern, boolean token, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.token = token;
            this.handler = handler;
        }

        /** The path parameters when the path fits, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                else if (!segments[i].equals(path[i])) return null;
            }
            return params;
        }

        int literals() {
            int n = 0;
            for (String s : segments) if (!s.startsWith("{")) n++;
            return n;
        }
    }

    public final Gson gson = new GsonBuilder().serializeNulls().create();
    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final List<String[]> failures = new ArrayList<>();
    private final Set<UsersSocket> sockets = ConcurrentHashMap.newKeySet();
    private File keyStore;
    private MockWebServer http;

    public RestServer() {
        AuthRoutes.register(this);
        StartRoutes.register(this);
        CircleRoutes.register(this);
        UserRoutes.register(this);
        InviteRoutes.register(this);
        IssueRoutes.register(this);
        FileRoutes.register(this);
        CustomerRoutes.register(this);
        PlaceRoutes.register(this);
        GeocodingRoutes.register(this);
        NotificationRoutes.register(this);
    }

    public void route(String method, String pattern, boolean token, Handler handler) {
        routes.add(new Route(method, pattern, token, handler));
    }

    // ---------------------------------------------------------------- life cycle

    public RestServer start() throws IOException {
        keyStore = Certificates.makeKeyStore("rest", getHost(), "ip:" + getHost());
        http = new MockWebServer();
        http.useHttps(Certificates.serverSockets(keyStore), false);
        http.setProtocolNegotiationEnabled(false); // HTTP/1.1 only: the links built read the Host header
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return exchange(request);
            }
        });
        http.start(InetAddress.getByName(getHost()), 0);
        return this;
    }

    /** Makes this JVM trust the server's certificate, beside the others of the replacements (see Certificates). */
    public void trustCertificate() throws IOException {
        Certificates.trust(keyStore, "rest");
    }

    public void stop() throws IOException {
        if (http != null) http.shutdown();
        http = null;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return http.getPort();
    }

    public String getUrl() {
        return "https://" + getHost() + ":" + getPort();
    }

    // ---------------------------------------------------------------- setup (tests and the run command)

    /**
     * Adds items (a JSON array or object) to a catalog: states, capabilities, accesses, types, statusActions,
     * statuses, priorities, roles, places, customers, circleSettings, customFields, monitoringModes,
     * pushRules.{chat,invites,issues,places}. Items with "circleId" or "circles":[{"circleId"}] go only to members.
     */
    public RestServer seed(String catalog, String json) {
        store.seed(catalog, JsonParser.parseString(json));
        return this;
    }

    /**
     * Seeds from one JSON object: catalog names with their items, "daemon": {host, port},
     * "chat": {host, port, service}, "accounts": [{email, password, phone, name}].
     */
    public RestServer seedAll(String json) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (e.getKey().equals("daemon")) {
                setDaemon(v.getAsJsonObject().get("host").getAsString(), v.getAsJsonObject().get("port").getAsInt());
            } else if (e.getKey().equals("chat")) {
                JsonObject o = v.getAsJsonObject();
                setChat(o.get("host").getAsString(), o.get("port").getAsInt(), o.get("service").getAsString());
            } else if (e.getKey().equals("gazetteer")) {
                addPlaces(v.toString());
            } else if (e.getKey().equals("accounts")) {
                for (JsonElement a : v.getAsJsonArray()) {
                    JsonObject o = a.getAsJsonObject();
                    store.createAccount(Call.str(o, "email"), Call.str(o, "password"), Call.str(o, "phone"), Call.str(o, "name"));
                }
            } else {
                store.seed(e.getKey(), v);
            }
        }
        return this;
    }

    /** The monitoring daemon's address that config/android hands out. */
    public RestServer setDaemon(String host, int port) {
        store.daemonHost = host;
        store.daemonPort = port;
        return this;
    }

    /** The XMPP chat's address and service that config/android hands out. */
    public RestServer setChat(String host, int port, String service) {
        store.chatHost = host;
        store.chatPort = port;
        store.chatService = service;
        return this;
    }

    /** An account as if it had registered by email (with its own circle); returns its user id. */
    public long createAccount(String email, String password, String name) {
        return store.createAccount(email, password, null, name).id;
    }

    /** The circle the user owns. */
    public long circleOf(long userId) {
        synchronized (store) {
            for (Store.Circle c : store.circles.values()) if (c.ownerId == userId) return c.id;
        }
        throw new IllegalArgumentException("User " + userId + " owns no circle");
    }

    public void addToCircle(long circleId, long userId, boolean admin, long roleId) {
        store.addMember(circleId, userId, admin, roleId);
    }

    /** Every call of the user then answers 423 with this message; null unlocks. */
    public void lock(long userId, String message) {
        synchronized (store) {
            store.accounts.get(userId).lockMessage = message;
        }
    }

    /** A token pair for the user, as a sign-in would give: {token, refreshToken, ttl}. */
    public Store.Token issueToken(long userId) {
        return store.issueToken(userId);
    }

    /** Ends a token before its ttl, so the next call with it gets 401. */
    public void expireToken(String token) {
        synchronized (store) {
            Store.Token t = store.tokens.get(token);
            if (t != null) t.issued = 0;
        }
    }

    /** Blocks a circle (fully or partly) with the message GET v2/circles/{id}/status answers; false unblocks. */
    public void setCircleBlocked(long circleId, boolean blocked, boolean partialBlocked, String message) {
        synchronized (store) {
            Store.Circle c = store.circles.get(circleId);
            c.blocked = blocked;
            c.partialBlocked = partialBlocked;
            c.blockMessage = message;
        }
    }

    /** The user's position now: JUser.location, and pushed over the websocket to those who observe the user. */
    public void setPosition(long userId, double lat, double lon, long date, String address) {
        synchronized (store) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", lat);
            p.addProperty("lon", lon);
            p.addProperty("date", date);
            p.addProperty("address", address);
            store.positions.put(userId, p);
        }
        for (UsersSocket socket : sockets) socket.push(userId);
    }

    /** A point of the user's track, as PointsForTrack.MyPoint: {data (ms), lat, lng, speed, direction, odometr, control, address}. */
    public void addTrackPoint(long userId, String json) {
        JsonObject p = JsonParser.parseString(json).getAsJsonObject();
        p.addProperty("userId", userId);
        store.insert("track", p);
    }

    /** An arrival or departure at a place, as JPlaceEvent reads it: {inside, date (ms), userId (answered as the user)}. */
    public void addPlaceEvent(long placeId, String json) {
        JsonObject e = JsonParser.parseString(json).getAsJsonObject();
        e.addProperty("placeId", placeId);
        store.insert("placeEvents", e);
    }

    /** Gazetteer entries for geocoding (a JSON array or object): {label, formattedLabel, lat, lon, zoom, groupName}. */
    public void addPlaces(String json) {
        JsonElement e = JsonParser.parseString(json);
        for (JsonElement one : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) store.insert("gazetteer", one.getAsJsonObject());
    }

    /** An unread notification in the user's inbox, whose page shows the html; returns its id. */
    public long addNotification(long userId, String title, boolean priority, String html) {
        JsonObject n = new JsonObject();
        n.addProperty("userId", userId);
        n.addProperty("isRead", false);
        n.addProperty("dateCreate", System.currentTimeMillis());
        n.addProperty("title", title);
        n.addProperty("isPriority", priority);
        n.addProperty("html", html);
        return store.insert("notifications", n).get("id").getAsLong();
    }

    /** The next call of this method and path answers this status with {"exception":[message]}. */
    public void failNext(String method, String path, int status, String message) {
        synchronized (failures) {
            failures.add(new String[]{method, String.join("/", split(path)), String.valueOf(status), message});
        }
    }

    // ---------------------------------------------------------------- dispatch

    private MockResponse exchange(RecordedRequest ex) {
        HttpUrl url = ex.getRequestUrl();
        if (url.encodedPath().equals("/v2/ws"))
            return new MockResponse().withWebSocketUpgrade(new UsersSocket(store, url.queryParameter("token"), sockets));
        int status = 200;
        Object reply;
        try {
            reply = dispatch(ex);
            if (reply == null) status = 204;
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(e.toString());
        }
        byte[] bytes = status == 204 ? new byte[0] : reply instanceof Raw ? ((Raw) reply).bytes
                : (reply instanceof JsonElement ? reply.toString() : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type",
                reply instanceof Raw ? ((Raw) reply).contentType : "application/json; charset=utf-8")
                .setBody(new Buffer().write(bytes));
    }

    private Object dispatch(RecordedRequest ex) throws Exception {
        String method = ex.getMethod();
        String[] path = split(ex.getRequestUrl().encodedPath());
        String joined = String.join("/", path);
        synchronized (failures) {
            for (Iterator<String[]> it = failures.iterator(); it.hasNext(); ) {
                String[] f = it.next();
                if (f[0].equalsIgnoreCase(method) && f[1].equals(joined)) {
                    it.remove();
                    throw new HttpError(Integer.parseInt(f[2]), f[3]);
                }
            }
        }
        Route found = null;
        Map<String, String> params = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            Map<String, String> p = r.match(path);
            if (p == null) continue;
            pathKnown = true;
            if (r.method.equals(method) && (found == null || r.literals() > found.literals())) {
                found = r;
                params = p;
            }
        }
        if (found == null) throw new HttpError(pathKnown ? 405 : 404, method + " /" + joined + " is not served");
        Map<String, String> headers = new HashMap<>();
        Headers h = ex.getHeaders();
        for (int i = 0; i < h.size(); i++) headers.putIfAbsent(h.name(i).toLowerCase(), h.value(i));
        Call call = new Call(method, "/" + joined, params, query(ex.getRequestUrl().encodedQuery()), headers,
                ex.getBody().readByteArray());
        if (found.token) call.user = store.authenticate(call.query("token"));
        else if (call.query("token") != null) {
            try {
                call.user = store.authenticate(call.query("token"));
            } catch (HttpError ignored) {
                // a route that needs no token serves a caller with a stale one as a guest
            }
        }
        synchronized (store) {
            return found.handler.handle(call);
        }
    }

    private static String[] split(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        return list.toArray(new String[0]);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject error(String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject body = new JsonObject();
        body.add("exception", list);
        return body;
    }

    /** The run command's server: `RestServer [seed.json]`; prints its URL (the websocket is its /v2/ws), and runs until killed. */
    public static void main(String[] args) throws Exception {
        RestServer server = new RestServer();
        if (args.length > 0) server.seedAll(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        server.start();
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }
}
