/*
 * Controls a Polycom endpoint through its web interface by posting form-encoded parameters and
 * reading XML or HTML replies. Commands (dial, hangup, mute changes) open their own auto-closing
 * client for each call, while the call-state and mute-state queries reuse the client the caller
 * passes in. Both sendCommand overloads build the form from a map and turn transport failures into
 * listener-service exceptions. HTTP error statuses surface as WebApplicationException only when a
 * typed entity is requested, which is what lets the mute query fall back to the HTML page.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.WireLogDumper;

/**
 * HTTP dispatcher for Polycom HDX systems.
 * 
 * Mute state is read through the HDX API command, falling back to the VSX
 * near video information page when that command fails.
 */
@Component
@Profile("default")
public class PolycomHttpHdxDispatcher extends AbstractHttpDispatcher<Void> implements Dispatcher {

    /**
     * Paths relative to the endpoint target built by webTargetFactory; the status page is fetched
     * with GET, command and dial take form POSTs, and the last path is the HTML page read by the
     * mute fallback.
     */
    private static final String PATH_STATUS = "/systemstatus.xml";
    private static final String PATH_COMMAND = "/a_apicommand.cgi";
    private static final String PATH_DIAL = "/a_manualdial.cgi";
    private static final String PATH_VSX_IS_MUTED = "/a_nearvideoi.htm";
    
    /**
     * Form field names sent in the POST bodies that sendCommand builds.
     */
    private static final String PARAM_SPEEDS = "speeds";
    private static final String PARAM_DIALNUMBER = "dialnumber";
    private static final String PARAM_APICOMMAND = "apicommand";
    private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";
    
    @Autowired
    private DialStringGenerator dialStringGenerator;
    
    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
        // Try-with-resources closes the client after the single dial request, whether it succeeds
        // or throws.
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // construct request parameters
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_DIALNUMBER, dialString);
            params.put(PARAM_SPEEDS, String.valueOf(1472));
            // The second argument is the fallback, here null, so that no connection-type field is
            // sent at all when none applies.
            String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip_speakerphone");
            // the connection type is only sent when the endpoint has a specific signaling protocol configured
            if (signalingProtocol != null) {
                params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);
            }
            // send command
            sendCommand(client, endpoint, PATH_DIAL, params);
        }
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, "hangup all");
            
            // send command and validate status response
            Response response = sendCommand(client, endpoint, PATH_COMMAND, params, Response.class);
            try {
                // The status is only checked when the reply is XML; any other content type is
                // treated as success.
                if (MediaType.APPLICATION_XML_TYPE.equals(response.getMediaType())) {
                    Document responseDoc = response.readEntity(Document.class);
                    // Reads the status attribute of the first command element, so <command
                    // status="success"> passes and any other value raises the response exception.
                    boolean succeeded = "success".equals(responseDoc.getDocumentElement()
                        .getElementsByTagName("command").item(0).getAttributes().getNamedItem("status").getNodeValue());
                    if (!succeeded) {
                        throw new ListenerServiceException.ExternalSystemResponseException("endpoint failed to hang up",
                            null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
                    }
                }
            } finally {
                // Closes the response on every path, including when the status check throws.
                response.close();
            }
        }
    }
    

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void notUsed)
            throws ListenerServiceException.ExternalSystemException {
        // The client belongs to the caller and is not closed here.
        Document responseDoc;
        try {
            // A typed GET, so a non-2xx status throws WebApplicationException, which is converted
            // together with transport errors.
            responseDoc = webTargetFactory.forEndpoint(client, endpoint).path(PATH_STATUS).request().get(Document.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
        Element inACall = (Element) responseDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);
        if (inACall != null) {
            // Takes the text of the first STATE under INACALL; only the exact value "off" counts
            // as idle, so "on" or any other text reports an active call.
            String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();
            return !"off".equals(onOff);
        } else {
            // A reply without INACALL is reported as a provisioning problem rather than as an idle
            // endpoint.
            throw new ListenerServiceException.IncorrectlyProvisioned("XML response is missing the INACALL element",
                null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void notUsed)
            throws ListenerServiceException.ExternalSystemException {
        // first try the polycom_http_hdx method; if this fails, then try the polycom_http_vsx method
        boolean isMicrophoneMuted;
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, "mute near get");
            // Requesting a Document makes an HTTP error throw WebApplicationException, which
            // triggers the fallback below; transport failures are already converted inside
            // sendCommand and skip the fallback.
            Document responseDoc = sendCommand(client, endpoint, PATH_COMMAND, params, Document.class);
            // Whitespace around the result text is trimmed before the exact comparison, so "mute
            // near on\n" gives true and "mute near off" gives false.
            isMicrophoneMuted = "mute near on".equals(responseDoc.getDocumentElement().getElementsByTagName("result")
                    .item(0).getFirstChild().getNodeValue().trim());
        } catch (WebApplicationException e) {
            // try the polycom_http_vsx method instead
            String nearVideoInformationResponseBody;
            try {
                // The fallback request uses the same caller-owned client; its failures are
                // converted and end the attempt.
                nearVideoInformationResponseBody = webTargetFactory.forEndpoint(client, endpoint).path(PATH_VSX_IS_MUTED).request()
                        .get(String.class);
            } catch (WebApplicationException | ProcessingException e2) {
                throw transformHttpException(e2, endpoint);
            }
            // the HTML returned from this command includes lines like:
            //     var muteMe = "on";
            isMicrophoneMuted = nearVideoInformationResponseBody.contains("var muteMe = \"on\";");
        }
        return isMicrophoneMuted;
    }
    
    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            // Uses the same command text that isMicrophoneMuted compares against, so setting and
            // reading the state share one vocabulary.
            params.put(PARAM_APICOMMAND, shouldMute ? "mute near on" : "mute near off");
            // The helper closes the response and does not check its status.
            sendCommand(client, endpoint, PATH_COMMAND, params);
        }
    }

    /**
     * Posts params as a form body to path on the endpoint. With a null or Response.class type it
     * returns the raw Response, which the caller must close; with any other type the body is read
     * into that type and a non-2xx status throws WebApplicationException, which passes through
     * unchanged.
     */
    private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType)
            throws ListenerServiceException.ExternalSystemException, WebApplicationException {
        // convert params map to Form entity
        Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));

        // perform request and potentially transform exception
        Invocation.Builder request = webTargetFactory.forEndpoint(client, endpoint).path(path).request();
        try {
            if (responseType == null || responseType == Response.class) {
                @SuppressWarnings("unchecked")
                T casted = (T) request.post(form);
                return casted;
            } else {
                return request.post(form, responseType);
            }
        } catch (ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * For commands whose reply is ignored: gets the raw response and closes it at once, leaving
     * HTTP error statuses unreported.
     */
    private void sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params)
            throws ListenerServiceException.ExternalSystemException {
        Response response = sendCommand(client, endpoint, path, params, null);
        response.close();
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}
