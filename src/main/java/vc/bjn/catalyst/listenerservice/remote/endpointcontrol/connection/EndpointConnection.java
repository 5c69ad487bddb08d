package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A connection to an endpoint over which text commands go and answers come back.
 */
public interface EndpointConnection extends AutoCloseable {

    /**
     * Connects; returns what the endpoint said on connecting, or null.
     */
    String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends a command and returns the endpoint's answer.
     */
    String call(String request) throws ListenerServiceException.ExternalSystemException;

    /**
     * Declared without throws, so try-with-resources on a connection needs no catch for Exception.
     */
    @Override
    void close();

    boolean isConnected();
}
