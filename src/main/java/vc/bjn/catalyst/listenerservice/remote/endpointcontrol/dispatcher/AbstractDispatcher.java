/*
 * Base for endpoint dispatchers: it turns a bridge address and meeting into a dial string and
 * passes it to the subclass's dial, and it rejects calendar pushes by default. Subclasses supply
 * the remaining commands and override calendarPush only when their endpoint type supports it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

public abstract class AbstractDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
		// The meeting id, passcode and dial style come from the caller; the address style comes
		// from the endpoint itself.
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	@Override
	public boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
		// This always throws IncorrectlyProvisioned, so the default never returns a boolean.
		throw new ListenerServiceException.IncorrectlyProvisioned("Calendar push not supported for this endpoint type", null, endpoint, null, null);
	}
}
