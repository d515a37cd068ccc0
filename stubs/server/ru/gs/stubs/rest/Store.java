// Replacement of the app's REST server: its in-memory state (accounts, tokens, circles, catalogs, devices, diagnostics).
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Everything the server knows. Handlers and the setup calls lock on the store while they read or change it.
 */
public class Store {

    public static class Account {
        public long id;
        public String email, password, phone, phoneUid, uuid;
        public String systemName, internalName, alias;
        public long createDate;
        public String lockMessage;
        public JsonObject notifications;
        public final Map<String, String> social = new HashMap<>(); // network -> the network's user id

        public String displayedName() {
            return alias != null ? alias : internalName != null ? internalName : systemName;
        }
    }

    public static class Token {
        public String token, refreshToken;
        public int ttl;
        public long issued;
        public long userId;
    }

    public static class Circle {
        public long id;
        public String systemName, internalName, alias;
        public long ownerId;

        public String displayedName() {
            return alias != null ? alias : internalName != null ? internalName : systemName;
        }
    }

    public static class Member {
        public long circleId, userId, roleId;
        public boolean admin;
    }

    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    public final Map<Long, Circle> circles = new LinkedHashMap<>();
    public final List<Member> members = new ArrayList<>();
    /** Catalogs by name, each a list of the JSON objects the setup gave. */
    public final Map<String, List<JsonObject>> catalogs = new LinkedHashMap<>();
    /** Push registrations: the body the device sent, plus "userId". */
    public final List<JsonObject> devices = new ArrayList<>();
    /** Diagnostics requests by id, each with its verifications and the person data put later. */
    public final Map<Long, JsonObject> diagnostics = new LinkedHashMap<>();

    public int ttl = 3600;
    public long ownerRoleId;
    public String daemonHost, chatHost, chatService;
    public int daemonPort, chatPort;
    private long nextId = 1;

    public synchronized long nextId() {
        return nextId++;
    }

    // ---------------------------------------------------------------- accounts and circles

    /** A new account, with a circle of its own that it owns and administers. */
    public synchronized Account createAccount(String email, String password, String phone, String name) {
        Account a = new Account();
        a.id = nextId();
        a.email = email;
        a.password = password;
        a.phone = phone;
        a.systemName = email != null ? email : phone;
        a.internalName = name;
        a.uuid = UUID.randomUUID().toString();
        a.createDate = System.currentTimeMillis();
        accounts.put(a.id, a);
        Circle c = new Circle();
        c.id = nextId();
        c.ownerId = a.id;
        c.internalName = a.displayedName();
        circles.put(c.id, c);
        addMember(c.id, a.id, true, ownerRoleId);
        return a;
    }

    public synchronized Member addMember(long circleId, long userId, boolean admin, long roleId) {
        Member m = new Member();
        m.circleId = circleId;
        m.userId = userId;
        m.admin = admin;
        m.roleId = roleId;
        members.add(m);
        return m;
    }

    public synchronized List<Member> membersOfUser(long userId) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) if (m.userId == userId) list.add(m);
        return list;
    }

    public synchronized boolean isMember(long userId, long circleId) {
        for (Member m : members) if (m.userId == userId && m.circleId == circleId) return true;
        return false;
    }

    public synchronized Account findAccount(String field, String value) {
        if (value == null) return null;
        for (Account a : accounts.values()) {
            String v = field.equals("email") ? a.email : field.equals("phone") ? a.phone : a.social.get(field);
            if (v != null && v.equalsIgnoreCase(value)) return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- tokens

    public synchronized Token issueToken(long userId) {
        Token t = new Token();
        t.token = UUID.randomUUID().toString();
        t.refreshToken = UUID.randomUUID().toString();
        t.ttl = ttl;
        t.issued = System.currentTimeMillis();
        t.userId = userId;
        tokens.put(t.token, t);
        return t;
    }

    /** The account that owns a live token; 401 for none, 423 for a locked account. */
    public synchronized Account authenticate(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || System.currentTimeMillis() > t.issued + t.ttl * 1000L)
            throw new HttpError(401, "Unauthorized");
        return checkLock(accounts.get(t.userId));
    }

    /** A new token pair for a known refresh token (the old pair ends); 401 for an unknown one. */
    public synchronized Token refresh(String refreshToken) {
        for (Token t : tokens.values()) {
            if (Objects.equals(t.refreshToken, refreshToken)) {
                tokens.remove(t.token);
                checkLock(accounts.get(t.userId));
                return issueToken(t.userId);
            }
        }
        throw new HttpError(401, "Unknown refresh token");
    }

    public Account checkLock(Account a) {
        if (a == null) throw new HttpError(401, "Unauthorized");
        if (a.lockMessage != null) throw new HttpError(423, a.lockMessage);
        return a;
    }

    // ---------------------------------------------------------------- catalogs

    public synchronized void declareCatalog(String name) {
        catalogs.putIfAbsent(name, new ArrayList<>());
    }

    public synchronized void seed(String name, JsonElement items) {
        List<JsonObject> list = catalogs.get(name);
        if (list == null) throw new IllegalArgumentException("No catalog " + name + "; known: " + catalogs.keySet());
        if (items.isJsonArray()) {
            for (JsonElement e : items.getAsJsonArray()) list.add(e.getAsJsonObject());
        } else {
            list.add(items.getAsJsonObject());
        }
    }

    /**
     * The items of a catalog that the user may see: those bound to none of the circles ("circleId" or
     * "circles":[{"circleId"}]) and those bound to a circle the user is in.
     */
    public synchronized JsonArray visible(String name, long userId) {
        JsonArray out = new JsonArray();
        for (JsonObject item : catalogs.get(name)) {
            List<Long> bound = new ArrayList<>();
            if (item.has("circleId")) bound.add(item.get("circleId").getAsLong());
            if (item.has("circles") && item.get("circles").isJsonArray())
                for (JsonElement c : item.getAsJsonArray("circles")) bound.add(c.getAsJsonObject().get("circleId").getAsLong());
            boolean seen = bound.isEmpty();
            for (long circleId : bound) seen |= isMember(userId, circleId);
            if (seen) out.add(item.deepCopy());
        }
        return out;
    }
}
