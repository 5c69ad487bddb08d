package vc.bjn.catalyst.remote.calendar;

import java.util.List;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Enterprise;

/**
 * Reads the events of an endpoint's room from a calendar server.
 */
public interface CalendarDownloadService {

    /**
     * A calendar server that cannot be reached or read is reported as CalendarServerException.
     */
    List<CalendarEvent> downloadEvents(Endpoint endpoint, Enterprise enterprise) throws SchedulingException.CalendarServerException;
}
