// Replacement of the release-notes server (com.example.releasenotesdownloader.redmine.Rest): JDK HttpServer + Gson on 127.0.0.1.
package ru.gs.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /projects/{project}/release_notes.json and .../beta_notes.json as WikiReleaseNotesData:
 * {data: [{versionName, versionDate, completedTasksData: [{titles: {language: title}}]}]}, with the versions
 * that setup added to the project, in the order added; 404 for a project without any.
 */
public class ReleaseNotesServer {

    private static final Pattern PATH = Pattern.compile("/projects/([^/]+)/(release|beta)_notes\\.json");
    /** The notes by "project/release" and "project/beta". */
    private final Map<String, JsonArray> notes = new HashMap<>();
    private HttpServer http;

    /** A version's notes, in ApplicationVersionReleaseNote's shape; beta ones are served as beta notes. */
    public synchronized ReleaseNotesServer addVersion(String project, boolean beta, String json) {
        notes.computeIfAbsent(project + (beta ? "/beta" : "/release"), k -> new JsonArray()).add(JsonParser.parseString(json));
        return this;
    }

    public ReleaseNotesServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** The base URL the app's Rest.changeServerUrl takes: "http://127.0.0.1:{port}/". */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void exchange(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        int status;
        JsonObject reply = new JsonObject();
        synchronized (this) {
            JsonArray found = m.matches() ? notes.get(m.group(1) + "/" + m.group(2)) : null;
            if (!ex.getRequestMethod().equals("GET") || found == null) {
                status = 404;
                reply.addProperty("error", "No notes at " + ex.getRequestURI().getPath());
            } else {
                status = 200;
                reply.add("data", found.deepCopy());
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
