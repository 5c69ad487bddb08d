package vc.bjn.catalyst.listenerservice.remote.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Logs in by POSTing the credentials as JSON to the device's session resource (/rest/session), as
 * Polycom RealPresence devices want, before the first request; every request then carries the
 * session in the session_id cookie. A refused login answers the request with the device's status.
 */
public class PostAuthenticationFilter implements ClientRequestFilter {

    static final String SESSION_PATH = "/rest/session";
    static final String SESSION_COOKIE = "session_id";

    private final String username;
    private final String password;
    /**
     * Volatile, so a session set by one thread is seen by the others.
     */
    private volatile String sessionId;

    public PostAuthenticationFilter(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext request) {
        if (sessionId == null) {
            // Same scheme, host and port as the request. The path becomes /rest/session and the
            // query is dropped.
            URI sessionUri = UriBuilder.fromUri(request.getUri()).replacePath(SESSION_PATH).replaceQuery(null).build();
            Map<String, String> login = new HashMap<>();
            login.put("action", "Login");
            login.put("user", username);
            login.put("password", password);
            Response response = request.getClient().target(sessionUri).request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(login));
            try {
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    // The session stays null, so the next request logs in again.
                    request.abortWith(Response.status(response.getStatus()).build());
                    return;
                }
                sessionId = response.readEntity(JsonNode.class).path("session").path("sessionId").asText();
            } finally {
                response.close();
            }
        }
        // Added beside any other Cookie header rather than replacing it.
        request.getHeaders().add("Cookie", SESSION_COOKIE + "=" + sessionId);
    }
}
