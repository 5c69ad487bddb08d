/*
 * Builds Exchange autodiscover stubs for a caller-given endpoint and engages WS-Addressing on each
 * before the shared factory applies its transport settings.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange.autodiscover;

import com.microsoft.schemas.exchange._2010.autodiscover.AutodiscoverStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

@Component
@Profile({"setup", "exchange-autodiscover", "default"})
public class ExchangeAutodiscoverClientFactory extends SoapClientFactory<AutodiscoverStub> {

    @Autowired
    private ConfigurationContext context;

    @Override
    protected AutodiscoverStub instantiateStub(URI soapUri) throws AxisFault {
        // soapUri must be non-null here, since there is no null check and a null URI fails with a
        // NullPointerException.
        AutodiscoverStub autodiscoverStub = new AutodiscoverStub(context, soapUri.toString());
        enableWSAddressing(autodiscoverStub);

        return autodiscoverStub;
    }
}
