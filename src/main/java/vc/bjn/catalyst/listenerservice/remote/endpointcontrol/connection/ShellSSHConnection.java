package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * Runs commands through one interactive shell channel of the SSH session, for endpoints whose
 * commands work only at their shell's prompt. A command's output is what the shell writes after
 * it, until the shell has been quiet for a moment.
 */
@Component
@Scope("prototype")
public class ShellSSHConnection extends AbstractSSHConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellSSHConnection.class);
    /**
     * How long the shell must stay silent after output before a command counts as done.
     */
    private static final long QUIET_MILLIS = 500;

    private ChannelShell channel;
    private InputStream fromShell;
    private OutputStream toShell;

    @Override
    public String call(String request) throws ListenerServiceException.ExternalSystemResponseException {
        try {
            // The shell opens on the first call and is kept for the rest. Draining the greeting
            // and first prompt keeps them out of the first command's result.
            if (channel == null) {
                channel = (ChannelShell) session.openChannel("shell");
                fromShell = channel.getInputStream();
                toShell = channel.getOutputStream();
                channel.connect(TIMEOUT);
                readUntilQuiet(); // the greeting and the first prompt
            }
            LOGGER.debug("Executing command: {}", request);
            toShell.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            toShell.flush();
            String result = readUntilQuiet();
            LOGGER.debug("Result: {}", result);
            return result;
        } catch (JSchException | IOException e) {
            throw new ListenerServiceException.ExternalSystemResponseException("SSH shell command failed: " + e.getMessage(),
                    e, endpoint, request, null);
        }
    }

    /**
     * What the shell writes from now until it is quiet for QUIET_MILLIS after writing something,
     * or until TIMEOUT passes.
     */
    private String readUntilQuiet() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // Zero means nothing has been read yet. The quiet limit starts only after the first
        // output, so a slow shell is waited for until the deadline. Example: output at 100 ms and
        // none after returns at about 600 ms.
        long lastData = 0;
        while (System.currentTimeMillis() < deadline && !channel.isClosed()
                && (lastData == 0 || System.currentTimeMillis() - lastData < QUIET_MILLIS)) {
            if (fromShell.available() > 0) {
                output.write(buffer, 0, fromShell.read(buffer));
                lastData = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag stays set, and what was read so far is returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The channel goes before the session that super.close shuts. Nulling it makes a second close
     * harmless.
     */
    @Override
    public void close() {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        super.close();
    }
}
