// Replacement of the app's REST server: the in-app notification inbox (list, mark read) and the pages the notifications link to.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Notifications are added by setup as {userId, title, isPriority, html}; they are answered as MyNotification
 * reads them, with htmlUrl the path of their page here (the app loads server URL + htmlUrl).
 */
class NotificationRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        // the query's booleans (isRead=false, isPriority=true, ...) keep the notifications whose field has that value
        server.route("GET", "/v2/users/{id}/notifications", true, c -> {
            self(c);
            JsonArray list = new JsonArray();
            next:
            for (JsonObject n : store.table("notifications").values()) {
                if (n.get("userId").getAsLong() != c.user.id) continue;
                for (Map.Entry<String, String> q : c.query.entrySet()) {
                    if (q.getKey().equals("token")) continue;
                    if (!n.has(q.getKey()) || !n.get(q.getKey()).getAsString().equals(q.getValue())) continue next;
                }
                list.add(notification(n));
            }
            return list;
        });
        server.route("PATCH", "/v2/users/{id}/notifications/{notificationId}", true, c -> {
            self(c);
            JsonObject n = store.get("notifications", c.id("notificationId"));
            if (n.get("userId").getAsLong() != c.user.id) throw new HttpError(404, "No notification " + c.id("notificationId"));
            JsonObject body = c.json();
            if (body.has("isRead")) n.add("isRead", body.get("isRead"));
            JsonObject reply = new JsonObject();
            reply.add("notification", notification(n));
            reply.addProperty("notificationsCount", unread(store, c.user.id, false));
            return reply;
        });
        // the page a WebView opens, with no token
        server.route("GET", "/v2/notifications/{id}/page", false, c -> {
            JsonObject n = store.get("notifications", c.id("id"));
            String html = "<html><head><meta charset=\"utf-8\"><title>" + Call.str(n, "title") + "</title></head><body>"
                    + (n.has("html") ? Call.str(n, "html") : Call.str(n, "title")) + "</body></html>";
            return new RestServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void self(Call c) {
        if (c.id("id") != c.user.id) throw new HttpError(403, "Only the user reads its notifications");
    }

    /** The count of the user's unread notifications, or of those only the ones with isPriority. */
    static int unread(Store store, long userId, boolean onlyPriority) {
        int count = 0;
        for (JsonObject n : store.table("notifications").values())
            if (n.get("userId").getAsLong() == userId && !n.get("isRead").getAsBoolean()
                    && (!onlyPriority || n.get("isPriority").getAsBoolean())) count++;
        return count;
    }

    static JsonObject notification(JsonObject n) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "isRead", "dateCreate", "title", "isPriority"}) o.add(key, n.get(key));
        o.addProperty("htmlUrl", "/v2/notifications/" + n.get("id").getAsLong() + "/page");
        return o;
    }
}
