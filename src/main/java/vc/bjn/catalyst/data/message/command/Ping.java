/*
 * Carries only the endpoint to probe; PingHandler opens a socket connection to it and answers with
 * an empty PingResult.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.PingResult;

/**
 * Checks that the endpoint's control port takes connections.
 */
public class Ping implements RemoteCommand<PingResult> {
    private Endpoint endpoint;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
