/*
 * Controls Cisco IX endpoints over two channels. Dialing, hanging up and reading call state each
 * open a fresh SSH shell session, while calendar pushes go through a pooled SOAP client.
 * calendarPush first checks call state over SSH unless forced. It then borrows a client for the
 * endpoint's SOAP URI and sends bookings from the bookings factory under an auth header built from
 * the decrypted password, returning the client to the pool in finally. Microphone muting is always
 * rejected, and the bean is active only under the "default" Spring profile.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.cisco;

import com.cisco.ts.cdm.soap.calendarservice.AuthenticationDocument;
import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayResponseDocument;
import com.fasterxml.jackson.core.Base64Variants;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.List;

import javax.inject.Provider;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.CiscoIxSoapBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ShellSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.soap.cisco.CiscoIxCalendarServiceClientPool;

@Component
@Profile("default")
public class CiscoIxSshSoapDispatcher extends AbstractDispatcher {
	/**
	 * Only this port selects https in getSoapUri; every other port uses plain http.
	 */
	private static final Integer HTTPS_SOAP_PORT = 9501;
	private static final String SOAP_PATH = "/cgi-bin/tbcss/CalendarService";

	@Autowired
	private Provider<ShellSSHConnection> sshConnectionProvider;
	@Autowired
	private CiscoIxSoapBookingsFactory bookingsFactory;
	@Autowired
	private PasswordDecryptionService decrypter;
	@Autowired
	private CiscoIxCalendarServiceClientPool calendarServiceClientPool;

	/**
	 * This value defaults to 1500 when the property is unset and is passed unchanged to the
	 * bookings factory on each push.
	 */
	@Value("${dispatcher.cisco.ssh_soap.start_time_buffer:1500}")
	private int startBufferTime;

	@Override
	public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
		// The dial string is appended verbatim after "call start" in a single shell command.
		sendCommand(endpoint, "call start " + dialString);
	}

	@Override
	public void hangup(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		sendCommand(endpoint, "call end");
	}

	@Override
	public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		CallState result = new CallState();
		String endpointResponse = sendCommand(endpoint, "call state");
		// A call counts as active only when the shell output contains "ANSWERED"; the microphone
		// state is not set here.
		result.setCallActive(endpointResponse.contains("ANSWERED"));
		return result;
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemResponseException {
		// This throws regardless of shouldMute, so callers have to check capabilities first.
		throw new ListenerServiceException.ExternalSystemResponseException(
				"Cisco IX endpoints can't be muted from an API (they throw a permissions error). Make sure you check ControlProtocol.getDefaultCapabilities() before calling this.",
				null, endpoint, null, null);
	}

	@Override
	public boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
		// Unless forced, a push during an active call is skipped and reported as false; the check
		// costs one SSH session.
		if (!force && getCallState(endpoint).isCallActive()) {
			return false;
		}
		CalendarService calendarService = null;
		SendCalendarDisplayDocument request = null;
		try {
			try {
				// The pool is keyed by SOAP URI. A borrow failure is rethrown unchecked, bypasses
				// the catches below, and leaves calendarService null, so finally returns nothing
				// to the pool.
				calendarService = calendarServiceClientPool.borrowObject(getSoapUri(endpoint));
			} catch (Exception e) {
				throw new RuntimeException("Failed to get Cisco IX SOAP client from pool while pushing calendars", e);
			}
			request = SendCalendarDisplayDocument.Factory.newInstance();
			request.setSendCalendarDisplay(bookingsFactory.createBookings(endpoint, dialStyle, meetings, startBufferTime));
			SendCalendarDisplayResponseDocument response = calendarService.sendCalendarDisplay(request, getSoapAuthHeader(endpoint));
			SendCalendarDisplayResponseDocument.SendCalendarDisplayResponse.Parameters responseParams = response.getSendCalendarDisplayResponse().getParameters();
			int responseCode = responseParams.getResponseCode();
			String responseMessage = responseParams.getResponseString();

			// Any response code other than 1 counts as failure, and both the request and response
			// XML are attached for diagnosis.
			if (responseCode != 1) {
				throw new ListenerServiceException.ExternalSystemResponseException("Cisco IX returned non-1 responseCode for sendCalendarDisplay: " + responseMessage,
						null, endpoint, request.xmlText(), response.xmlText());
			}
		} catch (RemoteException e) {
			// By the time the SOAP call can throw, request has already been built, so its XML is
			// available here.
			throw new ListenerServiceException.ExternalSystemResponseException("Failed to push calendars to Cisco IX", e, endpoint,
					request.xmlText(), null);
		} catch (EncryptionException e) {
			// The EncryptionException comes from decrypting the endpoint password while building
			// the auth header.
			throw new ListenerServiceException.AuthenticationFailed(e, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
		} finally {
			if (calendarService != null) {
				calendarServiceClientPool.returnObject(calendarService);
			}
		}
		return true;
	}

	/**
	 * The decrypted password's UTF-8 bytes are Base64-encoded without line breaks before they go
	 * into the header.
	 */
	private AuthenticationDocument getSoapAuthHeader(Endpoint endpoint) throws EncryptionException {
		AuthenticationDocument authHeaders = AuthenticationDocument.Factory.newInstance();
		AuthenticationDocument.Authentication auth = authHeaders.addNewAuthentication();
		auth.setUserName(endpoint.getUsername());
		auth.setPassWord(Base64Variants.MIME_NO_LINEFEEDS.encode(decrypter.decryptPassword(endpoint).getBytes(StandardCharsets.UTF_8)));
		return authHeaders;
	}

	private URI getSoapUri(Endpoint endpoint) {
		Integer port = endpoint.getPort();
		// A missing port falls back to the protocol's default control port, which then also
		// decides the scheme below.
		if (port == null) {
			port = ControlProtocol.CISCO_IX_SSH_SOAP.getDefaultControlPort();
		}
		String scheme = HTTPS_SOAP_PORT.equals(port) ? "https" : "http";
		// Use the URI constructor to validate the hostname/IP address and escape it if needed
		try {
			return new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, SOAP_PATH, null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private String sendCommand(Endpoint endpoint, String... commands) throws ListenerServiceException.ExternalSystemException {
		// The shell connection is closed when this block exits, whether or not the commands
		// succeed.
		try (ShellSSHConnection sshConnection = sshConnectionProvider.get()) {
			// The endpoint is copied so that forcing port 22 for SSH does not alter the caller's
			// endpoint, whose port is used for SOAP.
			Endpoint sshEndpoint = new Endpoint();
			BeanUtils.copyProperties(endpoint, sshEndpoint);
			sshEndpoint.setPort(22);
			sshConnection.open(sshEndpoint);
			// Opening can return without a connection, so this is checked explicitly; the error
			// carries the SSH target in place of a request dump.
			if (!sshConnection.isConnected()) {
				throw new ListenerServiceException.ExternalSystemResponseException("SSH failed to connect!", null, endpoint,
						"ssh " + sshEndpoint.getUsername() + "@" + sshEndpoint.getIpAddress().getHostAddress() + ":" + sshEndpoint.getPort(),
						null);
			}
			String lastResult = null;
			// Commands run in order on one session and only the last output is returned; with no
			// commands the result is null.
			for (String command : commands) {
				lastResult = sshConnection.call(command);
			}
			return lastResult;
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		return ControlProtocol.CISCO_IX_SSH_SOAP;
	}
}
