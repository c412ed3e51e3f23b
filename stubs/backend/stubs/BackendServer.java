/*
 * Stand-in for the app's backend API, which can't be had here: a small HTTP server on this machine
 * that answers every call of api.NotificationApi. The notifications come from the JSON file its
 * starter gives (an array; one with an "areaCode" belongs to that area); read state, notification
 * settings, issued tokens and registered push ids are kept in memory.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts listening on a free loopback port as soon as it is built, so url() gives the address to
 * pass to the app and stop() must be called to end it. handle answers each request by its method
 * and last path segment, and the public maps let a test read or preset the state kept between
 * calls.
 */
public class BackendServer {

    /** Push id to the ids of the notifications read on that device. */
    public final Map<String, Set<String>> read = new ConcurrentHashMap<>();
    /** Push id to whether notifications are on. */
    public final Map<String, Boolean> settings = new ConcurrentHashMap<>();
    /** User id to the session token issued at login. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Registered push id to its user id. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    private final JsonArray notifications;
    private final HttpServer server;

    public BackendServer(Path notificationsFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(notificationsFile)) {
            notifications = new JsonParser().parse(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String pushId = query.getOrDefault("pushId", "");
        // Routed by the method and the last segment; those before it are the app, area or tenant.
        switch (exchange.getRequestMethod() + " " + path[path.length - 1]) {
            case "GET notifications": {
                JsonArray list = new JsonArray();
                for (JsonElement n : notifications) {
                    if (!n.getAsJsonObject().has("areaCode")) {
                        list.add(withReadState(n.getAsJsonObject(), pushId));
                    }
                }
                send(exchange, 200, list.toString());
                return;
            }
            case "GET notification":
                sendNotification(exchange, path.length == 4 ? path[2] : null, query.get("id"), pushId);
                return;
            case "POST read":
                read.computeIfAbsent(pushId, k -> ConcurrentHashMap.newKeySet()).add(query.get("id"));
                send(exchange, 200, "");
                return;
            case "POST settings":
                settings.put(pushId, Boolean.parseBoolean(query.get("enabled")));
                send(exchange, 200, "");
                return;
            case "POST login": {
                String token = UUID.randomUUID().toString();
                tokens.put(query.get("user"), token);
                send(exchange, 200, token);
                return;
            }
            case "GET user": {
                String token = tokens.get(query.get("id"));
                if (token == null) {
                    send(exchange, 404, "");
                    return;
                }
                JsonObject user = new JsonObject();
                user.addProperty("userId", query.get("id"));
                user.addProperty("token", token);
                send(exchange, 200, user.toString());
                return;
            }
            case "POST push":
                pushIds.put(pushId, query.getOrDefault("userId", ""));
                send(exchange, 200, "");
                return;
            default:
                send(exchange, 404, "");
        }
    }

    /**
     * The notification with that id, of that area, or of none when areaCode is null.
     */
    private void sendNotification(HttpExchange exchange, String areaCode, String id, String pushId) throws IOException {
        for (JsonElement n : notifications) {
            JsonObject notification = n.getAsJsonObject();
            JsonElement area = notification.get("areaCode");
            if (id.equals(notification.get("id").getAsString())
                    && (areaCode == null ? area == null : area != null && areaCode.equals(area.getAsString()))) {
                send(exchange, 200, withReadState(notification, pushId).toString());
                return;
            }
        }
        send(exchange, 404, "");
    }

    private JsonObject withReadState(JsonObject notification, String pushId) {
        JsonObject copy = notification.deepCopy();
        copy.addProperty("read", read.getOrDefault(pushId, Set.of()).contains(notification.get("id").getAsString()));
        return copy;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
