/*
 * Controls a Polycom endpoint through a REST API, sending form posts to dial and hang up, reading
 * JSON for call and mute state, and writing a JSON boolean to change mute. Command methods open
 * and close their own client for each call, while the state queries use the caller's client.
 * Transport errors and HTTP error statuses are converted into listener-service exceptions through
 * transformHttpException. The one exception is an HTTP error on the first dial attempt, which
 * leads to a retry on a second path.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * HTTP dispatcher for Polycom systems that use the RealPresence REST API.
 */
@Component
@Profile("default")
public class PolycomHttpRealPresenceDispatcher extends AbstractHttpDispatcher<Void> implements Dispatcher {
    
    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
        // The client is closed when the method exits, including after either dial attempt throws.
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Form dialParams = new Form();
            dialParams.param("address", dialString);
            
            // dialType follows the endpoint's configured signaling protocol, AUTO otherwise
            dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
            
            dialParams.param("rate", String.valueOf(1472));
            
            // first try the new-style API, and fall back to the old if necessary
            try {
                // Posting with String.class reads and discards the body; a non-2xx status throws
                // WebApplicationException, which sends the same form to the per-conference
                // connections path instead.
                webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences")
                    .request()
                    .post(Entity.form(dialParams), String.class);
            } catch (WebApplicationException webException) {
                try {
                    webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences/0/connections")
                        .request()
                        .post(Entity.form(dialParams), String.class);
                } catch (ProcessingException | WebApplicationException retryException) {
                    // Errors of either kind on the retry end the dial.
                    throw transformHttpException(retryException, endpoint);
                }
            } catch (ProcessingException processingException) {
                throw transformHttpException(processingException, endpoint);
            }
        }
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
            
            try {
                // Hangs up by posting action=hangup to conference 0; a non-2xx status throws and
                // is converted.
                webTarget.path("/rest/conferences/0")
                    .request()
                    .post(Entity.form(new Form("action", "hangup")), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void notUsed)
            throws ListenerServiceException.ExternalSystemException {
        // Uses the caller's client, which stays open after this returns.
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        
        // a call is active when the first conference has any connections
        JsonNode response;
        try {
            response = webTarget.path("/rest/conferences").request().get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
        // Expects a JSON array and reads the first conference's connections, so
        // [{"connections":[{}]}] gives true and [{"connections":[]}] gives false.
        return (0 != response.get(0).get("connections").size());
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void notUsed)
            throws ListenerServiceException.ExternalSystemException {
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        try {
            // booleanValue yields true only for a JSON true; false, or any reply that is not a
            // JSON boolean, reads as not muted.
            return webTarget.path("/rest/audio/muted").request().get(JsonNode.class).booleanValue();
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }
    
    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute)
            throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
            try {
                // Sends the bare JSON literal true or false; put without a response type returns
                // the Response, which is closed without checking its status.
                webTarget.path("/rest/audio/muted").request().put(Entity.json(BooleanNode.valueOf(shouldMute))).close();
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
    }
}
