// Replacement of the app's users websocket (/v2/ws?token=...): positions of the observed users, an okhttp3 WebSocketListener that the REST server upgrades to.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A client opens /v2/ws?token=... on the REST server (closed with 1008 for a token that is not live) and sends
 * {"command":"SET_OBSERVABLE_USERS","data":[ids]}; it gets {"message":"USERS_UPDATES","data":[{userId, lat,
 * lon, date}]} with the positions held of those ids that share a circle with it, and again for each
 * position set later (RestServer.setPosition). One listener per connection.
 */
public class UsersSocket extends WebSocketListener {

    private final Store store;
    private final String token;
    /** The server's open connections, which RestServer.setPosition pushes to. */
    private final Set<UsersSocket> open;
    private final Set<Long> observed = new LinkedHashSet<>();
    private WebSocket conn;
    private long userId;

    UsersSocket(Store store, String token, Set<UsersSocket> open) {
        this.store = store;
        this.token = token;
        this.open = open;
    }

    @Override
    public void onOpen(WebSocket conn, Response response) {
        try {
            userId = store.authenticate(token).id;
        } catch (HttpError e) {
            conn.close(1008, e.getMessage());
            return;
        }
        this.conn = conn;
        open.add(this);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (this.conn == null) return;
        JsonObject command;
        try {
            command = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (!"SET_OBSERVABLE_USERS".equals(Call.str(command, "command")) || !command.get("data").isJsonArray()) return;
        String update;
        synchronized (store) {
            observed.clear();
            for (JsonElement id : command.getAsJsonArray("data"))
                if (CircleRoutes.shareCircle(store, userId, id.getAsLong())) observed.add(id.getAsLong());
            update = update(observed);
        }
        conn.send(update);
    }

    /** Sends the user's position (set in the store) when this client observes the user. */
    void push(long userId) {
        synchronized (store) {
            if (observed.contains(userId)) conn.send(update(Set.of(userId)));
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
    public void onClosing(WebSocket conn, int code, String reason) {
        open.remove(this);
        conn.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket conn, Throwable t, Response response) {
        open.remove(this);
    }
}
