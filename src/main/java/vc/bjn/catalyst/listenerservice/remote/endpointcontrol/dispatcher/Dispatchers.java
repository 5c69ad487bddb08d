/*
 * Picks the Dispatcher bean for an endpoint from every Dispatcher that Spring injects. It matches
 * on the endpoint's control protocol and fails with UnknownControlProtocol when none matches.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Finds the dispatcher that speaks an endpoint's control protocol.
 */
@Component
@Profile("default")
public class Dispatchers {

    @Autowired
    private List<Dispatcher> dispatchers;

    public Dispatcher getForEndpoint(Endpoint endpoint) throws ListenerServiceException.UnknownControlProtocol {
        // Scans in the injected list's order and returns the first match, so if two dispatchers
        // claim one protocol, the earlier one wins.
        for (Dispatcher dispatcher : dispatchers) {
            if (dispatcher.getControlProtocol() == endpoint.getControlProtocol()) {
                return dispatcher;
            }
        }
        throw new ListenerServiceException.UnknownControlProtocol(
                "No dispatcher for control protocol " + endpoint.getControlProtocol() + " of endpoint " + endpoint.getName());
    }
}
