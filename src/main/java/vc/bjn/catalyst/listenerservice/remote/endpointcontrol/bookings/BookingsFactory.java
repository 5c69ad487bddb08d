package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Writes meetings as the bookings (calendar entries) that one kind of endpoint takes.
 *
 * @param <O> what that endpoint takes
 */
public interface BookingsFactory<O> {

    /**
     * @param startBufferDurationSeconds how long before its start a booking may be joined
     */
    O createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, int startBufferDurationSeconds);
}
