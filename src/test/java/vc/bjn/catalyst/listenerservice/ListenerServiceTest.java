/*
 * Runs the listener service end to end. Before the tests, the program's -k and -e options make a
 * key pair and an encrypted broker password, config.properties is written, and a second network
 * namespace is set up for discovery. The service is then started, and the tests wait for its log
 * to show it listening. The tests run in name order: commands sent over the broker with
 * ConferenceCommandStandIn, the health port, reconnection after the broker drops the service, a
 * multicast request from the other namespace, and SIGTERM. The process, folder and public key are
 * static fields shared across the tests. Setting up the namespace runs ip, so the tests need the
 * rights to create network namespaces.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import standin.ConferenceCommandStandIn;
import standin.StormApiStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.PasswordEncrypterTest;
import vc.bjn.catalyst.remote.amqp.BrokerUsers;

/**
 * The service (no option), started in its own JVM beside a config.properties, with the local
 * broker and the API stand-in, and commanded through the command stand-in. The last test stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListenerServiceTest {

    /**
     * Broker user, API user and, with listenerServiceId 7, the start of the topic the service
     * listens on.
     */
    private static final String ENTERPRISE = "acme-service";
    private static final String PASSWORD = "service pw";
    /**
     * The network namespace made for the host that sends the discovery request.
     */
    private static final String NAMESPACE = "lsdisc";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();

    private static File folder;
    private static StormApiStandIn api;
    private static Process service;
    private static PublicKey publicKey;

    /**
     * Runs java with the test class path in the given directory, stderr merged into stdout.
     */
    private static Process java(File directory, String... args) throws IOException {
        return new ProcessBuilder(ListenerServiceMainTest.javaCommand(args)).directory(directory).redirectErrorStream(true).start();
    }

    /**
     * Reads all output before waiting, so the child can't stall on a full pipe.
     */
    private static String output(Process process) throws IOException, InterruptedException {
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static String log() throws IOException {
        return new String(Files.readAllBytes(new File(folder, "logs/listenerService.log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 200 ms until the log file exists and contains the text. It fails once the
     * deadline passes or the service process has ended, so a service that died fails at once
     * instead of waiting out the timeout.
     */
    private static void waitForLog(String text, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!(new File(folder, "logs/listenerService.log").exists() && log().contains(text))) {
            assertTrue("no \"" + text + "\" in the log", System.currentTimeMillis() < deadline && service.isAlive());
            Thread.sleep(200);
        }
    }

    private static int sh(String... command) throws IOException, InterruptedException {
        // Only the exit code is kept; removal commands may fail when there is nothing to remove.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @BeforeClass
    public static void startService() throws Exception {
        BrokerUsers.ensure(ENTERPRISE, PASSWORD);
        api = new StormApiStandIn(0, ENTERPRISE, PASSWORD, null, "127.0.0.1", 5672);
        api.start();
        folder = folders.newFolder();

        // -k runs in the service's folder, so private.der lands where encryption.private_key_file
        // points; the printed public key is kept for the RSA test.
        String keyPair = output(java(folder, ListenerServiceMain.class.getName(), "-k", "private.der"));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyPair.trim())));
        // -e gives the value for amqp.password, which the service decrypts with amqp.username.
        String encrypted = output(java(folder, ListenerServiceMain.class.getName(), "-e", ENTERPRISE, PASSWORD)).trim();

        // amqp.port is wrong on purpose: the broker's port comes from the API's messaging config
        Files.write(new File(folder, "config.properties").toPath(), String.join("\n",
                "listenerServiceId=7",
                "api.root=" + api.getApiRoot(),
                "amqp.username=" + ENTERPRISE,
                "amqp.password=" + encrypted,
                "amqp.host=127.0.0.1",
                "amqp.port=1",
                "amqp.ssl=false",
                "amqp.exchange.declare=true",
                "encryption.private_key_file=private.der",
                "api.uri=" + api.getApiRoot(),
                "api.name=relay.test").getBytes(StandardCharsets.UTF_8));

        makeOtherHost();
        service = java(folder, ListenerServiceMain.class.getName());
        // Ready once the log shows the topic: the enterprise, $, listenerServiceId 7, then any
        // routing key; up to a minute is allowed.
        waitForLog("Listening for AMQP messages from topic " + ENTERPRISE + "$7.#", 60000);
    }

    /**
     * The network namespace of the host that asks for the configuration, linked to this one; the
     * discovery group is routed over the link, before the service joins it.
     */
    private static void makeOtherHost() throws Exception {
        // Clears what an earlier run may have left, since ip netns add fails when the namespace
        // already exists.
        removeOtherHost();
        String[][] setup = {
                { "ip", "netns", "add", NAMESPACE },
                { "ip", "link", "add", "lsd-host", "type", "veth", "peer", "name", "lsd-ns" },
                { "ip", "link", "set", "lsd-ns", "netns", NAMESPACE },
                { "ip", "addr", "add", "10.231.0.1/24", "dev", "lsd-host" },
                { "ip", "link", "set", "lsd-host", "up" },
                { "ip", "route", "replace", "239.66.74.78/32", "dev", "lsd-host" },
                { "ip", "netns", "exec", NAMESPACE, "ip", "addr", "add", "10.231.0.2/24", "dev", "lsd-ns" },
                { "ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "lsd-ns", "up" },
                { "ip", "netns", "exec", NAMESPACE, "ip", "route", "add", "239.66.74.78/32", "dev", "lsd-ns" } };
        for (String[] command : setup) {
            // Each command must exit 0; the message names the one that didn't.
            assertEquals(String.join(" ", command), 0, sh(command));
        }
    }

    private static void removeOtherHost() throws Exception {
        // Exit codes are ignored. Deleting the namespace destroys lsd-ns inside it, and with it
        // its peer lsd-host, so the last delete may find nothing.
        sh("ip", "route", "del", "239.66.74.78/32", "dev", "lsd-host");
        sh("ip", "netns", "del", NAMESPACE);
        sh("ip", "link", "del", "lsd-host");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // Still alive only if the SIGTERM test did not stop it; it is killed so it does not
        // outlive the tests.
        if (service != null && service.isAlive()) {
            service.destroyForcibly();
        }
        api.stop();
        removeOtherHost();
    }

    private static JsonNode command(String name, String json) throws Exception {
        // Sends the named command as the enterprise to listener 7 over the local broker; a null
        // reply means none came.
        String reply = ConferenceCommandStandIn.send("127.0.0.1", 5672, ENTERPRISE, PASSWORD, ENTERPRISE, "7", name, json);
        assertTrue("no reply to " + name, reply != null);
        return MAPPER.readTree(reply);
    }

    private static JsonNode validate(String encryptedValue, String plainValue) throws Exception {
        return command("ValidateEncryption", MAPPER.createObjectNode().put("encryptedValue", encryptedValue)
                .put("plainValue", plainValue).toString());
    }

    @Test
    public void a_commandsAreAnsweredOnTheReplyQueue() throws Exception {
        // The service accepts an AES value encrypted with an empty username.
        JsonNode valid = validate(new AesSecretKeyPasswordEncrypter().encrypt("room pw", new byte[0]), "room pw");
        assertEquals("7", valid.get("listenerServiceId").asText());
        assertTrue(valid.get("valid").asBoolean());

        // An unknown command name gets a NoSuchHandler reply. A body that is not JSON gets
        // BadCommand, with the body quoted in its message.
        assertEquals("NoSuchHandler", command("Reboot", "{}").get("type").asText());
        JsonNode badCommand = command("ValidateEncryption", "{not json");
        assertEquals("BadCommand", badCommand.get("type").asText());
        assertTrue(badCommand.get("message").asText().contains("{not json"));
    }

    @Test
    public void b_validateEncryptionUsesTheSelfKeyOrThePrivateKey() throws Exception {
        // The value made with the public key printed by -k must decrypt with private.der;
        // hasPrivateKey reports that the service holds that key.
        JsonNode rsa = validate(PasswordEncrypterTest.encryptRsa("room pw", publicKey), "room pw");
        assertTrue(rsa.get("hasPrivateKey").asBoolean());
        assertTrue(rsa.get("valid").asBoolean());

        // A wrong plain value gives valid false both for an AES value and for a value that isn't
        // encrypted.
        assertTrue(!validate(new AesSecretKeyPasswordEncrypter().encrypt("room pw", new byte[0]), "other pw").get("valid").asBoolean());
        assertTrue(!validate("plain pw", "other pw").get("valid").asBoolean());
    }

    @Test
    public void c_healthServerSaysOk() throws Exception {
        // Reading to the end of the stream needs the server to close the connection after writing
        // OK.
        try (Socket socket = new Socket("127.0.0.1", 8880); InputStream in = socket.getInputStream()) {
            assertEquals("OK\n", IOUtils.toString(in, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void d_consumersComeBackAfterTheBrokerDropsTheConnection() throws Exception {
        // Lists the user and pid of each broker connection, and closes by pid every one belonging
        // to the enterprise, so the service must reconnect.
        Process list = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "user", "pid").start();
        for (String line : output(list).split("\n")) {
            String[] columns = line.trim().split("\\s+");
            if (columns.length == 2 && columns[0].equals(ENTERPRISE)) {
                assertEquals(0, sh("rabbitmqctl", "close_connection", columns[1], "closed by the test"));
            }
        }
        // After the log shows recovery, a command answered again proves the consumers are back.
        waitForLog("recovered", 30000);
        assertTrue(validate("plain pw", "plain pw").get("valid").asBoolean());
    }

    /**
     * A host on another network namespace asks the multicast group; the listener answers with the
     * API it was configured with.
     */
    @Test
    public void e_discoveryRequestFromAnotherHostIsAnswered() throws Exception {
        // The asker runs with the test's class path inside the namespace, so its packets reach the
        // group from the other end of the veth pair.
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", NAMESPACE));
        command.addAll(ListenerServiceMainTest.javaCommand(DiscoveryAsker.class.getName()));
        Process asker = new ProcessBuilder(command).redirectErrorStream(true).start();
        // waitFor gives false if the asker is still running after 30 seconds.
        assertTrue(asker.waitFor(30, TimeUnit.SECONDS));
        String output = output(asker);
        JsonNode reply = MAPPER.readTree(output);
        assertEquals(output, "response", reply.get("type").asText());
        // The reply echoes the asker's salt as hiddenSalt and carries api.uri and api.name from
        // config.properties as apiUri and apiHostName.
        assertEquals("salt-42", reply.get("hiddenSalt").asText());
        assertEquals(api.getApiRoot(), reply.get("content").get("apiUri").asText());
        assertEquals("relay.test", reply.get("content").get("apiHostName").asText());
    }

    /**
     * Run in the other namespace: sends a config.ice command to the group and prints the first
     * answer that is not its own message.
     */
    public static class DiscoveryAsker {
        public static void main(String[] args) throws Exception {
            InetAddress group = InetAddress.getByName("239.66.74.78");
            // Bound to the group's port and joined to the group, so it receives answers as well as
            // sending; the 20-second timeout makes receive throw instead of waiting forever.
            try (MulticastSocket socket = new MulticastSocket(48295)) {
                socket.joinGroup(group);
                socket.setSoTimeout(20000);
                // A random from value lets it skip its own request, which multicast loopback
                // delivers back to it.
                String me = UUID.randomUUID().toString();
                byte[] request = MAPPER.createObjectNode().put("type", "command").put("from", me).put("salt", "salt-42")
                        .put("command", "config.ice").toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(request, request.length, group, 48295));
                while (true) {
                    // 65535 bytes holds any UDP datagram.
                    DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                    socket.receive(packet);
                    String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    // path gives a missing node when from is absent; asText is then empty, so such
                    // a message counts as an answer.
                    if (!me.equals(MAPPER.readTree(message).path("from").asText())) {
                        System.out.println(message);
                        return;
                    }
                }
            }
        }
    }

    @Test
    public void z_sigtermEndsTheServiceCleanly() throws Exception {
        // Sends SIGTERM with kill; the service must exit within 30 seconds with code 0 and log its
        // shutdown line.
        sh("kill", "-TERM", String.valueOf(service.pid()));
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
        assertTrue(log().contains("Shutting down Listener Service."));
    }
}
