/*
 * Sets the Authorization header on each outgoing JAX-RS 2 request. It reads the header from the
 * credentials it inherits from StormAuthFilterBase, so setCredentials and filter share one
 * synchronized state.
 */
package vc.bjn.catalyst.storm.client.jaxrs2;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import vc.bjn.catalyst.storm.client.auth.StormAuthFilterBase;

/**
 * The API credentials on a JAX-RS 2 client's requests.
 */
public class StormAuthFilterJaxRs2 extends StormAuthFilterBase implements ClientRequestFilter {

    @Override
    public void filter(ClientRequestContext requestContext) {
        // With no credentials set, the header is null and the request goes out without one;
        // putSingle replaces any Authorization value already on the request.
        String authorization = getAuthorizationHeader();
        if (authorization != null) {
            requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
        }
    }
}
