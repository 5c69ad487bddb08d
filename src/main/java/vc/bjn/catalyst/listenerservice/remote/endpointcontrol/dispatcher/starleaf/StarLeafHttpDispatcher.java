/*
 * Drives a StarLeaf-style endpoint by sending JSON over HTTP. Dial, hangup and microphone mute
 * each open their own auto-closing client and POST a JSON map with an "action" key to the
 * endpoint's /action path. State reads instead GET /state, filtered to calls and audio, using a
 * client the caller supplies. The fetched state object is then handed to isCallActive and
 * isMicrophoneMuted, which only inspect it and make no request of their own. Transport and
 * HTTP-status failures from every request pass through transformHttpException and are rethrown.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

@Profile("default")
@Component
public class StarLeafHttpDispatcher extends AbstractHttpDispatcher<StarLeafEndpointState> {

    /**
     * These values are sent as the "action" field of the JSON body, and the two paths are appended
     * to the endpoint's base target.
     */
    private static final String ACTION_MICMUTE = "audio_mute";
    private static final String ACTION_HANGUP = "hangup";
    private static final String ACTION_DIAL = "dial";
    private static final String PATH_ACTION = "/action";
    private static final String PATH_STATE = "/state";

    @Override
    public void dial(final Endpoint endpoint, final String dialString) throws ListenerServiceException.ExternalSystemException {
        // The client lives for this one request only, and try-with-resources closes it even when
        // the inner catch rethrows.
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("action", ACTION_DIAL);
                params.put("number", dialString);

                webTargetFactory.forEndpoint(client, endpoint).path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public void hangup(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("action", ACTION_HANGUP);

                webTargetFactory.forEndpoint(client, endpoint).path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("action", ACTION_MICMUTE);
                // The mute direction is chosen by which key is present, not by its value: muting
                // sends {"action":"audio_mute","on":true}, and unmuting sends "off" set to true.
                params.put(shouldMute ? "on" : "off", true);

                webTargetFactory.forEndpoint(client, endpoint).path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public StarLeafEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            return webTargetFactory.forEndpoint(client, endpoint)
                .path(PATH_STATE)
                .queryParam("filter", "calls,audio")
                .request()
                .get(StarLeafEndpointState.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // A call counts as active when the calls section's "list" entry holds at least one
        // element; the state passed in must come from fetchEndpointState.
        return state.calls.get("list").size() > 0;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // Reads the audio section's "mute" flag directly, with no request to the endpoint.
        return state.audio.get("mute").asBoolean();
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.STARLEAF_HTTP;
    }
}
