/*
 * Reads room calendars from an ExchangeStandIn server through the service's own Spring context,
 * sending CalendarDownload commands on acme$exchange and checking the events in the reply. The
 * server is started once with items for two room mailboxes. It is overridden so that one item
 * listed for room2 is gone by the time its GetItem request arrives. The service gets the server's
 * EWS URL and an AES-encrypted password. The tests check which items are left out, how private
 * items are reduced, how long bodies are cut and how the service logs in. Item times are whole
 * hours from now, so the assertions compute expected times the same way.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import standin.ExchangeStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ServiceContext;

/**
 * Room calendars read from the Exchange stand-in, through the service's own Spring context as an
 * AMQP delivery on enterprise$exchange reaches it.
 */
public class ExchangeCalendarTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Namespace of the EWS types elements, used to find ItemId in a request.
     */
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static ExchangeStandIn exchange;
    private static ServiceContext service;

    /**
     * Builds a one-hour item starting hoursFromNow whole hours after the current hour. For
     * example, at 10:37 with hoursFromNow 2 it runs from 12:00 to 13:00, as UTC instants.
     */
    private static ExchangeStandIn.Item item(String subject, int hoursFromNow, String sensitivity, boolean cancelled) {
        ExchangeStandIn.Item item = new ExchangeStandIn.Item();
        item.subject = subject;
        item.location = "Board room";
        item.organizer = "Ann Organizer";
        item.body = "Agenda of " + subject;
        item.start = Instant.now().truncatedTo(ChronoUnit.HOURS).plus(hoursFromNow, ChronoUnit.HOURS);
        item.end = item.start.plus(1, ChronoUnit.HOURS);
        item.timeZone = "Europe/Berlin";
        item.sensitivity = sensitivity;
        item.cancelled = cancelled;
        return item;
    }

    @BeforeClass
    public static void startService() throws Exception {
        exchange = new ExchangeStandIn(0, "svc-listener@example.test", "exchange pw") {
            @Override
            protected String ews(Element request) {
                // the first item of room2 is deleted after FindItem listed it: its GetItem finds nothing
                Element itemId = (Element) request.getElementsByTagNameNS(TYPES, "ItemId").item(0);
                // Only GetItem requests are changed. The ItemId is read only when the name
                // matches, and its Id is rewritten so the server's own lookup finds nothing.
                if (request.getLocalName().equals("GetItem") && itemId.getAttribute("Id").equals("item-room2@example.test-0")) {
                    itemId.setAttribute("Id", "deleted");
                }
                return super.ews(request);
            }
        };
        // Five room1 items: one plain, one cancelled, one Private, one with a long body and one 24
        // * 40 = 960 hours ahead; the reply keeps three of them.
        exchange.addItem("room1@example.test", item("Weekly", 2, "Normal", false));
        exchange.addItem("room1@example.test", item("Cancelled one", 3, "Normal", true));
        exchange.addItem("room1@example.test", item("Secret", 4, "Private", false));
        ExchangeStandIn.Item longAgenda = item("Long agenda", 5, "Normal", false);
        // 300 copies of the 10-character "long text " make a 3000-character body, well over the
        // 1024 characters the description ends up with.
        longAgenda.body = String.join("", Collections.nCopies(300, "long text "));
        exchange.addItem("room1@example.test", longAgenda);
        exchange.addItem("room1@example.test", item("Next month", 24 * 40, "Normal", false));
        // The first room2 item, the one whose GetItem the override rewrites.
        exchange.addItem("room2@example.test", item("Deleted", 2, "Normal", false));
        exchange.addItem("room2@example.test", item("Kept", 3, "Normal", false));
        exchange.start();

        // Gives the service an id, the AMQP user, an api.root on port 1 and the Exchange account,
        // whose password is AES-encrypted with the account name's bytes.
        service = new ServiceContext("listenerServiceId=5", "amqp.username=acme", "amqp.host=127.0.0.1",
                "api.root=http://127.0.0.1:1/api/", "calendar.exchange.soapUri=" + exchange.getEwsUrl(),
                "calendar.exchange.username=svc-listener@example.test",
                "calendar.exchange.password=" + new AesSecretKeyPasswordEncrypter().encrypt("exchange pw",
                        "svc-listener@example.test".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterClass
    public static void stopService() {
        // The service is closed before the server it reads from is stopped.
        service.close();
        exchange.stop();
    }

    /**
     * A CalendarDownload command for endpoint ep-1 in enterprise acme, where calendarId picks the
     * mailbox; the routing key's prefix acme matches the enterprise id.
     */
    private static JsonNode download(String calendarId) throws Exception {
        ObjectNode command = MAPPER.createObjectNode();
        command.putObject("endpoint").put("id", "ep-1").put("name", "Room one").put("calendarId", calendarId);
        command.putObject("enterprise").put("id", "acme");
        return service.send("acme$exchange.CalendarDownload", command);
    }

    @Test
    public void aRoomsEventsAreReadWithoutCancelledOnesOrPrivateDetails() throws Exception {
        JsonNode events = download("room1@example.test").get("events");
        // Only Weekly, Secret and Long agenda come back, in that order; the cancelled item and the
        // one 40 days out are missing.
        assertEquals(events.toString(), 3, events.size());

        JsonNode weekly = events.get(0);
        assertEquals("Weekly", weekly.get("title").asText());
        assertEquals("Board room", weekly.get("location").asText());
        assertEquals("Ann Organizer", weekly.get("organizer").asText());
        assertEquals("Agenda of Weekly", weekly.get("description").asText());
        assertEquals("VISIBLE", weekly.get("visibility").asText());
        // The requesting endpoint's id is listed as having accepted.
        assertEquals("ep-1", weekly.get("acceptedEndpoints").get(0).asText());
        // Compared as Instants, so any text form of startTime that parses to the same instant
        // passes.
        assertEquals(Instant.now().truncatedTo(ChronoUnit.HOURS).plus(2, ChronoUnit.HOURS),
                Instant.parse(weekly.get("startTime").asText()));

        JsonNode secret = events.get(1);
        assertEquals("PRIVATE", secret.get("visibility").asText());
        // A private item keeps only its location, and title, description and organizer come back
        // as JSON null.
        assertTrue(secret.get("title").isNull() && secret.get("description").isNull() && secret.get("organizer").isNull());
        assertEquals("Board room", secret.get("location").asText());

        String description = events.get(2).get("description").asText();
        // The 3000-character body is cut to exactly 1024 characters, the trailing "..." included.
        assertEquals(1024, description.length());
        assertTrue(description.startsWith("long text long text") && description.endsWith("..."));
    }

    @Test
    public void anUnknownMailboxHasNoEvents() throws Exception {
        // A mailbox with no items gives an empty events array rather than a failure.
        assertEquals(0, download("nobody@example.test").get("events").size());
    }

    @Test
    public void anItemDeletedBeforeItsDownloadIsLeftOut() throws Exception {
        JsonNode events = download("room2@example.test").get("events");
        // Of the two room2 items, Deleted is missing because its GetItem found nothing, and Kept
        // remains.
        assertEquals(events.toString(), 1, events.size());
        assertEquals("Kept", events.get(0).get("title").asText());
    }

    @Test
    public void theServiceLogsInWithNtlm() throws Exception {
        download("room1@example.test");
        // Requires at least one recorded login, so the loop below cannot pass while checking
        // nothing.
        assertFalse(exchange.logins.isEmpty());
        for (String login : exchange.logins) {
            assertEquals("NTLM svc-listener@example.test", login);
        }
    }
}
