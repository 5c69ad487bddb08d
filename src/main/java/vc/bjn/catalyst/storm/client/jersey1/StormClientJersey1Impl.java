/*
 * Builds the Jersey 1 StormClient on top of the generated implementation and adds its own auth
 * filter to the inherited HTTP client in every constructor. The builder can then set credentials
 * on that same filter through getRequestAuthFilter.
 */
package vc.bjn.catalyst.storm.client.jersey1;

import com.sun.jersey.api.client.Client;

import vc.bjn.catalyst.storm.client.GeneratedStormClientJersey1Impl;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;

public class StormClientJersey1Impl extends GeneratedStormClientJersey1Impl implements StormClient {
    /**
     * Initialized after super() and before each constructor body, so init never adds a null
     * filter.
     */
    private final StormAuthFilterJersey1 authFilter = new StormAuthFilterJersey1();

    public StormClientJersey1Impl() {
        super();
        init();
    }

    public StormClientJersey1Impl(Client httpClient) {
        super(httpClient);
        init();
    }

    public StormClientJersey1Impl(Object jersey1Client) {
        this((Client) jersey1Client);
        if (!(jersey1Client instanceof Client))
            throw new IllegalArgumentException("httpClient must be an instance of com.sun.jersey.api.client.Client");
    }

    private void init() {
        httpClient.addFilter(authFilter);
    }

    @Override
    public StormAuthFilter getRequestAuthFilter() {
        return authFilter;
    }
}
