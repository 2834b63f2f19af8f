/*
 * Stand-in for the CRM server (not the real server): a small local replacement that the app and its
 * tests talk to. This file routes each request under /rest/api/private/ to the handler registered
 * for its method and path, checks the caller's sign-in, and writes the answer.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes requests by method and path pattern. A pattern is a path relative to the API root whose
 * segments are literal or "{name}"; a request segment may carry matrix parameters (";k=v").
 */
public final class Router implements HttpHandler {

    /** The API root that ConnectionSettings builds. */
    public static final String API_ROOT = "/rest/api/private/";

    /** Who may call a route. */
    public enum Auth {
        /** Basic token:token of a live session. */
        TOKEN,
        /** Basic user:password. */
        CREDENTIALS,
        /** Either of the two. */
        EITHER
    }

    /** One endpoint. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static final class Entry {
        final String method;
        final String[] segments;
        final Auth auth;
        final Route route;

        Entry(String method, String pattern, Auth auth, Route route) {
            this.method = method;
            this.segments = pattern.split("/");
            this.auth = auth;
            this.route = route;
        }
    }

    private final List<Entry> mEntries = new ArrayList<>();
    private final Store mStore;

    public Router(Store store) {
        mStore = store;
    }

    /** Registers a route; a later registration of the same method and pattern does not replace it. */
    public void add(String method, String pattern, Auth auth, Route route) {
        mEntries.add(new Entry(method, pattern, auth, route));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (HttpError e) {
            reply = e.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String rawPath = exchange.getRequestURI().getRawPath();
        if (!rawPath.startsWith(API_ROOT)) {
            throw new HttpError(404, "Unknown path " + rawPath);
        }
        String[] rawSegments = rawPath.substring(API_ROOT.length()).split("/");
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Entry entry : mEntries) {
            Map<String, String> pathParams = new LinkedHashMap<>();
            Map<String, Map<String, String>> matrixParams = new LinkedHashMap<>();
            if (!match(entry.segments, rawSegments, pathParams, matrixParams)) {
                continue;
            }
            pathKnown = true;
            if (!entry.method.equals(method)) {
                continue;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Request request = new Request(mStore, exchange, pathParams, matrixParams, parseQuery(exchange.getRequestURI().getRawQuery()), body);
            synchronized (mStore) {
                authenticate(request, entry.auth);
                return entry.route.handle(request);
            }
        }
        throw new HttpError(pathKnown ? 405 : 404, (pathKnown ? "Method " + method + " not allowed on " : "Unknown path ") + rawPath);
    }

    private static boolean match(String[] pattern, String[] raw, Map<String, String> pathParams, Map<String, Map<String, String>> matrixParams) {
        if (pattern.length != raw.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            String[] parts = raw[i].split(";");
            String name = decode(parts[0]);
            if (pattern[i].startsWith("{")) {
                pathParams.put(pattern[i].substring(1, pattern[i].length() - 1), name);
            } else if (!pattern[i].equals(name)) {
                return false;
            }
            if (parts.length > 1) {
                Map<String, String> matrix = new LinkedHashMap<>();
                for (int p = 1; p < parts.length; p++) {
                    int eq = parts[p].indexOf('=');
                    matrix.put(eq < 0 ? parts[p] : parts[p].substring(0, eq), eq < 0 ? "" : decode(parts[p].substring(eq + 1)));
                }
                matrixParams.put(name, matrix);
            }
        }
        return true;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    static String decode(String raw) {
        return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    /** Sets the request's session or user; answers 401 when the route's sign-in is missing. */
    private void authenticate(Request request, Auth auth) {
        String header = request.exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        String password = null;
        if (header != null && header.startsWith("Basic ")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new HttpError(401, "Malformed Authorization header");
            }
            int colon = decoded.indexOf(':');
            if (colon >= 0) {
                user = decoded.substring(0, colon);
                password = decoded.substring(colon + 1);
            }
        }
        if (user == null) {
            throw new HttpError(401, "Sign-in required");
        }
        if (auth != Auth.CREDENTIALS && user.equals(password)) {
            Store.Session session = mStore.sessions.get(user);
            if (session != null) {
                request.session = session;
                request.user = session.user;
                return;
            }
        }
        if (auth != Auth.TOKEN) {
            Store.User known = mStore.users.get(user.toLowerCase());
            if (known != null && known.password.equals(password)) {
                request.user = known;
                return;
            }
            throw new HttpError(401, "Wrong user name or password");
        }
        throw new HttpError(401, "Session unknown or ended");
    }

    /** One incoming request with its parsed parts. */
    public static final class Request {
        public final Store store;
        public final HttpExchange exchange;
        public final Map<String, String> path;
        public final Map<String, Map<String, String>> matrix;
        public final Map<String, List<String>> query;
        public final byte[] body;
        /** The signed-in user (always set once a route runs). */
        public Store.User user;
        /** The session of a token call, null for a call with user:password. */
        public Store.Session session;

        Request(Store store, HttpExchange exchange, Map<String, String> path, Map<String, Map<String, String>> matrix,
                Map<String, List<String>> query, byte[] body) {
            this.store = store;
            this.exchange = exchange;
            this.path = path;
            this.matrix = matrix;
            this.query = query;
            this.body = body;
        }

        /** The first value of a query parameter, or null. */
        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** All values of a repeated query parameter (never null). */
        public List<String> params(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        /** The body as JSON; 400 when it is missing or not JSON. */
        public JsonNode json() {
            try {
                JsonNode node = body.length == 0 ? null : Store.MAPPER.readTree(body);
                if (node == null || node.isMissingNode()) {
                    throw new HttpError(400, "A JSON body is required");
                }
                return node;
            } catch (IOException e) {
                throw new HttpError(400, "Body is not JSON: " + e.getMessage());
            }
        }

        /** The session of this call; 401 for a route that a user:password call reached. */
        public Store.Session session() {
            if (session == null) {
                throw new HttpError(401, "This call needs a session token");
            }
            return session;
        }

        /** "https://host:port/" as the caller addressed this server. */
        public String serverUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "https://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/";
        }
    }

    /** One answer. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** 200 with the object written as JSON. */
        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json; charset=utf-8", Store.MAPPER.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** 200 with raw bytes. */
        public static Reply bytes(byte[] data, String contentType) {
            return new Reply(200, contentType, data);
        }

        /** An error (status >= 400) with a plain-text message body. */
        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown by a route to answer with an error. */
    public static final class HttpError extends RuntimeException {
        public final Reply reply;

        public HttpError(int status, String message) {
            super(message);
            reply = Reply.error(status, message);
        }

        public HttpError(Reply reply) {
            super(new String(reply.body, StandardCharsets.UTF_8));
            this.reply = reply;
        }
    }
}
