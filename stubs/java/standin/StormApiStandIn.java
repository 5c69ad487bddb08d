package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the conference service's HTTP API (Storm), which cannot be had here. It keeps each
 * resource collection (endpoints, enterprises, listenerservices, ...) in memory under /api/ with
 * list (a query parameter that names a field filters on it), insert, get, update, patch and
 * delete, serves a listener service's messaging config (listenerservices/{id}/config) from its
 * AMQP settings, and asks every request for the credentials that StormAuthFilter sends: Basic
 * with the enterprise's username and password, or Bearer with the access token. Errors are JSON,
 * <code>{"message": "..."}</code>, as application/json.
 * <p>
 * It also stands in for the download site's manifest (GET /downloads/manifest.json; PUT replaces
 * it, as a release would) and for the log upload server (PUT /logs with the query parameters
 * timestamp, type, email and filename, the file as the body, gzipped or not); the uploads are kept
 * and listed by GET /logs.
 *
 * <pre>java -cp "target/test-classes:target/classes:target/test-lib/*" standin.StormApiStandIn
 *     [port [username password [accessToken [amqpHost amqpPort]]]]</pre>
 */
public class StormApiStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String basic;
    private final String bearer;
    private final String amqpHost;
    private final int amqpPort;
    private final Map<String, Map<String, ObjectNode>> collections = new ConcurrentHashMap<>();
    private int nextId = 1;
    private volatile JsonNode manifest = MAPPER.createObjectNode();
    private final ArrayNode uploads = MAPPER.createArrayNode();

    public StormApiStandIn(int port, String username, String password, String accessToken, String amqpHost, int amqpPort)
            throws IOException {
        this.basic = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.bearer = accessToken == null ? null : "Bearer " + accessToken;
        this.amqpHost = amqpHost;
        this.amqpPort = amqpPort;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/downloads/manifest.json", this::handleManifest);
        server.createContext("/logs", this::handleLogs);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StormApiStandIn standIn = new StormApiStandIn(port, args.length > 2 ? args[1] : "acme", args.length > 2 ? args[2] : "acmepw",
                args.length > 3 ? args[3] : null, args.length > 5 ? args[4] : "127.0.0.1", args.length > 5 ? Integer.parseInt(args[5]) : 5672);
        standIn.start();
        System.out.println("Storm API stand-in at " + standIn.getApiRoot());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getApiRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public String getManifestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/manifest.json";
    }

    public String getLogUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/logs";
    }

    public void setManifest(JsonNode manifest) {
        this.manifest = manifest;
    }

    /**
     * The uploads so far: timestamp, type, email, filename and content of each.
     */
    public synchronized ArrayNode getUploads() {
        return uploads.deepCopy();
    }

    private void handleManifest(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("PUT")) {
            manifest = MAPPER.readTree(body);
        }
        json(exchange, 200, manifest);
    }

    private void handleLogs(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            json(exchange, 200, getUploads());
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ObjectNode upload = MAPPER.createObjectNode();
        EndpointDevicesStandIn.form(exchange.getRequestURI().getRawQuery()).forEach(upload::put);
        upload.put("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        synchronized (this) {
            uploads.add(upload);
        }
        System.out.println("Log upload: " + upload.path("filename").asText() + " from " + upload.path("email").asText());
        json(exchange, 200, MAPPER.createObjectNode().put("message", "received"));
    }

    /**
     * Adds a resource as if an administrator had made it, and returns its id.
     */
    public synchronized String put(String collection, ObjectNode resource) {
        String id = resource.hasNonNull("id") ? resource.get("id").asText() : String.valueOf(nextId++);
        resource.put("id", id);
        collections.computeIfAbsent(collection, c -> new LinkedHashMap<>()).put(id, resource);
        return id;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !(authorization.equals(basic) || authorization.equals(bearer))) {
                error(exchange, 401, authorization == null ? "Authentication required" : "Invalid credentials");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            if (path.length == 3 && path[0].equals("listenerservices") && path[2].equals("config") && method.equals("GET")) {
                ObjectNode config = MAPPER.createObjectNode();
                config.putObject("amqp").put("hostname", amqpHost).put("port", amqpPort);
                json(exchange, 200, config);
            } else if (path.length == 1 && !path[0].isEmpty()) {
                collection(exchange, method, path[0], body);
            } else if (path.length == 2) {
                resource(exchange, method, path[0], path[1], body);
            } else {
                error(exchange, 404, "No resource at " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, e.toString());
        }
    }

    private synchronized void collection(HttpExchange exchange, String method, String collection, byte[] body) throws IOException {
        if (method.equals("GET")) {
            // a query parameter that names a field keeps the resources whose field has one of its values
            Map<String, List<String>> filters = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                if (nameAndValue.length == 2 && !nameAndValue[1].isEmpty()) {
                    filters.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                            .add(URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
                }
            }
            ArrayNode list = MAPPER.createArrayNode();
            for (ObjectNode resource : collections.getOrDefault(collection, new LinkedHashMap<>()).values()) {
                if (filters.entrySet().stream().allMatch(filter -> !resource.has(filter.getKey())
                        || filter.getValue().contains(resource.get(filter.getKey()).asText()))) {
                    list.add(resource);
                }
            }
            json(exchange, 200, list);
        } else if (method.equals("POST")) {
            ObjectNode resource = (ObjectNode) MAPPER.readTree(body);
            resource.remove("id");
            put(collection, resource);
            json(exchange, 200, resource);
        } else {
            error(exchange, 405, method + " is not allowed on " + collection);
        }
    }

    private synchronized void resource(HttpExchange exchange, String method, String collection, String id, byte[] body) throws IOException {
        Map<String, ObjectNode> resources = collections.getOrDefault(collection, new LinkedHashMap<>());
        ObjectNode resource = resources.get(id);
        if (resource == null) {
            error(exchange, 404, "No " + collection + " with id " + id);
        } else if (method.equals("GET")) {
            json(exchange, 200, resource);
        } else if (method.equals("PUT") || method.equals("PATCH")) {
            JsonNode changes = MAPPER.readTree(body);
            if (method.equals("PUT")) {
                resource.removeAll();
            }
            resource.setAll((ObjectNode) changes);
            resource.put("id", id);
            json(exchange, 200, resource);
        } else if (method.equals("DELETE")) {
            resources.remove(id);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            error(exchange, 405, method + " is not allowed on " + collection + "/" + id);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, MAPPER.createObjectNode().put("message", message));
    }

    static void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        // plain application/json: the Jersey 1 client reads an error body only with exactly this type
        EndpointDevicesStandIn.respond(exchange, status, "application/json", MAPPER.writeValueAsString(body));
    }
}
