package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Asks whether the endpoint is in a call and whether its microphone is muted.
 */
public class GetCallState implements RemoteCommand<CallState> {
    /**
     * The dispatcher for this endpoint's control protocol answers the query.
     */
    private Endpoint endpoint;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
