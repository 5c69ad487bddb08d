package vc.bjn.catalyst.data.message.result;

/**
 * endpointBusy: the endpoint was in a call, so its calendar was left as it was.
 */
public class CalendarPushResult implements RemoteResult {
    /**
     * Defaults to false, which is also the value after a push that wrote the calendar.
     */
    private boolean endpointBusy;

    public boolean isEndpointBusy() {
        return endpointBusy;
    }

    public void setEndpointBusy(boolean endpointBusy) {
        this.endpointBusy = endpointBusy;
    }
}
