// Replacement of the app's REST server: shared create/read/update/delete of a circle's catalog items (customers, places).
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.BiFunction;

/**
 * The routes of one circle-bound catalog at a path ending in the items' folder: GET the list, GET/PUT/DELETE
 * "{id}" (PUT replaces the item's fields with the body's) and POST a new one. Items are those of the store's catalog with the circle's "circleId", so the
 * catalog sync (GET /v2/places, /v2/issues/customers) sees the same items.
 */
class CatalogCrud {

    /** @param render the item as the app reads it, from the stored item and the call */
    static void register(RestServer server, String path, String catalog, BiFunction<JsonObject, Call, JsonObject> render) {
        register(server, path, catalog, render, false);
    }

    /** @param adminWrites POST, PUT and DELETE only for the circle's admins (403 for a plain member) */
    static void register(RestServer server, String path, String catalog, BiFunction<JsonObject, Call, JsonObject> render, boolean adminWrites) {
        Store store = server.store;
        server.route("GET", path, true, c -> {
            long circleId = c.id("circleId");
            store.checkMember(c.user.id, circleId);
            JsonArray list = new JsonArray();
            for (JsonObject item : store.catalogs.get(catalog))
                if (item.has("circleId") && item.get("circleId").getAsLong() == circleId) list.add(render.apply(item.deepCopy(), c));
            return list;
        });
        server.route("GET", path + "/{id}", true, c -> render.apply(item(store, catalog, c).deepCopy(), c));
        server.route("POST", path, true, c -> {
            long circleId = c.id("circleId");
            if (adminWrites) CircleRoutes.adminCircle(store, c, circleId);
            else store.checkMember(c.user.id, circleId);
            JsonObject item = c.json();
            item.addProperty("id", store.nextId());
            item.addProperty("circleId", circleId);
            store.catalogs.get(catalog).add(item);
            return render.apply(item.deepCopy(), c);
        });
        server.route("PUT", path + "/{id}", true, c -> {
            JsonObject item = item(store, catalog, c);
            if (adminWrites) CircleRoutes.adminCircle(store, c, c.id("circleId"));
            // PUT sends the whole item: what the body leaves out is gone
            JsonObject body = c.json();
            for (String key : new java.util.ArrayList<>(item.keySet())) if (!key.equals("id") && !key.equals("circleId")) item.remove(key);
            for (String key : body.keySet()) if (!key.equals("id") && !key.equals("circleId")) item.add(key, body.get(key));
            return render.apply(item.deepCopy(), c);
        });
        server.route("DELETE", path + "/{id}", true, c -> {
            if (adminWrites) CircleRoutes.adminCircle(store, c, c.id("circleId"));
            store.catalogs.get(catalog).remove(item(store, catalog, c));
            return null;
        });
    }

    /** The path's item, in the path's circle, which the caller is in. */
    private static JsonObject item(Store store, String catalog, Call c) {
        long circleId = c.id("circleId");
        store.checkMember(c.user.id, circleId);
        JsonObject item = store.catalogItem(catalog, c.id("id"));
        if (item == null || !item.has("circleId") || item.get("circleId").getAsLong() != circleId)
            throw new HttpError(404, "No " + catalog + " item " + c.id("id"));
        return item;
    }
}
