/*
 * Holds a pool of Exchange Web Services SOAP clients, all logged in with the same Exchange
 * account, for the "default" profile. The bean is registered only when the Configured condition
 * finds all three calendar.exchange keys in the environment. The constructor gives the superclass
 * a factory and a pool size. The factory's create builds each client through ExchangeClientFactory
 * from the injected address, username and password, and its destroyObject calls cleanup on the
 * stub.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.URI;

import org.apache.commons.pool2.PooledObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.pool.UsageTrackingPooledObjectFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientPool;

/**
 * The Exchange Web Services clients that room calendars are read with, all logged in as the
 * configured Exchange user. It exists only when calendar.exchange.soapUri,
 * calendar.exchange.username and calendar.exchange.password are all set; the password may be
 * encrypted as amqp.password is, with the Exchange username.
 */
@Component
@Profile("default")
@Conditional(ExchangeClientPool.Configured.class)
public class ExchangeClientPool extends SoapClientPool<ExchangeServices> {

    static final String SOAP_URI = "calendar.exchange.soapUri";
    static final String USERNAME = "calendar.exchange.username";
    static final String PASSWORD = "calendar.exchange.password";

    /**
     * Handed to SoapClientPool together with the factory.
     */
    private static final int POOL_SIZE = 4;

    /**
     * Configured has already checked that all three placeholders exist, so resolving them here
     * cannot fail for want of a key.
     */
    @Autowired
    public ExchangeClientPool(final ExchangeClientFactory clientFactory, @Value("${" + SOAP_URI + "}") final String soapUri,
            @Value("${" + USERNAME + "}") final String username, @Value("${" + PASSWORD + "}") final String password) {
        // The anonymous factory captures the constructor arguments, so every client made later
        // uses this one address and login.
        super(new UsageTrackingPooledObjectFactory<ExchangeServices>() {
            @Override
            public ExchangeServices create() throws Exception {
                // URI.create runs on each create, not at construction, so a malformed soapUri
                // shows up as an IllegalArgumentException when a client is first made.
                return clientFactory.createClient(URI.create(soapUri), username, password, null);
            }

            // This relies on createClient returning an ExchangeServicesStub; any other
            // ExchangeServices implementation would fail the cast here.
            @Override
            public void destroyObject(PooledObject<ExchangeServices> client) throws Exception {
                ((ExchangeServicesStub) client.getObject()).cleanup();
            }
        }, POOL_SIZE);
    }

    /**
     * All three settings are present.
     */
    static class Configured implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // containsProperty tests only that a key is present, so a key set to an empty value
            // still counts as configured.
            return context.getEnvironment().containsProperty(SOAP_URI) && context.getEnvironment().containsProperty(USERNAME)
                    && context.getEnvironment().containsProperty(PASSWORD);
        }
    }
}
