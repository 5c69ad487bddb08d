/*
 * Turns each AMQP delivery into a command run and a reply. onDelivery records the time, takes the
 * command name from the routing key, lets Handlers run the command, and serialises the result or
 * the error with the given ObjectMapper. The reply provider and consumer tag are set after
 * construction and kept in volatile fields, so a value written on one thread is seen by the thread
 * that handles deliveries.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * Runs each command that arrives and replies to its reply-to queue with the result as JSON, or with
 * the ListenerServiceException as JSON. The routing key is <code>enterprise$id.CommandName</code>:
 * the part after the last dot names the command.
 */
public class ListenerDeliveryHandler implements DeliveryHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerDeliveryHandler.class);

    private final ObjectMapper objectMapper;
    private final Handlers handlers;

    private volatile ReplyProvider replyProvider;
    private volatile String consumerTag;
    private volatile long lastDeliveryTime = System.currentTimeMillis();

    public ListenerDeliveryHandler(ObjectMapper objectMapper, Handlers handlers) {
        this.objectMapper = objectMapper;
        this.handlers = handlers;
    }

    @Override
    public void onDelivery(String consumerTag, String routingKey, long deliveryTag, String replyTo, String correlationId, byte[] body)
            throws IOException {
        lastDeliveryTime = System.currentTimeMillis();
        // With no dot in the key, lastIndexOf returns -1 and the whole key becomes the name; for
        // example, enterprise$42.Ping gives Ping.
        String commandName = routingKey.substring(routingKey.lastIndexOf('.') + 1);

        Object reply;
        try {
            reply = handlers.handle(routingKey, commandName, body);
        } catch (ListenerServiceException e) {
            reply = e;
        } catch (RuntimeException e) {
            // Any other runtime failure is logged and wrapped in a ListenerServiceException built
            // from its toString, so the sender still receives an error reply instead of none.
            LOGGER.error("Command {} failed", commandName, e);
            reply = new ListenerServiceException(e.toString(), e);
        }

        // The command has already run when this check is made, so a command without a reply-to
        // queue still takes effect; only its outcome is dropped.
        if (replyTo == null || replyTo.isEmpty()) {
            LOGGER.debug("Command {} has no reply-to queue; not replying", commandName);
            return;
        }
        // replyProvider must be set before the first delivery that has a reply-to queue; otherwise
        // this line throws NullPointerException.
        replyProvider.reply(replyTo, correlationId, objectMapper.writeValueAsBytes(reply));
    }

    @Override
    public void setReplyProvider(ReplyProvider replyProvider) {
        this.replyProvider = replyProvider;
    }

    @Override
    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    @Override
    public String getConsumerTag() {
        return consumerTag;
    }

    @Override
    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }
}
