package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * A command that the conference service sends a listener service over AMQP; the routing key names
 * its class, and R is what it answers.
 */
public interface RemoteCommand<R extends RemoteResult> {
}
