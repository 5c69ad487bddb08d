/*
 * Drives a video endpoint through its HTTP REST API, where every call sends JSON and gets JSON
 * back. Each public action opens an auto-closing Jersey client and obtains a session id from
 * "rest/new" using an authorization header built from the endpoint's credentials. Commands are
 * then posted to "rest/request/<session>/<command>". Actions that pass a null session id make
 * sendCommand fetch a fresh session for that one command. calendarPush syncs the endpoint's
 * scheduling entries by listing the existing entry ids, deleting those absent from the new
 * bookings, and saving the new bookings. Jersey processing and HTTP errors are converted into
 * ExternalSystemException through transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.internal.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.LifesizeIconBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Registered as a bean only in the "default" Spring profile. Its endpoint state type only carries
 * the session id used by the query methods.
 */
@Component
@Profile("default")
public class LifesizeHttpIconDispatcher extends AbstractHttpDispatcher<LifeSizeIconEndpointState> implements Dispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(LifesizeHttpIconDispatcher.class);

    /**
     * Keys of the JSON body that sendCommand posts: the command name goes under "call" and its
     * argument map goes under "params".
     */
    private static final String REQUEST_ENTITY_CALL = "call";
    private static final String REQUEST_ENTITY_PARAMS = "params";
    /**
     * Response field holding the command's return value. Manager_getEntries uses it to hand back
     * an iteration handle, and Manager_getNext uses it as a status where 0 means success.
     */
    private static final String RESPONSE_CODE = "_rv";

    /**
     * Each command name is used twice, as the last URL path segment and as the "call" value in the
     * body.
     */
    private static final String COMMAND_DIAL = "Conf_dialCall";
    private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
    private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";
    private static final String COMMAND_MUTE_MIC = "Audio_mute";
    private static final String COMMAND_UNMUTE_MIC = "Audio_unmute";
    private static final String COMMAND_ISMICMUTED = "Audio_getMuteState";
    private static final String COMMAND_MANAGER_GET_NEXT = "Manager_getNext";
    private static final String COMMAND_MANAGER_GET_ENTRIES = "Manager_getEntries";
    private static final String COMMAND_MANAGER_SET_ENABLED = "Manager_setManagerEnabled";
    private static final String COMMAND_MANAGER_GET_ENABLED = "Manager_getManagerEnabled";
    private static final String COMMAND_MANAGER_DELETE_ENTRIES = "Manager_deleteEntries";
    private static final String COMMAND_MANAGER_SAVE_ENTRIES = "Manager_saveEntries";

    @Autowired
    private WebTargetFactory webTargetFactory;

    @Autowired
    private PasswordDecryptionService decrypter;

    @Autowired
    private LifesizeIconBookingsFactory lifesizeIconBookingsFactory;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Opens one session, checks whether any calls are connected, and only dials when there are
     * none. Both requests share the same client and session.
     */
    @Override
    public void dial(Endpoint endpoint, String dialString) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            LifeSizeIconEndpointState endpointState = fetchEndpointState(endpoint, client);
            // Don't re-dial if a call is active
            if (!isCallActive(endpoint, client, endpointState)) {
                Map<String, Object> params = new HashMap<>();
                params.put("bitrate", "0"); //as string
                params.put("confUid", "");
                params.put("from", "");
                params.put("name", "");
                params.put("number", dialString);
                // The protocol is chosen per endpoint from the three given options: "", "h323" or
                // "sip".
                params.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
                params.put("transId", "");
                params.put("type", "video");

                sendCommand(client, endpoint, endpointState.sessionId, COMMAND_DIAL, params);
            }
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Passes a null session id, so sendCommand first requests a new session. An empty confUid is
     * sent as the conference parameter.
     */
    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            sendCommand(client, endpoint, null, COMMAND_HANGUP, ImmutableMap.of("confUid", ""));
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Every call opens a new session on the endpoint, because the returned state holds nothing but
     * that session id.
     */
    @Override
    public LifeSizeIconEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        LifeSizeIconEndpointState state = new LifeSizeIconEndpointState();
        state.sessionId = requestSessionId(client, endpoint);
        return state;
    }

    /**
     * The call is active when the reported "total" of connected calls is nonzero. For example,
     * total 2 gives true and total 0 gives false.
     */
    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.ExternalSystemException {
        try {
            JsonNode response = sendCommand(client, endpoint, state.sessionId, COMMAND_ISCALLACTIVE, null);
            return 0 != response.get("total").asInt();
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Anything other than exactly "unmuted" counts as muted, including a non-text "state" value.
     */
    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.ExternalSystemException {
        try {
            JsonNode response = sendCommand(client, endpoint, state.sessionId, COMMAND_ISMICMUTED, null);
            return !"unmuted".equals(response.get("state").textValue());
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Muting sends inChoice "all". Unmuting sends no params, which sendCommand replaces with an
     * empty map. Both use a fresh session.
     */
    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            String command = shouldMute ? COMMAND_MUTE_MIC : COMMAND_UNMUTE_MIC;
            Map<String, String> params = shouldMute ? ImmutableMap.of("inChoice", "all") : null;
            sendCommand(client, endpoint, null, command, params);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Uses one session for the whole sync. It first enables the scheduling manager if needed, then
     * deletes stale entries, then saves every new entry. It returns true whenever no exception
     * escapes.
     */
    @Override
    public boolean calendarPush(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            String sessionId = requestSessionId(client, endpoint);

            // Check if the scheduling manager is disabled for whatever reason
            boolean isManagerEnabled = 1 == sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_GET_ENABLED, null)
                    .get("enabled").intValue();

            // The manager counts as enabled only when "enabled" is exactly 1.
            if (!isManagerEnabled) {
                LOGGER.info("calendarPush: Lifesize Icon has its scheduling manager disabled, enabling it for calendar push. {}", endpoint);
                // Enable it
                sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_SET_ENABLED, ImmutableMap.of("enabled", true));
            }

            // These ids decide which existing entries survive the deletion step below.
            Set<String> newEntryIds = new HashSet<>();
            ArrayNode agendaItems = lifesizeIconBookingsFactory.createBookings(endpoint, dialStyle, meetings, 0);
            for (JsonNode agendaItem : agendaItems) {
                newEntryIds.add(agendaItem.get("id").asText());
            }

            // To determine what must be deleted on the endpoint, query all entries currently there
            Set<String> oldEntryIds = new HashSet<>();
            // Get a "handle" to iterate the old entries
            int getEntriesHandle = sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_GET_ENTRIES, null)
                    .get(RESPONSE_CODE).intValue();

            // The endpoint returns stored entries in chunks. getEntries returns a handle in "_rv",
            // and each getNext with that handle returns one chunk. The loop ends at the first
            // nonzero "_rv".
            while (true) {
                JsonNode getNextResponse = sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_GET_NEXT,
                        ImmutableMap.of("handle", getEntriesHandle));
                int responseCode = getNextResponse.get(RESPONSE_CODE).intValue();
                // 0 is success, we must continue to call getNext until it errors
                if (responseCode == 0) {
                    // Parse the JSON body of the response
                    String bufferJson = getNextResponse.get("buffer").textValue();
                    try {
                        JsonNode buffer = objectMapper.readTree(bufferJson);
                        // Each chunk is read as an array of entry objects, and entries without an
                        // "id" are skipped.
                        for (JsonNode existingEntry : (ArrayNode) buffer) {
                            // If the entry "id" field is not present it will be null, hence the .asText(null)
                            String existingId = existingEntry.path("id").asText(null);
                            if (existingId != null) {
                                oldEntryIds.add(existingId);
                            }
                        }
                    } catch (IOException parseException) {
                        // A chunk that fails to parse is only logged. Its ids are missing from
                        // oldEntryIds, so those entries are not deleted on this push.
                        LOGGER.warn("failed to parse existing manager entry IDs", parseException);
                    }
                } else {
                    // It can be assumed that reading is now done.
                    break;
                }
            }

            // Always process deletion
            Set<String> entryIdsToDelete = Sets.difference(oldEntryIds, newEntryIds);
            // Computes old minus new. For example, old {a,b,c} and new {b,d} give {a,c} to delete.
            LOGGER.info("calendarPush: deleting {} meetings that exist on the endpoint but not Storm", entryIdsToDelete.size());
            if (!entryIdsToDelete.isEmpty()) {
                try {
                    // The ids are serialized into a JSON array string and passed as a single
                    // parameter value.
                    sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_DELETE_ENTRIES,
                            ImmutableMap.of("jsonArrayOfIds", objectMapper.writeValueAsString(entryIdsToDelete)));
                } catch (JsonProcessingException serializeException) {
                    // A serialization failure here is only logged, and the save step still runs.
                    LOGGER.error("failed to serialize set of manager entry IDs to delete", serializeException);
                }
            }

            // Always process addition
            LOGGER.info("calendarPush: pushing {} meetings that exist on Storm to the endpoint", newEntryIds.size());
            // Saves all current bookings, not just the ones the endpoint lacks. With the example
            // above, both b and d are sent.
            if (!newEntryIds.isEmpty()) {
                try {
                    sendCommand(client, endpoint, sessionId, COMMAND_MANAGER_SAVE_ENTRIES,
                            ImmutableMap.of("jsonArrayOfEntries", objectMapper.writeValueAsString(agendaItems)));
                } catch (JsonProcessingException serializeException) {
                    // Unlike the deletion step, a failure here stops the push with an unchecked
                    // exception.
                    LOGGER.error("agenda serialization failed (meetings = {})", meetings, serializeException);
                    throw new RuntimeException("failed to serialize agenda items to push to endpoint", serializeException);
                }
            }

        }
        return true;
    }


    /**
     * Builds ".../rest/request/<sessionId>". When the session id is null, it costs an extra
     * "rest/new" round trip per command.
     */
    private WebTarget getTargetWithSession(Client client, Endpoint endpoint, String sessionId) throws ListenerServiceException.ExternalSystemException {
        // Grab the session ID if it wasn't passed already
        if (sessionId == null) {
            sessionId = requestSessionId(client, endpoint);
        }

        return webTargetFactory.forEndpoint(client, endpoint)
                .path("rest/request")
                .path(sessionId);
    }

    /**
     * The header is "LSBasic " followed by the Base64 of "username:password", using the decrypted
     * password. A decryption failure is converted with the same helper that handles HTTP errors.
     */
    private String requestSessionId(Client client, Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {

        String authHeaderValue = null;
        try {
            authHeaderValue = "LSBasic " + Base64.encodeAsString(endpoint.getUsername() + ":" + decrypter.decryptPassword(endpoint));
        } catch (EncryptionException encryptionException) {
            throw transformHttpException(encryptionException, endpoint);
        }
        JsonNode response;
        try {
            // The session is requested with a GET, and its id is read from the "session" field of
            // the response.
            response = webTargetFactory.forEndpoint(client, endpoint)
                    .path("rest/new")
                    .request()
                    .header("Authorization", authHeaderValue)
                    .get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
        return response.get("session").textValue();
    }

    /**
     * Posts {"call": command, "params": params or {}} and returns the parsed JSON response. Null
     * params are replaced with an empty map, so "params" is always an object.
     */
    private JsonNode sendCommand(Client client, Endpoint endpoint, String sessionId, String command, Object params) throws ListenerServiceException.ExternalSystemException {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put(REQUEST_ENTITY_CALL, command);
            body.put(REQUEST_ENTITY_PARAMS, params != null ? params : Collections.emptyMap());
            return getTargetWithSession(client, endpoint, sessionId)
                    .path(command)
                    .request()
                    .post(Entity.json(body), JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * This protocol value marks this dispatcher as the one for the HTTP control variant.
     */
    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.LIFESIZE_HTTP_ICON;
    }
}
