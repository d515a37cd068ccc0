// Replacement of the app's REST server: circles (rename, alias, status) and their members (list, one, role, removal).
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class CircleRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        server.route("PATCH", "/v2/circles/{id}", true, c -> {
            Store.Circle circle = adminCircle(store, c, c.id("id"));
            circle.internalName = AuthRoutes.required(Call.str(c.json(), "internalName"), "internalName");
            return StartRoutes.circle(store, circle, c.user.id);
        });
        server.route("PUT", "/v2/circles/{id}/alias", true, c -> {
            store.checkMember(c.user.id, c.id("id"));
            setAlias(store, c, "circle", c.id("id"));
            return StartRoutes.circle(store, store.circles.get(c.id("id")), c.user.id);
        });
        server.route("GET", "/v2/circles/{id}/status", true, c -> {
            store.checkMember(c.user.id, c.id("id"));
            Store.Circle circle = store.circles.get(c.id("id"));
            JsonObject o = new JsonObject();
            o.addProperty("msg", circle.blockMessage);
            o.addProperty("blocked", circle.blocked);
            return o;
        });

        server.route("GET", "/v2/circles/{circleId}/users", true, c -> {
            long circleId = c.id("circleId");
            store.checkMember(c.user.id, circleId);
            JsonArray list = new JsonArray();
            for (Store.Member m : store.members)
                if (m.circleId == circleId) list.add(StartRoutes.user(store, store.accounts.get(m.userId), c.user.id));
            return list;
        });
        server.route("GET", "/v2/circles/{circleId}/users/{id}", true,
                c -> StartRoutes.user(store, member(store, c, c.id("id")), c.user.id));
        // a member's role: the admin flag of UserDataForSend (and the name, when sent)
        server.route("PATCH", "/v2/circles/{circleId}/users/{userId}", true, c -> {
            adminCircle(store, c, c.id("circleId"));
            Store.Account a = member(store, c, c.id("userId"));
            JsonObject body = c.json();
            if (body.has("admin") && !body.get("admin").isJsonNull())
                store.member(c.id("circleId"), a.id).admin = body.get("admin").getAsBoolean();
            if (Call.str(body, "internalName") != null) a.internalName = Call.str(body, "internalName");
            return StartRoutes.user(store, a, c.user.id);
        });
        // leaving (the caller itself) or removing a member (an admin)
        server.route("DELETE", "/v2/circles/{circleId}/users/{userId}", true, c -> {
            long circleId = c.id("circleId");
            Store.Account a = member(store, c, c.id("userId"));
            if (a.id != c.user.id) adminCircle(store, c, circleId);
            store.members.remove(store.member(circleId, a.id));
            // a body, so that Retrofit's Unit answer is Unit and not null
            return StartRoutes.status("deleted");
        });
        server.route("PUT", "/v2/users/{id}/alias", true, c -> {
            Store.Account a = store.accounts.get(c.id("id"));
            if (a == null || !shareCircle(store, c.user.id, a.id)) throw new HttpError(404, "No user " + c.id("id"));
            setAlias(store, c, "user", a.id);
            return StartRoutes.user(store, a, c.user.id);
        });
    }

    /** The circle, when the caller administers it: 404 for a stranger, 403 for a plain member. */
    static Store.Circle adminCircle(Store store, Call c, long circleId) {
        if (!store.checkMember(c.user.id, circleId).admin) throw new HttpError(403, "Only an admin of the circle may do this");
        return store.circles.get(circleId);
    }

    /** A member of the path's circle, which the caller is in too. */
    static Store.Account member(Store store, Call c, long userId) {
        long circleId = c.id("circleId");
        store.checkMember(c.user.id, circleId);
        if (store.member(circleId, userId) == null) throw new HttpError(404, "No user " + userId + " in circle " + circleId);
        return store.accounts.get(userId);
    }

    static boolean shareCircle(Store store, long userId, long otherId) {
        for (Store.Member m : store.membersOfUser(userId)) if (store.isMember(otherId, m.circleId)) return true;
        return false;
    }

    /** The body's alias for the caller; an empty one removes it. */
    private static void setAlias(Store store, Call c, String kind, long id) {
        String alias = Call.str(c.json(), "alias");
        String key = c.user.id + "/" + kind + "/" + id;
        if (alias == null || alias.isEmpty()) store.aliases.remove(key);
        else store.aliases.put(key, alias);
    }
}
