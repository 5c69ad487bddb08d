/*
 * Keeps AMQP consumers alive by repeatedly checking every registered topic and repairing what it
 * finds. A Spring trigger task starts a daemon thread that runs the consumer check. The check
 * walks topicToHandlerMap and looks up each handler's consumer tag in cTagToConsumerMap. It
 * reports missing tags, missing consumers, closed channels, silent consumers and leftover
 * consumers to a ConsumerCheckActions strategy: one strategy repairs, one only records health, and
 * one is used after connection events. The check's outcome sets lastCheckClean, which makes the
 * next check come 40 s or 20 s later.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Provider;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * This class's objective is to ensure that AMQP consumers stay alive.
 */
@Component
@EnableScheduling
@Profile("default")
public class TenaciousConsumerManager implements SchedulingConfigurer, AmqpEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumerManager.class);

    /**
     * In milliseconds. A consumer silent for longer than this is unhealthy; twice this (240000 ms)
     * of silence across all handlers triggers a connection reset.
     */
    protected static final int STORM_TIMEOUT = 120000;
    /**
     * A check runs 20 s after the previous one was unclean, 40 s after a clean one; AMQP_TIMEOUT
     * is how long an already cancelled consumer may linger before it is removed by force.
     */
    protected static final int FAST_STORM_CHECK = 20000;
    protected static final int SLOW_STORM_CHECK = 2 * FAST_STORM_CHECK;
    protected static final int AMQP_TIMEOUT = FAST_STORM_CHECK;

    @Autowired
    private Provider<Channel> channelProvider;

    @Autowired
    private AmqpConnectionHolder connectionHolder;

    @Value("${amqp.username}")
    private String amqpUsername;

    /**
     * Keyed by the tag that basicConsume returns; entries leave only through
     * notifyConsumerCancelled or cancelAllConsumers.
     */
    protected Map<String, TenaciousConsumer> cTagToConsumerMap = new ConcurrentHashMap<>();
    /**
     * One handler per topic; a restart overwrites the entry, and nothing in this class removes
     * topics.
     */
    protected Map<String, DeliveryHandler> topicToHandlerMap = new ConcurrentHashMap<>();
    /**
     * Volatile because check threads write it while the scheduler's trigger reads it.
     */
    protected volatile boolean lastCheckClean = true;

    private final AtomicLong threadCounter = new AtomicLong();

    /**
     * Baseline for the global silence check; reset when the first consumer starts, on recovery and
     * on connection replacement, so each of these gets a fresh 240 s grace window.
     */
    protected volatile long connectTime =  System.currentTimeMillis();

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(
            new Runnable() {
                @Override
                public void run() {
                    // The scheduled runnable returns right after starting this thread, so a slow
                    // check does not block the scheduler and checks may overlap. The counter gives
                    // each thread a unique name.
                    Thread checkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                checkConsumers();
                            } catch (Throwable t) {
                                LOGGER.error("Error checking on consumers", t);
                                // After a failure, schedule the next check sooner.
                                lastCheckClean = false;
                            }
                        }
                    }, "storm-check background thread " + threadCounter.getAndIncrement());
                    checkThread.setDaemon(true);
                    checkThread.start();
                }
            },
            new Trigger() {
                @Override
                public Date nextExecutionTime(TriggerContext triggerContext) {
                    // Computed from the current time each time the trigger is asked. Because the
                    // runnable has just started its thread, the flag may still reflect an earlier
                    // check.
                    if (lastCheckClean) {
                        return new DateTime(DateTimeZone.UTC).plusMillis(SLOW_STORM_CHECK).toDate();
                    } else {
                        return new DateTime(DateTimeZone.UTC).plusMillis(FAST_STORM_CHECK).toDate();
                    }
                }
            }
        );
    }

    /**
     * Starts a new consumer for the given topic.
     * @param delegate      A {@link DeliveryHandler} for handling the delivery of the message to the client.
     * @param topic         The topic the listener is listening for.
     * @throws IOException
     */
    public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException {
        LOGGER.info("Starting consumer for topic {}", topic);
        // An empty map means no consumer is running, so the silence baseline restarts here.
        if (cTagToConsumerMap.isEmpty()) {
            connectTime = System.currentTimeMillis();
        }
        // Each consumer gets its own channel. If setup fails, that channel is closed and the
        // exception is rethrown, so a check that triggered the restart sees the IOException.
        Channel channel = channelProvider.get();
        String consumerTag;

        try {
            // At most 20 unacknowledged deliveries are pushed to this channel at a time.
            channel.basicQos(20);
            String queueName = getQueue(topic, channel);
            TenaciousConsumer consumerWrapper = new TenaciousConsumer(channel, this, delegate, getExchangeName());
            delegate.setReplyProvider(consumerWrapper);
            consumerTag = AmqpConnectionParams.generateConsumerTag(consumerWrapper, queueName);
            // Manual acknowledgement, noLocal set, not exclusive. The tag the broker returns
            // replaces the generated one and is the tag stored below.
            consumerTag = channel.basicConsume(queueName, false, consumerTag, true, false, null, consumerWrapper);
            delegate.setConsumerTag(consumerTag);
            // The handler learns its tag before the maps are updated, so the next check finds the
            // handler's tag as a key in cTagToConsumerMap.
            cTagToConsumerMap.put(consumerTag, consumerWrapper);
            topicToHandlerMap.put(topic, delegate);
        } catch (IOException | NullPointerException e) {
            LOGGER.error("Got exception while trying to start consumer for topic {}", topic, e);
            try {
                channel.close();
            } catch (Throwable e2) {
                LOGGER.warn("Got exception closing channel after failed subscription", e2);
            }
            throw e;
        }

        LOGGER.info("Consuming started for topic {}, cTag is {}", topic, consumerTag);
    }

    private String getQueue(String topic, Channel channel) throws IOException {
        // The queue is named after the topic and is declared non-durable, non-exclusive and
        // auto-delete.
        com.rabbitmq.client.AMQP.Queue.DeclareOk queue = channel.queueDeclare(topic, false, false, true, null);
        String queueName = queue.getQueue();
        try {
            // Unbinding before binding leaves exactly one binding for the topic key; an unbind
            // failure, for example when no binding exists yet, is ignored.
            channel.queueUnbind(queueName, getExchangeName(), topic);
        } catch (IOException e) {
            // Nothing to do, but that's OK.
        }
        channel.queueBind(queueName, getExchangeName(), topic);
        LOGGER.info("Created queue {}", queueName);
        return queueName;
    }

    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    /**
     * Strategy used by the scheduled check: restarts missing or unhealthy consumers, retires
     * defunct ones, resets the connection on errors and sets the next check interval.
     */
    class ConsumerManagementActions implements ConsumerCheckActions {

        @Override
        public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException {
            TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
        }

        @Override
        public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException {
            TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
        }

        @Override
        public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper) throws IOException {
            TenaciousConsumerManager.this.handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
        }

        @Override
        public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) {
            // Two stages. The first time a consumer is found defunct, it gets a normal cancel. If
            // it is still present after cancelling and more than 20 s have passed since its cancel
            // time, it is removed by force. Example: cancelled at t, seen again at t+25000 ms, so
            // 25000 > 20000 and it is forced.
            if (!wrapper.isCancelled()) {
                TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, false);
            } else {
                if ((System.currentTimeMillis() - wrapper.getCancelTime()) > AMQP_TIMEOUT) {
                    TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, true);
                }
            }
        }

        @Override
        public void onCheckingException() {
            TenaciousConsumerManager.this.restartConnection();
        }

        @Override
        public void onLongTimeout() {
            LOGGER.error("It has been excessively long since the last message was consumed by any consumer. Restarting connection.");
            TenaciousConsumerManager.this.restartConnection();
        }

        /**
         * Any change or error makes the next scheduled run come after 20 s instead of 40 s.
         */
        @Override
        public void onComplete(boolean errors) {
            /* If there were errors or consumers had to be changed, fire off our checks sooner the next time.
             */
            TenaciousConsumerManager.this.lastCheckClean = !errors;
        }
    }

    /**
     * Passive strategy: any problem, including the global silence timeout, only clears the flag.
     * Nothing is restarted, and defunct consumers do not count against health.
     */
    private static final class HealthCheckActions implements ConsumerCheckActions {
        private volatile boolean isHealthy = true;

        @Override
        public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException {
            isHealthy = false;
        }

        @Override
        public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException {
            isHealthy = false;
        }

        @Override
        public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper) throws IOException {
            isHealthy = false;
        }

        @Override
        public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) {
            // Do nothing. It'll be removed on the next regular check.
        }

        @Override
        public void onCheckingException() {
            isHealthy = false;
        }

        @Override
        public void onLongTimeout() {
            isHealthy = false;
        }

        public boolean isHealthy() {
            return isHealthy;
        }

        @Override
        public void onComplete(boolean errors) {
            // Nothing to do.
        }
    }

    /**
     * This method is used for determining whether the MQ subsystem is healthy enough to get good traffic moving!
     *
     * @return true if everything is healthy, or false if it is not.
     */
    public boolean isHealthy() {
        // A fresh strategy per call, so results never leak between calls. The full check,
        // including the silence check, runs on the caller's thread and leaves lastCheckClean
        // untouched.
        HealthCheckActions actions = new HealthCheckActions();
        checkConsumers(actions);
        return actions.isHealthy();
    }

    private void checkConsumers() {
        checkConsumers(new ConsumerManagementActions());
    }

    /**
     * Same repairs as the scheduled strategy, except that defunct consumers are force-cancelled at
     * once, connection errors and long silence are ignored, and the check interval is not changed.
     */
    private void restartConsumers() {
        checkConsumers(new ConsumerCheckActions() {
            @Override
            public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException {
                TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
            }

            @Override
            public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException {
                TenaciousConsumerManager.this.handleMissingConsumer(topic, handler);
            }

            @Override
            public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper) throws IOException {
                TenaciousConsumerManager.this.handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
            }

            @Override
            public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) {
                TenaciousConsumerManager.this.cancelConsumer(cTag, wrapper, true);
            }

            @Override
            public void onCheckingException() {
            }

            @Override
            public void onLongTimeout() {
            }

            @Override
            public void onComplete(boolean errors) {
            }
        });
    }

    /**
     * Order: the empty registry ends the check as clean; then the global silence check, which may
     * end it early; then per-topic checks; then a sweep for consumers no handler references.
     * onComplete is called on every path.
     */
    private void checkConsumers(ConsumerCheckActions actions) {
        LOGGER.info("Checking consumer health.");

        long latestDeliveryTime = 0l;
        boolean consumersChanged = false;
        boolean errors = false;

        Set<Map.Entry<String, DeliveryHandler>> handlers = topicToHandlerMap.entrySet();

        // With nothing registered, the check reports clean and never applies the silence timeout.
        if (handlers.isEmpty()) {
            LOGGER.info("No handlers registered yet. We're done for now.");
            actions.onComplete(false);
            return;
        } else if (System.currentTimeMillis() - connectTime > STORM_TIMEOUT*2) {
            for (DeliveryHandler deliveryHandler: topicToHandlerMap.values()) {
                if (deliveryHandler.getLastDeliveryTime() > latestDeliveryTime) {
                    latestDeliveryTime = deliveryHandler.getLastDeliveryTime();
                }
            }

            LOGGER.info("Latest delivery time is {}", latestDeliveryTime);

            if (System.currentTimeMillis() - latestDeliveryTime > STORM_TIMEOUT*2) {
                actions.onLongTimeout();
                actions.onComplete(true);
                return;
            }
        }

        try {

            // Tags still owned by some handler; anything else in cTagToConsumerMap counts as
            // defunct below.
            Set<String> validCtags = new HashSet<>();

            for (Map.Entry<String, DeliveryHandler> handler: handlers) {
                String topic = handler.getKey();
                DeliveryHandler deliveryHandler = handler.getValue();
                String cTag = deliveryHandler.getConsumerTag();

                // The finally block reads the handler's tag again after the action ran, so a
                // consumer just restarted is counted as valid, even when a restart threw or the
                // loop continued.
                try {

                    if (cTag == null) {
                        LOGGER.warn("Missing consumer tag for topic {}", topic);

                        actions.onMissingCtag(topic, deliveryHandler);

                        consumersChanged = true;

                        continue;
                    }

                    TenaciousConsumer wrapper = this.cTagToConsumerMap.get(cTag);

                    if (wrapper == null) {
                        LOGGER.warn("Consumer with tag {} for topic {} not found", cTag, topic);

                        actions.onMissingConsumer(topic, deliveryHandler);

                        consumersChanged = true;

                        continue;
                    }

                    if (!wrapper.getChannel().isOpen()) {
                        LOGGER.warn("Consumer with tag {} for topic {} has a closed channel.", cTag, topic);

                        actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);

                        consumersChanged = true;

                        continue;
                    }

                    // Silence for one consumer is measured from the wrapper's last delivery; more
                    // than 120000 ms leads to a cancel and a fresh consumer for the topic.
                    if (System.currentTimeMillis() - wrapper.getLastDeliveryTime() > STORM_TIMEOUT) {
                        LOGGER.warn("Consumer for topic {} with cTag{} has not received any messages in over {}ms.", topic, cTag, STORM_TIMEOUT);

                        actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);

                        consumersChanged = true;
                    }
                } finally {
                    // Add to our set of valid cTags no matter what.
                    validCtags.add(deliveryHandler.getConsumerTag());
                }
            }

            // Now lets check our consumers to see if we have any defunct ones so we can kill their channel.
            Set<String> knownCtags = new HashSet<>(this.cTagToConsumerMap.keySet());
            // Set difference: tags of consumers whose handler has moved to a new tag, such as the
            // old consumer after an unhealthy restart that has not yet confirmed its cancellation.
            knownCtags.removeAll(validCtags);

            for (String badCtag: knownCtags) {

                TenaciousConsumer badConsumer = this.cTagToConsumerMap.get(badCtag);

                // The entry may have been removed concurrently by a cancellation callback after
                // the key set was copied.
                if (badConsumer != null) {
                    LOGGER.warn("Found defunct consumer with cTag {}.", badCtag);

                    actions.onDefunctConsumer(badCtag, badConsumer);
                }
            }

        } catch (IOException e) {
            // An IOException from any action stops the loop, so the remaining topics wait for the
            // next run.
            LOGGER.error("Got an exception during consumer check.", e);
            errors = true;
            actions.onCheckingException();
        } finally {
            // Reports errors when any consumer changed or an exception occurred, which for the
            // scheduled strategy selects the 20 s interval.
            actions.onComplete(consumersChanged || errors);
        }

        LOGGER.info("Consumer health check completed.");
    }

    /**
     * Failures are only logged; the next check will notice the same problems again.
     */
    private void restartConnection() {
        try {
            LOGGER.info("Initiating connection reset.");
            connectionHolder.resetConnection();
        } catch (IOException | TimeoutException | EncryptionException e) {
            LOGGER.error("Unexpected problem resetting connection", e);
        }
    }

    /**
     * Each consumer gets a non-forced cancel, and the map is then cleared so no stale tag survives
     * even if a cancellation never confirms. Iterating while callbacks remove entries is permitted
     * by ConcurrentHashMap.
     */
    private void cancelAllConsumers() {
        LOGGER.info("Cancelling all consumers.");

        Set<Map.Entry<String, TenaciousConsumer>> entrySet = cTagToConsumerMap.entrySet();
        for (Map.Entry<String, TenaciousConsumer> entry: entrySet) {
            cancelConsumer(entry.getKey(), entry.getValue(), false);
        }

        cTagToConsumerMap.clear();
    }

    private void handleMissingConsumer(String topic, DeliveryHandler deliveryHandler) throws IOException {
        startConsumerForQueue(deliveryHandler, topic);
    }

    /**
     * The old consumer is cancelled before the new one starts. Its map entry stays until it
     * confirms or a later check finds it defunct.
     */
    private void handleUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper) throws IOException {

        cancelConsumer(cTag, wrapper, false);
        startConsumerForQueue(deliveryHandler, topic);
    }

    /**
     * Marks the wrapper as cancelling, then issues basicCancel on a channel from the provider and
     * always closes that channel. A failed cancel sets force, so the mapping is removed and the
     * wrapper's channel closed here. Otherwise removal depends on the wrapper calling
     * notifyConsumerCancelled or on a later defunct check.
     */
    private void cancelConsumer(String cTag, TenaciousConsumer wrapper, boolean force) {

        LOGGER.info("Cancelling consumer with cTag={}, force={}", cTag, force);

        wrapper.onCancelling();

        Channel channel = channelProvider.get();

        try {
            channel.basicCancel(cTag); // should cause cancel to be called on the wrapper.
        } catch (IOException | NullPointerException e) {
            LOGGER.warn("cTag {} has probably already been cancelled. Doing a forced removal.", cTag);
            force = true;
        } finally {
            try {
                channel.close();
            } catch (IOException | TimeoutException e) {
                LOGGER.error("Unexpected exception closing channel.", e);
            }
        }

        if (force) {
            notifyConsumerCancelled(wrapper, cTag);
        }
    }

    /**
     * Called when a consumer that was cancelling still receives a message; it simply tries a
     * normal cancel again.
     */
    public void notifyCancelledConsumerStillRunning(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag) {
        LOGGER.info("The consumer with cTag {}, which thought it was cancelled, has notified that it has received a message unexpectedly. Cancelling consumer.", consumerTag);
        cancelConsumer(consumerTag, tenaciousConsumerWrapper, false);
    }

    /**
     * Only logs the shutdown; repair is left to the next check, which sees the closed channel.
     */
    public void notifyConsumerShutdown(ReplyProvider tenaciousConsumerWrapper, String consumerTag, ShutdownSignalException sig) {
        LOGGER.info("Shutdown signal was delivered for cTag {}, with the reason {}, isHardError={}, isInitiatedByApplication={}", consumerTag, sig.getReason(), sig.isHardError(), sig.isInitiatedByApplication());
    }

    /**
     * Drops the mapping before closing the channel, so the next check treats any handler still
     * holding this tag as a missing consumer.
     */
    public void notifyConsumerCancelled(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag) {
        LOGGER.info("Consumer with cTag {} has notified that it has been cancelled.", consumerTag);
        cTagToConsumerMap.remove(consumerTag);
        try {
            tenaciousConsumerWrapper.getChannel().close();
        } catch (AlreadyClosedException e) {
            LOGGER.warn("Defunct consumer's channel has already been closed for cTag {}.", consumerTag);
        } catch (IOException | TimeoutException e) {
            LOGGER.warn("Got an unexpected exception when trying to close defunct consumer channel for cTag {}.", consumerTag);
        }
    }

    /**
     * Recovery is handled in onRecovery instead.
     */
    @Override
    public void onConnectionFailure() {
        // Nothing for us to do.
    }

    /**
     * Resets the silence baseline so a freshly recovered connection is not judged silent, then
     * runs the restart strategy at once.
     */
    @Override
    public void onRecovery() {
        LOGGER.info("A recovery has recently taken place. Checking that everything looks good.");
        connectTime = System.currentTimeMillis();
        restartConsumers();
    }

    /**
     * After cancelAllConsumers empties the map, every handler's tag is unknown, so the restart
     * check starts a new consumer for every topic.
     */
    @Override
    public void onConnectionReplaced() {
        LOGGER.info("The connection has recently been replaced. Restarting everything.");
        connectTime = System.currentTimeMillis();
        cancelAllConsumers();
        restartConsumers();
    }
}
