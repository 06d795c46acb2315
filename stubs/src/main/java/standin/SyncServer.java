// Stand-in for the sync server behind https://sync-backend.example/api/datasynch/ (the eight
// endpoints HttpDataSynch calls). It listens on 127.0.0.1, accepts only "Bearer <token>", and keeps
// routes (with their points) and anchor points in memory under the wire names of the app's Gson
// classes: each new one gets a uuid and version 1, each update raises the version by one, and the
// GETs answer from what it holds. Tests point HttpDataSynch.serverUrl at url().
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SyncServer {
    private static final String API = "/api/datasynch/";

    private final HttpServer server;
    private final String token;
    // uuid -> {"CurrentRoute": {...}, "RoutePoints": [...]}
    private final Map<String, JsonObject> routes = new LinkedHashMap<>();
    // uuid -> anchor point
    private final Map<String, JsonObject> anchorPoints = new LinkedHashMap<>();

    public SyncServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** The address to give HttpDataSynch.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String query = exchange.getRequestURI().getQuery();
        String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : null;
        int status = 200;
        JsonElement reply;

        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = message("Authorization has been denied for this request.");
        } else {
            switch (path) {
                case "addroute":
                case "updateroute":
                    JsonObject route = readBody(exchange);
                    reply = store(routes, route, route.getAsJsonObject("CurrentRoute"), path.startsWith("add"));
                    break;
                case "addanchorpoint":
                case "updateanchorpoint":
                    JsonObject anchorPoint = readBody(exchange);
                    reply = store(anchorPoints, anchorPoint, anchorPoint, path.startsWith("add"));
                    break;
                case "routes":
                    JsonArray routeList = new JsonArray();
                    for (JsonObject held : routes.values()) {
                        routeList.add(held.get("CurrentRoute"));
                    }
                    reply = routeList;
                    break;
                case "anchorpoints":
                    JsonArray anchorList = new JsonArray();
                    anchorPoints.values().forEach(anchorList::add);
                    reply = anchorList;
                    break;
                case "route":
                    reply = routes.get(uuid);
                    break;
                case "anchorpoint":
                    reply = anchorPoints.get(uuid);
                    break;
                default:
                    reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = message("Not found");
            }
        }

        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A new record gets a uuid and version 1; an update of a held one gets the held version + 1.
     * Route points carry their route's uuid and version. Returns the stored record, or null for an
     * update of an unknown uuid.
     */
    private JsonObject store(Map<String, JsonObject> held, JsonObject record, JsonObject head, boolean isNew) {
        String uuid;
        int version;
        if (isNew) {
            uuid = UUID.randomUUID().toString();
            version = 1;
        } else {
            uuid = head.has("Uuid") ? head.get("Uuid").getAsString() : null;
            JsonObject old = held.get(uuid);
            if (old == null) {
                return null;
            }
            JsonObject oldHead = old.has("CurrentRoute") ? old.getAsJsonObject("CurrentRoute") : old;
            version = oldHead.get("Version").getAsInt() + 1;
        }
        head.addProperty("Uuid", uuid);
        head.addProperty("Version", version);
        if (record.has("RoutePoints")) {
            for (JsonElement point : record.getAsJsonArray("RoutePoints")) {
                point.getAsJsonObject().addProperty("RouteUuid", uuid);
                point.getAsJsonObject().addProperty("RouteVersion", version);
            }
        }
        held.put(uuid, record);
        return record;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("Message", text);
        return message;
    }
}
