/*
 * Holds the list of events that a calendar download returns; the field stays null until setEvents
 * is called.
 */
package vc.bjn.catalyst.data.message.result;

import java.util.List;

import vc.bjn.catalyst.data.entity.CalendarEvent;

/**
 * The room's events.
 */
public class CalendarDownloadResult implements RemoteResult {
    private List<CalendarEvent> events;

    public List<CalendarEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CalendarEvent> events) {
        this.events = events;
    }
}
