/*
 * Controls Tandberg-family endpoints by sending XML over HTTP. Commands built by TandbergCommands
 * are POSTed to /putxml, state is read from /getxml as two XML documents (status and
 * configuration), and calendar bookings are POSTed to /bookingsputxml. Both state checks first
 * work out the CUIL schema version from the root element's namespace, pick an XPath query for that
 * version, and answer false for a version they do not recognise. Hangup and mute each send one
 * command per endpoint family, in sequence, over a single client.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.TandbergBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

@Component
@Profile("default")
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> implements Dispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    @Autowired
    private TandbergBookingsDocumentFactory tandbergBookingsDocumentFactory;

    /**
     * Passed to the bookings factory as its start-time buffer; it is 1500 when the property is
     * unset.
     */
    @Value(value="${dispatcher.tandberg.http.start_time_buffer:1500}")
    private int startBufferTime;

    @Override
    public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
        try (
              AutoClosableClient client = webTargetFactory.newAutoClosableClient();
        ) {
            // fetchEndpointState and sendCommand share this one client, which is closed when the
            // block exits; a dial therefore costs two GETs and one POST.
            if (!isCallActive(endpoint, client, fetchEndpointState(endpoint, client))) { //Don't dial if already in a call.
                LOGGER.trace("not in a call, dialing...");
                // The signaling protocol is taken from the endpoint and built into the dial
                // command.
                sendCommand(client, endpoint, TandbergCommands.dial(dialString, endpoint.getSignalingProtocol()));
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    @Override
    public void hangup(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try( AutoClosableClient client = webTargetFactory.newAutoClosableClient() ) {
            // The two disconnect commands go out in order; if the first request fails, the thrown
            // exception stops the second from being sent.
            sendCommand(client, endpoint, TandbergCommands.disconnectAllTCEndpoints());
            sendCommand(client, endpoint, TandbergCommands.disconnectAllFEndpoints());
        }
    }

    @Override
    public boolean isCallActive(final Endpoint endpoint, final Client client, final TandbergEndpointState endpointState)
            throws ListenerServiceException.ExternalSystemException {
        String xpathQuery;
        // Version 1 keeps disconnected calls in the status document, so they are filtered out by
        // their status attribute; for version 2, any Call element at all counts as active.
        int cuilVersion = getCUILVersion(endpointState);
        if (1 == cuilVersion) {
            xpathQuery = "/t:Status/t:Call[@status != 'Disconnected']";
        } else if (2 == cuilVersion) {
            xpathQuery = "/t:Status/t:Call";
        } else {
            // An unknown version (getCUILVersion returned -1) reports no active call rather than
            // failing.
            return false;
        }

        // A single matching node is enough to report an active call.
        return !XmlUtils.findNodesByXPath(
            endpointState.status,
            xpathQuery, true
        ).isEmpty();
    }

    @Override
    public boolean isMicrophoneMuted(final Endpoint endpoint, final Client client, final TandbergEndpointState endpointStatus)
            throws ListenerServiceException.ExternalSystemException {
        int cuilVersion = getCUILVersion(endpointStatus);
        Document contextDoc;
        String xpathQuery;
        // Version 1 exposes microphone state in the configuration document as Mode On, and version
        // 2 exposes it in the status document as Mute Off; both queries select microphones that
        // are live.
        if (1 == cuilVersion) {
            contextDoc = endpointStatus.configuration;
            xpathQuery = "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'On']";
        } else if (2 == cuilVersion) {
            contextDoc = endpointStatus.status;
            xpathQuery = "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'Off']";
        } else {
            // An unrecognised version reports the microphone as unmuted.
            return false;
        }

        // Muted when no microphone reports itself as live
        return XmlUtils.findNodesByXPath(
            contextDoc,
            xpathQuery,
            true
        ).isEmpty();
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()){
            // Follows the same pattern as hangup: one command per endpoint family, with the second
            // skipped if the first throws.
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedTCEndpoints(shouldMute));
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedFEndpoints(shouldMute));
        }
    }

    @Override
    public boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean forcePush) throws ListenerServiceException.ExternalSystemException {
        // Unless forced, the push is skipped during an active call, and false tells the caller
        // that nothing was sent. This check happens before any client is opened in this method.
        if (!forcePush && getCallState(endpoint).isCallActive()) {
            return false;
        }
        Document bookings = tandbergBookingsDocumentFactory.createBookings(endpoint, dialStyle, meetings, startBufferTime);

        Response response = null;
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // The logged count is the number of child nodes under the bookings root element.
            LOGGER.info("Pushing {} meetings to {}.", bookings.getDocumentElement().getChildNodes().getLength(), endpoint.getName());
            response = webTargetFactory.forEndpoint(client, endpoint).path("/bookingsputxml")
                .request()
                .header("User-Agent", "BJR Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
                .post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE));
            // A non-2xx reply is logged with its status, reason and any body, but it is not
            // thrown, so the method still returns true.
            if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                LOGGER.info("Successfully updated {}.", endpoint.getName());
            } else {
                LOGGER.error("Failed to update {}: {} {}", endpoint.getName(), response.getStatus(), response.getStatusInfo().getReasonPhrase());
                if (response.hasEntity()) {
                    LOGGER.error(response.readEntity(String.class));
                }
            }

        } catch (ProcessingException e) {
            throw transformHttpException(e, endpoint);
        } catch (Exception e) {
            // Any other exception raised while sending or reading the reply is also passed through
            // transformHttpException.
            throw transformHttpException(e, endpoint);
        } finally {
            // response is non-null only once the POST has returned, so this closes it on both the
            // success and the failure paths.
            if (null != response) {
                try {
                    response.close();
                } catch (RuntimeException e) {
                    // Swallowing; the client is closed by now, and Jersey's request scope may
                    // refuse to release the response then
                }
            }
        }
        // true means a push was attempted, not that the endpoint accepted it.
        return true;
    }

    @Override
    public TandbergEndpointState fetchEndpointState(final Endpoint endpoint, final Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            // Two separate GETs fill the state; if either one fails, the partly filled object is
            // dropped and the exception is converted.
            TandbergEndpointState endpointState = new TandbergEndpointState();
            endpointState.status = webTargetFactory.forEndpoint(client, endpoint)
                .path("/getxml")
                .queryParam("location", "/Status")
                .request()
                .get(Document.class);
            endpointState.configuration = webTargetFactory.forEndpoint(client, endpoint)
                .path("/getxml")
                .queryParam("location", "/Configuration")
                .request()
                .get(Document.class);
            return endpointState;
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Prefers the status document's namespace and falls back to the configuration document; when
     * both are null, the overload receives null and returns -1.
     */
    protected int getCUILVersion(TandbergEndpointState endpointState) {
        Document document = null;
        if (null != endpointState.status) {
            document = endpointState.status;
        } else if (null != endpointState.configuration) {
            document = endpointState.configuration;
        }

        return getCUILVersion(document);

    }

    protected int getCUILVersion(Document document) {
        // A null document is treated as an empty namespace, so it falls through to the default
        // branch.
        String xmlns = null != document ? document.getDocumentElement().getAttribute("xmlns") : "";
        // Matching uses exact equality on the full namespace URI, so any other host, spelling or
        // version returns -1 after an error log.
        switch (xmlns) {
            case "http://www.tandberg.no/XML/CUIL/1.0":
                return 1;
            case "http://www.tandberg.com/XML/CUIL/2.0":
                return 2;
            default:
                LOGGER.error("Unsupported CUIL version " + xmlns);
                return -1;
        }
    }

    /**
     * Each command is posted as text/xml to /putxml. The reply body is read and ignored, and
     * failures are converted in the same way as every other request in this class.
     */
    private void sendCommand(Client client, Endpoint endpoint, Object commandEnvelope) throws ListenerServiceException.ExternalSystemException {
        try {
            webTargetFactory.forEndpoint(client, endpoint).path("/putxml")
                .request()
                .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), String.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }


    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }

}
