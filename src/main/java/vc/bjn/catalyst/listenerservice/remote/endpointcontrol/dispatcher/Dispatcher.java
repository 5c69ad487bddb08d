package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * The job of this interface is to send dialing, hang-up, mute, etc, commands to endpoints.
 */
public interface Dispatcher {
	/**
	 * Dial the specified dial string
	 * @param endpoint
	 * @param dialString
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Dial the specified bridge and join it.
	 * @param endpoint
	 * @param bridgeAddress
	 * @param meeting
	 * @param dialStyle
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Hang-up current call
	 * @param endpoint
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	void hangup(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Check if there is an active meeting, if microphones are muted, etc.
	 * @param endpoint
	 * @return
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Set the microphone as muted (true) or unmuted (false).
	 * @param endpoint
	 * @param muted
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	void setMicrophoneMuted(Endpoint endpoint, boolean muted) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Update scheduled information.
	 * @param endpoint
	 * @param dialStyle
	 * @param meetings
	 * @param force
	 * @throws ListenerServiceException.ExternalSystemException
	 */
	boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Retrieve the protocol that this dispatcher implements
	 * @return
	 */
	ControlProtocol getControlProtocol();
}
