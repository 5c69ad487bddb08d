/*
 * Hangs up a call on the endpoint named in the command by handing it to the dispatcher for that
 * endpoint's control protocol.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.HangUp;
import vc.bjn.catalyst.data.message.result.HangUpResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
@Profile("default")
public class HangUpHandler implements Handler<HangUp, HangUpResult> {


    private static final Logger LOGGER = LoggerFactory.getLogger(HangUpHandler.class);

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public HangUpResult handle(HangUp hangUp) throws ListenerServiceException.UnknownControlProtocol, ListenerServiceException.ExternalSystemException {
        LOGGER.trace("handle(hangup)");

        final Endpoint endpoint = hangUp.getEndpoint();
        LOGGER.trace("looking up dispatcher...");
        // Can throw UnknownControlProtocol when no dispatcher fits the endpoint.
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
        LOGGER.trace("Dispatching hangup using {}", dispatcher.getClass().getSimpleName());
        // Failures from the dispatcher propagate as exceptions, so nothing below runs.
        dispatcher.hangup(endpoint);

        // The result carries no data; returning it at all signals that the hangup call did not
        // throw.
        return new HangUpResult();
    }

    @Override
    public Class<HangUp> getCommandClass() {
        return HangUp.class;
    }
}
