// Replacement of the app's REST server: sign-in and tokens (email, phone, VK/Facebook, refresh).
package ru.gs.stubs.rest;

import com.google.gson.JsonObject;

/**
 * The routes that need no token. An unknown email or phone registers a new account (with its own circle);
 * a known one signs in. Replies carry the token data the app reads: {token, refreshToken, ttl}.
 */
class AuthRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        server.route("GET", "/v2/checkemail", false, c -> {
            Store.Account a = store.findAccount("email", required(c.query("email"), "email"));
            JsonObject reply = new JsonObject();
            reply.addProperty("exist", a != null);
            if (a != null) {
                JsonObject user = new JsonObject();
                user.addProperty("name", a.displayedName());
                reply.add("user", user);
            }
            return reply;
        });

        server.route("POST", "/v2/auth/email", false, c -> {
            JsonObject body = c.json();
            String email = required(Call.str(body, "email"), "email");
            String password = required(Call.str(body, "password"), "password");
            Store.Account a = store.findAccount("email", email);
            if (a == null) {
                a = store.createAccount(email, password, null, null);
            } else if (!password.equals(a.password)) {
                throw new HttpError(401, "Wrong email or password");
            }
            return tokenData(store.issueToken(store.checkLock(a).id));
        });

        server.route("POST", "/v3/auth/phone", false, c -> {
            JsonObject body = c.json();
            String phone = required(Call.str(body, "phone"), "phone");
            String uid = required(Call.str(body, "uid"), "uid");
            required(Call.str(body, "token"), "token");
            Store.Account a = store.findAccount("phone", phone);
            if (a == null) a = store.createAccount(null, null, phone, null);
            a.phoneUid = uid;
            return tokenData(store.issueToken(store.checkLock(a).id));
        });

        server.route("POST", "/modules/social/{network}/mobile/{clientId}", false, c -> {
            String network = c.params.get("network");
            if (!network.equals("vk") && !network.equals("fb")) throw new HttpError(404, "No network " + network);
            JsonObject body = c.json();
            String userId = Call.str(body, "user_id");
            if (Call.str(body, "access_token") == null || userId == null) throw new HttpError(401, "No access token");
            String email = Call.str(body, "email");
            Store.Account a = store.findAccount(network, userId);
            boolean created = false;
            if (a == null) {
                a = store.findAccount("email", email);
                if (a == null) {
                    a = store.createAccount(email, null, null, null);
                    if (email == null) a.systemName = network + userId;
                    created = true;
                }
                a.social.put(network, userId);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("created", created);
            reply.add("token", tokenData(store.issueToken(store.checkLock(a).id)));
            return reply;
        });

        server.route("GET", "/v2/auth/token/refresh", false,
                c -> tokenData(store.refresh(c.query("refreshToken"))));
    }

    static JsonObject tokenData(Store.Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("token", t.token);
        o.addProperty("refreshToken", t.refreshToken);
        o.addProperty("ttl", t.ttl);
        return o;
    }

    static String required(String value, String name) {
        if (value == null || value.isEmpty()) throw new HttpError(400, "No " + name);
        return value;
    }
}
