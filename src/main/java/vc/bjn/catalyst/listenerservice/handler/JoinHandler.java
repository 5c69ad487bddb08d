/*
 * Carries out a Join by handing its endpoint, bridge address, meeting and dial style to the
 * dispatcher for that endpoint, then returns an empty JoinResult.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.Join;
import vc.bjn.catalyst.data.message.result.JoinResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
@Profile("default")
public class JoinHandler implements Handler<Join, JoinResult> {

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public JoinResult handle(Join join) throws ListenerServiceException {
        dispatchers.getForEndpoint(join.getEndpoint()).dialAndJoin(join.getEndpoint(), join.getBridgeAddress(), join.getMeeting(),
                join.getDialStyle());
        // Reached only if dialAndJoin returns without throwing; a ListenerServiceException from it
        // skips this line and is passed on.
        return new JoinResult();
    }

    @Override
    public Class<Join> getCommandClass() {
        return Join.class;
    }
}
