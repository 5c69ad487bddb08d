package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * An error reading or writing a calendar.
 */
public class SchedulingException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The calendar server failed to answer for the endpoint's calendar.
     */
    public static class CalendarServerException extends SchedulingException {
        private static final long serialVersionUID = 1L;

        public CalendarServerException(Exception cause, Endpoint endpoint) {
            // The endpoint's name and the cause's message go into the text, so a null endpoint or
            // cause throws here.
            super("Calendar server failed for endpoint " + endpoint.getName() + ": " + cause.getMessage(), cause);
        }
    }
}
