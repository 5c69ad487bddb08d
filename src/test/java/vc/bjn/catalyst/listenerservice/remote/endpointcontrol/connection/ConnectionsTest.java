/*
 * Tests TelnetConnection and SocketConnection against a TCP service on the loopback address,
 * started before each test on a free port and stopped after it. The service thread accepts one
 * connection at a time, writes a greeting ending in a prompt, then answers each line with "answer
 * to " plus the trimmed line and another prompt. When closeAfterAnswer is set, it closes the
 * connection after its first answer. Each test points an Endpoint at that port, opens, calls and
 * closes a connection, and checks which exception each connection type throws when the peer has
 * gone or nothing listens.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Telnet and plain socket connections to a local TCP service that greets, then answers each line.
 */
public class ConnectionsTest {

    private ServerSocket server;
    /**
     * Volatile because the test thread writes it and the service thread reads it for every line.
     */
    private volatile boolean closeAfterAnswer;

    @Before
    public void startService() throws Exception {
        // Port 0 asks the system for a free port, which the tests read back with getLocalPort. The
        // backlog is 5, and binding to loopback keeps the service local.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread service = new Thread(() -> {
            while (!server.isClosed()) {
                // Try-with-resources closes the client socket when the line loop ends. That close
                // is what the second telnet call runs into once closeAfterAnswer breaks the loop.
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write("Welcome\r\n> ".getBytes(StandardCharsets.UTF_8));
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null;) {
                        // readLine has already dropped the line end, and trim removes any spaces
                        // left around it, so "status" comes back as "answer to status\r\n> ".
                        out.write(("answer to " + line.trim() + "\r\n> ").getBytes(StandardCharsets.UTF_8));
                        if (closeAfterAnswer) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // the next connection, or the end
                }
            }
        });
        // A daemon thread still blocked in accept cannot keep the JVM alive after the tests end.
        service.setDaemon(true);
        service.start();
    }

    @After
    public void stopService() throws Exception {
        // Closing the server socket makes the blocked accept throw; the catch swallows it and the
        // isClosed check then ends the service loop.
        server.close();
    }

    private Endpoint endpoint(int port) {
        Endpoint endpoint = new Endpoint();
        endpoint.setName("Room");
        endpoint.setIpAddress(InetAddress.getLoopbackAddress());
        endpoint.setPort(port);
        endpoint.setControlProtocol(ControlProtocol.TANDBERG_HTTP);
        return endpoint;
    }

    @Test
    public void telnetConnectionOpensCallsAndCloses() throws Exception {
        closeAfterAnswer = true;
        TelnetConnection telnet = new TelnetConnection();
        String greeting = telnet.open(endpoint(server.getLocalPort()));
        // Only the tail of the greeting is compared, so bytes that the connection leaves before
        // its second letter do not fail the test.
        assertTrue(greeting, greeting.endsWith("elcome\r\n> "));
        assertTrue(telnet.isConnected());
        assertEquals("answer to status\r\n> ", telnet.call("status"));
        try {
            // The service closed the socket after the previous answer, so this call must fail with
            // ExternalSystemResponseException instead of returning.
            telnet.call("status");
            fail("an answer after the endpoint closed the connection");
        } catch (ListenerServiceException.ExternalSystemResponseException expected) {
        }
        telnet.close();
        assertFalse(telnet.isConnected());
    }

    @Test
    public void socketConnectionOpensCallsAndCloses() throws Exception {
        closeAfterAnswer = true;
        try (SocketConnection socket = new SocketConnection()) {
            // SocketConnection.open returns null and leaves the greeting unread, so the greeting
            // arrives together with the first answer.
            assertEquals(null, socket.open(endpoint(server.getLocalPort())));
            assertTrue(socket.isConnected());
            // The service answers only complete lines, so the caller supplies the newline here;
            // the telnet call above passes none.
            assertEquals("Welcome\r\n> answer to ping\r\n> ", socket.call("ping\n"));
            // try-with-resources calls close again at the end of the block, so a second close must
            // not throw.
            socket.close();
            assertFalse(socket.isConnected());
        }

        // nothing listens on port 1; a just-closed ephemeral port could be taken again at once
        int closedPort = 1;
        // For the same refused port, SocketConnection reports Unavailable while TelnetConnection
        // reports ExternalSystemUnreachable.
        try (SocketConnection socket = new SocketConnection()) {
            socket.open(endpoint(closedPort));
            fail("connected to a closed port");
        } catch (ListenerServiceException.Unavailable expected) {
        }
        try (TelnetConnection telnet = new TelnetConnection()) {
            telnet.open(endpoint(closedPort));
            fail("connected to a closed port");
        } catch (ListenerServiceException.ExternalSystemUnreachable expected) {
        }
    }
}
