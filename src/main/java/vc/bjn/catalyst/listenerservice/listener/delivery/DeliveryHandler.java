package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Takes the messages that arrive on one queue.
 */
public interface DeliveryHandler {

    void onDelivery(String consumerTag, String routingKey, long deliveryTag, String replyTo, String correlationId, byte[] body)
            throws IOException;

    /**
     * Must be set before the first delivery that has a reply-to queue, or onDelivery fails with a
     * null reply provider.
     */
    void setReplyProvider(ReplyProvider replyProvider);

    void setConsumerTag(String consumerTag);

    String getConsumerTag();

    /**
     * When the last message arrived, in milliseconds since the epoch; the creation time before any.
     */
    long getLastDeliveryTime();
}
