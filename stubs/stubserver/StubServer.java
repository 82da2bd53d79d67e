/*
 * Stand-in for the app's REST server: a small HTTP server on this machine's loopback address that
 * serves every endpoint of retrofit/ApiRequest.java under /api/, with its state in memory (see
 * Store). The app reaches it through the system property approved.api.url = baseUrl(). It starts
 * in-process (StubServer.start) for the app's start command and the tests, or as its own process
 * (main). The drug catalogue is read from the file named by the property approved.stub.data
 * (default stubs/stubserver/drugs.json, relative to the working directory).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    private static final String PREFIX = "/api/";

    private static final String SEARCH = "labels/search/";

    private final HttpServer http;
    private final Store store;
    private final Map<String, Route> routes = routes();

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        Path data = Path.of(System.getProperty("approved.stub.data", "stubs/stubserver/drugs.json"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer server = new StubServer(http, new Store(data));
        http.createContext(PREFIX, server::handle);
        http.start();
        Store.log("listening at " + server.baseUrl() + " with the catalogue " + data);
        return server;
    }

    /** The base URL for approved.api.url, e.g. http://127.0.0.1:8080/api/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** The OTP last issued for an email and not yet used by a password reset, or null. */
    public String lastOtp(String email) {
        return store.lastOtp(email);
    }

    /** The last message sent through sms, as sent (phone_number, message, pharmacy) plus its job_id; or null. */
    public JsonObject lastSms() {
        return store.lastSms();
    }

    /** Every sms/schedule request stored, as sent plus its id and status. */
    public List<JsonObject> smsSchedules() {
        return store.smsSchedules();
    }

    /** Every refill/schedule request stored, as sent plus its id, status and nextReminderDate. */
    public List<JsonObject> refillSchedules() {
        return store.refills();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("approved.stub.port", "8080"));
        System.out.println("Stub REST server: " + start(port).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Store.Reply reply;
        try {
            reply = route(exchange);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | NumberFormatException e) {
            reply = Store.fail(400, "Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Store.fail(500, "Internal server error");
        }
        Store.log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Route {
        Store.Reply answer(HttpExchange exchange) throws IOException;
    }

    /** The endpoints of ApiRequest, by "METHOD path" relative to /api/. */
    private Map<String, Route> routes() {
        Map<String, Route> routes = new LinkedHashMap<>();
        routes.put("POST pharmacy-users/auth/signin", e -> store.signin(json(e)));
        routes.put("POST pharmacy-users/signup", e -> store.pharmacySignup(json(e)));
        routes.put("POST auth/register", e -> store.register(json(e)));
        routes.put("POST pharmacy-users/auth/forgot-password", e -> store.forgotPassword(json(e)));
        routes.put("POST pharmacy-users/auth/verify-otp", e -> store.verifyOtp(json(e)));
        routes.put("POST pharmacy-users/auth/resend-otp", e -> store.resendOtp(json(e)));
        routes.put("POST pharmacy-users/auth/reset-password", e -> store.resetPassword(json(e)));
        routes.put("GET pharmacy-users/me", e -> store.me(token(e)));
        routes.put("GET drugs", e -> {
            Map<String, String> query = decode(e.getRequestURI().getRawQuery());
            return store.drugs(token(e), query.get("name"), query.get("page"), query.get("limit"));
        });
        routes.put("POST labels", e -> store.addLabel(token(e), form(e)));
        routes.put("PUT labels", e -> store.updateLabel(token(e), form(e)));
        routes.put("GET profiles", e -> store.profile(token(e), null));
        routes.put("PUT profiles", e -> store.profile(token(e), form(e)));
        routes.put("PUT settings", e -> store.settings(token(e), form(e)));
        routes.put("POST refill/schedule", e -> store.scheduleRefill(json(e)));
        routes.put("POST sms/schedule", e -> store.scheduleSms(json(e)));
        routes.put("POST sms", e -> store.sendSms(json(e)));
        return routes;
    }

    private Store.Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
        Route route = routes.get(method + " " + path);
        if (route != null) {
            return route.answer(exchange);
        }
        if (path.startsWith(SEARCH) && path.length() > SEARCH.length() && path.indexOf('/', SEARCH.length()) < 0) {
            if (!method.equals("GET")) {
                return Store.fail(405, "Use GET for /api/" + path);
            }
            // The term is one path segment, where "+" is a plus and not a space.
            String term = URLDecoder.decode(path.substring(SEARCH.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
            return store.drugs(token(exchange), term, null, null);
        }
        for (String known : routes.keySet()) {
            if (known.endsWith(" " + path)) {
                return Store.fail(405, "Method " + method + " is not allowed for /api/" + path);
            }
        }
        return Store.fail(404, "No route for " + method + " /api/" + path);
    }

    /** The Authorization header's token, with or without "Bearer "; null when the header is missing. */
    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.isBlank()) {
            return null;
        }
        header = header.trim();
        return header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : header;
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Decodes a query string or form body; a repeated name keeps its last value. */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}
