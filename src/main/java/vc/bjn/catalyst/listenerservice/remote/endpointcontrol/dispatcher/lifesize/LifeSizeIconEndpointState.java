package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

/**
 * The session that a Lifesize Icon opened for a run of commands.
 */
public class LifeSizeIconEndpointState {
    /**
     * Package-private, so only classes in this package read and write it.
     */
    String sessionId;
}
