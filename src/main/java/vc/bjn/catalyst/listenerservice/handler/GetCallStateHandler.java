/*
 * Answers a GetCallState command by asking the dispatcher chosen for the command's endpoint for
 * that endpoint's call state, and returns the dispatcher's CallState as is.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.GetCallState;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
@Profile("default")
public class GetCallStateHandler implements Handler<GetCallState, CallState> {

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public CallState handle(GetCallState command) throws ListenerServiceException {
        // The same endpoint object both picks the dispatcher and is passed to it. A
        // ListenerServiceException from either call propagates to the caller.
        return dispatchers.getForEndpoint(command.getEndpoint()).getCallState(command.getEndpoint());
    }

    @Override
    public Class<GetCallState> getCommandClass() {
        return GetCallState.class;
    }
}
