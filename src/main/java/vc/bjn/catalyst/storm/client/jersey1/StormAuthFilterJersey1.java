/*
 * Adds the Authorization header to each Jersey 1 request, then hands the request on down the
 * filter chain. ClientFilter is a class, so the credentials sit in a StormAuthFilterBase held
 * inside this filter rather than inherited. Both setCredentials overloads delegate to it, and
 * handle asks it for the header on every call, so the last credentials set apply to the next
 * request.
 */
package vc.bjn.catalyst.storm.client.jersey1;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import javax.ws.rs.core.HttpHeaders;

import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilterBase;

/**
 * The API credentials on a Jersey 1 client's requests.
 */
public class StormAuthFilterJersey1 extends ClientFilter implements StormAuthFilter {

    private final StormAuthFilterBase credentials = new StormAuthFilterBase();

    @Override
    public void setCredentials(String accessToken) {
        credentials.setCredentials(accessToken);
    }

    @Override
    public void setCredentials(String username, byte[] password) {
        credentials.setCredentials(username, password);
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        // A null header means no credentials are set, and nothing is added; putSingle replaces any
        // earlier Authorization value.
        String authorization = credentials.getAuthorizationHeader();
        if (authorization != null) {
            request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
        }
        // The request reaches the server only through the next handler; its response is returned
        // unchanged.
        return getNext().handle(request);
    }
}
