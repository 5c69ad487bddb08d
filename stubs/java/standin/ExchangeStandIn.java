/*
 * Answers calendar lookups and mailbox discovery over SOAP from items held in memory for one
 * configured account, rather than from real mailboxes.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for a Microsoft Exchange server, which cannot be had here: Exchange Web Services at
 * /EWS/Exchange.asmx (GetFolder, FindItem and GetItem over the room calendars it holds) and
 * Autodiscover at /autodiscover/autodiscover.svc (GetUserSettings, answering the EWS address for
 * a mailbox it holds). One account may use both, logging in with NTLM (version 2) or Basic.
 *
 * <pre>java -cp "target/test-classes:target/classes:target/test-lib/*" standin.ExchangeStandIn port username password calendars.json</pre>
 * calendars.json maps each room mailbox to its items: subject, location, organizer, body, start
 * and end (ISO-8601 instants), timeZone, sensitivity (Normal, Private, Confidential) and
 * cancelled.
 */
public class ExchangeStandIn {

    static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String AUTODISCOVER = "http://schemas.microsoft.com/exchange/2010/autodiscover";
    private static final String DOMAIN = "EXCHANGE";

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Map<String, List<Item>> calendars = new ConcurrentHashMap<>();
    private final Map<String, byte[]> ntlmChallenges = new ConcurrentHashMap<>();
    private final Set<String> ntlmConnections = ConcurrentHashMap.newKeySet();
    public final List<String> logins = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * A calendar item.
     */
    public static class Item {
        public String id;
        public String subject;
        public String location;
        public String organizer;
        public String body;
        public Instant start;
        public Instant end;
        public String timeZone = "UTC";
        public String sensitivity = "Normal";
        public boolean cancelled;
    }

    public ExchangeStandIn(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EWS/Exchange.asmx", exchange -> soap(exchange, this::ews));
        server.createContext("/autodiscover/autodiscover.svc", exchange -> soap(exchange, this::autodiscover));
    }

    public static void main(String[] args) throws Exception {
        ExchangeStandIn exchange = new ExchangeStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        JsonNode calendars = new ObjectMapper().readTree(new File(args[3]));
        calendars.fields().forEachRemaining(mailbox -> {
            for (JsonNode entry : mailbox.getValue()) {
                Item item = new Item();
                item.subject = entry.path("subject").asText(null);
                item.location = entry.path("location").asText(null);
                item.organizer = entry.path("organizer").asText(null);
                item.body = entry.path("body").asText(null);
                item.start = Instant.parse(entry.path("start").asText());
                item.end = Instant.parse(entry.path("end").asText());
                item.timeZone = entry.path("timeZone").asText("UTC");
                item.sensitivity = entry.path("sensitivity").asText("Normal");
                item.cancelled = entry.path("cancelled").asBoolean();
                exchange.addItem(mailbox.getKey(), item);
            }
        });
        exchange.start();
        System.out.println("Exchange stand-in: EWS at " + exchange.getEwsUrl() + ", Autodiscover at " + exchange.getAutodiscoverUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEwsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public String getAutodiscoverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/autodiscover/autodiscover.svc";
    }

    public synchronized void addItem(String mailbox, Item item) {
        List<Item> calendar = calendars.computeIfAbsent(mailbox.toLowerCase(), m -> new ArrayList<>());
        item.id = "item-" + mailbox.toLowerCase() + "-" + calendar.size();
        calendar.add(item);
    }

    interface Operation {
        String answer(Element request) throws Exception;
    }

    private void soap(HttpExchange exchange, Operation operation) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!authenticated(exchange)) {
            return;
        }
        String response;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element bodyElement = (Element) envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element request = null;
            for (org.w3c.dom.Node child = bodyElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    request = (Element) child;
                    break;
                }
            }
            response = operation.answer(request);
        } catch (Exception e) {
            status = 500;
            response = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + StringEscapeUtils.escapeXml(e.toString()) + "</faultstring></s:Fault>";
        }
        EndpointDevicesStandIn.respond(exchange, status, "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + response + "</s:Body></s:Envelope>");
    }

    private boolean authenticated(HttpExchange exchange) throws IOException {
        String connection = exchange.getRemoteAddress().toString();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null && ntlmConnections.contains(connection)) {
            return true;
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (userAndPassword.length == 2 && username.equalsIgnoreCase(userAndPassword[0]) && password.equals(userAndPassword[1])) {
                login("Basic " + userAndPassword[0]);
                return true;
            }
        } else if (authorization != null && authorization.startsWith("NTLM ")) {
            byte[] message = Base64.getDecoder().decode(authorization.substring(5).trim());
            int type = message.length >= 12 ? ByteBuffer.wrap(message, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
            if (type == 1) {
                byte[] challenge = new byte[8];
                random.nextBytes(challenge);
                ntlmChallenges.put(connection, challenge);
                exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2(challenge)));
                EndpointDevicesStandIn.respond(exchange, 401, "text/plain", "NTLM challenge");
                return false;
            } else if (type == 3 && ntlmChallenges.containsKey(connection)) {
                String user = verifyType3(message, ntlmChallenges.remove(connection));
                if (user != null) {
                    ntlmConnections.add(connection);
                    login("NTLM " + user);
                    return true;
                }
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + DOMAIN + "\"");
        EndpointDevicesStandIn.respond(exchange, 401, "text/plain", "Unauthorized");
        return false;
    }

    private synchronized void login(String how) {
        logins.add(how);
    }

    private static byte[] unicode(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] type2(byte[] challenge) {
        byte[] target = unicode(DOMAIN);
        ByteBuffer info = ByteBuffer.allocate(4 + target.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 2).putShort((short) target.length).put(target).putShort((short) 0).putShort((short) 0);
        int flags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00010000 | 0x00080000 | 0x00800000 | 0x20000000;
        ByteBuffer message = ByteBuffer.allocate(48 + target.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        message.putShort((short) target.length).putShort((short) target.length).putInt(48);
        message.putInt(flags).put(challenge).put(new byte[8]);
        message.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(48 + target.length);
        message.put(target).put(info.array());
        return message.array();
    }

    private static byte[] field(byte[] message, int at) {
        ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        int length = buffer.getShort(at) & 0xffff;
        int offset = buffer.getInt(at + 4);
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    /**
     * The user of an NTLMv2 authenticate message whose proof matches the password, or null.
     */
    private String verifyType3(byte[] message, byte[] challenge) {
        try {
            byte[] ntResponse = field(message, 20);
            String domain = new String(field(message, 28), StandardCharsets.UTF_16LE);
            String user = new String(field(message, 36), StandardCharsets.UTF_16LE);
            if (ntResponse.length <= 24 || !username.equalsIgnoreCase(user)) {
                return null;
            }
            byte[] proof = Arrays.copyOf(ntResponse, 16);
            byte[] blob = Arrays.copyOfRange(ntResponse, 16, ntResponse.length);
            for (String tried : new String[] { domain, domain.toUpperCase(), "" }) {
                byte[] ntowf = hmacMd5(md4(unicode(password)), unicode(user.toUpperCase() + tried));
                if (MessageDigest.isEqual(proof, hmacMd5(ntowf, concat(challenge, blob)))) {
                    return user;
                }
            }
        } catch (RuntimeException e) {
            // a malformed message is refused
        }
        return null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD4 (RFC 1320), which the Java runtime does not offer and NTLM hashes passwords with.
     */
    static byte[] md4(byte[] input) {
        int bits = input.length * 8;
        int padded = ((input.length + 8) / 64 + 1) * 64;
        ByteBuffer buffer = ByteBuffer.allocate(padded).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(input).put((byte) 0x80);
        buffer.putLong(padded - 8, (long) bits);
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                x[i] = buffer.getInt(block + i * 4);
            }
            int aa = a, bb = b, cc = c, dd = d;
            int[] r1 = { 3, 7, 11, 19 };
            for (int i = 0; i < 16; i++) {
                int f = (b & c) | (~b & d);
                int t = Integer.rotateLeft(a + f + x[i], r1[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] r2 = { 3, 5, 9, 13 };
            int[] k2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
            for (int i = 0; i < 16; i++) {
                int g = (b & c) | (b & d) | (c & d);
                int t = Integer.rotateLeft(a + g + x[k2[i]] + 0x5a827999, r2[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] r3 = { 3, 9, 11, 15 };
            int[] k3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
            for (int i = 0; i < 16; i++) {
                int h = b ^ c ^ d;
                int t = Integer.rotateLeft(a + h + x[k3[i]] + 0x6ed9eba1, r3[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            a += aa;
            b += bb;
            c += cc;
            d += dd;
        }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(a).putInt(b).putInt(c).putInt(d).array();
    }

    static Element first(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String error(String operation, String code, String text) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>" + code
                + "</m:ResponseCode></m:" + operation + "ResponseMessage>";
    }

    private static String response(String operation, String messages) {
        return "<m:" + operation + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>" + messages
                + "</m:ResponseMessages></m:" + operation + "Response>";
    }

    private static String text(String name, String value) {
        return value == null ? "" : "<t:" + name + ">" + StringEscapeUtils.escapeXml(value) + "</t:" + name + ">";
    }

    protected String ews(Element request) {
        String operation = request.getLocalName();
        // Whatever folder the request names, a mailbox that holds items gets back a calendar
        // folder id, unlike the service, which returns the folder asked for; a mailbox with no
        // items added through addItem answers ErrorNonExistentMailbox, even when it is the
        // logged-in account.
        if (operation.equals("GetFolder")) {
            Element mailbox = first(request, TYPES, "EmailAddress");
            String email = mailbox == null ? "" : mailbox.getTextContent().toLowerCase();
            if (!calendars.containsKey(email)) {
                return response(operation, error(operation, "ErrorNonExistentMailbox", "No mailbox " + email));
            }
            return response(operation, "<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders>"
                    + "<t:CalendarFolder><t:FolderId Id=\"calendar:" + email + "\"/></t:CalendarFolder></m:Folders></m:GetFolderResponseMessage>");
        } else if (operation.equals("FindItem")) {
            String folder = first(request, TYPES, "FolderId").getAttribute("Id");
            List<Item> calendar = folder.startsWith("calendar:") ? calendars.get(folder.substring(9)) : null;
            if (calendar == null) {
                return response(operation, error(operation, "ErrorItemNotFound", "No folder " + folder));
            }
            Element view = first(request, MESSAGES, "CalendarView");
            Instant from = javax.xml.bind.DatatypeConverter.parseDateTime(view.getAttribute("StartDate")).toInstant();
            Instant to = javax.xml.bind.DatatypeConverter.parseDateTime(view.getAttribute("EndDate")).toInstant();
            StringBuilder items = new StringBuilder();
            synchronized (this) {
                // The item shape and any paging in the request are ignored and only item ids come
                // back, so a client has to follow with GetItem; the service returns the properties
                // the requested shape names.
                for (Item item : calendar) {
                    if (item.end.isAfter(from) && item.start.isBefore(to)) {
                        items.append("<t:CalendarItem><t:ItemId Id=\"").append(item.id).append("\"/></t:CalendarItem>");
                    }
                }
            }
            return response(operation, "<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                    + "<m:RootFolder><t:Items>" + items + "</t:Items></m:RootFolder></m:FindItemResponseMessage>");
        } else if (operation.equals("GetItem")) {
            // The requested item shape is ignored here too: the same fixed set of properties comes
            // back whatever is asked for, and the id is looked up across every calendar rather
            // than only the one mailbox's.
            String id = first(request, TYPES, "ItemId").getAttribute("Id");
            Item found = null;
            synchronized (this) {
                for (List<Item> calendar : calendars.values()) {
                    for (Item item : calendar) {
                        if (item.id.equals(id)) {
                            found = item;
                        }
                    }
                }
            }
            if (found == null) {
                return response(operation, error(operation, "ErrorItemNotFound", "No item " + id));
            }
            String item = "<t:CalendarItem><t:ItemId Id=\"" + found.id + "\"/>" + text("Subject", found.subject)
                    + text("Sensitivity", found.sensitivity) + "<t:Body BodyType=\"Text\">" + StringEscapeUtils.escapeXml(found.body == null ? "" : found.body)
                    + "</t:Body>" + text("Start", found.start.toString()) + text("End", found.end.toString())
                    + text("IsCancelled", String.valueOf(found.cancelled)) + text("Location", found.location)
                    + "<t:Organizer><t:Mailbox>" + text("Name", found.organizer) + "</t:Mailbox></t:Organizer>"
                    + text("StartTimeZoneId", found.timeZone) + text("EndTimeZoneId", found.timeZone) + "</t:CalendarItem>";
            return response(operation, "<m:GetItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>"
                    + item + "</m:Items></m:GetItemResponseMessage>");
        }
        throw new IllegalArgumentException("Unknown operation " + operation);
    }

    private String autodiscover(Element request) {
        // Only the first Mailbox in the request is read and the requested settings are ignored, so
        // one UserResponse carrying ExternalEwsUrl comes back; the service answers one
        // UserResponse per mailbox and the settings named in RequestedSettings.
        String mailbox = first(request, AUTODISCOVER, "Mailbox").getTextContent();
        boolean known = username.equalsIgnoreCase(mailbox) || calendars.containsKey(mailbox.toLowerCase());
        String user = known
                ? "<a:ErrorCode>NoError</a:ErrorCode><a:UserSettings><a:UserSetting><a:Name>ExternalEwsUrl</a:Name><a:Value>" + getEwsUrl()
                        + "</a:Value></a:UserSetting></a:UserSettings>"
                : "<a:ErrorCode>InvalidUser</a:ErrorCode><a:ErrorMessage>No mailbox " + StringEscapeUtils.escapeXml(mailbox) + "</a:ErrorMessage>";
        return "<a:GetUserSettingsResponseMessage xmlns:a=\"" + AUTODISCOVER + "\"><a:Response><a:ErrorCode>NoError</a:ErrorCode>"
                + "<a:UserResponses><a:UserResponse>" + user + "</a:UserResponse></a:UserResponses></a:Response></a:GetUserSettingsResponseMessage>";
    }
}
