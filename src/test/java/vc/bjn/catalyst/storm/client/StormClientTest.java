/*
 * Tests StormClient over two kinds of HTTP client against one StormApiStandIn started for the
 * whole class: a JAX-RS 2 client from HttpClientConfig and a Jersey 1 Client. Both clients use the
 * same Jackson mapper with Joda support. Tests build clients through StormClientBuilder and share
 * insertPatchListGetAndMissing and assertStatus. assertStatus runs a call and requires a
 * GeneratedStormClientException with a given HTTP status and, optionally, a given message. The
 * cases cover insert, patch, list and get; error statuses and messages; request bodies and query
 * filters; token or credential authentication; and an error page that is not JSON. Because the
 * server lives for the whole class, data one test adds stays visible to the others.
 */
package vc.bjn.catalyst.storm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StormApiStandIn;
import vc.bjn.catalyst.common.enums.BrandingImageType;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EventSeverity;
import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.data.entity.BrandingImage;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.EnterpriseLogEntry;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * The Storm API client on both HTTP clients, against the API stand-in, as the README's example
 * calls it.
 */
public class StormClientTest {

    /**
     * JodaModule lets DateTime fields such as a meeting's start time be written and read.
     * ObjectMapperConfigurer then applies the project's mapper settings.
     */
    private static final ObjectMapper MAPPER = ObjectMapperConfigurer.configureObjectMapper(new ObjectMapper().registerModule(new JodaModule()));

    private static StormApiStandIn api;

    @BeforeClass
    public static void startApi() throws Exception {
        // "token-1" is the access token accepted in accessTokenOrCredentialsAreNeeded; "acme" and
        // "acmepw" are the credentials used everywhere else.
        api = new StormApiStandIn(0, "acme", "acmepw", "token-1", "127.0.0.1", 5672);
        api.start();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    /**
     * Returns Object because the builder's httpClient accepts either client kind.
     */
    private static Object jaxRs2Client() {
        return new HttpClientConfig().httpClient(MAPPER);
    }

    private static Object jersey1Client() {
        ClientConfig config = new DefaultClientConfig();
        // Registering the Jackson provider makes Jersey 1 read and write entities with MAPPER, the
        // same mapper the JAX-RS 2 client gets.
        config.getSingletons().add(new JacksonJsonProvider(MAPPER));
        return com.sun.jersey.api.client.Client.create(config);
    }

    private static StormClient client(Object httpClient) {
        return new StormClientBuilder().apiRoot(api.getApiRoot()).credentials("acme", "acmepw").httpClient(httpClient).build();
    }

    private static void insertPatchListGetAndMissing(StormClient storm) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setName("Board room");
        endpoint.setControlProtocol(ControlProtocol.TANDBERG_HTTP);
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));

        // The count is taken first because both client tests insert into the same server, so a
        // fixed expected size would depend on test order.
        int before = storm.endpoints().list().size();
        Endpoint inserted = storm.endpoints().insert(endpoint);
        List<Endpoint> listed = storm.endpoints().list();
        Endpoint got = storm.endpoints().get(inserted.getId());

        assertEquals(before + 1, listed.size());
        assertEquals("Board room", got.getName());
        assertEquals(ControlProtocol.TANDBERG_HTTP, got.getControlProtocol());
        assertEquals(InetAddress.getByName("127.0.0.1"), got.getIpAddress());
        assertStatus(404, "No endpoints with id missing", () -> storm.endpoints().get("missing"));

        Meeting meeting = new Meeting();
        meeting.setTitle("Weekly");
        // The start time is fixed in UTC and compared in milliseconds, so the zone of the DateTime
        // read back does not matter.
        meeting.setStartTime(new DateTime(2026, 12, 14, 9, 0, DateTimeZone.UTC));
        String meetingId = storm.meetings().insert(meeting).getId();
        // a field that the entity does not have is passed over
        storm.meetings().patch(meetingId, Map.of("title", "Monthly", "room", "B1"));
        Meeting gotMeeting = storm.meetings().get(meetingId);
        assertEquals("Monthly", gotMeeting.getTitle());
        assertEquals(meeting.getStartTime().getMillis(), gotMeeting.getStartTime().getMillis());
    }

    /**
     * A separate interface is needed because the lambdas throw the checked
     * GeneratedStormClientException, which Runnable cannot.
     */
    interface Call {
        void run() throws GeneratedStormClientException;
    }

    private static void assertStatus(int status, String message, Call call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail("no exception");
        } catch (GeneratedStormClientException e) {
            assertEquals(status, e.getHttpStatusCode());
            // A null message skips the message check, for errors whose body carries no JSON
            // message.
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void jaxRs2ClientCallsTheApi() throws Exception {
        insertPatchListGetAndMissing(client(jaxRs2Client()));
    }

    @Test
    public void jersey1ClientCallsTheApi() throws Exception {
        insertPatchListGetAndMissing(client(jersey1Client()));
    }

    /**
     * Calls that return nothing report the server's error; the request types and filters are
     * those that the caller names.
     */
    @Test
    public void requestsCarryWhatTheCallerGives() throws Exception {
        for (String severity : new String[] { "INFO", "WARNING", "ERROR" }) {
            // Puts three log entries whose ids are the lowercased severities: info, warning and
            // error.
            api.put("enterpriselogs", MAPPER.createObjectNode().put("id", severity.toLowerCase()).put("severity", severity));
        }
        for (Object httpClient : new Object[] { jaxRs2Client(), jersey1Client() }) {
            StormClient storm = client(httpClient);
            assertStatus(404, "No meetings with id missing", () -> storm.meetings().delete("missing"));
            // the stand-in has no CSV import: the 404 shows that the request was sent
            assertStatus(404, "No endpoints with id csv", () -> storm.endpoints().bulkPut("name\nBoard room\n"));
            try {
                // No writer can send a BrandingImage as image/png, so the call fails, and the
                // exception's message must name that media type.
                storm.brandingimages().uploadImage("image/png", BrandingImageType.LOGO, new BrandingImage());
                fail("a writer for a BrandingImage as an image");
            } catch (GeneratedStormClientException noWriter) {
                assertTrue(noWriter.getMessage(), noWriter.getMessage().contains("image/png"));
            }
            // The time range 0 to Long.MAX_VALUE covers every entry, so only the severity filter
            // decides. Of the three entries, info must be dropped and warning and error returned
            // in that order.
            List<EnterpriseLogEntry> logs = storm.enterpriselogs().list(0, Long.MAX_VALUE, List.of(EventSeverity.WARNING, EventSeverity.ERROR));
            assertEquals(List.of("warning", "error"), logs.stream().map(EnterpriseLogEntry::getId).collect(Collectors.toList()));
        }
    }

    @Test
    public void accessTokenOrCredentialsAreNeeded() throws Exception {
        // the auth filter is registered on the HTTP client, so each StormClient gets its own
        for (boolean jaxRs2 : new boolean[] { true, false }) {
            // credentials with a single argument passes an access token instead of a username and
            // password.
            StormClient withToken = new StormClientBuilder().apiRoot(api.getApiRoot()).credentials("token-1")
                    .httpClient(jaxRs2 ? jaxRs2Client() : jersey1Client()).build();
            // This passes as long as no exception is thrown.
            withToken.enterprises().list();

            StormClient without = new StormClientBuilder().apiRoot(api.getApiRoot()).httpClient(jaxRs2 ? jaxRs2Client() : jersey1Client()).build();
            // With no credentials the server answers 401 "Authentication required"; with a wrong
            // password, the next case expects 401 "Invalid credentials".
            assertStatus(401, "Authentication required", () -> without.enterprises().list());
            StormClient wrong = new StormClientBuilder().apiRoot(api.getApiRoot()).credentials("acme", "wrong")
                    .httpClient(jaxRs2 ? jaxRs2Client() : jersey1Client()).build();
            assertStatus(401, "Invalid credentials", () -> wrong.enterprises().list());
        }
    }

    @Test
    public void anErrorThatIsNotJsonKeepsItsStatus() throws Exception {
        for (Object httpClient : new Object[] { jaxRs2Client(), jersey1Client() }) {
            // outside /api/ the stand-in's server answers 404 with an HTML page
            StormClient storm = new StormClientBuilder().apiRoot(api.getApiRoot().replace("/api/", "/elsewhere/"))
                    .credentials("acme", "acmepw").httpClient(httpClient).build();
            // The status must survive even though the body is HTML, so only the 404 is checked.
            assertStatus(404, null, () -> storm.endpoints().list());
        }
    }
}
