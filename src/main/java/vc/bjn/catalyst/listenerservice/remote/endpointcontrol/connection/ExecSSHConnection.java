package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * Opens an SSH connection to an endpoint and allows for issuing arbitrary commands over the exec
 * channel, rather than through an interactive shell.
 */
@Component
@Scope("prototype")
public class ExecSSHConnection extends AbstractSSHConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecSSHConnection.class);

    /**
     * Sends the given command down the exec channel and returns a String containing whatever
     * the server responded with.
     */
    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {
        // Requires a successful open, because session is used directly.
        String result = null;
        InputStream stdoutStream = null;
        ChannelExec channel = null;

        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(request);
            LOGGER.debug("Executing command: {}", request);
            // The remote command gets no stdin.
            channel.setInputStream(null);
            channel.connect(TIMEOUT);

            // This is the command's stdout only; stderr is not captured in the result.
            stdoutStream = channel.getInputStream();
            // Blocks until the remote command closes its output, and decodes with the platform
            // default charset.
            result = IOUtils.toString(stdoutStream);
            LOGGER.debug("Result: {}", result);
        } catch (JSchException | IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("SSH command failed: " + e.getMessage(),
                    e, endpoint, request, null);
        } finally {
            // Close errors are ignored so they cannot replace the result or the exception already
            // thrown.
            if (stdoutStream != null) {
                try {
                    stdoutStream.close();
                } catch (IOException ex) {
                }

                stdoutStream = null;
            }

            // Only the channel is torn down after each call; the session stays open for further
            // calls.
            if (channel != null) {
                channel.disconnect();
            }
        }

        return result;
    }

}
