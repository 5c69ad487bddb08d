/*
 * Answers health checks over plain TCP on port 8880: each accepted connection gets one line, OK or
 * FAIL from amqpListener.isHealthy(), and is then closed. A daemon thread started after
 * construction runs the accept loop, and shutdown sets a stop flag and closes the listening socket
 * to end that loop. An accept failure outside shutdown closes and rebinds the socket; a failed
 * bind ends the thread for good.
 */
package vc.bjn.catalyst.listenerservice.listener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.listener.delivery.amqp.AmqpListener;

/**
 * Runs a simple server on port 8880 that can respond as to whether or not the Listener Service is healthy.
 */
@Service
@Profile("default")
public class HealthServer {

    @Autowired
    private AmqpListener amqpListener;

    private Thread serverThread;

    private static final Logger LOGGER = LoggerFactory.getLogger(HealthServer.class);

    private static final int PORT = 8880;

    private ServerRunnable serverRunnable;

    @PostConstruct
    public void startServer() {
        serverRunnable = new ServerRunnable();
        serverThread = new Thread(serverRunnable);
        // Daemon so this thread does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @PreDestroy
    public void killServer() {
        // Runs before the thread interrupt so the stop flag is already set when the closed socket
        // makes accept() fail.
        serverRunnable.interrupt();
        serverThread.interrupt();
    }

    private final class ServerRunnable implements Runnable {
        /**
         * Volatile because killServer writes these from another thread while run() reads them.
         */
        private volatile boolean stop = false;
        private volatile ServerSocket serverSocket = null;

        /**
         * Returns false instead of throwing so run() and handleSocketError can decide whether to
         * keep serving.
         */
        private boolean initSocket() {
            try {
                serverSocket = new ServerSocket(PORT);
                serverSocket.setReuseAddress(true);
            } catch (IOException e) {
                LOGGER.error("Unable to bind server socket. Health server will not run.", e);
                return false;
            }
            return true;
        }

        private boolean handleSocketError() {
            // If the stop flag is set the socket has probably been closed.
            // Otherwise try to re-create the socket.
            if (stop == true) {
                return false;
            }

            // An unexpected accept() failure closes the old socket and rebinds the port; if
            // rebinding fails the server exits for good.
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ioe) {
                LOGGER.error("Error closing server socket.", ioe);
            }
            return initSocket();
        }

        public void interrupt() {
            // Set first so that the accept() failure caused by the close below is treated as
            // shutdown rather than rebound by handleSocketError.
            stop = true;

            // Closing the socket unblocks the accept() in the server thread.
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
                // Null also ends the while condition in run().
                serverSocket = null;
            } catch (IOException ioe) {
                LOGGER.error("Error closing server socket.", ioe);
            }
        }

        @Override
        public void run() {
            LOGGER.info("Health server starting");
            if(initSocket() == false) {
                return;
            }
            LOGGER.info("Health server running on port {}", PORT);

            // Exits when stopped, when interrupt() has cleared the socket, or through the break
            // when rebinding fails.
            while(stop == false && serverSocket != null) {

                Socket clientSocket = null;
                try {
                    clientSocket = serverSocket.accept();
                } catch (IOException e) {
                    if (handleSocketError() == false) {
                        LOGGER.error("Health server will exit", e);
                        break;
                    }
                    continue;
                }

                try {
                    // Autoflush makes println send the line before the socket is closed in the
                    // finally block.
                    PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                    out.println(amqpListener.isHealthy() ? "OK" : "FAIL");
                } catch (IOException e) {
                    LOGGER.error("Failed to handle response", e);
                } finally {
                    try {
                        clientSocket.close();
                    } catch (IOException ioe) {
                        LOGGER.error("Error closing client socket", ioe);
                    }
                }
            }

            LOGGER.info("Health server exiting.");
            // Covers the break path, where the socket may still be open; after interrupt() it is
            // already null.
            try {
                if(serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ioe) {
                LOGGER.error("Got error trying to close server socket", ioe);
            }
        }
    }
}
