/*
 * Carries out a CalendarDownload by passing the command's endpoint and enterprise to the calendar
 * download service and wrapping the returned events in a result.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.message.command.CalendarDownload;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

/**
 * Reads a room's events from Exchange; a calendar server failure answers ExternalSystemException.
 */
@Component
@Profile("default")
public class CalendarDownloadHandler implements Handler<CalendarDownload, CalendarDownloadResult> {

    /**
     * Injects the CalendarDownloadService bean qualified as "exchange". This handler bean itself
     * exists only under the default profile.
     */
    @Autowired
    @Qualifier("exchange")
    private CalendarDownloadService calendarDownloadService;

    @Override
    public CalendarDownloadResult handle(CalendarDownload command) throws ListenerServiceException {
        CalendarDownloadResult result = new CalendarDownloadResult();
        try {
            result.setEvents(calendarDownloadService.downloadEvents(command.getEndpoint(), command.getEnterprise()));
        } catch (SchedulingException.CalendarServerException e) {
            // Only CalendarServerException is translated: its message and cause are kept and the
            // endpoint is attached, while the two trailing arguments are passed as null. Any other
            // exception from the service propagates unchanged.
            throw new ListenerServiceException.ExternalSystemException(e.getMessage(), e, command.getEndpoint(), null, null);
        }
        return result;
    }

    @Override
    public Class<CalendarDownload> getCommandClass() {
        return CalendarDownload.class;
    }
}
