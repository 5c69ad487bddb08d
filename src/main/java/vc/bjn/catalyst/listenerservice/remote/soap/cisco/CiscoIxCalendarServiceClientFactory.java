/*
 * Supplies CalendarServiceStub clients that always target a fixed loopback endpoint with
 * WS-Addressing engaged. The shared factory applies the transport settings.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

@Component
public class CiscoIxCalendarServiceClientFactory extends SoapClientFactory<CalendarServiceStub> {

    @Autowired
    private ConfigurationContext configurationContext;

    /**
     * The URI handed in is ignored here. createClient still uses it for the authentication host
     * and the https check, and both steps skip a null URI.
     */
    @Override
    protected CalendarServiceStub instantiateStub(URI unused) throws AxisFault {
        @SuppressWarnings("ConstantConditions")
        CalendarServiceStub calendarServiceStub = new CalendarServiceStub(configurationContext,
                "http://127.0.0.1/cgi-bin/tbcss/CalendarService");

        enableWSAddressing(calendarServiceStub);

        return calendarServiceStub;
    }
}
