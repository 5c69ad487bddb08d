/*
 * Answers a Ping by first looking up a dispatcher for the endpoint, then opening and closing a
 * plain socket connection to it.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.Ping;
import vc.bjn.catalyst.data.message.result.PingResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/**
 * Connects to the control port of an endpoint whose protocol a dispatcher speaks; Unavailable when
 * the connection is refused or times out.
 */
@Component
@Profile("default")
public class PingHandler implements Handler<Ping, PingResult> {

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public PingResult handle(Ping ping) throws ListenerServiceException {
        // The returned dispatcher is discarded; the lookup is made only so that an endpoint no
        // dispatcher handles fails before any socket is opened.
        dispatchers.getForEndpoint(ping.getEndpoint());
        // try-with-resources closes the connection as soon as open returns or throws, so no socket
        // outlives the check.
        try (SocketConnection connection = new SocketConnection()) {
            connection.open(ping.getEndpoint());
        }
        return new PingResult();
    }

    @Override
    public Class<Ping> getCommandClass() {
        return Ping.class;
    }
}
