package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Helper class for creating bookings Json objects for Lifesize Icon endpoints
 */
@Component
public class LifesizeIconBookingsFactory extends AbstractBookingsFactory<ArrayNode> {

    /**
     * Uses the compact ISO form without separators, in UTC. It is used through the getTimestamp
     * override below, so every timestamp in these bookings uses it.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC();

    /**
     * Creates calendar item data for meetings and places it into an ArrayNode which is returned.
     *
     * @param endpoint                  The endpoint to create meetings for
     * @param dialStyle                 The dial style to write dial strings in
     * @param meetings                  The meetings to create items for
     * @param startBufferDurationSeconds
     * @return The created booking data
     */
    @Override
    public ArrayNode createBookings(Endpoint endpoint,
                                    DialStyle dialStyle,
                                    List<Meeting> meetings,
                                    int startBufferDurationSeconds) {

        // An empty meetings list yields an empty JSON array.
        ArrayNode bookings = new ArrayNode(JsonNodeFactory.instance);

        for (Meeting meeting : meetings) {
            bookings.add(createBookingObject(endpoint, dialStyle, meeting, startBufferDurationSeconds));
        }

        return bookings;
    }

    private JsonNode createBookingObject(Endpoint endpoint,
                                         DialStyle dialStyle,
                                         Meeting meeting,
                                         int startBufferDurationSeconds) {

        ObjectNode booking = new ObjectNode(JsonNodeFactory.instance);
        // If getStableBookingId returns null, "id" is written as JSON null. A null organizer
        // becomes an empty "attendees" string.
        booking
                .put("id", getStableBookingId(meeting))
                .put("title", getTitle(meeting))
                .put("startDateTime", getTimestamp(meeting.getStartTime()))
                .put("endDateTime", getTimestamp(meeting.getEndTime()))
                .put("attendees", StringUtils.defaultString(meeting.getOrganizer()))
                .put("status", "JOINABLE")
                .put("type", "agenda");

        // Without a meeting id there is nothing to dial, so "location" and "dialString" are left
        // out of the booking entirely.
        if (meeting.getMeetingId() != null) {
            booking
                    .put("location", strings.getString("calendar.bookings.location.blue_jeans"))
                    .put("dialString", getDialString(endpoint, dialStyle, meeting));
        }

        return booking;
    }

    /**
     * Replaces the base extended format with the compact one for every timestamp this factory
     * writes.
     */
    @Override
    protected String getTimestamp(DateTime dateTime) {
        return DATE_TIME_FORMATTER.print(dateTime);
    }

}
