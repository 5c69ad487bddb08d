package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.pool.UsageTrackingPooledObjectFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientPool;

/**
 * Calendar service clients for Cisco IX endpoints. The clients are made for a placeholder address;
 * each borrower aims the one it gets at its endpoint.
 */
@Component
public class CiscoIxCalendarServiceClientPool {

    private static final int POOL_SIZE = 4;

    private final SoapClientPool<CalendarServiceStub> pool;

    @Autowired
    public CiscoIxCalendarServiceClientPool(final CiscoIxCalendarServiceClientFactory clientFactory) {
        pool = new SoapClientPool<>(new UsageTrackingPooledObjectFactory<CalendarServiceStub>() {
            @Override
            public CalendarServiceStub create() throws Exception {
                // Every borrow sets the address, so the client is made with none.
                return clientFactory.createClient(null, null, null, null);
            }
        }, POOL_SIZE);
    }

    /**
     * A client that sends to the calendar service at the URI; give it back with
     * {@link #returnObject(CalendarService)}.
     */
    public CalendarService borrowObject(URI soapUri) throws Exception {
        CalendarServiceStub client = pool.borrowObject();
        ServiceClient serviceClient = client._getServiceClient();
        // Aims the pooled client at this endpoint. The options stay on the client after it is
        // returned.
        serviceClient.getOptions().setTo(new EndpointReference(soapUri.toString()));
        if ("https".equals(soapUri.getScheme())) {
            SoapClientFactory.configureSelfSignedSSL(serviceClient, soapUri.getPort());
        } else {
            // Clears a handler that an earlier https borrower may have set on this reused client.
            serviceClient.getOptions().setProperty("CUSTOM_PROTOCOL_HANDLER", null);
        }
        return client;
    }

    public void returnObject(CalendarService client) {
        // Only clients from borrowObject may be given back; any other fails the cast.
        pool.returnObject((CalendarServiceStub) client);
    }
}
