/*
 * A node whose value is a primitive lies on a path that GET reads through as null, as Firebase
 * does.
 */
package com.ralranor.crmcalls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Stand-in for the Firebase Realtime Database REST API, which can't be had here: one JSON tree
 * served on 127.0.0.1. PUT path.json replaces a node, PATCH (or a POST with X-HTTP-Method-Override:
 * PATCH) replaces the children it names, POST adds a child under a generated key and answers
 * {"name": key}, DELETE removes a node, GET reads it back. Not Google's server.
 */
public final class RealtimeDatabaseStandIn implements AutoCloseable {
    private final JSONObject root = new JSONObject();
    private final HttpServer server;
    private int pushed = 0;

    public RealtimeDatabaseStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, in the form of BackgroundTrackerService's DB_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The node at a path such as "live_locations/u1", or null. */
    public synchronized Object get(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    private synchronized String apply(String method, String path, String body) throws Exception {
        String[] keys = path.split("/");
        JSONObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject child = parent.optJSONObject(keys[i]);
            if (child == null) {
                if (method.equals("GET") || method.equals("DELETE")) return "null";
                child = new JSONObject();
                parent.put(keys[i], child);
            }
            parent = child;
        }
        String last = keys[keys.length - 1];
        switch (method) {
            case "PUT":
                // A PUT body of null stores JSONObject.NULL here, whereas Firebase deletes the
                // node.
                parent.put(last, new JSONTokener(body).nextValue());
                return body;
            case "PATCH":
                // A field name containing "/" is stored as one literal child, unlike a Firebase
                // multi-path PATCH, which writes the nested path.
                JSONObject fields = new JSONObject(body), target = parent.optJSONObject(last);
                if (target == null) parent.put(last, target = new JSONObject());
                for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
                    String key = names.next();
                    target.put(key, fields.get(key));
                }
                return body;
            case "POST":
                JSONObject list = parent.optJSONObject(last);
                if (list == null) parent.put(last, list = new JSONObject());
                // Keys run in sequence as -N00000001, -N00000002 and so on, unlike Firebase's
                // 20-character time-based push ids.
                String name = String.format("-N%08d", ++pushed);
                list.put(name, new JSONTokener(body).nextValue());
                return new JSONObject().put("name", name).toString();
            case "DELETE":
                parent.remove(last);
                return "null";
            default:
                Object node = parent.opt(last);
                return node == null ? "null" : JSONObject.wrap(node).toString();
        }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("\\.json$", "");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = ex.getRequestBody()) { is.transferTo(in); }
            int code = 200;
            String answer;
            try {
                String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
                answer = apply(override != null ? override : ex.getRequestMethod(), path, in.toString(StandardCharsets.UTF_8));
            } catch (Exception e) {
                code = 400;
                answer = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
            }
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
