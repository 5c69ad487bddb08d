/*
 * Keeps the one AMQP connection shared by the application. It creates the connection lazily on the
 * first getConnection and replaces it through resetConnection when it is found closed. An
 * AtomicBoolean makes sure only one thread rebuilds at a time; other callers block on a condition
 * until the reset finishes or 36 s pass. Each new connection comes from
 * AmqpConnectionConfig.createAmqpConnection using the strategy's current options, and gets logging
 * listeners plus a recovery listener. Successful replacements and recoveries are reported to
 * AmqpFailureNotifier.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.crypto.EncryptionException;

public class AmqpConnectionHolder {
    private final AmqpFailureNotifier notifier;
    private final AmqpConnectionConfig connector;
    /**
     * Volatile because getConnection and isOpen read it outside any lock, and must see the
     * reference last written by a reset.
     */
    private volatile Connection connection;
    /**
     * True only while one thread is rebuilding; compareAndSet in resetConnection chooses that
     * thread.
     */
    private final AtomicBoolean resetInProgress = new AtomicBoolean(false);
    private ReentrantLock resetLock = new ReentrantLock();
    private Condition resetCondition = resetLock.newCondition();
    /**
     * Milliseconds, so waiters give up after 36 s.
     */
    private static final long RESET_TIMEOUT = 36000;
    private AmqpConnectionOptionsStrategy strategy;

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionHolder.class);

    AmqpConnectionHolder(AmqpConnectionConfig connector, AmqpConnectionOptionsStrategy strategy, AmqpFailureNotifier notifier) {
        this.connector = connector;
        this.strategy = strategy;
        this.notifier = notifier;
    }

    public Connection getConnection() throws IOException, TimeoutException, EncryptionException {
        // create the connection if need be
        synchronized (this) {
            // Creating the connection under the monitor means concurrent first callers build only
            // one connection. If creation throws, the field stays null and the next call tries
            // again.
            if (connection == null) {
                connection = createConnection();
                return connection;
            }
        }

        // Read outside the monitor. A closed connection triggers a reset, after which whatever the
        // field then holds is returned.
        if (!connection.isOpen()) {
            LOGGER.info("Call to getConnection, but connection is closed. Performing a reset first.");
            resetConnection();
        }

        return connection;
    }


    public void resetConnection() throws IOException, TimeoutException, EncryptionException {
        LOGGER.info("Connection reset requested by thread {}", Thread.currentThread().getName());
        boolean gotNewConnection = false;
        // Only the thread that flips the flag from false to true rebuilds; all others take the
        // waiting branch.
        if (resetInProgress.compareAndSet(false, true)) {
            try {
                if (connection != null) {
                    if (connection.isOpen())
                        LOGGER.warn("Connection is currently open, but I'm going to destroy it anyway.");
                    LOGGER.info("Aborting old connection.");
                    // abort closes the connection without throwing, so a half-dead socket cannot
                    // stop the rebuild.
                    connection.abort();
                }
                LOGGER.info("Creating new connection.");
                connection = createConnection();
                // Set only after createConnection returns. If creation throws, the finally block
                // still clears the flag and wakes waiters, and the exception reaches the caller.
                // In that case the field keeps the aborted connection and listeners are not
                // notified.
                gotNewConnection = true;
            } finally {
                // Cleared before signalling, so woken waiters see false and leave their loop.
                resetInProgress.set(false);
                // inform waiters, they may reuse this connection (or whatever is in there!)
                LOGGER.debug("Notifying waiting threads.");
                // signalAll requires holding the lock that owns the condition.
                resetLock.lock();
                try {
                    resetCondition.signalAll();
                } finally {
                    resetLock.unlock();
                }
                if (gotNewConnection) {
                    LOGGER.debug("New connection object created, notifying listeners.");
                    // Runs after waiters are released and outside the lock, so handlers may call
                    // back into this holder.
                    notifier.onConnectionReplaced();
                    LOGGER.debug("Listeners notified");
                } else {
                    LOGGER.warn("Failed to get a new connection.");
                }
            }
        } else {
            LOGGER.info("Some other thread has already requested a reset. Blocking until the reset is completed.");
            // Waiters get no exception from a failed reset; they return and their callers use
            // whatever is in the field.
            waitForResetCompletion();
            LOGGER.info("Reset completed from another thread. Returning.");
        }
    }

    private void waitForResetCompletion() {
        // A fixed deadline means spurious wakeups or repeated signals never stretch the total wait
        // past RESET_TIMEOUT.
        Date wakeUpTime = new Date(System.currentTimeMillis() + RESET_TIMEOUT);
        resetLock.lock();
        try {
            // If the reset finished before this thread got the lock, the flag is already false and
            // the method returns at once.
            while(resetInProgress.get()) {
                try {
                    LOGGER.debug("Will wait until {} for reset completion", wakeUpTime);
                    // awaitUntil returns false once the deadline passes. The thread then logs
                    // diagnostics and stops waiting even though the reset is still running.
                    if (!resetCondition.awaitUntil(wakeUpTime)) {
                        LOGGER.info("Timed out while waiting for reset completion.  I expected to wake at {}. It is now {}. We don't expect this to happen, so please note the following thread dump.",
                                wakeUpTime, new Date());
                        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
                        StringBuilder threadStack = new StringBuilder();
                        for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                            Thread thread = entry.getKey();
                            StackTraceElement[] stack = entry.getValue();
                            threadStack.append(thread.toString());
                            threadStack.append("\n");
                            for (StackTraceElement stackTraceElement : stack) {
                                threadStack.append("\t");
                                threadStack.append(stackTraceElement.toString());
                                threadStack.append("\n");
                            }
                        }
                        LOGGER.info("Thread dump:\n" + threadStack.toString());

                        //Print out any deadlocked threads.  There should be none
                        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                        // Returns null when no threads are deadlocked.
                        long[] deadlockedThreads = threadMXBean.findDeadlockedThreads();
                        if (deadlockedThreads != null) {
                            LOGGER.info("Found deadlocked threads:");
                            ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockedThreads);
                            if (threadInfos != null) {
                                for (ThreadInfo threadInfo : threadInfos) {
                                    LOGGER.info(threadInfo.toString());
                                }
                            }
                        }

                        break;
                    }
                } catch (InterruptedException e) {
                    LOGGER.info("Interrupted");
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            resetLock.unlock();
        }
    }

    private Connection createConnection() throws IOException, TimeoutException, EncryptionException {
        // Options are fetched again for every creation, so a strategy can point resets at
        // different brokers.
        AmqpConnectionOptions[] amqpConnectionOptions = strategy.getAmqpConnectionOptions();
        LOGGER.info("Retrieved connection options {}, creating connection.", Arrays.toString(amqpConnectionOptions));
        Connection connection = connector.createAmqpConnection(amqpConnectionOptions);
        // These listeners only log; they never trigger a reset themselves.
        connection.addShutdownListener(new ShutdownListener() {
            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                LOGGER.error("Received shutdown signal", cause);
            }
        });
        connection.addBlockedListener(new BlockedListener() {
            @Override
            public void handleBlocked(String reason) throws IOException {
                LOGGER.warn("Connection is blocked: " + reason);

            }

            @Override
            public void handleUnblocked() throws IOException {
                LOGGER.info("Connection now unblocked.");
            }
        });
        ((Recoverable) connection).addRecoveryListener(createLoggingRecoveryListener());
        return connection;
    }

    private RecoveryListener createLoggingRecoveryListener() {
        return new RecoveryListener() {
            @Override
            public void handleRecovery(Recoverable recoverable) {
                LOGGER.warn("Connection {} recovered", recoverable);
                // After a reset, an aborted older connection may still auto-recover. If it has the
                // same class as the current connection but is a different object, it is closed
                // with a 1000 ms timeout and not reported.
                if (connection != null && recoverable.getClass().isAssignableFrom(connection.getClass())) {
                    // this means that an old AMQP connection recovered
                    if (recoverable != connection) {
                        LOGGER.info("Suppressing recovery notification from defunct connection and closing the connection.");
                        try {
                            ((Connection) recoverable).close(1000);
                        } catch (IOException e) {
                            LOGGER.warn("Exception when closing defunct connection", e);
                        }
                        // no other notification
                        return;
                    }
                }
                // Reached for the current connection, or when the field is still null.
                notifier.onRecovery();
            }
        };
    }

    /**
     * Going through getConnection means a closed connection is reset before the channel is opened.
     */
    public Channel createChannel() throws IOException, TimeoutException, EncryptionException {
        return getConnection().createChannel();
    }

    /**
     * Reads the field directly, with no lazy creation and no reset.
     */
    public boolean isOpen() {
        return connection.isOpen();
    }
}
