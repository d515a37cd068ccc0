// Replacement of the app's REST server: geocoding over a small gazetteer that setup gives (forward by text, reverse by point).
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gazetteer entries are {label, formattedLabel, lat, lon, zoom, groupName}. A query keeps the entries whose
 * label holds it (any case); without one (reverse geocoding) every entry counts. Nearest to lat/lon first,
 * at most limit, grouped as GeocodingData.GeocodeAnswer by groupName.
 */
class GeocodingRoutes {

    static void register(RestServer server) {
        Store store = server.store;
        server.route("GET", "/v2/geocoding", true, c -> geocode(store, c.query("query"),
                Double.parseDouble(AuthRoutes.required(c.query("lat"), "lat")),
                Double.parseDouble(AuthRoutes.required(c.query("lon"), "lon")), (int) IssueRoutes.number(c.query("limit"), 15)));
        server.route("POST", "/v2/geocoding", true, c -> {
            JsonObject body = c.json();
            JsonObject point = body.has("point") && body.get("point").isJsonObject() ? body.getAsJsonObject("point") : new JsonObject();
            return geocode(store, Call.str(body, "query"), point.has("lat") ? point.get("lat").getAsDouble() : 0,
                    point.has("lon") ? point.get("lon").getAsDouble() : 0, 15);
        });
    }

    private static JsonArray geocode(Store store, String query, double lat, double lon, int limit) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : store.table("gazetteer").values()) {
            String label = (Call.str(e, "label") + " " + Call.str(e, "formattedLabel")).toLowerCase();
            if (query == null || query.isEmpty() || label.contains(query.toLowerCase())) found.add(e);
        }
        found.sort((a, b) -> Double.compare(meters(lat, lon, a.get("lat").getAsDouble(), a.get("lon").getAsDouble()),
                meters(lat, lon, b.get("lat").getAsDouble(), b.get("lon").getAsDouble())));
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject e : found.subList(0, Math.min(limit, found.size()))) {
            JsonObject point = new JsonObject();
            point.add("lat", e.get("lat"));
            point.add("lon", e.get("lon"));
            JsonObject item = new JsonObject();
            item.add("pkid", e.get("id"));
            item.add("point", point);
            item.add("label", e.get("label"));
            item.add("formattedLabel", e.has("formattedLabel") ? e.get("formattedLabel") : e.get("label"));
            item.add("zoom", e.get("zoom"));
            groups.computeIfAbsent(String.valueOf(Call.str(e, "groupName")), k -> new JsonArray()).add(item);
        }
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("groupName", g.getKey().equals("null") ? null : g.getKey());
            group.add("items", g.getValue());
            answer.add(group);
        }
        return answer;
    }

    /** The distance between two points on the earth, in metres (haversine). */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
