/*
 * Sends endpoint control commands to the service's own Spring context with routing keys
 * acme$5.<Command>. It checks the JSON replies and the state of the device servers from
 * EndpointDevicesStandIn and SshDevicesStandIn. controlEndpoint drives one device through a whole
 * call: ping, join, call state, mute, calendar pushes while busy, then hang-up. Each protocol test
 * then checks its own calendar behaviour from the two push replies. The failure tests match wrong
 * passwords, closed ports and unknown protocols to the type field of the reply. The last test
 * calls DialStringGenerator directly, without the service.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EndpointDevicesStandIn;
import standin.DeviceState;
import standin.EndpointDevicesStandIn.Device;
import standin.SshDevicesStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.ServiceContext;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;

/**
 * Endpoint control commands, delivered to the service's own Spring context as AMQP deliveries
 * are, against the device stand-ins.
 */
public class EndpointControlTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static ServiceContext service;

    @BeforeClass
    public static void startService() throws Exception {
        // Service id 5 and user acme match the acme$5 prefix that send puts on every routing key;
        // api.root points at port 1.
        service = new ServiceContext("listenerServiceId=5", "amqp.username=acme", "amqp.host=127.0.0.1", "api.root=http://127.0.0.1:1/api/");
    }

    @AfterClass
    public static void stopService() {
        service.close();
    }

    /**
     * For example, Ping goes out with routing key acme$5.Ping.
     */
    private static JsonNode send(String command, ObjectNode body) throws Exception {
        return service.send("acme$5." + command, body);
    }

    private static ObjectNode endpoint(String protocol, int port, String password) throws Exception {
        ObjectNode endpoint = MAPPER.createObjectNode().put("name", protocol).put("controlProtocol", protocol)
                .put("ipAddress", "127.0.0.1").put("port", port).put("username", "admin")
                .put("password", new AesSecretKeyPasswordEncrypter().encrypt(password, "admin".getBytes(StandardCharsets.UTF_8)));
        return MAPPER.createObjectNode().set("endpoint", endpoint);
    }

    /**
     * Every meeting has passcode 4321 and the same start and end times. Meeting id and passcode
     * make the dial string, so 123456 gives 123456.4321.
     */
    private static ObjectNode meeting(String meetingId, String instanceId, String title) {
        return MAPPER.createObjectNode().put("meetingId", meetingId).put("passcode", "4321").put("instanceId", instanceId)
                .put("title", title).put("organizer", "Ann").put("startTime", "2026-12-14T09:00:00Z").put("endTime", "2026-12-14T10:00:00Z");
    }

    /**
     * Works on a deep copy, so the caller's endpoint node stays unchanged across pushes;
     * forceUpdate and the meetings array go on the copy only.
     */
    private static JsonNode push(ObjectNode endpoint, boolean force, ObjectNode... meetings) throws Exception {
        ObjectNode push = endpoint.deepCopy().put("forceUpdate", force);
        push.putArray("meetings").addAll(Arrays.asList(meetings));
        return send("CalendarPush", push);
    }

    /**
     * Uses the device's own port as the control port and includes the mute checks.
     */
    private static JsonNode[] controlEndpoint(String protocol, Device device) throws Exception {
        return controlEndpoint(protocol, device.getPort(), device, true);
    }

    /**
     * Ping, Join, GetCallState, MuteMicrophone on and off, CalendarPush while in a call, HangUp.
     * Returns the CalendarPush answers for the protocol's own checks.
     */
    private static JsonNode[] controlEndpoint(String protocol, int port, DeviceState device, boolean mutable) throws Exception {
        // Every successful command is answered with the empty object "{}".
        ObjectNode endpoint = endpoint(protocol, port, "device-pw");
        assertEquals("{}", send("Ping", endpoint).toString());
        assertFalse(send("GetCallState", endpoint).get("callActive").asBoolean());

        ObjectNode join = endpoint.deepCopy().put("bridgeAddress", "bridge.example");
        join.set("meeting", meeting("123456", "a1", "Weekly"));
        assertEquals("{}", send("Join", join).toString());
        // Built as meetingId.passcode@bridgeAddress, from 123456, 4321 and bridge.example.
        assertEquals("123456.4321@bridge.example", device.dialed);
        assertTrue(send("GetCallState", endpoint).get("callActive").asBoolean());

        // Devices that cannot mute skip this block, and their own test checks how mute fails.
        if (mutable) {
            send("MuteMicrophone", endpoint.deepCopy().put("muted", true));
            assertTrue(device.muted);
            assertTrue(send("GetCallState", endpoint).get("microphoneMuted").asBoolean());
            send("MuteMicrophone", endpoint.deepCopy().put("muted", false));
            assertFalse(device.muted);
            assertFalse(send("GetCallState", endpoint).get("microphoneMuted").asBoolean());
        }

        // Pushes the same meeting twice while the call is still up, first unforced and then
        // forced, and callers compare the two replies.
        JsonNode notForced = push(endpoint, false, meeting("123456", "ff", "Weekly"));
        JsonNode forced = push(endpoint, true, meeting("123456", "ff", "Weekly"));

        // HangUp comes last, so the device leaves the call and GetCallState reads false again.
        assertEquals("{}", send("HangUp", endpoint).toString());
        assertFalse(device.inCall);
        assertFalse(send("GetCallState", endpoint).get("callActive").asBoolean());
        return new JsonNode[] { notForced, forced };
    }

    /**
     * Starts the device and returns it with its own type, so a declaration can start it in one
     * expression.
     */
    private static <D extends Device> D started(D device) {
        device.start();
        return device;
    }

    /**
     * Nothing listens on port 1, below the ephemeral ports, so a connection to it is refused.
     */
    private static final int CLOSED_PORT = 1;

    @Test
    public void tandbergOnTcAndFSoftwarePushesBookingsWhenForcedOrIdle() throws Exception {
        // Runs the whole sequence once for each value of the Tandberg's last constructor argument,
        // 2 then 1, each time with a fresh device that is stopped in finally.
        for (int cuil : new int[] { 2, 1 }) {
            EndpointDevicesStandIn.Tandberg tandberg = started(new EndpointDevicesStandIn.Tandberg(0, "admin", "device-pw", cuil));
            try {
                JsonNode[] pushes = controlEndpoint("TANDBERG_HTTP", tandberg);
                // The unforced push during the call reports the endpoint busy, while the forced
                // one goes through.
                assertTrue(pushes[0].get("endpointBusy").asBoolean());
                assertFalse(pushes[1].get("endpointBusy").asBoolean());
                // the stable booking id of instance ff: 255 mod (2^31 - 2), plus one
                assertTrue(tandberg.bookings, tandberg.bookings.contains("<Id>256</Id>"));
                // The booking's dial string uses sip.meet.example, not the join's bridge.example.
                assertTrue(tandberg.bookings.contains("<DialString>123456.4321@sip.meet.example</DialString>"));
                assertTrue(tandberg.bookings.contains("<StartTimeBuffer>1500</StartTimeBuffer>"));
            } finally {
                tandberg.stop();
            }
        }
    }

    @Test
    public void lifesizeIconReplacesTheEntriesOfItsSchedulingManager() throws Exception {
        EndpointDevicesStandIn.LifesizeIcon icon = started(new EndpointDevicesStandIn.LifesizeIcon(0, "admin", "device-pw"));
        try {
            // Preloads three unrelated entries and one with id 257, so the push can be seen
            // removing the first three and replacing the last.
            for (String id : new String[] { "old-1", "old-2", "old-3", "257" }) {
                icon.entries.put(id, MAPPER.createObjectNode().put("id", id));
            }
            JsonNode[] pushes = controlEndpoint("LIFESIZE_HTTP_ICON", icon);
            // Unlike the Tandberg, the Icon is not reported busy for the unforced push during a
            // call.
            assertFalse(pushes[0].get("endpointBusy").asBoolean());
            assertTrue(icon.managerEnabled);

            // Instance ff gives id 256. Instance 100, read as hex like ff, is 256, and 256 mod
            // (2^31 - 2) plus one gives 257, so the private meeting takes the place of the
            // preloaded entry 257.
            push(endpoint("LIFESIZE_HTTP_ICON", icon.getPort(), "device-pw"), false, meeting("123456", "ff", "Weekly"),
                    meeting("777", "100", "Private").put("meetingVisibility", "PRIVATE"));
            // The old entries are gone, leaving only the entries for the pushed meetings.
            assertEquals(new TreeSet<>(Arrays.asList("256", "257")), new TreeSet<>(icon.entries.keySet()));
            // A PRIVATE meeting's title is replaced by "Private meeting", while its dial string
            // still uses its meeting id and passcode.
            assertEquals("Private meeting", icon.entries.get("257").get("title").asText());
            assertEquals("777.4321@sip.meet.example", icon.entries.get("257").get("dialString").asText());
        } finally {
            icon.stop();
        }
    }

    @Test
    public void polycomAndStarLeafEndpointsAreControlledButTakeNoCalendar() throws Exception {
        // Each row pairs a control protocol with a device that is not yet started; the loop starts
        // each one.
        Object[][] devices = { { "POLYCOM_HTTP_HDX", new EndpointDevicesStandIn.PolycomHdx(0, "admin", "device-pw") },
                { "POLYCOM_HTTP_REALPRESENCE", new EndpointDevicesStandIn.PolycomRealPresence(0, "admin", "device-pw") },
                { "STARLEAF_HTTP", new EndpointDevicesStandIn.StarLeaf(0, "admin", "device-pw") } };
        for (Object[] protocolAndDevice : devices) {
            Device device = started((Device) protocolAndDevice[1]);
            try {
                JsonNode[] pushes = controlEndpoint((String) protocolAndDevice[0], device);
                // The forced push is answered with IncorrectlyProvisioned, and the device's
                // bookings stay null.
                assertEquals("IncorrectlyProvisioned", pushes[1].get("type").asText());
                assertNull(device.bookings);
            } finally {
                device.stop();
            }
        }
    }

    @Test
    public void failuresAnswerWithTheirKind() throws Exception {
        // These protocols are answered with UnknownControlProtocol on port 1 without any device
        // being started.
        for (String protocol : new String[] { "MESH", "TELY_HTTP" }) {
            assertEquals("UnknownControlProtocol", send("HangUp", endpoint(protocol, 1, "pw")).get("type").asText());
        }
        // Devices and protocols are paired by index.
        Device[] devices = { new EndpointDevicesStandIn.Tandberg(0, "admin", "device-pw", 2), new EndpointDevicesStandIn.PolycomHdx(0, "admin", "device-pw"),
                new EndpointDevicesStandIn.PolycomRealPresence(0, "admin", "device-pw"), new EndpointDevicesStandIn.LifesizeIcon(0, "admin", "device-pw"),
                new EndpointDevicesStandIn.StarLeaf(0, "admin", "device-pw") };
        String[] protocols = { "TANDBERG_HTTP", "POLYCOM_HTTP_HDX", "POLYCOM_HTTP_REALPRESENCE", "LIFESIZE_HTTP_ICON", "STARLEAF_HTTP" };
        for (int i = 0; i < devices.length; i++) {
            started(devices[i]);
            try {
                JsonNode wrongPassword = send("GetCallState", endpoint(protocols[i], devices[i].getPort(), "wrong-pw"));
                assertEquals(protocols[i] + " " + wrongPassword, "AuthenticationFailed", wrongPassword.get("type").asText());
            } finally {
                devices[i].stop();
            }
            // Once the device has stopped, the same call against the closed port reports
            // ExternalSystemUnreachable.
            JsonNode down = send("GetCallState", endpoint(protocols[i], CLOSED_PORT, "device-pw"));
            assertEquals(protocols[i] + " " + down, "ExternalSystemUnreachable", down.get("type").asText());
        }
        // Ping to a closed port is answered with Unavailable, where GetCallState gave
        // ExternalSystemUnreachable.
        assertEquals("Unavailable", send("Ping", endpoint("TANDBERG_HTTP", CLOSED_PORT, "pw")).get("type").asText());
    }

    @Test
    public void lifesizeOverSshIsControlledButTakesNoCalendar() throws Exception {
        SshDevicesStandIn.Lifesize lifesize = new SshDevicesStandIn.Lifesize(0, "admin", "device-pw");
        lifesize.start();
        try {
            // Controlled on its SSH port; as with the Polycom and StarLeaf devices, the forced
            // push is answered with IncorrectlyProvisioned.
            JsonNode[] pushes = controlEndpoint("LIFESIZE_SSH", lifesize.getSshPort(), lifesize, true);
            assertEquals("IncorrectlyProvisioned", pushes[1].get("type").asText());
            assertEquals("AuthenticationFailed",
                    send("GetCallState", endpoint("LIFESIZE_SSH", lifesize.getSshPort(), "wrong-pw")).get("type").asText());
        } finally {
            lifesize.stop();
        }
    }

    /**
     * The Cisco IX's SSH port is 22 whatever the endpoint says; the endpoint's port is its calendar
     * service's.
     */
    @Test
    public void ciscoIxIsControlledOverSshAndTakesBookingsOverSoap() throws Exception {
        // SSH listens on 22, and the endpoint carries the SOAP port, read through getSoapPort
        // after start.
        SshDevicesStandIn.CiscoIx ix = new SshDevicesStandIn.CiscoIx(22, 0, "admin", "device-pw");
        ix.start();
        try {
            // mutable is false because mute fails on this device, which is checked further down.
            JsonNode[] pushes = controlEndpoint("CISCO_IX_SSH_SOAP", ix.getSoapPort(), ix, false);
            assertTrue(pushes[0].get("endpointBusy").asBoolean());
            assertFalse(pushes[1].get("endpointBusy").asBoolean());
            // One booking, from the forced push, with id 256 for instance ff; the unforced push,
            // answered busy, left nothing.
            assertEquals(Arrays.asList("256 Weekly 123456.4321@sip.meet.example"), ix.bookings);

            ObjectNode endpoint = endpoint("CISCO_IX_SSH_SOAP", ix.getSoapPort(), "device-pw");
            // Mute is answered with ExternalSystemResponseException instead of being carried out.
            assertEquals("ExternalSystemResponseException", send("MuteMicrophone", endpoint.put("muted", true)).get("type").asText());
            // A wrong password on the SOAP calendar path comes back as a response error carrying
            // the device's message. The same password on HangUp below gives AuthenticationFailed.
            JsonNode refused = push(endpoint("CISCO_IX_SSH_SOAP", ix.getSoapPort(), "wrong-pw"), true, meeting("1", "1", "Other"));
            assertEquals("ExternalSystemResponseException", refused.get("type").asText());
            assertTrue(refused.get("message").asText().contains("Invalid username or password"));
            assertEquals("AuthenticationFailed",
                    send("HangUp", endpoint("CISCO_IX_SSH_SOAP", ix.getSoapPort(), "wrong-pw")).get("type").asText());
        } finally {
            ix.stop();
        }
    }

    @Test
    public void dialStringsFollowTheDialStyleOrTheAddressStyle() {
        DialStringGenerator generator = new DialStringGenerator();
        // With neither dial style nor address style the form is meeting.passcode@bridge.
        assertEquals("123.45@bridge", generator.getDialString("bridge", "123", "45", null, null));
        // URI style with an empty passcode drops the dot, giving 123@bridge.
        assertEquals("123@bridge", generator.getDialString("bridge", "123", "", null, Endpoint.AddressStyle.URI));
        // H323 style gives bridge##meeting#passcode; with a null passcode, on the next line, the
        // "#45" part is dropped.
        assertEquals("bridge##123#45", generator.getDialString("bridge", "123", "45", null, Endpoint.AddressStyle.H323));
        assertEquals("bridge##123", generator.getDialString("bridge", "123", null, null, Endpoint.AddressStyle.H323));
        DialStyle dialStyle = new DialStyle();
        dialStyle.setTemplate("sip:{meeting}*{passcode}@{bridge}");
        // A dial style template wins over the H323 address style, with its placeholders filled
        // from the bridge, the meeting and the passcode.
        assertEquals("sip:123*45@bridge", generator.getDialString("bridge", "123", "45", dialStyle, Endpoint.AddressStyle.H323));
    }
}
