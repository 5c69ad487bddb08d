/*
 * Builds the JAX-RS 2 StormClient on top of the generated implementation and registers its own
 * auth filter on the inherited HTTP client in every constructor. The builder can then set
 * credentials on that same filter through getRequestAuthFilter.
 */
package vc.bjn.catalyst.storm.client.jaxrs2;

import javax.ws.rs.client.Client;

import vc.bjn.catalyst.storm.client.GeneratedStormClientJaxRs2Impl;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;

public class StormClientJaxRs2Impl extends GeneratedStormClientJaxRs2Impl implements StormClient {
    /**
     * Initialized after super() and before each constructor body, so init never registers a null
     * filter.
     */
    private final StormAuthFilterJaxRs2 authFilter = new StormAuthFilterJaxRs2();

    public StormClientJaxRs2Impl() {
        super();
        init();
    }

    public StormClientJaxRs2Impl(Client httpClient) {
        super(httpClient);
        init();
    }

    public StormClientJaxRs2Impl(Object httpClient) {
        this((Client) httpClient);
        if (!(httpClient instanceof Client))
            throw new IllegalArgumentException("httpClient must be an instance of javax.ws.rs.client.Client");
    }

    private void init() {
        httpClient.register(authFilter);
    }

    @Override
    public StormAuthFilter getRequestAuthFilter() {
        return authFilter;
    }
}
