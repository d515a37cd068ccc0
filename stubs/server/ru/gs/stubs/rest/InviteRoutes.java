// Replacement of the app's REST server: invites to a circle (public links, private ones by phone or email) and join requests.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Invites and requests live from creation to deadDate (Store.inviteLifetime later). Accepting an invite puts
 * the caller in the invite's circle; accepting a request puts the requester in the circle the accepting user
 * chose; moderating hands the request to that circle's owner.
 */
class InviteRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        server.route("POST", "/v2/users/invites", true, c -> {
            JsonObject body = c.json();
            long circleId = body.has("circleId") && !body.get("circleId").isJsonNull() ? body.get("circleId").getAsLong() : 0;
            store.checkMember(c.user.id, circleId);
            JsonObject invite = fresh(store);
            invite.addProperty("inviterId", c.user.id);
            invite.addProperty("circleId", circleId);
            invite.addProperty("isPublic", body.has("isPublic") && body.get("isPublic").getAsBoolean());
            for (String key : new String[]{"phone", "email", "invitedName"}) invite.addProperty(key, Call.str(body, key));
            invite.addProperty("channel", Call.str(body, "phone") != null ? "phone" : Call.str(body, "email") != null ? "email" : null);
            store.insert("invites", invite);
            return invite(store, invite, c);
        });
        server.route("GET", "/v2/users/invites", true, c -> {
            JsonArray list = new JsonArray();
            for (JsonObject invite : store.table("invites").values()) {
                boolean mine = "out".equals(c.query("kind")) ? invite.get("inviterId").getAsLong() == c.user.id
                        : !invite.get("isPublic").getAsBoolean() && addressedTo(invite, c.user);
                if (mine && passes(invite, c)) list.add(invite(store, invite, c));
            }
            return list;
        });
        // read by whoever opens the link, signed in or not
        server.route("GET", "/v2/users/invites/{id}", false, c -> invite(store, store.get("invites", c.id("id")), c));
        server.route("PATCH", "/v2/users/invites/{id}", true, c -> {
            JsonObject invite = open(store.get("invites", c.id("id")));
            String status = AuthRoutes.required(Call.str(c.json(), "status"), "status");
            boolean inviter = invite.get("inviterId").getAsLong() == c.user.id;
            if (status.equals("canceled") && !inviter) throw new HttpError(403, "Only the inviter cancels an invite");
            if (status.equals("accepted")) {
                long circleId = invite.get("circleId").getAsLong();
                if (!store.isMember(c.user.id, circleId)) store.addMember(circleId, c.user.id, false, 0);
                // a public link stays open for the next one
                if (invite.get("isPublic").getAsBoolean()) status = "new";
            } else if (!status.equals("canceled") && !status.equals("refused")) {
                throw new HttpError(400, "An invite cannot become " + status);
            }
            invite.addProperty("status", status);
            invite.addProperty("updateDate", System.currentTimeMillis());
            return invite(store, invite, c);
        });

        server.route("POST", "/v2/users/requests", true, c -> {
            JsonObject body = c.json();
            Store.Account requested = body.has("requestedId") && !body.get("requestedId").isJsonNull()
                    ? store.accounts.get(body.get("requestedId").getAsLong()) : store.findAccount("phone", Call.str(body, "phone"));
            if (requested == null) throw new HttpError(404, "No user with this phone");
            JsonObject request = fresh(store);
            request.addProperty("requesterId", c.user.id);
            request.addProperty("requestedId", requested.id);
            store.insert("requests", request);
            return request(store, request);
        });
        RestServer.Handler requests = c -> {
            JsonArray list = new JsonArray();
            for (JsonObject request : store.table("requests").values()) {
                boolean mine = "out".equals(c.query("kind")) ? request.get("requesterId").getAsLong() == c.user.id
                        : handler(request) == c.user.id;
                if (mine && passes(request, c)) list.add(request(store, request));
            }
            return list;
        };
        server.route("GET", "/v2/users/requests", true, requests);
        server.route("PATCH", "/v2/users/requests/{id}", true, c -> {
            JsonObject request = open(store.get("requests", c.id("id")));
            JsonObject body = c.json();
            String status = AuthRoutes.required(Call.str(body, "status"), "status");
            if (status.equals("canceled")) {
                if (request.get("requesterId").getAsLong() != c.user.id) throw new HttpError(403, "Only the requester cancels a request");
            } else {
                if (handler(request) != c.user.id) throw new HttpError(403, "The request is not for this user");
                if (status.equals("accepted") || status.equals("moderated")) {
                    long circleId = body.has("circleId") && !body.get("circleId").isJsonNull() ? body.get("circleId").getAsLong()
                            : request.has("circleId") ? request.get("circleId").getAsLong() : 0;
                    store.checkMember(c.user.id, circleId);
                    request.addProperty("circleId", circleId);
                    if (status.equals("moderated")) {
                        request.addProperty("moderatorId", store.circles.get(circleId).ownerId);
                    } else if (!store.isMember(request.get("requesterId").getAsLong(), circleId)) {
                        store.addMember(circleId, request.get("requesterId").getAsLong(), false, 0);
                    }
                } else if (!status.equals("refused")) {
                    throw new HttpError(400, "A request cannot become " + status);
                }
            }
            request.addProperty("status", status);
            request.addProperty("updateDate", System.currentTimeMillis());
            return request(store, request);
        });
    }

    private static JsonObject fresh(Store store) {
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis();
        o.addProperty("status", "new");
        o.addProperty("createDate", now);
        o.addProperty("updateDate", now);
        o.addProperty("deadDate", now + store.inviteLifetime);
        return o;
    }

    /** An invite or request that can still change: new or moderated, not past its deadDate. */
    private static JsonObject open(JsonObject o) {
        String status = o.get("status").getAsString();
        if (!status.equals("new") && !status.equals("moderated")) throw new HttpError(409, "It is " + status + " already");
        if (o.get("deadDate").getAsLong() < System.currentTimeMillis()) throw new HttpError(410, "It is overdue");
        return o;
    }

    /** Whoever decides on a request: its moderator once moderated, else the requested user. */
    private static long handler(JsonObject request) {
        return request.has("moderatorId") ? request.get("moderatorId").getAsLong() : request.get("requestedId").getAsLong();
    }

    private static boolean addressedTo(JsonObject invite, Store.Account a) {
        String phone = Call.str(invite, "phone"), email = Call.str(invite, "email");
        return phone != null && phone.equals(a.phone) || email != null && email.equalsIgnoreCase(a.email);
    }

    /** The query's statuses (comma-separated), overdue (true/false) and circles (comma-separated ids). */
    private static boolean passes(JsonObject o, Call c) {
        if (c.query("statuses") != null && !List.of(c.query("statuses").split(",")).contains(o.get("status").getAsString()))
            return false;
        if (c.query("overdue") != null
                && Boolean.parseBoolean(c.query("overdue")) != o.get("deadDate").getAsLong() < System.currentTimeMillis())
            return false;
        return c.query("circles") == null || o.has("circleId")
                && List.of(c.query("circles").split(",")).contains(o.get("circleId").getAsString());
    }

    /** An invite as InviteData reads it, with the link to it and the texts to send and show. */
    private static JsonObject invite(Store store, JsonObject invite, Call c) {
        JsonObject o = invite.deepCopy();
        Store.Account inviter = store.accounts.get(o.remove("inviterId").getAsLong());
        Store.Circle circle = store.circles.get(o.remove("circleId").getAsLong());
        o.add("inviter", ref(inviter == null ? 0 : inviter.id, inviter == null ? null : inviter.displayedName()));
        o.add("circle", ref(circle == null ? 0 : circle.id, circle == null ? null : circle.displayedName()));
        String link = "https://" + c.headers.getOrDefault("host", "127.0.0.1") + "/invite/" + invite.get("id").getAsLong();
        o.addProperty("link", link);
        String circleName = circle == null ? "" : circle.displayedName();
        o.addProperty("msgForSend", (inviter == null ? "" : inviter.displayedName()) + " invites you to the circle \""
                + circleName + "\": " + link);
        o.addProperty("msgForApp", "Invite to the circle \"" + circleName + "\"");
        o.addProperty("existInSystem", store.findAccount("phone", Call.str(invite, "phone")) != null
                || store.findAccount("email", Call.str(invite, "email")) != null);
        return o;
    }

    /** A request as RequestData reads it. */
    private static JsonObject request(Store store, JsonObject request) {
        JsonObject o = request.deepCopy();
        for (String role : new String[]{"requester", "requested", "moderator"}) {
            if (!o.has(role + "Id")) continue;
            Store.Account a = store.accounts.get(o.remove(role + "Id").getAsLong());
            if (a != null) o.add(role, ref(a.id, a.displayedName()));
        }
        if (o.has("circleId")) {
            Store.Circle circle = store.circles.get(o.remove("circleId").getAsLong());
            if (circle != null) o.add("circle", ref(circle.id, circle.displayedName()));
        }
        return o;
    }

    /** {id, displayedName}, as UserData and CircleInInviteData read it. */
    private static JsonObject ref(long id, String displayedName) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("displayedName", displayedName);
        return o;
    }
}
