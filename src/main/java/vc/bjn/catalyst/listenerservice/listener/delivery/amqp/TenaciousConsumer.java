/*
 * Receives messages from one AMQP channel, acknowledges each one, and then passes it to a delivery
 * handler; it can also publish replies on the same channel. Cancel and shutdown callbacks from the
 * client are forwarded to the manager. Once onCancelling marks the consumer, every later delivery
 * is negatively acknowledged with requeue and reported to the manager. The delivery and cancel
 * timestamps are volatile so threads calling the getters see current values.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

public class TenaciousConsumer extends DefaultConsumer implements ReplyProvider {
    private TenaciousConsumerManager manager;
    private DeliveryHandler delegate;
    /**
     * Only ever set to true, in onCancelling; nothing shown resets it.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Stays zero until onCancelling records the wall-clock time.
     */
    private volatile long cancelTime = 0;
    private final static Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumer.class);

    private volatile long lastDeliveryTime;
    private String exchangeName;

    public TenaciousConsumer(Channel channel, TenaciousConsumerManager manager, DeliveryHandler delegate, String exchangeName) {
        super(channel);
        this.manager = manager;
        this.delegate = delegate;
        this.exchangeName = exchangeName;
        // Starting at construction time means a consumer that has never received anything is
        // measured from its creation, not from epoch zero.
        this.lastDeliveryTime = System.currentTimeMillis();
    }

    @Override
    public void handleCancel(String consumerTag) throws IOException {
        this.manager.notifyConsumerCancelled(this, consumerTag);
    }

    @Override
    public void handleRecoverOk(String consumerTag) {
        // Recovery counts as activity and resets the delivery clock.
        this.lastDeliveryTime = System.currentTimeMillis();
        LOGGER.info("Consumer {} was recovered", consumerTag);
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        this.manager.notifyConsumerShutdown(this, consumerTag, sig);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

        if (isCancelled.get()) {
            LOGGER.error("Received a delivery when I'm supposed to be cancelled. Notifying manager and NAKing.");
            // Passing requeue as true returns the message to the queue so another consumer can
            // take it, instead of dropping it.
            nack(envelope.getDeliveryTag());
            this.manager.notifyCancelledConsumerStillRunning(this, consumerTag);
            return;
        }

        // The acknowledgement happens before the delegate runs, so a message whose onDelivery
        // throws is not redelivered. The timestamp marks receipt, not successful handling.
        ack(envelope.getDeliveryTag());
        lastDeliveryTime = System.currentTimeMillis();

        delegate.onDelivery(consumerTag, envelope.getRoutingKey(), envelope.getDeliveryTag(), properties.getReplyTo(), properties.getCorrelationId(), body);

    }

    public void ack(long deliveryTag) {
        try {
            // Passing multiple as false acknowledges only this tag, not every earlier tag on the
            // channel. An IOException is logged and swallowed, so callers see no failure.
            getChannel().basicAck(deliveryTag, false);
        } catch (IOException e) {
            LOGGER.error("Unable to ACK delivery tag {}", deliveryTag);
        }
    }

    public void nack(long deliveryTag) {
        try {
            getChannel().basicNack(deliveryTag, false, true);
        } catch (IOException e) {
            LOGGER.error("Unable to NACK delivery tag {}", deliveryTag);
        }
    }

    @Override
    public void reply(String queueName, String correlationId, byte[] response) {
        try {
            AMQP.BasicProperties props = AmqpConnectionParams.persistentJSONBuilder()
                    .correlationId(correlationId).build();

            // Publishes to the exchange given at construction, with the queue name as routing key.
            // The correlation id is carried over so the requester can match the reply. Failures
            // are only logged.
            getChannel().basicPublish(exchangeName, queueName, props, response);
        } catch (IOException e) {
            LOGGER.error("Unable to reply", e);
        }
    }

    /**
     * The flag is set before the timestamp, so a reader may briefly see the consumer as cancelled
     * while cancelTime is still zero.
     */
    void onCancelling() {
        isCancelled.set(true);
        cancelTime = System.currentTimeMillis();
    }

    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public DeliveryHandler getDelegate() {
        return delegate;
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }
}
