// Replacement of the app's REST server: the caller's own profile (name, email, phone, photo, account), user photos and tracks.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the server's handlers for the caller's own profile, each of which first requires the
 * path id to be the caller's. PATCH applies only the fields the body gives, answering 409 when
 * another account holds the email or phone, matched case-insensitively. The DELETE routes clear a
 * sign-in and hand back a fresh token, drop the photo, or remove the account with the circles it
 * owns and their memberships and tokens. Photo reads require a shared circle, and the track sums
 * the distance between consecutive points, newest first.
 */
class UserRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        RestServer.Handler patch = c -> {
            Store.Account a = self(store, c);
            JsonObject body = c.json();
            if (Call.str(body, "internalName") != null) a.internalName = Call.str(body, "internalName");
            if (Call.str(body, "email") != null) {
                Store.Account other = store.findAccount("email", Call.str(body, "email"));
                if (other != null && other != a) throw new HttpError(409, "The email is taken");
                a.email = Call.str(body, "email");
            }
            if (Call.str(body, "password") != null) a.password = Call.str(body, "password");
            if (Call.str(body, "phone") != null) {
                Store.Account other = store.findAccount("phone", Call.str(body, "phone"));
                if (other != null && other != a) throw new HttpError(409, "The phone is taken");
                a.phone = Call.str(body, "phone");
                if (Call.str(body, "uid") != null) a.phoneUid = Call.str(body, "uid");
            }
            if (body.has("photo") && body.get("photo").isJsonObject()) {
                String uuid = Call.str(body.getAsJsonObject("photo"), "uuid");
                if (uuid != null) a.photoUuid = store.upload(uuid).uuid;
            }
            if (body.has("notifications") && body.get("notifications").isJsonObject())
                a.notifications = body.getAsJsonObject("notifications");
            return StartRoutes.user(store, a, a.id);
        };
        server.route("PATCH", "/v3/users/{id}", true, patch);
        server.route("PATCH", "/v2/users/{id}", true, patch);

        // unbinding a sign-in: the account signs in by what is left, with a new token
        server.route("DELETE", "/v2/users/{id}/email", true, c -> {
            Store.Account a = self(store, c);
            a.email = null;
            a.password = null;
            return AuthRoutes.tokenData(store.issueToken(a.id));
        });
        server.route("DELETE", "/v2/users/{id}/phone", true, c -> {
            Store.Account a = self(store, c);
            a.phone = null;
            a.phoneUid = null;
            return AuthRoutes.tokenData(store.issueToken(a.id));
        });
        server.route("DELETE", "/v2/users/{id}/photo", true, c -> {
            self(store, c).photoUuid = null;
            return StartRoutes.status("deleted"); // Retrofit's Unit answer: a body, not null
        });
        server.route("DELETE", "/v2/users/{id}", true, c -> {
            Store.Account a = self(store, c);
            List<Long> owned = new ArrayList<>();
            for (Store.Circle circle : store.circles.values()) if (circle.ownerId == a.id) owned.add(circle.id);
            store.members.removeIf(m -> m.userId == a.id || owned.contains(m.circleId));
            for (long id : owned) store.circles.remove(id);
            store.tokens.values().removeIf(t -> t.userId == a.id);
            store.accounts.remove(a.id);
            return StartRoutes.status("deleted");
        });

        server.route("GET", "/v2/circles/{circleId}/users/{id}/photo", true,
                c -> photo(store, c, CircleRoutes.member(store, c, c.id("id"))));
        RestServer.Handler photo = c -> {
            Store.Account a = store.accounts.get(c.id("id"));
            if (a == null || !CircleRoutes.shareCircle(store, c.user.id, a.id)) throw new HttpError(404, "No user " + c.id("id"));
            return photo(store, c, a);
        };
        server.route("GET", "/v2/users/{id}/photo", true, photo);
        server.route("GET", "/users/{id}/photo", true, photo);

        // the points that setup gave for the user, between dateFrom and dateTo, with the distance they cover
        server.route("GET", "/v2/circles/{circleId}/users/{userId}/track", true, c -> {
            Store.Account a = CircleRoutes.member(store, c, c.id("userId"));
            long from = IssueRoutes.number(c.query("dateFrom"), Long.MIN_VALUE);
            long to = IssueRoutes.number(c.query("dateTo"), Long.MAX_VALUE);
            List<JsonObject> points = new ArrayList<>();
            for (JsonObject p : store.table("track").values()) {
                long date = p.get("data").getAsLong();
                if (p.get("userId").getAsLong() == a.id && date >= from && date <= to) points.add(p);
            }
            points.sort((x, y) -> Long.compare(y.get("data").getAsLong(), x.get("data").getAsLong())); // the newest first, as the app reads it
            JsonArray list = new JsonArray();
            double distance = 0;
            for (int i = 0; i < points.size(); i++) {
                JsonObject p = points.get(i).deepCopy();
                p.remove("userId");
                list.add(p);
                if (i > 0) distance += GeocodingRoutes.meters(points.get(i - 1).get("lat").getAsDouble(),
                        points.get(i - 1).get("lng").getAsDouble(), p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            }
            JsonObject reply = new JsonObject();
            reply.add("points", list);
            reply.addProperty("distance", Math.round(distance));
            return reply;
        });
    }

    /** The path's user when it is the caller; 403 for anyone else. */
    private static Store.Account self(Store store, Call c) {
        if (c.id("id") != c.user.id) throw new HttpError(403, "Only the user may change its own profile");
        return c.user;
    }

    private static Object photo(Store store, Call c, Store.Account a) throws java.io.IOException {
        if (a.photoUuid == null) throw new HttpError(404, "User " + a.id + " has no photo");
        return FileRoutes.image(store.upload(a.photoUuid), c);
    }
}
