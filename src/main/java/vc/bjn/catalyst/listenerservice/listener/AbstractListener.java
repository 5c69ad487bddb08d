/*
 * Base for listeners that builds the AMQP topic list and the connection options they use. A Spring
 * bean method supplies a strategy whose options array holds a server-fetched configuration first,
 * when that fetch succeeds, and a property-based configuration last. listen() asks the subclass
 * for an enterprise name, collects a control topic and, only when an ExchangeClientPool is
 * present, an Exchange polling topic, then hands them to the subclass's listen(String...). The
 * pool reference comes from optional autowiring and is looked up again on each context refresh, so
 * the polling topic depends on what those lookups found before listen() runs.
 */
package vc.bjn.catalyst.listenerservice.listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionOptions;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionOptionsStrategy;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;

/**
 * Base class for listeners, wherever they may get their data
 */
@Component
@EnableScheduling
@Profile("default")
public abstract class AbstractListener implements SchedulingConfigurer, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListener.class);

    /**
     * Required property with no default; it names the service in the configuration fetch and in
     * the control topic, and listenForControlCommands rejects it when empty.
     */
    @Value("${listenerServiceId}")
    private String listenerServiceId;

    /**
     * Optional, so it stays null when no pool bean exists, and a null pool turns off the Exchange
     * polling topic.
     */
    @Autowired(required = false)
    private ExchangeClientPool exchangeClientPool;

    @Value("${api.root:https://relay.example/api/}")
    protected String apiRoot;

    @Value("${amqp.username}")
    private String amqpUsername;

    /**
     * Defaults to empty when the property is absent.
     */
    @Value("${amqp.password:}")
    private String amqpPassword;

    /**
     * Host for the fallback entry only; the fetched entry takes its host from the server
     * configuration.
     */
    @Value("${amqp.host}")
    String amqpHost;

    /**
     * Port of the fallback entry; the fetched entry uses the port from the server configuration
     * instead.
     */
    @Value("${amqp.port:5671}")
    private int amqpPort;

    /**
     * Applied to both entries, including the one built from server configuration.
     */
    @Value("${amqp.ssl:true}")
    private boolean amqpSSL;

    @Autowired
    private ApplicationContext context;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Runs on every context refresh; a missing pool bean is only logged at debug level and
        // leaves the field as autowiring set it, so a refresh never fails here.
        try {
            this.exchangeClientPool = context.getBean(ExchangeClientPool.class);
        } catch (NoSuchBeanDefinitionException nsbe) {
            LOGGER.debug("No Exchange client pool initialized");
        }
    }

    @Bean
    public AmqpConnectionOptionsStrategy fetchConfiguration(Client client) {

        // Each call rebuilds the list, so the server is queried again every time the options are
        // requested.
        return new AmqpConnectionOptionsStrategy() {
            @Override
            public AmqpConnectionOptions[] getAmqpConnectionOptions() {
                List<AmqpConnectionOptions> options = new ArrayList<AmqpConnectionOptions>(2);

                try {
                    StormClientBuilder builder = new StormClientBuilder();

                    TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
                    // The stored password is decrypted with the UTF-8 bytes of the username as key
                    // input; a failure here lands in the catch below and only the fallback entry
                    // is returned.
                    String password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes("UTF-8"));
                    StormClient stormClient = builder.apiRoot(apiRoot).credentials(amqpUsername, password)
                            .httpClient(client)
                            .build();

                    // Only the three listed exception types are caught; any other exception from
                    // this fetch leaves the method without returning options.
                    MessagingNetConfig messagingNetConfig = stormClient.listenerservices().config(listenerServiceId);

                    AmqpConnectionOptions option = new AmqpConnectionOptions();
                    // Hostname and port come from the fetched configuration, while username,
                    // password, SSL flag and recovery come from local properties.
                    option.setEnableRecovery(true)
                            .setHostnames(new String[] { messagingNetConfig.getAmqp().getHostname() })
                            .setPassword(amqpPassword)
                            .setPort(messagingNetConfig.getAmqp().getPort())
                            .setUsername(amqpUsername)
                            .setUseSSL(amqpSSL);

                    LOGGER.info("Adding config to connection list: {}", option);
                    options.add(option);

                } catch (GeneratedStormClientException | IOException | EncryptionException e) {
                    LOGGER.warn("I wasn't able to retrieve MessagingNetConfig, using defaults instead.");
                }

                // Second configuration. Used to fall back on if the service cannot retrieve
                // MessagingNetConfig from the server.
                AmqpConnectionOptions defaults = new AmqpConnectionOptions();
                defaults.setEnableRecovery(true)
                        .setHostnames(new String[] { amqpHost })
                        .setPassword(amqpPassword)
                        .setPort(amqpPort)
                        .setUsername(amqpUsername)
                        .setUseSSL(amqpSSL);

                LOGGER.info("Adding config to connection list: {}", defaults);
                options.add(defaults);

                // The array has two entries, fetched first, when the fetch works, and one fallback
                // entry when it fails; for example an IOException from the API gives an array of
                // length 1.
                return options.toArray(new AmqpConnectionOptions[0]);
            }
        };
    }

    /**
     * Subclass hook that receives the topic patterns built by listen().
     */
    protected abstract void listen(String... topics);

    public abstract boolean isHealthy();

    protected abstract String getEnterpriseName();

    /**
     * Tells the listener what to listen for, then does it.
     */
    public void listen() {
        // A null enterprise name means nothing is subscribed; this path logs and returns without
        // throwing.
        if (getEnterpriseName() == null) {
            LOGGER.error("Username and password are not correctly configured in config.properties.");
            return;
        }

        List<String> topics = new ArrayList<>();
        // The control topic is added first; this call throws when listenerServiceId is missing, so
        // listen() then ends with that exception and subscribes to nothing.
        listenForControlCommands(topics);
        listenForExchangeCalendarPolling(topics);

        listen(topics.toArray(new String[0]));
    }

    /**
     * Listens to control commands for the Listener Service with the id set to
     * listenerServiceId.
     */
    protected void listenForControlCommands(List<String> topics) {
        if (listenerServiceId == null || listenerServiceId.isEmpty()) {
            LOGGER.error(
                    "Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where 12345 is the ID of the Listener Service as provisioned in Storm.");
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }

        // Example: enterprise "ent" and id "12345" give the pattern "ent$12345.#".
        String topic = getEnterpriseName() + "$" + listenerServiceId + ".#";
        topics.add(topic);
    }

    /**
     * Listens for AMQP messages that request this service to go to Exchange and
     * poll the results. Only done when an Exchange client pool is configured.
     */
    protected void listenForExchangeCalendarPolling(List<String> topics) {
        if (exchangeClientPool == null) {
            LOGGER
                    .info(
                            "Exchange polling has not been configured, so not listening for Exchange poll requests. See the calendar.exchange settings if that doesn't seem right.");
            return;
        }

        // Example: enterprise "ent" gives the pattern "ent$exchange.#".
        String topic = getEnterpriseName() + "$" + "exchange.#";
        topics.add(topic);
    }

    /**
     * Computed on each call from the current enterprise name.
     */
    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName());
    }
}
