/*
 * Carries out a MuteMicrophone command by looking up the dispatcher for its endpoint and asking it
 * to set that endpoint's microphone to the requested muted state, then answers with an empty
 * result.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.MuteMicrophone;
import vc.bjn.catalyst.data.message.result.MuteMicrophoneResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
@Profile("default")
public class MuteMicrophoneHandler implements Handler<MuteMicrophone, MuteMicrophoneResult> {

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public MuteMicrophoneResult handle(MuteMicrophone command) throws ListenerServiceException {
        // Passes isMuted straight through, so true mutes and false unmutes; the current state is
        // not read first.
        dispatchers.getForEndpoint(command.getEndpoint()).setMicrophoneMuted(command.getEndpoint(), command.isMuted());
        return new MuteMicrophoneResult();
    }

    @Override
    public Class<MuteMicrophone> getCommandClass() {
        return MuteMicrophone.class;
    }
}
