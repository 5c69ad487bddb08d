package vc.bjn.catalyst.listenerservice.handler;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * Carries out one kind of command. Handlers are Spring beans; {@link Handlers} picks the one whose
 * command class's simple name is the command's name.
 */
public interface Handler<C extends RemoteCommand<R>, R extends RemoteResult> {

    R handle(C command) throws ListenerServiceException;

    /**
     * Its simple name is matched against the last segment of the routing key, so renaming a
     * command class changes its name on the wire.
     */
    Class<C> getCommandClass();
}
