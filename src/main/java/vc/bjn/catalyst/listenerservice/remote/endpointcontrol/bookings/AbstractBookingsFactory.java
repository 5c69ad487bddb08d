/*
 * Supplies the shared per-meeting values that concrete booking factories write into booking
 * objects: a numeric id derived from the meeting's hex instance id, a dial string that points the
 * endpoint at the meeting's cluster bridge, a display title that hides private meetings, and a UTC
 * timestamp. The dial string comes from the injected DialStringGenerator, and localized text comes
 * from the protected strings bundle. Subclasses can override getTimestamp to print a different
 * format.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.math.BigInteger;
import java.util.Locale;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;

/**
 * Helper class for creating bookings Json objects.
 */
public abstract class AbstractBookingsFactory<O> implements BookingsFactory<O> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBookingsFactory.class);
    /**
     * Prints ISO-8601 without milliseconds, always converted to UTC whatever zone the DateTime
     * carries.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    @Autowired
    private DialStringGenerator dialStringGenerator;

    /**
     * Loaded once per instance for the JVM default locale; getString throws
     * MissingResourceException if a key is absent.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    protected String getStableBookingId(Meeting meeting) {
        if (meeting.getInstanceId() != null) {
            // Convert the hex instance id to decimal
            try {
                // Example: instance id "ff" parses to 255, 255 mod 2147483646 is 255, plus one
                // gives "256"; results always fall in 1..2147483646, so they fit a positive int.
                BigInteger meetingInstance = new BigInteger(meeting.getInstanceId(), 16);

                // Keep the id in the int range -- integer max is prime, so just mod by one less than
                BigInteger modulus = meetingInstance.mod(BigInteger.valueOf(Integer.MAX_VALUE - 1));

                // Offset by one to eliminate zero as a possible value
                modulus = modulus.add(BigInteger.ONE);

                String bookingId = modulus.toString();

                LOGGER.debug("{} -> {}", meeting.getInstanceId(), bookingId);
                return bookingId;
            } catch (NumberFormatException e) {
                // A non-hex instance id is logged and falls through to the null return.
                LOGGER.error("Exception converting meeting ID {}", meeting.getInstanceId(), e);
            }
        }
        // Null when the meeting has no instance id or it is not valid hex, so callers get a null
        // id in both cases.
        return null;
    }


    protected String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
        Cluster cluster = meeting.getCluster();

        if (cluster == null) {
            // Meetings without a cluster dial the PROD bridge addresses.
            cluster = Cluster.PROD;
        }

        // The SIP address is passed as both the first and the last candidate, and the H.323
        // address as the second.
        String bridgeAddress = SignalingProtocol.getForEndpoint(endpoint, cluster.getSipAddress(), cluster.getH323Address(), cluster.getSipAddress());
        return dialStringGenerator.getDialString(
                bridgeAddress,
                meeting.getMeetingId(),
                meeting.getPasscode(),
                dialStyle,
                endpoint.getAddressStyle());
    }

    protected String getTitle(Meeting meeting) {
        // Private meetings and untitled meetings both get the localized placeholder, so a private
        // meeting's real title is never returned.
        if (meeting.getMeetingVisibility() == MeetingVisibility.PRIVATE || meeting.getTitle() == null) {
            return strings.getString("calendar.bookings.private_meeting");
        }
        return meeting.getTitle();
    }

    protected String getTimestamp(DateTime dateTime) {
        return DATE_TIME_FORMATTER.print(dateTime);
    }

}
