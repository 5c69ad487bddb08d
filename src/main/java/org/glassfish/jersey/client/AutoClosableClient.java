package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A JAX-RS client for try-with-resources: closing it closes the client.
 */
public interface AutoClosableClient extends Client, AutoCloseable {

    /**
     * Narrows AutoCloseable's close so that try-with-resources needs no catch for a checked
     * exception.
     */
    @Override
    void close();
}
