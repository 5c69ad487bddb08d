/*
 * Connects the listener framework to AMQP. For each topic passed to listen, it builds a delivery
 * handler from the shared JSON mapper and handler registry, then asks the consumer manager to
 * start a consumer on that queue. The configured AMQP username serves both as the enterprise name
 * and as the input from which the exchange name is derived. Health is taken straight from the
 * consumer manager.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@SuppressWarnings(value = "SpringJavaAutowiredMembersInspection")
@Component
@EnableScheduling
@Profile("default")
public class AmqpListener extends AbstractListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);
    @Autowired
    private TenaciousConsumerManager consumerManager;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private Handlers handlers;
    @Value("${amqp.username}")
    private String amqpUsername;

    /**
     * Reassigned on every pass of the loop in listen, so afterwards it refers only to the handler
     * built for the last topic.
     */
    private DeliveryHandler handler;

    @Override
    protected String getEnterpriseName() {
        return amqpUsername;
    }

    @Override
    protected void listen(String... topics) {
        //listen on each of the queues
        for (String topic : topics) {
            // A new handler per topic means no two queue consumers share a handler instance.
            handler = new ListenerDeliveryHandler(objectMapper, handlers);
            try {
                consumerManager.startConsumerForQueue(handler, topic);

                LOGGER.info("Listening for AMQP messages from topic " + topic);

            } catch (IOException e) {
                // Rethrowing as unchecked ends the loop, so topics after the failing one get no
                // consumer.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected String getExchangeName() {
        // Derived from the same username that getEnterpriseName returns, so both values follow one
        // setting.
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {

    }

    @Override
    public boolean isHealthy() {
        return consumerManager.isHealthy();
    }

}
