package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A
 * low-tech way to ensure that network communication is possible to the endpoint. It is the
 * equivalent to doing a ping...
 */
public class SocketConnection implements EndpointConnection {
    /**
     * Connect timeout in milliseconds.
     */
    private static final int TIMEOUT = 2000;

    /**
     * A java.net.Socket cannot be reconnected once closed, so each instance supports a single
     * open/close cycle.
     */
    private final Socket socket = new Socket();
    private Endpoint endpoint;

    public SocketConnection() {
    }

    /**
     * Attempts to connect the socket to the calculated InetSocketAddress. Throws a
     * ListenerServiceException if it cannot.
     *
     * @param endpoint
     * @return always null for socket connections
     * @throws vc.bjn.catalyst.common.exceptions.ListenerServiceException.Unavailable
     */
    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.Unavailable {
        InetSocketAddress socketAddress = getSocketAddress(endpoint);
        try {
            socket.connect(socketAddress, TIMEOUT);
            this.endpoint = endpoint;
            return null;
        } catch (IOException e) {
            throw new ListenerServiceException.Unavailable("socket ping failed: " + e.getMessage(),
                    e,
                    endpoint,
                    "socket.connect(\"" + socketAddress.toString() + "\")",
                    null);
        }
    }

    /**
     * Writes the given text to the server over the socket and returns the response.
     */
    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {
        try {
            // The request is sent exactly as given in UTF-8, with no line terminator added.
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            StringWriter stringWriter = new StringWriter();
            // Reads until the remote side closes its output, decoding with the platform default
            // charset.
            IOUtils.copy(socket.getInputStream(), stringWriter);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException(e.getMessage(), e, endpoint, request, null);
        }
    }

    /**
     * Closes the socket.
     */
    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Ignored
        }
        this.endpoint = null;
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true after close, so the isClosed check is needed to report a
        // closed socket as disconnected.
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * Port precedence is the endpoint's port, then the control protocol's default, then 80.
     */
    InetSocketAddress getSocketAddress(Endpoint endpoint) {
        Integer port = endpoint.getPort();
        ControlProtocol controlProtocol = endpoint.getControlProtocol();

        if (port == null && controlProtocol != null) {
            port = controlProtocol.getDefaultControlPort();
        } else if (port == null) {
            // Fall back to port 80
            port = 80;
        }

        return new InetSocketAddress(endpoint.getIpAddress(), port);
    }

}
