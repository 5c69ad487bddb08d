/*
 * Builds Exchange web services stubs for a caller-given endpoint and is active under the default,
 * exchange-autodiscover and setup profiles. Unlike the autodiscover factory, it does not engage
 * WS-Addressing.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

@Component
@Profile({"default", "exchange-autodiscover", "setup"})
public class ExchangeClientFactory extends SoapClientFactory<ExchangeServicesStub> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientFactory.class);

    @Autowired
    private ConfigurationContext configurationContext;

    @Override
    protected ExchangeServicesStub instantiateStub(URI soapUri) throws AxisFault {
        // A null URI is logged and turned into a null stub rather than an exception.
        if (soapUri == null) {
            LOGGER.error("My SOAP URI is null. Not creating a stub from this and returning null!");
            return null;
        }

        LOGGER.trace("Creating instance of ExchangeServicesStub");
        return new ExchangeServicesStub(configurationContext, soapUri.toString());
    }
}
