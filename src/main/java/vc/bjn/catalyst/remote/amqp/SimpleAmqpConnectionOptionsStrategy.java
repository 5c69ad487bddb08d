package vc.bjn.catalyst.remote.amqp;

/**
 * Always the same one way to reach the broker.
 */
public class SimpleAmqpConnectionOptionsStrategy implements AmqpConnectionOptionsStrategy {

    private final AmqpConnectionOptions options;

    public SimpleAmqpConnectionOptionsStrategy(AmqpConnectionOptions options) {
        this.options = options;
    }

    @Override
    public AmqpConnectionOptions[] getAmqpConnectionOptions() {
        // A new one-element array on each call, holding the same options object.
        return new AmqpConnectionOptions[] { options };
    }
}
