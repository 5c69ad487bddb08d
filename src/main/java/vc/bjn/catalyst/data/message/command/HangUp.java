/*
 * Names only the endpoint to hang up; its answer type, HangUpResult, carries no data.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.HangUpResult;

/**
 * Ends the endpoint's call.
 */
public class HangUp implements RemoteCommand<HangUpResult> {
    private Endpoint endpoint;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
