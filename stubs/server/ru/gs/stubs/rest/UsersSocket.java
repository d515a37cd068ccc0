// Replacement of the app's users websocket (/v2/ws?token=...): positions of the observed users, over Java-WebSocket on 127.0.0.1.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A client opens /v2/ws?token=... (closed with 1008 for a token that is not live) and sends
 * {"command":"SET_OBSERVABLE_USERS","data":[ids]}; it gets {"message":"USERS_UPDATES","data":[{userId, lat,
 * lon, date}]} with the positions held of those ids that share a circle with it, and again for each
 * position set later (RestServer.setPosition).
 */
public class UsersSocket extends WebSocketServer {

    private static class Observer {
        final long userId;
        final Set<Long> observed = new LinkedHashSet<>();

        Observer(long userId) {
            this.userId = userId;
        }
    }

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);

    UsersSocket(Store store) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.store = store;
        setReuseAddr(true);
    }

    /** Starts and waits until the port is bound. */
    UsersSocket startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("The websocket server did not start");
        return this;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String token = null;
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&"))
                if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        if (!"/v2/ws".equals(uri.getPath())) {
            conn.close(1008, "No socket at " + uri.getPath());
            return;
        }
        try {
            conn.setAttachment(new Observer(store.authenticate(token).id));
        } catch (HttpError e) {
            conn.close(1008, e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Observer observer = conn.getAttachment();
        if (observer == null) return;
        JsonObject command;
        try {
            command = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (!"SET_OBSERVABLE_USERS".equals(Call.str(command, "command")) || !command.get("data").isJsonArray()) return;
        String update;
        synchronized (store) {
            observer.observed.clear();
            for (JsonElement id : command.getAsJsonArray("data"))
                if (CircleRoutes.shareCircle(store, observer.userId, id.getAsLong())) observer.observed.add(id.getAsLong());
            update = update(observer.observed);
        }
        conn.send(update);
    }

    /** Sends the user's position (set in the store) to every client that observes the user. */
    void push(long userId) {
        Collection<WebSocket> connections = getConnections();
        synchronized (store) {
            String update = update(Set.of(userId));
            for (WebSocket conn : connections) {
                Observer observer = conn.getAttachment();
                if (observer != null && observer.observed.contains(userId) && conn.isOpen()) conn.send(update);
            }
        }
    }

    private String update(Set<Long> userIds) {
        JsonArray data = new JsonArray();
        for (long id : userIds) {
            JsonObject p = store.positions.get(id);
            if (p == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("userId", id);
            o.add("lat", p.get("lat"));
            o.add("lon", p.get("lon"));
            o.add("date", p.get("date"));
            data.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "USERS_UPDATES");
        reply.add("data", data);
        return reply.toString();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }
}
