package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionConfig;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpFailureNotifier;
import vc.bjn.catalyst.remote.amqp.BrokerUsers;

/**
 * The consumer checks that keep the service's consumers alive, against the local broker.
 */
public class TenaciousConsumerManagerTest {

    /**
     * Serves as the broker user name and as the prefix of the topic below.
     */
    private static final String ENTERPRISE = "acme-consumers";
    /**
     * Used both to start consumers and, in aMissingConsumerIsRestarted, as the queue to delete.
     */
    private static final String TOPIC = ENTERPRISE + "$3.#";

    private AnnotationConfigApplicationContext context;
    private TenaciousConsumerManager manager;
    private Runnable scheduledCheck;

    @Before
    public void start() throws Exception {
        // Makes sure the broker has this user with password "pw" before the connection config logs
        // in.
        BrokerUsers.ensure(ENTERPRISE, "pw");
        Map<String, Object> config = new HashMap<>();
        config.put("amqp.host", "127.0.0.1");
        config.put("amqp.port", "5672");
        config.put("amqp.ssl", "false");
        config.put("amqp.username", ENTERPRISE);
        // Stored AES-encrypted with the user name's bytes as key material, not in clear.
        config.put("amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("pw", ENTERPRISE.getBytes("UTF-8")));
        config.put("amqp.exchange.declare", "true");
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config", config));
        context.register(AmqpConnectionConfig.class, AmqpFailureNotifier.class, TenaciousConsumerManager.class);
        context.refresh();
        manager = context.getBean(TenaciousConsumerManager.class);

        // the check that the scheduler runs
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        // The manager registers its tasks on a registrar that nothing runs. The first trigger
        // task's runnable is kept so tests can run the check at once instead of waiting for its
        // trigger.
        manager.configureTasks(registrar);
        scheduledCheck = registrar.getTriggerTaskList().get(0).getRunnable();
    }

    @After
    public void stop() {
        context.close();
    }

    /**
     * Polls every 100 ms, and assertTrue fails with what as its message once 10000 ms have passed.
     * The condition is checked before the deadline, so one that is already true returns at once.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    private DeliveryHandler startConsumer() throws Exception {
        // A handler with no command handlers; these tests only watch consumer tags and publish
        // nothing.
        DeliveryHandler handler = new ListenerDeliveryHandler(new ObjectMapper(), null);
        manager.startConsumerForQueue(handler, TOPIC);
        return handler;
    }

    @Test
    public void healthIsFalseWhenAConsumersChannelIsClosed() throws Exception {
        DeliveryHandler handler = startConsumer();
        assertTrue(manager.isHealthy());

        // Closing just the channel of the consumer under the handler's tag turns isHealthy false,
        // though that consumer stays in the map.
        manager.cTagToConsumerMap.get(handler.getConsumerTag()).getChannel().close();
        assertFalse(manager.isHealthy());
    }

    @Test
    public void aMissingConsumerIsRestarted() throws Exception {
        DeliveryHandler handler = startConsumer();
        String firstTag = handler.getConsumerTag();

        // deleting the queue makes the broker cancel the consumer
        Channel channel = context.getBean(AmqpConnectionHolder.class).createChannel();
        // Deleted through a separate channel, so the broker cancels the consumer. The manager
        // drops it from the map on its own thread, hence the wait below.
        channel.queueDelete(TOPIC);
        channel.close();
        waitFor("consumer cancelled", () -> manager.cTagToConsumerMap.isEmpty());
        assertFalse(manager.isHealthy());

        // The restart may finish on another thread, so the test waits until the handler's new tag
        // appears in the map.
        scheduledCheck.run();
        waitFor("consumer restarted", () -> manager.cTagToConsumerMap.containsKey(handler.getConsumerTag()));
        // A restart gives the handler a new tag, so the old tag no longer finds the consumer.
        assertNotEquals(firstTag, handler.getConsumerTag());
        assertTrue(manager.isHealthy());
    }

    @Test
    public void aDefunctConsumerIsCancelled() throws Exception {
        DeliveryHandler handler = startConsumer();
        String oldTag = handler.getConsumerTag();
        // a second consumer for the topic takes the handler over; the first is left without one
        manager.startConsumerForQueue(handler, TOPIC);
        // Both consumers are in the map: the new one under the handler's current tag, the old one
        // under oldTag.
        assertEquals(2, manager.cTagToConsumerMap.size());

        scheduledCheck.run();
        // The check removes the consumer under oldTag and keeps the one under the handler's
        // current tag.
        waitFor("defunct consumer cancelled", () -> !manager.cTagToConsumerMap.containsKey(oldTag));
        assertTrue(manager.cTagToConsumerMap.containsKey(handler.getConsumerTag()));
    }
}
