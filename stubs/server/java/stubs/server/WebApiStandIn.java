/*
 * Serves canned JSON answers to the app's notification, token and widget requests from an
 * in-process HTTP server on a free loopback port. start() reads webapi.json, registers the three
 * handlers and, on its first call only, routes https URLs through LocalHandler, which rewrites
 * *.example hosts to plain http on the current port. Because port is volatile and read on each
 * connection, a server restarted on a new port is reached without reinstalling the handler. Every
 * handler logs its request into requests, the token handler keeps tokens without duplicates, and
 * both lists outlive stop() until clear() is called.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's web API servers, which can't be had here: the notification API
 * (POST /api/v1/notification), the token API (POST /api/v1/fcm-token) and the widget API
 * (GET /api/v1/widget). It works each answer out from the request and webapi.json beside it.
 * It runs on 127.0.0.1 and installs a URL stream handler that sends the app's https URLs on
 * *.example hosts to it, so the app's own URLs stay as they are written. Test class path only.
 */
public final class WebApiStandIn {
    private static HttpServer server;
    private static volatile int port;
    private static boolean handlerInstalled;
    private static JSONObject data;
    private static final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private WebApiStandIn() {}

    public static synchronized void start() throws IOException {
        if (server != null) return;
        try (InputStream in = WebApiStandIn.class.getResourceAsStream("/webapi.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/notification", WebApiStandIn::notification);
        server.createContext("/api/v1/fcm-token", WebApiStandIn::fcmToken);
        server.createContext("/api/v1/widget", WebApiStandIn::widget);
        server.start();
        port = server.getAddress().getPort();
        // The JDK accepts URL.setURLStreamHandlerFactory only once per JVM and throws an Error on
        // a second call, so this flag keeps a later start after stop() from setting it again.
        if (!handlerInstalled) {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new LocalHandler() : null);
            handlerInstalled = true;
        }
    }

    /** Stops answering: the app's requests then fail to connect, as with no network. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The tokens the token API has recorded, in order. */
    public static List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    /** Each request as "METHOD path?query body", in order. */
    public static List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void clear() {
        tokens.clear();
        requests.clear();
    }

    private static final class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (!u.getHost().endsWith(".example")) throw new IOException("no network: " + u.getHost());
            return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        }
    }

    /** POST {hours?, ...}: the slot's entry for a discovery request, the daily entry without hours. */
    private static void notification(HttpExchange ex) throws IOException {
        JSONObject body = readJson(ex);
        if (body == null) return;
        JSONObject slots = data.optJSONObject("notifications");
        JSONObject entry = slots.optJSONObject(body.optString("hours", "daily"));
        JSONObject answer = new JSONObject();
        put(answer, "notification_enabled", entry == null || entry.optBoolean("notification_enabled", true));
        put(answer, "article", entry == null ? JSONObject.NULL : entry.opt("article"));
        reply(ex, 200, answer);
    }

    /** POST {fcm_token, ...}: records the token; 201 for a new one, 200 for a known one. */
    private static void fcmToken(HttpExchange ex) throws IOException {
        JSONObject body = readJson(ex);
        if (body == null) return;
        String token = body.optString("fcm_token", "");
        if (token.isEmpty()) {
            reply(ex, 400, error("fcm_token is required"));
            return;
        }
        boolean known = tokens.contains(token);
        if (!known) tokens.add(token);
        reply(ex, known ? 200 : 201, new JSONObject());
    }

    /** GET ?services=..&city_id=..&assets=..: the asked sections; an unknown city is a 404. */
    private static void widget(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add("GET " + ex.getRequestURI().getPath() + "?" + query);
        Set<String> services = new LinkedHashSet<>();
        List<String> assets = new ArrayList<>();
        String cityId = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("services")) services.add(value);
            else if (key.equals("assets")) assets.add(value);
            else if (key.equals("city_id")) cityId = value;
        }
        JSONObject city = cityId == null ? null : data.optJSONObject("cities").optJSONObject(cityId);
        if (city == null && (services.contains("weather") || services.contains("prayer"))) {
            reply(ex, 404, error("unknown city"));
            return;
        }
        JSONObject answer = new JSONObject();
        if (services.contains("assets")) {
            JSONObject known = data.optJSONObject("assets");
            JSONObject prices = new JSONObject();
            for (String slug : assets) {
                if (known.has(slug)) put(prices, slug, known.opt(slug));
            }
            put(answer, "assets", prices);
        }
        if (services.contains("weather")) put(answer, "weather", city.opt("weather"));
        if (services.contains("prayer")) put(answer, "prayer", city.opt("prayer"));
        reply(ex, 200, answer);
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        String text = buf.toString(StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + text);
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, error("POST only"));
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            reply(ex, 400, error("body is not JSON"));
            return null;
        }
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        put(o, "error", message);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
