// Replacement of the app's REST server: what the app's start reads (current user, circles, config, catalogs), push registration, SMS diagnostics.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

class StartRoutes {

    /** Catalog endpoints and the catalog each answers from (the items the caller's circles may see). */
    static final String[][] CATALOGS = {
            {"/v2/issues/states", "states"},
            {"/v2/issues/capabilities", "capabilities"},
            {"/v2/issues/accesses", "accesses"},
            {"/v2/issues/types", "types"},
            {"/v2/issues/statuses/actions", "statusActions"},
            {"/v2/issues/statuses", "statuses"},
            {"/v2/issues/priorities", "priorities"},
            {"/v2/users/roles", "roles"},
            {"/v2/places", "places"},
            {"/v2/issues/customers", "customers"},
            {"/v3/circles/settings/android", "circleSettings"},
    };
    static final String[] PUSH_RULES = {"chat", "invites", "issues", "places"};

    static void register(RestServer server) {
        Store store = server.store;
        for (String[] c : CATALOGS) {
            store.declareCatalog(c[1]);
            server.route("GET", c[0], true, call -> store.visible(c[1], call.user.id));
        }
        for (String kind : PUSH_RULES) store.declareCatalog("pushRules." + kind);
        store.declareCatalog("customFields");
        store.declareCatalog("monitoringModes");

        server.route("GET", "/v2/users/pushrules", true, c -> {
            JsonObject reply = new JsonObject();
            for (String kind : PUSH_RULES) reply.add(kind, store.visible("pushRules." + kind, c.user.id));
            return reply;
        });
        server.route("GET", "/v2/issues/customfields", true, c -> {
            JsonObject reply = new JsonObject();
            reply.add("customFields", store.visible("customFields", c.user.id));
            return reply;
        });

        server.route("GET", "/v2/users/current", true, c -> user(store, c.user, c.user.id));
        server.route("GET", "/v2/users", true, c -> {
            Set<Long> ids = new LinkedHashSet<>();
            for (Store.Member mine : store.membersOfUser(c.user.id))
                for (Store.Member m : store.members) if (m.circleId == mine.circleId) ids.add(m.userId);
            JsonArray list = new JsonArray();
            for (long id : ids) list.add(user(store, store.accounts.get(id), c.user.id));
            return list;
        });
        server.route("GET", "/v2/circles", true, c -> {
            JsonArray list = new JsonArray();
            for (Store.Member m : store.membersOfUser(c.user.id)) list.add(circle(store, store.circles.get(m.circleId), c.user.id));
            return list;
        });
        server.route("GET", "/v2/circles/{id}", true, c -> {
            if (!store.isMember(c.user.id, c.id("id"))) throw new HttpError(404, "No circle " + c.id("id"));
            return circle(store, store.circles.get(c.id("id")), c.user.id);
        });

        server.route("GET", "/v3/users/current/config/android", true, c -> {
            JsonObject system = new JsonObject();
            system.addProperty("xmppChatHost", store.chatHost);
            system.addProperty("xmppChatService", store.chatService);
            system.addProperty("xmppChatPort", store.chatPort);
            JsonObject reply = new JsonObject();
            reply.add("system", system);
            reply.add("monitoringModes", store.visible("monitoringModes", c.user.id));
            reply.addProperty("automapDaemonHost", store.daemonHost);
            reply.addProperty("automapDaemonPort", store.daemonPort);
            return reply;
        });

        // push registration: one entry per regId, owned by the caller
        RestServer.Handler register = c -> {
            JsonObject body = c.json();
            String regId = AuthRoutes.required(Call.str(body, "regId"), "regId");
            JsonObject device = device(store, regId);
            if (device == null || c.method.equals("POST")) {
                if (device != null) store.devices.remove(device);
                device = new JsonObject();
                store.devices.add(device);
            }
            for (String key : body.keySet()) device.add(key, body.get(key));
            device.addProperty("userId", c.user.id);
            return status("registered");
        };
        server.route("POST", "/v2/mobile/register", true, register);
        server.route("PUT", "/v2/mobile/register", true, register);
        server.route("POST", "/v2/mobile/unregister", true, c -> {
            store.devices.remove(device(store, AuthRoutes.required(Call.str(c.json(), "regId"), "regId")));
            return status("unregistered");
        });

        // SMS sign-in diagnostics (sent before there is an account, so no token)
        server.route("POST", "/v2/diagnostics/sms/requests", false, c -> {
            JsonObject request = c.json();
            long id = store.nextId();
            request.addProperty("id", id);
            store.diagnostics.put(id, request);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", id);
            return reply;
        });
        server.route("POST", "/v2/diagnostics/sms/verifications", false, c -> {
            JsonObject verification = c.json();
            JsonObject request = diagnostics(store, verification);
            if (request != null) request.add("verification", verification);
            return verification;
        });
        server.route("PUT", "/v2/diagnostics/sms", false, c -> {
            JsonObject person = c.json();
            JsonObject request = diagnostics(store, person);
            if (request == null) throw new HttpError(404, "No diagnostics request for phone " + person.get("phone"));
            request.add("person", person);
            return null;
        });
    }

    /**
     * A user as the app's JUser/JCurrentUser read it, with its circles that the viewer shares, the alias the
     * viewer gave it, its photo and its last position; the viewer's own also with its notification counts.
     */
    static JsonObject user(Store store, Store.Account a, long viewerId) {
        JsonObject o = new JsonObject();
        String alias = store.alias(viewerId, "user", a.id);
        if (alias == null) alias = a.alias;
        o.addProperty("id", a.id);
        o.addProperty("uuid", a.uuid);
        o.addProperty("systemName", a.systemName);
        o.addProperty("internalName", a.internalName);
        o.addProperty("alias", alias);
        o.addProperty("displayedName", alias != null ? alias : a.displayedName());
        if (a.photoUuid != null) {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", a.id);
            photo.addProperty("name", a.photoUuid); // the app sends it back as the photo's uuid (UserDataForSend)
            o.add("photo", photo);
        }
        if (store.positions.containsKey(a.id)) o.add("location", store.positions.get(a.id).deepCopy());
        o.addProperty("email", a.email);
        o.addProperty("phone", a.phone);
        o.addProperty("createDate", a.createDate);
        if (a.notifications != null) o.add("notifications", a.notifications);
        if (a.id == viewerId) {
            o.addProperty("notificationsCount", NotificationRoutes.unread(store, a.id, false));
            o.addProperty("priorityNotificationsCount", NotificationRoutes.unread(store, a.id, true));
        }
        JsonArray circles = new JsonArray();
        for (Store.Member m : store.membersOfUser(a.id)) {
            if (!store.isMember(viewerId, m.circleId)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("circleId", m.circleId);
            c.addProperty("ownerId", store.circles.get(m.circleId).ownerId);
            c.addProperty("admin", m.admin);
            c.addProperty("roleId", m.roleId);
            circles.add(c);
        }
        o.add("circles", circles);
        return o;
    }

    /** A circle as the viewer sees it: with the alias the viewer gave it and its blocked state. */
    static JsonObject circle(Store store, Store.Circle c, long viewerId) {
        JsonObject o = new JsonObject();
        String alias = store.alias(viewerId, "circle", c.id);
        if (alias == null) alias = c.alias;
        o.addProperty("id", c.id);
        o.addProperty("systemName", c.systemName);
        o.addProperty("internalName", c.internalName);
        o.addProperty("alias", alias);
        o.addProperty("displayedName", alias != null ? alias : c.displayedName());
        o.addProperty("ownerId", c.ownerId);
        o.addProperty("blocked", c.blocked);
        o.addProperty("partialBlocked", c.partialBlocked);
        return o;
    }

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject device(Store store, String regId) {
        for (JsonObject d : store.devices) if (regId.equals(Call.str(d, "regId"))) return d;
        return null;
    }

    /** The latest diagnostics request of the phone in the body. */
    private static JsonObject diagnostics(Store store, JsonObject body) {
        JsonElement phone = body.get("phone");
        JsonObject found = null;
        for (JsonObject r : store.diagnostics.values()) if (phone != null && phone.equals(r.get("phone"))) found = r;
        return found;
    }
}
