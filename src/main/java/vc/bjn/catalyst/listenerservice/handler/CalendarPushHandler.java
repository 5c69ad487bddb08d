/*
 * Handles calendar push commands by choosing the dispatcher that matches the command's endpoint.
 * It sends that endpoint the meetings, dial style and force flag. The dispatcher's boolean outcome
 * becomes the result's busy flag.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.CalendarPush;
import vc.bjn.catalyst.data.message.result.CalendarPushResult;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

/** Handler for {@link CalendarPush} commands, dispatches calendar meeting information to Hardware Endpoints */
@Component
@Profile("default")
public class CalendarPushHandler implements Handler<CalendarPush, CalendarPushResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalendarPushHandler.class);

    @Autowired
    private Dispatchers dispatchers;

    @Override
    public CalendarPushResult handle(CalendarPush calendarPush) throws ListenerServiceException.UnknownControlProtocol, ListenerServiceException.ExternalSystemException {

        final Endpoint endpoint = calendarPush.getEndpoint();
        // Dispatcher choice depends on the endpoint; this lookup can throw UnknownControlProtocol.
        final Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        LOGGER.debug("Doing push of {} meetings to endpoint {}, force={}", calendarPush.getMeetings().size(), endpoint, calendarPush.isForceUpdate());
        // False means the dispatcher did not complete the push.
        boolean completed = dispatcher.calendarPush(endpoint, calendarPush.getDialStyle(), calendarPush.getMeetings(), calendarPush.isForceUpdate());

        final CalendarPushResult result = new CalendarPushResult();
        // Busy only when the push did not complete and was not forced. For example,
        // completed=false with force=false gives busy=true, completed=false with force=true gives
        // false, and completed=true always gives false.
        result.setEndpointBusy(!completed && !calendarPush.isForceUpdate());

        return result;
    }

    @Override
    public Class<CalendarPush> getCommandClass() {
        // Declares which command type this handler accepts.
        return CalendarPush.class;
    }
}
