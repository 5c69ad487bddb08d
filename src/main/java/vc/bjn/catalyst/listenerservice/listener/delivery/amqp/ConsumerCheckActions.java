package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import java.io.IOException;

import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;

/**
 * Each method is called for one outcome of checking a queue's consumer. onComplete receives
 * whether the check found errors or changed consumers.
 */
public interface ConsumerCheckActions {
    void onMissingCtag(String queue, DeliveryHandler handler) throws IOException;

    void onMissingConsumer(String queueName, DeliveryHandler handler) throws IOException;

    void onUnhealthyConsumer(String queue, DeliveryHandler handler, String oldCTag, TenaciousConsumer tenaciousConsumer) throws IOException;

    void onDefunctConsumer(String ctag, TenaciousConsumer tenaciousConsumer);

    void onCheckingException();

    void onLongTimeout();

    void onComplete(boolean errors);
}
