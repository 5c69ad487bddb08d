package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Writes meetings as the Bookings document that a Tandberg endpoint takes on /bookingsputxml: one
 * Booking each, with a stable id, title, organizer, start and end time (UTC), the start buffer in
 * seconds, and the dial string of a meeting that has an id.
 */
@Component
public class TandbergBookingsDocumentFactory extends AbstractBookingsFactory<Document> {

    /**
     * Booking children always come in the same order, Id through StartTimeBuffer, with DialString
     * last when present. An empty list gives an empty Bookings element.
     */
    @Override
    public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, int startBufferDurationSeconds) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element bookings = document.createElement("Bookings");
        document.appendChild(bookings);
        for (Meeting meeting : meetings) {
            Element booking = document.createElement("Booking");
            bookings.appendChild(booking);
            add(booking, "Id", getStableBookingId(meeting));
            add(booking, "Title", getTitle(meeting));
            add(booking, "Organizer", meeting.getOrganizer());
            add(booking, "StartTime", getTimestamp(meeting.getStartTime()));
            add(booking, "EndTime", getTimestamp(meeting.getEndTime()));
            add(booking, "StartTimeBuffer", String.valueOf(startBufferDurationSeconds));
            if (meeting.getMeetingId() != null) {
                add(booking, "DialString", getDialString(endpoint, dialStyle, meeting));
            }
        }
        return document;
    }

    /**
     * Null text becomes an empty element, so a booking without an organizer still has an Organizer
     * child.
     */
    private static void add(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        child.setTextContent(text == null ? "" : text);
        parent.appendChild(child);
    }
}
