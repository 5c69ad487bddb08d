package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;

/**
 * Asks for the events of the endpoint's room calendar (the endpoint's calendarId) on the enterprise's Exchange.
 * It is sent as enterprise$exchange.CalendarDownload.
 */
public class CalendarDownload implements RemoteCommand<CalendarDownloadResult> {
    private Endpoint endpoint;
    /**
     * Both fields are needed: the endpoint's calendarId names the room, and the enterprise names
     * whose Exchange holds it. CalendarDownloadHandler passes both on unchanged.
     */
    private Enterprise enterprise;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Enterprise getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Enterprise enterprise) {
        this.enterprise = enterprise;
    }
}
