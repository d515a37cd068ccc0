// Replacement of the app's REST server: tasks (issues) with filters, comments, history of changes and share links.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Issues are kept with ids (typeId, userId, assignedUserId, customerId) and answered as JIssue reads them,
 * with the type, users and customer filled in. Every change is recorded in the history as field name
 * with old and new value; creation, comments and deletion are recorded as actions alone.
 */
class IssueRoutes {

    /** Fields of the body that an update takes as they are. */
    static final String[] PLAIN = {"text", "typeId", "statusId", "priorityId", "assignedUserId", "customerId",
            "customerPhone", "assignedDateFrom", "assignedDateTo", "mainPhotoId"};
    /** The body's file lists and their file type ids (1 photo, 3 video, 4 sound, 2 other file). */
    static final String[][] MEDIA = {{"photos", "1"}, {"videos", "3"}, {"sounds", "4"}, {"files", "2"}};

    static void register(RestServer server) {
        Store store = server.store;

        server.route("GET", "/v2/circles/{circleId}/issues", true, c -> {
            store.checkMember(c.user.id, c.id("circleId"));
            return list(store, c, Set.of(c.id("circleId")));
        });
        RestServer.Handler all = c -> {
            Set<Long> circles = new HashSet<>();
            for (Store.Member m : store.membersOfUser(c.user.id)) circles.add(m.circleId);
            return list(store, c, circles);
        };
        server.route("GET", "/v2/issues", true, all);
        server.route("GET", "/issues", true, all);

        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}", true, c -> render(store, issue(store, c), c.user.id));
        server.route("POST", "/v2/circles/{circleId}/issues", true, c -> {
            long circleId = c.id("circleId");
            store.checkMember(c.user.id, circleId);
            JsonObject issue = new JsonObject();
            issue.addProperty("circleId", circleId);
            issue.addProperty("userId", c.user.id);
            issue.addProperty("createDate", System.currentTimeMillis());
            issue.add("typeId", byDefault(store, "types", c.user.id, circleId));
            issue.add("statusId", byDefault(store, "statuses", c.user.id, circleId));
            store.insert("issues", issue);
            JsonObject body = c.json();
            update(store, c, issue, i -> apply(store, c, i, body));
            return render(store, issue, c.user.id);
        });
        server.route("PATCH", "/v2/circles/{circleId}/issues/{issueId}", true, c -> {
            JsonObject issue = issue(store, c);
            JsonObject body = c.json();
            update(store, c, issue, i -> apply(store, c, i, body));
            return render(store, issue, c.user.id);
        });
        server.route("DELETE", "/v2/circles/{circleId}/issues/{issueId}", true, c -> {
            JsonObject issue = issue(store, c);
            long id = issue.get("id").getAsLong();
            store.table("issues").remove(id);
            store.table("files").values().removeIf(f -> f.get("issueId").getAsLong() == id);
            store.table("comments").values().removeIf(f -> f.get("issueId").getAsLong() == id);
            record(store, c, issue, "delete", new JsonArray());
            return null;
        });

        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}/comments", true, c -> {
            long id = issue(store, c).get("id").getAsLong();
            JsonArray list = new JsonArray();
            for (JsonObject comment : store.table("comments").values())
                if (comment.get("issueId").getAsLong() == id) list.add(comment(store, comment, c.user.id));
            return list;
        });
        server.route("POST", "/v2/circles/{circleId}/issues/{issueId}/comments", true, c -> {
            JsonObject issue = issue(store, c);
            JsonObject body = c.json();
            JsonObject comment = new JsonObject();
            comment.add("issueId", issue.get("id"));
            // the text may be empty when the comment carries media or a place
            boolean carries = body.has("coordinates") && body.get("coordinates").isJsonArray() && body.getAsJsonArray("coordinates").size() > 0;
            for (String[] media : MEDIA) carries |= body.has(media[0]) && body.get(media[0]).isJsonArray() && body.getAsJsonArray(media[0]).size() > 0;
            String text = Call.str(body, "comment");
            comment.addProperty("comment", carries && text != null ? text : AuthRoutes.required(text, "comment"));
            comment.addProperty("userId", c.user.id);
            comment.addProperty("date", System.currentTimeMillis());
            comment.addProperty("level", 0);
            if (body.has("referenceId") && !body.get("referenceId").isJsonNull()) {
                JsonObject parent = store.get("comments", body.get("referenceId").getAsLong());
                comment.add("referenceId", parent.get("id"));
                comment.addProperty("level", parent.get("level").getAsInt() + 1);
            }
            store.insert("comments", comment);
            commentFiles(store, issue, comment, body);
            record(store, c, issue, "comment", new JsonArray());
            return comment(store, comment, c.user.id);
        });
        server.route("DELETE", "/v2/issues/{id}/comments/{commentId}", true, c -> {
            JsonObject comment = store.get("comments", c.id("commentId"));
            JsonObject issue = store.get("issues", c.id("id"));
            Store.Member m = store.checkMember(c.user.id, issue.get("circleId").getAsLong());
            if (comment.get("issueId").getAsLong() != issue.get("id").getAsLong()) throw new HttpError(404, "No comment " + c.id("commentId"));
            if (comment.get("userId").getAsLong() != c.user.id && !m.admin) throw new HttpError(403, "Not your comment");
            store.table("comments").remove(c.id("commentId"));
            return null;
        });

        // the circle's feed, newest first, paged by offset and limit; one issue's updates
        server.route("GET", "/v2/circles/{circleId}/issues/history", true, c -> {
            long circleId = c.id("circleId");
            store.checkMember(c.user.id, circleId);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject h : store.table("history").values()) if (h.get("circleId").getAsLong() == circleId) found.add(h);
            return page(found, c);
        });
        server.route("GET", "/issues/history", true, c -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject h : store.table("history").values())
                if (store.isMember(c.user.id, h.get("circleId").getAsLong())) found.add(h);
            return page(found, c);
        });
        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}/history/update", true, c -> {
            long id = issue(store, c).get("id").getAsLong();
            JsonArray list = new JsonArray();
            for (JsonObject h : store.table("history").values())
                if (h.get("issueId").getAsLong() == id && h.get("action").getAsString().equals("update")) list.add(h.deepCopy());
            return list;
        });

        // a link that shows the issue to anyone who has it; one per issue
        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}/monitor", true, c -> {
            JsonObject issue = issue(store, c);
            if (!issue.has("monitorKey")) issue.addProperty("monitorKey", UUID.randomUUID().toString().replace("-", ""));
            String key = issue.get("monitorKey").getAsString();
            String base = "https://" + c.headers.getOrDefault("host", "127.0.0.1");
            JsonObject link = new JsonObject();
            link.addProperty("link", base + "/monitor/" + key);
            link.addProperty("shortLink", base + "/m/" + key.substring(0, 8));
            return link;
        });
    }

    /** The path's issue, in a circle of the caller. */
    static JsonObject issue(Store store, Call c) {
        long circleId = c.id("circleId");
        store.checkMember(c.user.id, circleId);
        JsonObject issue = store.get("issues", c.id("issueId"));
        if (issue.get("circleId").getAsLong() != circleId) throw new HttpError(404, "No issue " + c.id("issueId"));
        return issue;
    }

    /** Runs the change on the issue and records what it changed ("create" with no changes for a new issue). */
    static void update(Store store, Call c, JsonObject issue, Consumer<JsonObject> change) {
        boolean created = !issue.has("updateDate");
        JsonObject before = snapshot(store, issue);
        change.accept(issue);
        issue.addProperty("updateDate", System.currentTimeMillis());
        JsonObject after = snapshot(store, issue);
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        JsonArray changes = new JsonArray();
        for (String key : keys) {
            JsonElement old = before.has(key) ? before.get(key) : JsonNull.INSTANCE;
            JsonElement now = after.has(key) ? after.get(key) : JsonNull.INSTANCE;
            if (old.equals(now)) continue;
            JsonObject one = new JsonObject();
            one.addProperty("fieldName", key);
            one.add("oldValue", old);
            one.add("newValue", now);
            changes.add(one);
        }
        // a new issue is told by its action alone (the app's history shows "created" for an entry without changes)
        if (created) record(store, c, issue, "create", new JsonArray());
        else if (changes.size() > 0) record(store, c, issue, "update", changes);
    }

    /** The issue's fields as the history names them: plain ids and values, pointGeom, customFields.x, media lists. */
    private static JsonObject snapshot(Store store, JsonObject issue) {
        JsonObject s = new JsonObject();
        for (String key : PLAIN) if (issue.has(key) && !issue.get(key).isJsonNull()) s.add(key, issue.get(key).deepCopy());
        if (issue.has("point") && issue.getAsJsonObject("point").has("geom"))
            s.add("pointGeom", issue.getAsJsonObject("point").get("geom").deepCopy());
        if (issue.has("customFields"))
            for (Map.Entry<String, JsonElement> e : issue.getAsJsonObject("customFields").entrySet())
                s.add("customFields." + e.getKey(), e.getValue().deepCopy());
        for (String[] media : MEDIA) {
            JsonArray files = new JsonArray();
            for (JsonObject f : store.table("files").values())
                if (f.get("issueId").equals(issue.get("id")) && f.get("fileTypeId").getAsString().equals(media[1]))
                    files.add(FileRoutes.fileInfo(f, issue));
            // the main photo is a change of its own (mainPhotoId)
            for (JsonElement f : files) f.getAsJsonObject().remove("isMainPhoto");
            if (files.size() > 0) s.add(media[0], files);
        }
        return s;
    }

    private static void record(Store store, Call c, JsonObject issue, String action, JsonArray changes) {
        JsonObject h = new JsonObject();
        h.addProperty("date", System.currentTimeMillis());
        h.addProperty("userId", c.user.id);
        h.add("issueId", issue.get("id"));
        h.add("circleId", issue.get("circleId"));
        h.addProperty("visible", true);
        h.addProperty("action", action);
        if (changes.size() > 0) h.add("changes", changes); // none for create, comment, delete: the app tells those by action
        store.insert("history", h);
    }

    /** Takes what the body (CreateTask/UpdateTask) sends: the fields it has, the point, custom fields and files. */
    private static void apply(Store store, Call c, JsonObject issue, JsonObject body) {
        for (String key : PLAIN) {
            if (!body.has(key) || body.get(key).isJsonNull()) continue;
            JsonElement value = body.get(key);
            // the dates come as strings of milliseconds
            if (key.startsWith("assignedDate")) value = new com.google.gson.JsonPrimitive(Long.parseLong(value.getAsString()));
            issue.add(key, value);
        }
        if (body.has("point") && body.get("point").isJsonObject()) issue.add("point", body.get("point"));
        if (body.has("customFields") && body.get("customFields").isJsonObject()) {
            if (!issue.has("customFields")) issue.add("customFields", new JsonObject());
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("customFields").entrySet())
                issue.getAsJsonObject("customFields").add(e.getKey(), e.getValue());
        }
        int order = store.table("files").size();
        for (String[] media : MEDIA) {
            if (!body.has(media[0]) || !body.get(media[0]).isJsonArray()) continue;
            for (JsonElement e : body.getAsJsonArray(media[0])) {
                JsonObject sent = e.getAsJsonObject();
                if (sent.has("id") && !sent.get("id").isJsonNull()) {
                    JsonObject f = store.get("files", sent.get("id").getAsLong());
                    if (sent.has("description")) f.add("description", sent.get("description"));
                } else {
                    Store.Upload u = store.upload(AuthRoutes.required(Call.str(sent, "uuid"), "uuid"));
                    JsonObject f = new JsonObject();
                    f.add("issueId", issue.get("id"));
                    f.addProperty("uuid", u.uuid);
                    f.addProperty("name", Call.str(sent, "name") != null ? Call.str(sent, "name") : u.name);
                    f.add("description", sent.get("description"));
                    f.addProperty("fileTypeId", Integer.parseInt(media[1]));
                    f.add("geom", sent.get("geom"));
                    f.addProperty("order", order++);
                    store.insert("files", f);
                }
            }
        }
        String mainUuid = Call.str(body, "mainPhotoUuId");
        if (mainUuid != null)
            for (JsonObject f : store.table("files").values())
                if (mainUuid.equals(Call.str(f, "uuid")) && f.get("issueId").equals(issue.get("id"))) issue.add("mainPhotoId", f.get("id"));
    }

    /** The default item (isDefault) of a catalog that the circle sees, else its first; JSON null for none. */
    private static JsonElement byDefault(Store store, String catalog, long userId, long circleId) {
        JsonElement first = JsonNull.INSTANCE;
        for (JsonElement e : store.visible(catalog, userId)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("circles") || o.has("circleId")) {
                boolean bound = o.has("circleId") && o.get("circleId").getAsLong() == circleId;
                if (o.has("circles"))
                    for (JsonElement b : o.getAsJsonArray("circles")) bound |= b.getAsJsonObject().get("circleId").getAsLong() == circleId;
                if (!bound) continue;
            }
            if (o.has("isDefault") && !o.get("isDefault").isJsonNull() && o.get("isDefault").getAsBoolean()) return o.get("id");
            if (first.isJsonNull()) first = o.get("id");
        }
        return first;
    }

    /**
     * The issues of the circles that pass the query's filters: statuses, types, priorities, users (authors),
     * assignedUsers (comma-separated ids); createDate/updateDate/assignedDateFrom/assignedDateTo with Gt/Lt
     * (milliseconds); ordered by orderBy (a field), asc "true" or "false".
     */
    private static JsonArray list(Store store, Call c, Set<Long> circles) {
        String[][] sets = {{"statuses", "statusId"}, {"types", "typeId"}, {"priorities", "priorityId"},
                {"users", "userId"}, {"assignedUsers", "assignedUserId"}};
        List<JsonObject> found = new ArrayList<>();
        next:
        for (JsonObject issue : store.table("issues").values()) {
            if (!circles.contains(issue.get("circleId").getAsLong())) continue;
            for (String[] set : sets) {
                String ids = c.query(set[0]);
                if (ids == null || ids.isEmpty()) continue;
                JsonElement value = issue.get(set[1]);
                if (value == null || value.isJsonNull() || !List.of(ids.split(",")).contains(value.getAsString())) continue next;
            }
            for (Map.Entry<String, String> q : c.query.entrySet()) {
                String key = q.getKey();
                if (!key.endsWith("Gt") && !key.endsWith("Lt")) continue;
                JsonElement value = issue.get(key.substring(0, key.length() - 2));
                if (value == null || value.isJsonNull()) continue next;
                long v = value.getAsLong(), bound = Long.parseLong(q.getValue());
                if (key.endsWith("Gt") ? v <= bound : v >= bound) continue next;
            }
            found.add(issue);
        }
        String orderBy = c.query("orderBy");
        if (orderBy != null) {
            Comparator<JsonObject> order = Comparator.comparing(i -> i.has(orderBy) && !i.get(orderBy).isJsonNull()
                    ? i.get(orderBy).getAsString() : "", IssueRoutes::compareValues);
            found.sort("false".equals(c.query("asc")) ? order.reversed() : order);
        }
        JsonArray list = new JsonArray();
        for (JsonObject issue : found) list.add(render(store, issue, c.user.id));
        return list;
    }

    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** Newest first, from offset, at most limit entries. */
    private static JsonArray page(List<JsonObject> entries, Call c) {
        entries.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        int offset = (int) number(c.query("offset"), 0), limit = (int) number(c.query("limit"), Integer.MAX_VALUE);
        JsonArray list = new JsonArray();
        for (int i = offset; i < entries.size() && list.size() < limit; i++) list.add(entries.get(i).deepCopy());
        return list;
    }

    static long number(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + value);
        }
    }

    /** An issue as JIssue reads it. */
    static JsonObject render(Store store, JsonObject issue, long viewerId) {
        JsonObject o = issue.deepCopy();
        o.remove("monitorKey");
        o.add("type", catalogItem(store, "types", o.remove("typeId")));
        o.add("customer", catalogItem(store, "customers", o.get("customerId")));
        o.add("user", user(store, o.remove("userId"), viewerId));
        o.add("assignedUser", user(store, o.remove("assignedUserId"), viewerId));
        return o;
    }

    private static JsonElement catalogItem(Store store, String catalog, JsonElement id) {
        if (id == null || id.isJsonNull()) return JsonNull.INSTANCE;
        JsonObject item = store.catalogItem(catalog, id.getAsLong());
        return item == null ? JsonNull.INSTANCE : item.deepCopy();
    }

    private static JsonElement user(Store store, JsonElement id, long viewerId) {
        if (id == null || id.isJsonNull() || !store.accounts.containsKey(id.getAsLong())) return JsonNull.INSTANCE;
        return StartRoutes.user(store, store.accounts.get(id.getAsLong()), viewerId);
    }

    /** A comment as JComment reads it, with its author as userInfo. */
    private static JsonObject comment(Store store, JsonObject comment, long viewerId) {
        JsonObject o = comment.deepCopy();
        o.add("userInfo", user(store, o.remove("userId"), viewerId));
        o.addProperty("isSystem", false);
        o.addProperty("visible", 1);
        JsonArray files = new JsonArray();
        for (JsonObject f : store.table("files").values())
            if (comment.get("id").equals(f.get("commentId"))) files.add(FileRoutes.fileInfo(f, store.get("issues", f.get("issueId").getAsLong())));
        o.add("files", files);
        return o;
    }

    /** The comment's uploads (NewComment's media lists, by uuid) become files of its issue that name the comment. */
    private static void commentFiles(Store store, JsonObject issue, JsonObject comment, JsonObject body) {
        for (String[] media : MEDIA) {
            if (!body.has(media[0]) || !body.get(media[0]).isJsonArray()) continue;
            for (JsonElement e : body.getAsJsonArray(media[0])) {
                JsonObject sent = e.getAsJsonObject();
                Store.Upload u = store.upload(AuthRoutes.required(Call.str(sent, "uuid"), "uuid"));
                JsonObject f = new JsonObject();
                f.add("issueId", issue.get("id"));
                f.add("commentId", comment.get("id"));
                f.addProperty("uuid", u.uuid);
                f.addProperty("name", Call.str(sent, "name") != null ? Call.str(sent, "name") : u.name);
                f.add("description", sent.get("description"));
                f.addProperty("fileTypeId", Integer.parseInt(media[1]));
                f.add("geom", sent.get("geom"));
                f.addProperty("order", store.table("files").size());
                store.insert("files", f);
            }
        }
    }
}
