// Stand-in for the lab-notebook web service (test and local use only, not part of the app): an
// in-memory server on localhost with the legacy form API (/API/api.ashx), the REST API (/api/v1/)
// and the /members/ pages the app opens. This file: start/stop, the router and the HTTP helpers.
package com.ixrevio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final int DEFAULT_PORT = 8462;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    /** Starts a server on localhost:port (0 picks a free port), seeded from seedPath(). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, seedPath());
    }

    /** The seed file: system property stubserver.seed, else stubs/server/seed.json under the working directory. */
    public static Path seedPath() {
        return Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("stubserver.port", DEFAULT_PORT);
        StubServer server = start(port);
        System.out.println("Stand-in lab-notebook server at " + server.baseUrl() + " (seed " + seedPath() + ")");
    }

    private StubServer(int port, Path seed) throws IOException {
        store = new Store(seed);
        AccountApi.register(this, store);
        ExperimentApi.register(this, store);
        InventoryApi.register(this, store);
        NotesApi.register(this, store);
        ProtocolApi.register(this, store);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://localhost:<port>/", the form ELabAccount.saveNewAPIEndpoint takes. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    // ---- routing -------------------------------------------------------------------------

    /** A route: method and a path pattern under the server root; groups become Req.id(n). */
    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Function<Req, Res> handler;

        Route(String method, String regex, boolean open, Function<Req, Res> handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.open = open;
            this.handler = handler;
        }
    }

    /** Adds a route that needs a known token. */
    void on(String method, String regex, Function<Req, Res> handler) {
        routes.add(new Route(method, regex, false, handler));
    }

    /** Adds a route that needs no token. */
    void open(String method, String regex, Function<Req, Res> handler) {
        routes.add(new Route(method, regex, true, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            res = dispatch(req);
        } catch (HttpError e) {
            res = Res.json(e.status, Json.obj("status", e.status, "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.json(500, Json.obj("status", 500, "message", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (res.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", res.contentType);
        }
        byte[] body = res.body == null ? new byte[0] : res.body;
        boolean noBody = res.status == 204 || res.status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(res.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private Res dispatch(Req req) {
        // The legacy form API picks its operation from the "action" field, with the token as a field.
        if (req.path.equalsIgnoreCase("/API/api.ashx")) {
            String token = req.form.get("token");
            req.userID = store.userForToken(token);
            req.token = token;
            String action = req.form.getOrDefault("action", req.query.getOrDefault("action", ""));
            if (!action.equals("checkToken") && req.userID < 0) {
                throw new HttpError(401, "unknown or missing token");
            }
            synchronized (store) {
                switch (action) {
                    case "checkToken":
                        return Res.ok(Json.obj("status", 200, "tokenValid", req.userID >= 0));
                    case "saveNote":
                        return NotesApi.saveNote(req, store);
                    case "deleteNotes":
                        return NotesApi.deleteNotes(req, store);
                    case "getNoteList":
                        return NotesApi.noteList(req, store);
                    case "getNotes":
                        return NotesApi.getNotes(req, store);
                    case "getDeviceReservations":
                        return InventoryApi.reservations(req, store);
                    case "addDeviceReservation":
                    case "editDeviceReservation":
                        return InventoryApi.saveReservation(req, store, action.startsWith("add"));
                    case "deleteDeviceReservation":
                        return InventoryApi.deleteReservation(req, store);
                    default:
                        throw new HttpError(400, "unknown action " + action);
                }
            }
        }
        boolean pathMatched = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathMatched = true;
            if (!r.method.equals(req.method)) {
                continue;
            }
            req.groups = new String[m.groupCount()];
            for (int i = 0; i < req.groups.length; i++) {
                req.groups[i] = m.group(i + 1);
            }
            if (!r.open) {
                req.token = req.headerToken();
                req.userID = store.userForToken(req.token);
                if (req.userID < 0) {
                    throw new HttpError(401, "unknown or missing token");
                }
            }
            synchronized (store) {
                return r.handler.apply(req);
            }
        }
        throw new HttpError(pathMatched ? 405 : 404, "no such endpoint: " + req.method + " " + req.path);
    }

    // ---- requests and responses ----------------------------------------------------------

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;
        final String contentType;
        private final HttpExchange ex;
        String[] groups = new String[0];
        String token;
        int userID = -1;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parseQuery(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            form = contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseQuery(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        }

        /** Token from "Authorization: Bearer <t>" or a raw "Authorization: <t>". */
        String headerToken() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null) {
                return null;
            }
            auth = auth.trim();
            return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth;
        }

        /** This server's root as the client reached it, e.g. "http://localhost:8462/". */
        String rootUrl() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/";
        }

        /** The n-th path group as an int (from 1). */
        int id(int n) {
            return Integer.parseInt(groups[n - 1]);
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int dflt) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? dflt : Integer.parseInt(v.trim());
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(text());
            } catch (RuntimeException e) {
                throw new HttpError(400, "body is not JSON");
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) {
                throw new HttpError(400, "body must be a JSON object");
            }
            return e.getAsJsonObject();
        }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return out;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Res json(int status, Object value) {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            return new Res(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Res ok(Object value) {
            return json(200, value);
        }

        /** An empty JSON object: the app's JSON handlers want an object even where they read nothing. */
        static Res done() {
            return json(200, new JsonObject());
        }

        static Res text(int status, String text, String contentType) {
            return new Res(status, text.getBytes(StandardCharsets.UTF_8), contentType);
        }

        /** A stored file, as the app's downloaders need it: Content-Type and Content-Disposition with the name. */
        static Res file(Store.Blob blob) {
            Res r = new Res(200, blob.bytes, blob.contentType);
            r.headers.put("Content-Disposition", "attachment; filename=\"" + blob.name + "\"");
            return r;
        }
    }
}
