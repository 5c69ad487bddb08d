package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;

import java.util.List;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Writes meetings as the SendCalendarDisplay request of a Cisco IX endpoint's calendar service: one
 * Meeting each, with a stable id, title, organizer, start and end time, the start buffer in
 * seconds, and the dial string of a meeting that has an id.
 */
@Component
public class CiscoIxSoapBookingsFactory extends AbstractBookingsFactory<SendCalendarDisplayDocument.SendCalendarDisplay> {

    /**
     * Builds one Meeting per list entry, in list order. An empty list gives a request with no
     * meetings.
     */
    @Override
    public SendCalendarDisplayDocument.SendCalendarDisplay createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
            int startBufferDurationSeconds) {
        SendCalendarDisplayDocument.SendCalendarDisplay display = SendCalendarDisplayDocument.SendCalendarDisplay.Factory.newInstance();
        for (Meeting meeting : meetings) {
            com.cisco.ts.cdm.soap.calendarservice.Meeting booking = display.addNewMeeting();
            booking.setId(getStableBookingId(meeting));
            booking.setTitle(getTitle(meeting));
            // Organizer is left unset, rather than set to null, when the meeting has none.
            if (meeting.getOrganizer() != null) {
                booking.setOrganizer(meeting.getOrganizer());
            }
            booking.setStartTime(meeting.getStartTime().toGregorianCalendar());
            booking.setEndTime(meeting.getEndTime().toGregorianCalendar());
            booking.setStartTimeBuffer(startBufferDurationSeconds);
            // A meeting without an id has nothing to dial, so its booking carries no dial string.
            if (meeting.getMeetingId() != null) {
                booking.setDialString(getDialString(endpoint, dialStyle, meeting));
            }
        }
        return display;
    }
}
