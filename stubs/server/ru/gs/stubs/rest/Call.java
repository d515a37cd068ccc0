// Replacement of the app's REST server: one request as a handler sees it.
package ru.gs.stubs.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Call {
    public final String method, path;
    public final Map<String, String> params, query, headers;
    public final byte[] body;
    /** The account of the request's token; null on the routes that need none. */
    public Store.Account user;

    Call(String method, String path, Map<String, String> params, Map<String, String> query,
         Map<String, String> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.query = query;
        this.headers = headers;
        this.body = body;
    }

    public long id(String name) {
        try {
            return Long.parseLong(params.get(name));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad " + name + ": " + params.get(name));
        }
    }

    public String query(String name) {
        return query.get(name);
    }

    /** The body as a JSON object ({} when empty); 400 when it is not one. */
    public JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new HttpError(400, "The body is not a JSON object");
    }

    /** A string member of the body, null when absent or JSON null. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
