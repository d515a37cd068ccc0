// Replacement of the app's REST server: its in-memory state (accounts, tokens, circles, catalogs, devices, diagnostics, records, uploads, positions).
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
        /** The uuid of the upload that is the account's photo; null for none. */
        public String photoUuid;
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
        public boolean blocked, partialBlocked;
        public String blockMessage;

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
    /**
     * Records by table name (issues, comments, files, history, invites, requests, notifications, chatFiles,
     * placeEvents, track, gazetteer), each by its id.
     */
    public final Map<String, Map<Long, JsonObject>> tables = new HashMap<>();
    /** Files sent to v2/fileload, by the uuid handed back. */
    public final Map<String, Upload> uploads = new HashMap<>();
    /** The last position of each user: {lat, lon, date, address}. */
    public final Map<Long, JsonObject> positions = new HashMap<>();
    /** Aliases one user gave to a user or circle, by "viewer/kind/id". */
    public final Map<String, String> aliases = new HashMap<>();

    public static class Upload {
        public String uuid, name, contentType;
        public byte[] bytes;
    }

    public int ttl = 3600;
    /** How long an invite or a request stays open, in milliseconds. */
    public long inviteLifetime = 7L * 24 * 3600 * 1000;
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

    public synchronized Member member(long circleId, long userId) {
        for (Member m : members) if (m.userId == userId && m.circleId == circleId) return m;
        return null;
    }

    /** The caller's membership of the circle; 404 when the circle is not one of the caller's. */
    public synchronized Member checkMember(long userId, long circleId) {
        Member m = member(circleId, userId);
        if (m == null) throw new HttpError(404, "No circle " + circleId);
        return m;
    }

    public synchronized String alias(long viewerId, String kind, long id) {
        return aliases.get(viewerId + "/" + kind + "/" + id);
    }

    // ---------------------------------------------------------------- records

    public synchronized Map<Long, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Stores the record under a new id, which it gets as "id". */
    public synchronized JsonObject insert(String table, JsonObject record) {
        long id = nextId();
        record.addProperty("id", id);
        table(table).put(id, record);
        return record;
    }

    /** A record; 404 when there is none. */
    public synchronized JsonObject get(String table, long id) {
        JsonObject o = table(table).get(id);
        if (o == null) throw new HttpError(404, "No " + table + " " + id);
        return o;
    }

    /** An item of a catalog by id, or null. */
    public synchronized JsonObject catalogItem(String catalog, long id) {
        for (JsonObject o : catalogs.get(catalog)) if (o.has("id") && o.get("id").getAsLong() == id) return o;
        return null;
    }

    public synchronized Upload upload(String uuid) {
        Upload u = uploads.get(uuid);
        if (u == null) throw new HttpError(404, "No upload " + uuid);
        return u;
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
