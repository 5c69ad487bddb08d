/*
 * Carries everything needed to place a meeting call: the endpoint that dials, the bridge address,
 * the meeting whose id and passcode are dialled, and the dial style that shapes the dial string.
 * JoinHandler passes all four values unchanged to the endpoint's dispatcher.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.JoinResult;

/**
 * Has the endpoint dial into the meeting on the bridge; an endpoint already in a call may keep it.
 */
public class Join implements RemoteCommand<JoinResult> {
    private Endpoint endpoint;
    /**
     * A plain string, with no format check made here.
     */
    private String bridgeAddress;
    private Meeting meeting;
    private DialStyle dialStyle;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getBridgeAddress() {
        return bridgeAddress;
    }

    public void setBridgeAddress(String bridgeAddress) {
        this.bridgeAddress = bridgeAddress;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public DialStyle getDialStyle() {
        return dialStyle;
    }

    public void setDialStyle(DialStyle dialStyle) {
        this.dialStyle = dialStyle;
    }
}
