package vc.bjn.catalyst.listenerservice.listener.delivery;

/**
 * Sends a reply to a command's reply-to queue.
 */
public interface ReplyProvider {

    /**
     * The correlation id is sent back so the sender can match each reply to its command.
     */
    void reply(String queueName, String correlationId, byte[] response);
}
