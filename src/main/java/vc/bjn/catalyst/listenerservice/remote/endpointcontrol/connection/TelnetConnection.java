package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Implementation of a telnet connection to an endpoint.
 */
public class TelnetConnection implements EndpointConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelnetConnection.class);
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Also the default socket read timeout, so any single read blocks at most this long.
     */
    private static final int CONNECT_OR_COMMAND_TIMEOUT = 15000; // milliseconds
    /**
     * A read returns only what has already arrived, so this pause lets more of the reply
     * accumulate before each read.
     */
    private static final int MAGIC_WAIT = 700; // milliseconds

    private final TelnetClient client;
    private PrintStream toEndpoint;
    private InputStream fromEndpoint;
    /**
     * One read returns at most 1024 bytes. Any excess stays in the stream and shows up in the next
     * read.
     */
    private final byte[] readBuffer = new byte[1024];
    private Endpoint endpoint;

    public TelnetConnection() {
        this.client = new TelnetClient();
        client.setConnectTimeout(CONNECT_OR_COMMAND_TIMEOUT);
        client.setDefaultTimeout(CONNECT_OR_COMMAND_TIMEOUT);
        // Without a reader thread, reads run on the caller's thread against the socket.
        client.setReaderThread(false); // turn off
    }

    /**
     * Opens a connection to the endpoint and returns the initial response read from it.
     *
     * @param endpoint The endpoint
     * @return The initial response from the endpoint
     * @throws vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException
     */
    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        // A missing port falls back to the control protocol's default, so the endpoint must then
        // have a control protocol.
        Integer port = endpoint.getPort();
        if (port == null) {
            port = endpoint.getControlProtocol().getDefaultControlPort();
        }

        try {
            // Open the connection
            LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);
            client.connect(endpoint.getIpAddress(), port);
            LOGGER.debug("Connected.");
            this.endpoint = endpoint;

            // Grab references to the streams
            toEndpoint = new PrintStream(client.getOutputStream());
            fromEndpoint = client.getInputStream();

            // Blocks until the endpoint sends its first byte, then drops that byte. The returned
            // greeting starts after it.
            fromEndpoint.read();

            pause();
            return readAll();
        } catch (InterruptedIOException e) {
            throw new ListenerServiceException.ExternalSystemTimedOut(e.getMessage(), e, endpoint);
        } catch (IOException e) {
            throw new ListenerServiceException.ExternalSystemUnreachable(e.getMessage(), e, endpoint);
        }
    }

    private String readAll() throws IOException {
        int bytesRead = fromEndpoint.read(readBuffer);
        // A return of -1 means the peer closed the stream. open reports this as unreachable, and
        // call reports it as a response failure.
        if (bytesRead < 0) {
            throw new EOFException("The endpoint closed the connection");
        }
        String read = new String(readBuffer, 0, bytesRead, CHARSET);
        LOGGER.debug("<< {}", read);
        return read;
    }

    /**
     * Writes a command to the telnet channel and returns the result.
     *
     * @param request The request to send over the telnet connection
     * @return The response from the connection
     * @throws vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException
     */
    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {
        // PrintStream swallows write errors and appends the platform line separator, so a failed
        // write only surfaces at the read.
        write(request);
        pause();

        try {
            return readAll();
        } catch (IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("Telnet command failed: "
                    + e.getMessage(), e, endpoint, request, null);
        }
    }

    /**
     * An interrupt just ends the wait early; the interrupt is not propagated.
     */
    private static void pause() {
        try {
            Thread.sleep(MAGIC_WAIT);
        } catch (InterruptedException e) {
            // Ignored
        }
    }

    /**
     * Disconnects the telnet client. Will call {@code client.disconnect()}.
     */
    @Override
    public void close() {
        try {
            client.disconnect();
        } catch (IOException e) {
            // Ignored
        }
        this.endpoint = null;
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    private void write(String toWrite) {
        LOGGER.debug(">> {}", toWrite);
        toEndpoint.println(toWrite);
        toEndpoint.flush();
    }

}
