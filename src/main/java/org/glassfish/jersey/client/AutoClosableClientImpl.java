/*
 * Adapts any JAX-RS Client to AutoClosableClient so that it can sit in a try-with-resources block.
 * Each method forwards to the wrapped client, and close() closes it. The configuration methods
 * (property and the register overloads) forward first and then return this wrapper rather than
 * whatever the wrapped client returned. A fluent chain therefore keeps the auto-closable type, and
 * later calls in the chain still pass through the wrapper.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * Wraps a client, handing every call to it, and closes it on {@link #close()}.
 */
public class AutoClosableClientImpl implements AutoClosableClient {

    /**
     * The wrapped client; every call, close included, goes to it, so the wrapper keeps no state of
     * its own.
     */
    private final Client client;

    public AutoClosableClientImpl(Client client) {
        // Stored as given; a null client makes each later call throw NullPointerException.
        this.client = client;
    }

    @Override
    public void close() {
        // try-with-resources calls this when its block ends, which is what makes the wrapped
        // client close there.
        client.close();
    }

    @Override
    public WebTarget target(String uri) {
        return client.target(uri);
    }

    @Override
    public WebTarget target(URI uri) {
        return client.target(uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        return client.target(uriBuilder);
    }

    @Override
    public WebTarget target(Link link) {
        return client.target(link);
    }

    @Override
    public Builder invocation(Link link) {
        return client.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return client.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return client.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return client.getConfiguration();
    }

    @Override
    public Client property(String name, Object value) {
        client.property(name, value);
        // Returns the wrapper rather than the wrapped client's result, so new
        // AutoClosableClientImpl(c).register(x).property(k, v) keeps configuring c through the
        // same closable object.
        return this;
    }

    @Override
    public Client register(Class<?> componentClass) {
        client.register(componentClass);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, int priority) {
        client.register(componentClass, priority);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Class<?>... contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(Object component) {
        client.register(component);
        return this;
    }

    @Override
    public Client register(Object component, int priority) {
        client.register(component, priority);
        return this;
    }

    @Override
    public Client register(Object component, Class<?>... contracts) {
        client.register(component, contracts);
        return this;
    }

    @Override
    public Client register(Object component, Map<Class<?>, Integer> contracts) {
        client.register(component, contracts);
        return this;
    }
}
