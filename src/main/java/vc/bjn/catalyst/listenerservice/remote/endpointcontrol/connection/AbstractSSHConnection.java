/*
 * Opens a password-authenticated JSch SSH session to an endpoint and keeps it, with the endpoint,
 * in protected fields that subclasses use to run commands, so open must succeed before those
 * calls. open drops any still-connected earlier session, decrypts the password through the
 * injected service, and maps JSch and decryption failures to ListenerServiceException kinds.
 * isConnected also reads JSch's private authentication flag by reflection. A static block sends
 * all JSch library logging to SLF4J at trace level.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

/**
 * Abstract base class that opens a SSH connection. Subclasses should call the open method and then
 * use the protected session (Session) object to interact with the remote server.
 */
public abstract class AbstractSSHConnection implements EndpointConnection {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(AbstractSSHConnection.class);
    /**
     * Milliseconds; used for the session connect here and also for channel connects in subclasses.
     */
    protected static final int TIMEOUT = 15000;

    static {
        // Runs once when the class loads and installs a process-wide JSch logger, which affects
        // every JSch user in the JVM.
        JSch.setLogger(new Logger() {

            private final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("com.jcraft.jsch");

            @Override
            public boolean isEnabled(int level) {
                return true;    // we'll determine what to log not JSch
            }

            @Override
            public void log(int level, String message) {
                // Every JSch level is logged at trace, so library output appears only when trace
                // is enabled for "com.jcraft.jsch".
                LOGGER.trace(message);
            }

        });
    }

    @Autowired
    private PasswordDecryptionService decrypter;

    protected Session session;
    protected Endpoint endpoint;

    /**
     * Opens the SSH session.
     */
    @Override
    public String open(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        Integer port = endpoint.getPort();
        if (port == null) {
            // When no port is set the endpoint must have a control protocol, otherwise this throws
            // NullPointerException.
            port = endpoint.getControlProtocol().getDefaultControlPort();
        }
        JSch jsch = new JSch();
        // setConfig is static, so this setting applies to all JSch sessions in the JVM, not only
        // this one.
        JSch.setConfig("StrictHostKeyChecking", "no");

        try {
            // Calling open twice would otherwise leave the earlier connected session open.
            if (session != null && session.isConnected()) {
                LOGGER.warn("Last session was still connected; closing it!");
                session.disconnect();
            }
            session = jsch.getSession(endpoint.getUsername(), endpoint.getIpAddress().getHostAddress(), port);
            session.setPassword(decrypter.decryptPassword(endpoint));
            LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);
            session.connect(TIMEOUT);
            LOGGER.debug("connected");
            // The endpoint is recorded only after connect succeeds, and subclasses use it when
            // building exceptions.
            this.endpoint = endpoint;
            return null;
        } catch (JSchException e) {
            String fauxConnectionCommand = "ssh " + session.getUserName() + "@" + session.getHost() + ":" + session.getPort();
            // Authentication failures are recognized only by the "Auth" message prefix; the
            // exception records whether a password was configured, not the password itself.
            if (e.getMessage().startsWith("Auth")) {
                throw new ListenerServiceException.AuthenticationFailed(e, endpoint,
                        endpoint.getUsername(),
                        StringUtils.hasText(endpoint.getPassword()),
                        fauxConnectionCommand,
                        e.getMessage());
            } else if (e.getCause() instanceof InterruptedIOException) {
                // JSch reports a connect timeout as an InterruptedIOException cause, so that case
                // becomes a timed-out error.
                throw new ListenerServiceException.ExternalSystemTimedOut(e.getCause().getMessage(), e.getCause(), endpoint);
            } else {
                throw new ListenerServiceException.ExternalSystemUnreachable(e.getMessage(), e, endpoint);
            }
        } catch (EncryptionException e) {
            // A password that cannot be decrypted is reported as an authentication failure with
            // the password-present flag set to true.
            throw new ListenerServiceException.AuthenticationFailed("Error decrypting endpoint password", e,
                    endpoint.getUsername(),
                    true,
                    endpoint.getId(),
                    endpoint.getName(),
                    endpoint.getIpAddress().getHostAddress(),
                    null,
                    null);
        }
    }

    /**
     * Closes the SSH session.
     */
    @Override
    public void close() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
        // Clears the endpoint even when there is no session, so repeated calls do no harm.
        this.endpoint = null;
    }

    @Override
    public boolean isConnected() {
        // All three checks must pass; a socket that is connected but not yet authenticated counts
        // as not connected.
        return session != null && session.isConnected() && sessionIsAuthenticated(session);
    }

    private boolean sessionIsAuthenticated(Session session) {
        try {
            // Reads JSch's private "isAuthed" field, so this depends on that internal field name;
            // any reflection failure makes isConnected return false.
            Field isAuthed = Session.class.getDeclaredField("isAuthed");
            isAuthed.setAccessible(true);
            return isAuthed.getBoolean(session);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            LOGGER.error("Couldn't perform reflection evil");
            return false;
        }

    }
}
