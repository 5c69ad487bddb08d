/*
 * Bundles what a calendar push needs: the target endpoint, the dial style used to write dial
 * strings, the meetings to write, and whether to override the busy check. It is a RemoteCommand
 * whose answer type is CalendarPushResult.
 */
package vc.bjn.catalyst.data.message.command;

import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CalendarPushResult;

/**
 * Writes the meetings into the endpoint's calendar; unless forced, not while the endpoint is in a call.
 */
public class CalendarPush implements RemoteCommand<CalendarPushResult> {
    private Endpoint endpoint;
    private DialStyle dialStyle;
    private List<Meeting> meetings;
    /**
     * Defaults to false, so a push that leaves it unset respects the in-call check; true asks for
     * the write even during a call.
     */
    private boolean forceUpdate;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public DialStyle getDialStyle() {
        return dialStyle;
    }

    public void setDialStyle(DialStyle dialStyle) {
        this.dialStyle = dialStyle;
    }

    public List<Meeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<Meeting> meetings) {
        this.meetings = meetings;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
