/*
 * Starts a Spring context holding AxisConfig, CiscoIxCalendarServiceClientFactory and
 * CiscoIxCalendarServiceClientPool, then borrows and returns a calendar client 25 times, each time
 * for a different URI. It checks that the same client instance is handed out every time and is
 * aimed at the URI of that borrow. A 26th borrow must give a different instance.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.AxisConfig;

public class CiscoIxCalendarServiceClientPoolTest {

    /**
     * The pool hands out the CalendarService interface, so the client is cast to the Axis2 stub to
     * read the address its ServiceClient sends to.
     */
    private static String target(CalendarService client) {
        return ((CalendarServiceStub) client)._getServiceClient().getOptions().getTo().getAddress();
    }

    @Test
    public void aClientIsReusedForAnyEndpointUntilItsTwentyFifthUse() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AxisConfig.class,
                CiscoIxCalendarServiceClientFactory.class, CiscoIxCalendarServiceClientPool.class)) {
            CiscoIxCalendarServiceClientPool pool = context.getBean(CiscoIxCalendarServiceClientPool.class);
            CalendarService first = null;
            for (int use = 1; use <= 25; use++) {
                // Ports run from 8001 to 8025, so every borrow asks for a different endpoint.
                // Getting the same instance each time shows the client is shared across endpoints
                // and retargeted on each borrow.
                URI uri = URI.create("http://127.0.0.1:" + (8000 + use) + "/cgi-bin/tbcss/CalendarService");
                CalendarService client = pool.borrowObject(uri);
                if (first == null) {
                    first = client;
                }
                assertSame("use " + use, first, client);
                assertEquals(uri.toString(), target(client));
                pool.returnObject(client);
            }
            // This is the 26th borrow, and it uses an https URI on another port.
            CalendarService replacement = pool.borrowObject(URI.create("https://127.0.0.1:9501/cgi-bin/tbcss/CalendarService"));
            assertNotSame(first, replacement);
            pool.returnObject(replacement);
        }
    }
}
