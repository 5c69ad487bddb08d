/*
 * Builds call state for HTTP-controlled endpoints and converts HTTP client failures into the
 * service's exception types. getCallState opens one client per request and lets the subclass fetch
 * a state object once. It then passes that state and the same client to the subclass's call-active
 * and microphone-muted checks, and closes the client afterwards. transformHttpException is a
 * static helper that subclasses use to map a caught exception to a typed ExternalSystemException,
 * carrying the wire-log request and response where relevant.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.NoRouteToHostException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.http.WireLogDumper;

public abstract class AbstractHttpDispatcher<EndpointState> extends AbstractDispatcher {

	@Autowired
	protected WebTargetFactory webTargetFactory;

	@Override
	public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		// Try-with-resources closes the client on every exit, including when a check throws, so
		// neither the client nor the state may be kept past this call.
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			CallState callState = new CallState();
			// The state is fetched before both checks so that they can share one round trip
			// instead of each querying the endpoint.
			EndpointState endpointState = fetchEndpointState(endpoint, client);
			callState.setCallActive(isCallActive(endpoint, client, endpointState));
			callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, client, endpointState));
			return callState;
		}
	}

	public EndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
		// Unless a subclass overrides this, both checks receive a null state and must query the
		// endpoint themselves through the client.
		return null; // optional convenience method - can be implemented by inheritors
	}

	public abstract boolean isCallActive(Endpoint endpoint, Client client, EndpointState state) throws ListenerServiceException.ExternalSystemException;

	public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, EndpointState state) throws ListenerServiceException.ExternalSystemException;


	/**
	 * Rethrowing e inside try lets the catch clauses dispatch on its runtime type, and the
	 * exception is returned for the caller to throw. Clause order matters: Forbidden and
	 * NotAuthorized are ClientErrorExceptions, and both ClientError and ServerError are
	 * WebApplicationExceptions, so the specific cases must come first. For example, a 404
	 * NotFoundException reaches the ClientErrorException clause and becomes
	 * IncorrectlyProvisioned, while a 503 becomes Unavailable.
	 */
	protected static ListenerServiceException.ExternalSystemException transformHttpException(Exception e, Endpoint endpoint) {
		try {
			throw e;
		} catch (ForbiddenException | NotAuthorizedException ex) {
			return new ListenerServiceException.AuthenticationFailed(ex, endpoint, endpoint.getUsername(),
					StringUtils.hasText(endpoint.getPassword()), WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
		} catch (ClientErrorException ex) { // any other 4xx code is treated as an incorrectly provisioned endpoint
			return new ListenerServiceException.IncorrectlyProvisioned(ex.getMessage(), ex, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
		} catch (ServerErrorException ex) {
			return new ListenerServiceException.Unavailable(ex.getMessage(), ex, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
		} catch (WebApplicationException ex) { // catch-all for any remaining type (generally 3xx) errors
			return new ListenerServiceException.ExternalSystemResponseException(ex.getMessage(), ex, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
		} catch (ProcessingException ex) {
			// A ProcessingException wraps transport failures, so the cause decides the type. A
			// connect timeout becomes TimedOut, a refused connection or a missing route becomes
			// Unreachable, and anything else becomes a response exception without wire dumps.
			Throwable cause = ex.getCause();
			if (cause instanceof ConnectTimeoutException) {
				return new ListenerServiceException.ExternalSystemTimedOut(cause.getMessage(), cause, endpoint);
			} else if (cause instanceof HttpHostConnectException) {
				return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), cause, endpoint);
			} else if (cause instanceof NoRouteToHostException) {
				return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), cause, endpoint);
			} else {
				return new ListenerServiceException.ExternalSystemResponseException(ex.getMessage(), ex, endpoint, null, null);
			}
		} catch (EncryptionException ex) {
			// An encryption failure is reported as an authentication failure, recording whether a
			// password is set but attaching no wire log.
			return new ListenerServiceException.AuthenticationFailed(ex, endpoint, endpoint.getUsername(), StringUtils.hasText(endpoint.getPassword()), null, null);
		} catch (Exception ex) {
			// The fallback keeps only the message and drops both the cause and the endpoint.
			return new ListenerServiceException.ExternalSystemException(ex.getMessage());
		}
	}
}
