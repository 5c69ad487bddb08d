/*
 * Runs one local HTTP server per device kind, each answering the requests its dispatcher sends and
 * keeping only the dialled number, a call flag, the microphone mute and the last pushed bookings
 * in memory; no call is placed and no media flows.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the video endpoints (room systems) that the HTTP dispatchers control, which cannot
 * be had here: Tandberg (TC software, CUIL 2, or F software, CUIL 1), Polycom HDX, Polycom
 * RealPresence, Lifesize Icon and StarLeaf. Each answers the paths and bodies its dispatcher sends,
 * keeps the call (the number dialled), the microphone's mute and the pushed bookings from what it
 * receives, and checks the credentials in the way its dispatcher sends them.
 *
 * <pre>java -cp "target/test-classes:target/classes:target/test-lib/*" standin.EndpointDevicesStandIn [firstPort [username password]]</pre>
 * starts one of each on consecutive ports from firstPort (8101): Tandberg TC, Tandberg F, Polycom
 * HDX, Polycom RealPresence, Lifesize Icon, StarLeaf.
 */
public class EndpointDevicesStandIn {

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8101;
        String username = args.length > 2 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "device-pw";
        Device[] devices = { new Tandberg(port, username, password, 2), new Tandberg(port + 1, username, password, 1),
                new PolycomHdx(port + 2, username, password), new PolycomRealPresence(port + 3, username, password),
                new LifesizeIcon(port + 4, username, password), new StarLeaf(port + 5, username, password) };
        for (Device device : devices) {
            device.start();
            System.out.println(device.getClass().getSimpleName() + " on 127.0.0.1:" + device.getPort());
        }
    }

    /**
     * One device: its call, microphone and bookings, as the commands it received left them.
     */
    public abstract static class Device extends DeviceState {
        private final HttpServer server;
        final String username;
        final String password;
        public volatile String bookings;

        Device(int port, String username, String password) throws IOException {
            this.username = username;
            this.password = password;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                try {
                    handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            exchange.getRequestBody().readAllBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    respond(exchange, 500, "text/plain", e.toString());
                }
            });
        }

        public void start() {
            server.start();
        }

        public void stop() {
            server.stop(0);
        }

        public int getPort() {
            return server.getAddress().getPort();
        }

        abstract void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception;

        boolean basicAuthorized(HttpExchange exchange) throws IOException {
            String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return true;
            }
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"device\"");
            respond(exchange, 401, "text/plain", "Unauthorized");
            return false;
        }
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(HttpExchange exchange, Object body) throws IOException {
        respond(exchange, 200, "application/json", MAPPER.writeValueAsString(body));
    }

    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String parameter : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nameAndValue = parameter.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        return form;
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static Element child(Node parent, String... path) {
        Node node = parent;
        for (String name : path) {
            Node found = null;
            for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (name.equals(child.getNodeName())) {
                    found = child;
                    break;
                }
            }
            node = found;
        }
        return (Element) node;
    }

    /**
     * Tandberg: commands as XML on /putxml, state on /getxml?location=/Status or /Configuration, and
     * bookings on /bookingsputxml; Basic auth. TC software (CUIL 2) takes Command/Call/DisconnectAll
     * and the Mute and Unmute commands; F software (CUIL 1) takes Command/DisconnectCall and the
     * microphones' Mode setting, and lists disconnected calls too.
     */
    public static class Tandberg extends Device {
        private final int cuil;

        public Tandberg(int port, String username, String password, int cuil) throws IOException {
            super(port, username, password);
            this.cuil = cuil;
        }

        @Override
        void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
            if (!basicAuthorized(exchange)) {
                return;
            }
            String namespace = cuil == 2 ? "http://www.tandberg.com/XML/CUIL/2.0" : "http://www.tandberg.no/XML/CUIL/1.0";
            // Only the exact whole-tree queries location=/Status and location=/Configuration are
            // answered here; a narrower location such as /Status/Call falls through to the 404,
            // whereas the device's getxml also answers sub-paths of its status and configuration
            // trees.
            if (path.equals("/getxml") && "location=/Status".equals(exchange.getRequestURI().getQuery())) {
                String call = dialed == null ? "" : cuil == 2
                        ? (inCall ? "<Call item=\"1\"><RemoteNumber>" + dialed + "</RemoteNumber><Status>Connected</Status></Call>" : "")
                        : "<Call item=\"1\" status=\"" + (inCall ? "Connected" : "Disconnected") + "\"><RemoteNumber>" + dialed + "</RemoteNumber></Call>";
                String audio = cuil == 2 ? "<Audio><Microphones><Mute>" + (muted ? "On" : "Off") + "</Mute></Microphones></Audio>" : "";
                respond(exchange, 200, "text/xml", "<Status xmlns=\"" + namespace + "\">" + audio + call + "</Status>");
            } else if (path.equals("/getxml") && "location=/Configuration".equals(exchange.getRequestURI().getQuery())) {
                String mode = cuil == 1 && muted ? "Off" : "On";
                respond(exchange, 200, "text/xml", "<Configuration xmlns=\"" + namespace + "\"><Audio><Microphones><Mode>" + mode
                        + "</Mode></Microphones></Audio></Configuration>");
            } else if (path.equals("/putxml") && method.equals("POST")) {
                Element root = parse(body);
                boolean known = true;
                if (child(root, "Dial") != null) {
                    dialed(child(root, "Dial", "Number").getTextContent());
                } else if (cuil == 2 && child(root, "Call", "DisconnectAll") != null || cuil == 1 && child(root, "DisconnectCall") != null) {
                    inCall = false;
                } else if (cuil == 2 && child(root, "Audio", "Microphones", "Mute") != null) {
                    muted = true;
                } else if (cuil == 2 && child(root, "Audio", "Microphones", "Unmute") != null) {
                    muted = false;
                } else if (cuil == 1 && root.getNodeName().equals("Configuration") && child(root, "Audio", "Microphones", "Mode") != null) {
                    muted = "Off".equals(child(root, "Audio", "Microphones", "Mode").getTextContent());
                } else {
                    known = false;
                }
                respond(exchange, 200, "text/xml", "<Result status=\"" + (known ? "OK" : "Error") + "\"/>");
            } else if (path.equals("/bookingsputxml") && method.equals("POST")) {
                parse(body);
                bookings = new String(body, StandardCharsets.UTF_8);
                respond(exchange, 200, "text/xml", "<Result status=\"OK\"/>");
            } else {
                respond(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    /**
     * Polycom HDX: dialling by form on /a_manualdial.cgi, API commands by form on
     * /a_apicommand.cgi (hangup all, mute near on/off/get), and /systemstatus.xml; Basic auth.
     */
    public static class PolycomHdx extends Device {

        public PolycomHdx(int port, String username, String password) throws IOException {
            super(port, username, password);
        }

        @Override
        void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
            if (!basicAuthorized(exchange)) {
                return;
            }
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            if (path.equals("/a_manualdial.cgi") && method.equals("POST")) {
                dialed(form.get("dialnumber"));
                respond(exchange, 200, "text/html", "<html>dialing</html>");
            } else if (path.equals("/a_apicommand.cgi") && method.equals("POST")) {
                String command = form.get("apicommand");
                String result = "";
                if ("hangup all".equals(command)) {
                    inCall = false;
                } else if ("mute near on".equals(command) || "mute near off".equals(command)) {
                    muted = command.endsWith("on");
                } else if ("mute near get".equals(command)) {
                    result = "<result>mute near " + (muted ? "on" : "off") + "</result>";
                } else {
                    respond(exchange, 200, "application/xml", "<apiresponse><command status=\"error\">" + command + "</command></apiresponse>");
                    return;
                }
                respond(exchange, 200, "application/xml", "<apiresponse><command status=\"success\">" + command + "</command>" + result + "</apiresponse>");
            } else if (path.equals("/systemstatus.xml")) {
                respond(exchange, 200, "application/xml", "<systemstatus><INACALL><STATE>" + (inCall ? "on" : "off") + "</STATE></INACALL></systemstatus>");
            } else {
                respond(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    /**
     * Polycom RealPresence: a session from POSTing the credentials to /rest/session, then the
     * session_id cookie on every request; calls on /rest/conferences, the microphone on
     * /rest/audio/muted.
     */
    public static class PolycomRealPresence extends Device {
        private final Set<String> sessions = ConcurrentHashMap.newKeySet();

        public PolycomRealPresence(int port, String username, String password) throws IOException {
            super(port, username, password);
        }

        @Override
        void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
            if (path.equals("/rest/session") && method.equals("POST")) {
                JsonNode login = MAPPER.readTree(body);
                if (!username.equals(login.path("user").asText()) || !password.equals(login.path("password").asText())) {
                    respond(exchange, 401, "application/json", "{\"success\":false}");
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                json(exchange, MAPPER.createObjectNode().put("success", true).set("session", MAPPER.createObjectNode().put("sessionId", session)));
                return;
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.startsWith("session_id=") || !sessions.contains(cookie.substring("session_id=".length()))) {
                respond(exchange, 401, "application/json", "{\"success\":false}");
                return;
            }
            if (path.equals("/rest/conferences") && method.equals("POST")) {
                dialed(form(new String(body, StandardCharsets.UTF_8)).get("address"));
                json(exchange, MAPPER.createObjectNode().put("id", 0));
            } else if (path.equals("/rest/conferences") && method.equals("GET")) {
                ArrayNode connections = MAPPER.createArrayNode();
                if (inCall) {
                    connections.addObject().put("address", dialed);
                }
                ArrayNode conferences = MAPPER.createArrayNode();
                conferences.addObject().put("id", 0).set("connections", connections);
                json(exchange, conferences);
            } else if (path.equals("/rest/conferences/0") && method.equals("POST")
                    && "hangup".equals(form(new String(body, StandardCharsets.UTF_8)).get("action"))) {
                inCall = false;
                json(exchange, MAPPER.createObjectNode().put("success", true));
            } else if (path.equals("/rest/audio/muted") && method.equals("GET")) {
                json(exchange, muted);
            } else if (path.equals("/rest/audio/muted") && method.equals("PUT")) {
                muted = MAPPER.readTree(body).asBoolean();
                json(exchange, muted);
            } else {
                respond(exchange, 404, "application/json", "{\"success\":false}");
            }
        }
    }

    /**
     * Lifesize Icon: a session from /rest/new with the LSBasic credentials, then calls posted to
     * /rest/request/{session}/{call}; the scheduling manager's entries are read in batches of two.
     */
    public static class LifesizeIcon extends Device {
        private final Set<String> sessions = ConcurrentHashMap.newKeySet();
        public final Map<String, JsonNode> entries = new LinkedHashMap<>();
        public volatile boolean managerEnabled;
        private List<JsonNode> reading = new ArrayList<>();
        private int handle;

        public LifesizeIcon(int port, String username, String password) throws IOException {
            super(port, username, password);
        }

        @Override
        synchronized void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
            if (path.equals("/rest/new")) {
                String expected = "LSBasic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    respond(exchange, 401, "application/json", "{\"_rv\":-1}");
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                json(exchange, MAPPER.createObjectNode().put("session", session));
                return;
            }
            String[] parts = path.split("/");
            if (parts.length != 5 || !parts[2].equals("request") || !sessions.contains(parts[3])) {
                respond(exchange, 401, "application/json", "{\"_rv\":-1}");
                return;
            }
            JsonNode request = MAPPER.readTree(body);
            JsonNode params = request.path("params");
            ObjectNode response = MAPPER.createObjectNode().put("_rv", 0);
            switch (request.path("call").asText()) {
            case "Conf_dialCall":
                dialed(params.path("number").asText());
                break;
            case "Conf_terminateConferenceCalls":
                inCall = false;
                break;
            case "Conf_getNumConnectedCalls":
                response.put("total", inCall ? 1 : 0);
                break;
            case "Audio_mute":
                muted = true;
                break;
            case "Audio_unmute":
                muted = false;
                break;
            case "Audio_getMuteState":
                response.put("state", muted ? "muted" : "unmuted");
                break;
            case "Manager_getManagerEnabled":
                response.put("enabled", managerEnabled ? 1 : 0);
                break;
            case "Manager_setManagerEnabled":
                managerEnabled = params.path("enabled").asBoolean();
                break;
            case "Manager_getEntries":
                reading = new ArrayList<>(entries.values());
                response.put("_rv", ++handle);
                break;
            case "Manager_getNext":
                if (reading.isEmpty() || params.path("handle").asInt() != handle) {
                    response.put("_rv", 1);
                } else {
                    List<JsonNode> batch = new ArrayList<>(reading.subList(0, Math.min(2, reading.size())));
                    reading.subList(0, batch.size()).clear();
                    response.put("buffer", MAPPER.writeValueAsString(batch));
                }
                break;
            case "Manager_deleteEntries":
                for (JsonNode id : MAPPER.readTree(params.path("jsonArrayOfIds").asText())) {
                    entries.remove(id.asText());
                }
                break;
            case "Manager_saveEntries":
                for (JsonNode entry : MAPPER.readTree(params.path("jsonArrayOfEntries").asText())) {
                    entries.put(entry.path("id").asText(), entry);
                }
                break;
            default:
                response.put("_rv", -1);
            }
            json(exchange, response);
        }
    }

    /**
     * StarLeaf: actions posted as JSON to /action, state on /state; every request carries the
     * PBKDF2-HMAC-SHA256 key of the password and a salt of its own.
     */
    public static class StarLeaf extends Device {

        public StarLeaf(int port, String username, String password) throws IOException {
            super(port, username, password);
        }

        private boolean authorized(HttpExchange exchange) throws Exception {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("PBKDF2-HMAC-SHA256 ")) {
                Map<String, String> fields = new HashMap<>();
                for (String field : header.substring("PBKDF2-HMAC-SHA256 ".length()).split(",\\s*")) {
                    String[] nameAndValue = field.split("=", 2);
                    fields.put(nameAndValue[0], nameAndValue.length < 2 ? "" : nameAndValue[1]);
                }
                byte[] salt = Base64.getDecoder().decode(fields.getOrDefault("salt", ""));
                int iterations = Integer.parseInt(fields.getOrDefault("iterations", "0"));
                if (salt.length > 0 && iterations >= 1000) {
                    byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
                    if (MessageDigest.isEqual(expected, Base64.getDecoder().decode(fields.getOrDefault("key", "")))) {
                        return true;
                    }
                }
            }
            respond(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return false;
        }

        @Override
        void handle(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
            if (!authorized(exchange)) {
                return;
            }
            if (path.equals("/action") && method.equals("POST")) {
                JsonNode action = MAPPER.readTree(body);
                switch (action.path("action").asText()) {
                case "dial":
                    dialed(action.path("number").asText());
                    break;
                case "hangup":
                    inCall = false;
                    break;
                case "audio_mute":
                    muted = action.path("on").asBoolean(false) || !action.path("off").asBoolean(false) && muted;
                    break;
                default:
                    respond(exchange, 400, "application/json", "{\"error\":\"unknown action\"}");
                    return;
                }
                json(exchange, MAPPER.createObjectNode().put("result", "ok"));
            } else if (path.equals("/state") && method.equals("GET")) {
                ObjectNode state = MAPPER.createObjectNode();
                ArrayNode calls = state.putObject("calls").putArray("list");
                if (inCall) {
                    calls.addObject().put("number", dialed);
                }
                state.putObject("audio").put("mute", muted);
                json(exchange, state);
            } else {
                respond(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            }
        }
    }
}
