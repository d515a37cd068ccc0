// Replacement of the app's REST server: a circle's places (geofences) and their arrival/departure events.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PlaceRoutes {

    static void register(RestServer server) {
        Store store = server.store;
        // only the circle's admins create, change and delete places
        CatalogCrud.register(server, "/v2/circles/{circleId}/places", "places", (place, c) -> place, true);

        // the events that setup gave for the place, from dateFrom to dateTo, with their users
        server.route("GET", "/v2/circles/{circleId}/places/{id}/events", true, c -> {
            long circleId = c.id("circleId");
            store.checkMember(c.user.id, circleId);
            JsonObject place = store.catalogItem("places", c.id("id"));
            if (place == null || place.get("circleId").getAsLong() != circleId) throw new HttpError(404, "No place " + c.id("id"));
            long from = IssueRoutes.number(c.query("dateFrom"), Long.MIN_VALUE);
            long to = IssueRoutes.number(c.query("dateTo"), Long.MAX_VALUE);
            JsonArray list = new JsonArray();
            for (JsonObject e : store.table("placeEvents").values()) {
                long date = e.get("date").getAsLong();
                if (e.get("placeId").getAsLong() != c.id("id") || date < from || date > to) continue;
                JsonObject o = e.deepCopy();
                if (o.has("userId") && !o.has("user") && store.accounts.containsKey(o.get("userId").getAsLong()))
                    o.add("user", StartRoutes.user(store, store.accounts.get(o.get("userId").getAsLong()), c.user.id));
                list.add(o);
            }
            return list;
        });
    }
}
