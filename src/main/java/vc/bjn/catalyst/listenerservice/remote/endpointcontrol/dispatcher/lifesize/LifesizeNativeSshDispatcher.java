/*
 * Controls an endpoint by running text commands over an SSH exec connection. Single actions get a
 * connection from the provider, open it for the endpoint, run their commands in order and close it
 * with try-with-resources. Only the output of the last command is returned. getCallState keeps one
 * connection open for both of its status queries, and parses the output with substring checks.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import java.text.MessageFormat;

import javax.inject.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ExecSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Dispatcher implementation for Lifesize endpoints using native SSH commands.
 * This class provides control functionality for Lifesize video conferencing systems
 * through SSH commands, including call management, audio control, and status monitoring.
 */
@Component
@Profile("default")
public class LifesizeNativeSshDispatcher extends AbstractDispatcher implements Dispatcher {
    // SSH command constants
    private static final String WAKEUP_COMMAND = "control wakeup";
    /**
     * {0} is the number and {1} is the protocol. For example, number "1234" with "sip" gives
     * "control call dial -p sip 1234".
     */
    private static final String DIAL_COMMAND_PATTERN = "control call dial -p {1} {0}";
    private static final String HANGUP_COMMAND = "control call hangup -a";
    private static final String STATUS_COMMAND = "status call active";
    private static final String GET_MUTE_COMMAND = "get audio mute";
    private static final String MUTE_COMMAND = "set audio mute on";
    private static final String UNMUTE_COMMAND = "set audio mute off";
    
    // Response parsing constants
    private static final String RESPONSE_CALLACTIVE = "Connected";

    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private Provider<ExecSSHConnection> sshConnectionProvider;


    /**
     * Direct dial command
     * control wakeup
     * control call dial -p <protocol> <number>
     */
    @Override
    public void dial(final Endpoint endpoint, final String number) throws ListenerServiceException.ExternalSystemException {
        // The protocol options here are "auto", "h323" and "sip".
        String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, "auto", "h323", "sip");
        String command = MessageFormat.format(DIAL_COMMAND_PATTERN, number, signalingProtocol);
        // The wakeup command runs before the dial command, on the same connection.
        sendCommands(endpoint, WAKEUP_COMMAND, command);
    }

    @Override
    public void hangup(final Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        sendCommands(endpoint, HANGUP_COMMAND);
    }

    @Override
    public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        // Opens one connection and passes it to both queries, so the status check and the mute
        // check need only a single login.
        try (ExecSSHConnection connection = sshConnectionProvider.get()) {
            connection.open(endpoint);
            CallState callState = new CallState();
            callState.setCallActive(isCallActive(endpoint, connection));
            callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, connection));
            return callState;
        }
    }

    public boolean isCallActive(final Endpoint endpoint, final ExecSSHConnection connection) throws ListenerServiceException.ExternalSystemException {
        String response = sendCommands(endpoint, connection, STATUS_COMMAND);
        // The call is active when the status output contains "Connected" anywhere.
        return response.contains(RESPONSE_CALLACTIVE);
    }

    public boolean isMicrophoneMuted(final Endpoint endpoint, final ExecSSHConnection connection) throws ListenerServiceException.ExternalSystemException {
        final String response = sendCommands(endpoint, connection, GET_MUTE_COMMAND);
        // The mic is muted when the output contains "on". "off" does not contain that substring,
        // so it reads as unmuted.
        return response.contains("on");
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        sendCommands(endpoint, shouldMute ? MUTE_COMMAND : UNMUTE_COMMAND);
    }

    /**
     * Opens the connection itself and closes it after the last command, even if a command throws.
     */
    private String sendCommands(final Endpoint endpoint, String ...commands) throws ListenerServiceException.ExternalSystemException {
        try (final ExecSSHConnection connection = sshConnectionProvider.get()) {
            connection.open(endpoint);
            return sendCommands(endpoint, connection, commands);
        }
    }

    private String sendCommands(final Endpoint endpoint, final ExecSSHConnection connection, String ...commands) throws ListenerServiceException.ExternalSystemException {
        // Fails with a response exception that names the target as "ssh user@host:port" when the
        // connection is not established.
        if (!connection.isConnected()) {
            throw new ListenerServiceException.ExternalSystemResponseException("SSH failed to connect!", null, endpoint, "ssh " + endpoint.getUsername() + "@" + endpoint.getIpAddress().getHostAddress() + ":" + endpoint.getPort(), null);
        }

        // Earlier commands' outputs are discarded. With no commands, the result is null.
        String lastResult = null;
        for (String command : commands) {
            lastResult = connection.call(command);
        }
        return lastResult;
    }

    /**
     * This protocol value marks this dispatcher as the one for the SSH control variant.
     */
    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.LIFESIZE_SSH;
    }
}
