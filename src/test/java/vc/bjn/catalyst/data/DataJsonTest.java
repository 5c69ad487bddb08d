/*
 * Round-trips message types through JSON with the mapper set up as the application does, with the
 * Joda module added. A CalendarPush carrying an endpoint and a meeting checks that addresses are
 * written as text, dates as ISO-8601 strings and enums by name. It also checks that unknown
 * properties are ignored on reading. DiscoveryMessage is read as the class its type field names,
 * or as itself when there is none.
 */
package vc.bjn.catalyst.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.net.InetAddress;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.data.config.DiscoveryCommand;
import vc.bjn.catalyst.data.config.DiscoveryMessage;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.command.CalendarPush;

public class DataJsonTest {

    // as ApplicationConfig builds it
    private final ObjectMapper mapper = ObjectMapperConfigurer.configureObjectMapper(new ObjectMapper().registerModule(new JodaModule()));

    @Test
    public void commandsRoundTripWithAddressesDatesAndEnums() throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        endpoint.setControlProtocol(ControlProtocol.TANDBERG_HTTP);
        Meeting meeting = new Meeting();
        // The start time is built in UTC, so the expected string ending in Z is the same on every
        // machine.
        meeting.setStartTime(new DateTime(2026, 12, 12, 9, 30, DateTimeZone.UTC));
        meeting.setMeetingVisibility(MeetingVisibility.PRIVATE);
        CalendarPush push = new CalendarPush();
        push.setEndpoint(endpoint);
        push.setMeetings(Collections.singletonList(meeting));
        push.setForceUpdate(true);

        String json = mapper.writeValueAsString(push);
        // Passing json as the message shows the whole output when the check fails.
        assertTrue(json, json.contains("\"ipAddress\":\"127.0.0.1\"") && json.contains("\"startTime\":\"2026-12-12T09:30:00.000Z\""));

        // Every opening brace, of the outer object and each nested one, gets a property no class
        // has, so reading must ignore unknown properties at each level.
        CalendarPush read = mapper.readValue(json.replace("{", "{\"addedByANewerServer\":1,"), CalendarPush.class);
        assertEquals(InetAddress.getByName("127.0.0.1"), read.getEndpoint().getIpAddress());
        assertEquals(ControlProtocol.TANDBERG_HTTP, read.getEndpoint().getControlProtocol());
        // Joda DateTime.equals also compares chronology and zone, which reading may change, so the
        // instants are compared as milliseconds.
        assertEquals(meeting.getStartTime().getMillis(), read.getMeetings().get(0).getStartTime().getMillis());
        assertEquals(MeetingVisibility.PRIVATE, read.getMeetings().get(0).getMeetingVisibility());
        assertTrue(read.isForceUpdate());
    }

    @Test
    public void discoveryMessagesAreReadAsTheirType() throws Exception {
        // The type value command must produce a DiscoveryCommand; the cast below fails otherwise.
        DiscoveryMessage command = mapper.readValue(
                "{\"type\":\"command\",\"from\":\"9b2f6c1e-1111-4c4c-9c9c-000000000001\",\"salt\":\"x\",\"command\":\"config.ice\"}",
                DiscoveryMessage.class);
        assertEquals("config.ice", ((DiscoveryCommand) command).getCommand());
        // exclude is absent from the JSON, yet it reads as an empty collection, not null.
        assertTrue(command.getExclude().isEmpty());

        // Without a type field, the base class itself is built rather than a subtype or an error.
        DiscoveryMessage untyped = mapper.readValue("{\"from\":\"9b2f6c1e-1111-4c4c-9c9c-000000000001\"}", DiscoveryMessage.class);
        assertEquals(DiscoveryMessage.class, untyped.getClass());
    }
}
