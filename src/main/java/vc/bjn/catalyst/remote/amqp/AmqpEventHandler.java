package vc.bjn.catalyst.remote.amqp;

/**
 * Implementations are collected by AmqpFailureNotifier at context refresh.
 */
public interface AmqpEventHandler {
    /**
     * Called when the connection has failed.
     */
    void onConnectionFailure();

    /**
     * Called when the current connection has recovered. The Connection
     * keeps the same object identity as before.
     */
    void onRecovery();

    /**
     * Called when the connection has been replaced.  A new Connection with a
     * different object identity is created.
     */
    void onConnectionReplaced();
}
