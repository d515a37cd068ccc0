// Replacement of the app's REST server: uploads (v2/fileload), issue files with their thumbnails, chat files.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

class FileRoutes {

    static void register(RestServer server) {
        Store store = server.store;

        // multipart with one part "uploadingFile" (Retrofit 1 names it "/uploadingFile"); answers {data:[uuid]}
        server.route("POST", "/v2/fileload", true, c -> {
            Store.Upload u = multipart(c, "uploadingFile");
            u.uuid = UUID.randomUUID().toString();
            store.uploads.put(u.uuid, u);
            JsonArray data = new JsonArray();
            data.add(u.uuid);
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return reply;
        });
        server.route("DELETE", "/v2/fileload/{uuid}", true, c -> {
            store.uploads.remove(store.upload(c.params.get("uuid")).uuid);
            return null;
        });

        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}/files", true, c -> {
            JsonObject issue = IssueRoutes.issue(store, c);
            JsonArray list = new JsonArray();
            for (JsonObject f : store.table("files").values())
                if (f.get("issueId").getAsLong() == issue.get("id").getAsLong()) list.add(fileInfo(f, issue));
            return list;
        });
        server.route("GET", "/v2/circles/{circleId}/issues/{issueId}/files/{fileId}", true,
                c -> image(store.upload(Call.str(file(store, c), "uuid")), c));
        server.route("DELETE", "/v2/circles/{circleId}/issues/{issueId}/files/{fileId}", true, c -> {
            JsonObject f = file(store, c);
            IssueRoutes.update(store, c, IssueRoutes.issue(store, c), issue -> {
                store.table("files").remove(f.get("id").getAsLong());
                if (issue.has("mainPhotoId") && !issue.get("mainPhotoId").isJsonNull()
                        && issue.get("mainPhotoId").getAsLong() == f.get("id").getAsLong()) issue.add("mainPhotoId", null);
            });
            return null;
        });

        // a chat message's file: registered from an upload's uuid, then served by its id
        server.route("POST", "/v2/chat/files", true, c -> {
            JsonObject file = c.json();
            store.upload(AuthRoutes.required(Call.str(file, "uuid"), "uuid"));
            file.addProperty("userId", c.user.id);
            return store.insert("chatFiles", file);
        });
        server.route("GET", "/v2/chat/files/{id}", true,
                c -> image(store.upload(Call.str(store.get("chatFiles", c.id("id")), "uuid")), c));
    }

    /** The file of the path's issue. */
    private static JsonObject file(Store store, Call c) {
        JsonObject issue = IssueRoutes.issue(store, c);
        JsonObject f = store.get("files", c.id("fileId"));
        if (f.get("issueId").getAsLong() != issue.get("id").getAsLong()) throw new HttpError(404, "No file " + c.id("fileId"));
        return f;
    }

    /** A file as JFileInfo reads it. */
    static JsonObject fileInfo(JsonObject f, JsonObject issue) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "description", "fileTypeId", "geom", "order"}) o.add(key, f.get(key));
        o.addProperty("isMainPhoto", issue.has("mainPhotoId") && !issue.get("mainPhotoId").isJsonNull()
                && issue.get("mainPhotoId").getAsLong() == f.get("id").getAsLong());
        return o;
    }

    /**
     * The upload's bytes; an image asked for with width and height is scaled to fit them (crop=true fills
     * them and cuts the overhang), as the app's thumbnail URLs ask.
     */
    static RestServer.Raw image(Store.Upload u, Call c) throws IOException {
        String type = u.contentType != null ? u.contentType : "application/octet-stream";
        if (c.query("width") == null || c.query("height") == null) return new RestServer.Raw(type, u.bytes);
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(u.bytes));
        if (source == null) return new RestServer.Raw(type, u.bytes);
        int w = Integer.parseInt(c.query("width")), h = Integer.parseInt(c.query("height"));
        double fit = Math.min((double) w / source.getWidth(), (double) h / source.getHeight());
        double fill = Math.max((double) w / source.getWidth(), (double) h / source.getHeight());
        boolean crop = "true".equals(c.query("crop"));
        double scale = Math.min(1, crop ? fill : fit);
        int sw = Math.max(1, (int) Math.round(source.getWidth() * scale)), sh = Math.max(1, (int) Math.round(source.getHeight() * scale));
        int ow = crop ? Math.min(w, sw) : sw, oh = crop ? Math.min(h, sh) : sh;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (ow - sw) / 2, (oh - sh) / 2, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return new RestServer.Raw("image/jpeg", bytes.toByteArray());
    }

    /** The part of a multipart/form-data body named so (with or without a leading "/"); 400 when absent. */
    static Store.Upload multipart(Call c, String name) {
        String contentType = c.headers.getOrDefault("content-type", "");
        int at = contentType.indexOf("boundary=");
        if (at < 0) throw new HttpError(400, "Not a multipart body");
        String boundaryValue = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] boundary = ("--" + boundaryValue).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = c.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2; // the CRLF after the boundary
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String partName = attribute(headers, "name");
            if (partName != null && partName.replaceFirst("^/", "").equals(name)) {
                Store.Upload u = new Store.Upload();
                u.bytes = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // less the CRLF before the boundary
                u.name = attribute(headers, "filename");
                for (String line : headers.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) u.contentType = line.substring(13).trim();
                return u;
            }
            start = next;
        }
        throw new HttpError(400, "No part " + name);
    }

    private static String attribute(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(name + "=")) return piece.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
