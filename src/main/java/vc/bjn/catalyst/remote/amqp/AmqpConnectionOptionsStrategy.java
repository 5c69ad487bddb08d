package vc.bjn.catalyst.remote.amqp;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Gives the ways to reach the broker, in the order to try them; asked again for every new
 * connection.
 */
public interface AmqpConnectionOptionsStrategy {

    /**
     * The array's order is the order in which the ways are tried.
     */
    AmqpConnectionOptions[] getAmqpConnectionOptions() throws IOException, TimeoutException, EncryptionException;
}
