/*
 * Defines the errors the listener service sends back for a failed command. The base class is
 * checked, and getType reports the runtime class's simple name. Nested subclasses cover unreadable
 * commands, missing handlers, unknown control protocols, version checks and Exchange discovery. A
 * family under ExternalSystemException covers failures of outside systems. When Jackson writes
 * one, the ignored Throwable properties leave type and message, plus request and response for the
 * external family. The endpoint is kept out of JSON and out of Java serialization.
 */
package vc.bjn.catalyst.common.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * An error that the listener service reports back for a command. Each kind is a nested class; as
 * JSON it is its type (the nested class's simple name), message, and for an external system the
 * request and response.
 */
@JsonIgnoreProperties({ "stackTrace", "cause", "suppressed", "localizedMessage" })
public class ListenerServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    // Uses the runtime class, so a thrown AuthenticationFailed reports AuthenticationFailed rather
    // than the base name; this value is the type property in JSON.
    public String getType() {
        return getClass().getSimpleName();
    }

    /**
     * The command's body could not be read as that command.
     */
    public static class BadCommand extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public BadCommand(byte[] body, IOException cause) {
            // The body is decoded as UTF-8 into the message so the rejected command reads as text;
            // bytes that are not valid UTF-8 become replacement characters, and a null body throws
            // NullPointerException.
            super("Could not read command: " + new String(body, StandardCharsets.UTF_8), cause);
        }
    }

    /**
     * No handler of this version takes the command.
     */
    public static class NoSuchHandler extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public NoSuchHandler(String commandName, String version) {
            // Both values are concatenated as they are, so a null name or version shows as the
            // text null; there is no cause because nothing was thrown.
            super("No handler for command " + commandName + " in listener service version " + version, null);
        }
    }

    /**
     * No dispatcher speaks the endpoint's control protocol.
     */
    public static class UnknownControlProtocol extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public UnknownControlProtocol(String message) {
            super(message, null);
        }
    }

    /**
     * An endpoint or server the listener service talks to failed; the request and response are
     * kept, where there were any, to show what went wrong.
     */
    public static class ExternalSystemException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        /**
         * Transient and ignored by Jackson, so the endpoint stays with the exception only inside
         * this process and is null after Java deserialization.
         */
        private final transient Endpoint endpoint;
        private final String request;
        private final String response;

        public ExternalSystemException(String message) {
            // A message-only failure: cause, endpoint, request and response are all null.
            this(message, null, null, null, null);
        }

        public ExternalSystemException(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause);
            this.endpoint = endpoint;
            this.request = request;
            this.response = response;
        }

        @JsonIgnore
        public Endpoint getEndpoint() {
            return endpoint;
        }

        public String getRequest() {
            return request;
        }

        public String getResponse() {
            return response;
        }
    }

    // Carries the same data as its parent; the separate class only changes the type that getType
    // reports, as do the other direct subclasses of ExternalSystemException below.
    public static class ExternalSystemResponseException extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public ExternalSystemResponseException(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }
    }

    public static class IncorrectlyProvisioned extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public IncorrectlyProvisioned(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }
    }

    public static class AuthenticationFailed extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public AuthenticationFailed(Exception cause, Endpoint endpoint, String username, boolean hasPassword, String request, String response) {
            // Reads the id, name and address from the endpoint when there is one; a null endpoint,
            // or one without an IP address, puts null into the text instead of failing. For
            // example, a null endpoint and null username without a password give "Authentication
            // failed as no user without a password on endpoint null (null) at null".
            super(describe(username, hasPassword, endpoint == null ? null : endpoint.getId(), endpoint == null ? null : endpoint.getName(),
                    endpoint == null || endpoint.getIpAddress() == null ? null : endpoint.getIpAddress().getHostAddress()),
                    cause, endpoint, request, response);
        }

        public AuthenticationFailed(String message, Exception cause, String username, boolean hasPassword, String endpointId,
                String endpointName, String hostAddress, String request, String response) {
            // For callers that have only the endpoint's details: the given message is followed by
            // ": " and the same description, and the endpoint field stays null.
            super(message + ": " + describe(username, hasPassword, endpointId, endpointName, hostAddress), cause, null, request, response);
        }

        private static String describe(String username, boolean hasPassword, String endpointId, String endpointName, String hostAddress) {
            // A null username reads as "no user"; the other parts are concatenated as given, with
            // null shown as the text null.
            return "Authentication failed as " + (username == null ? "no user" : "user " + username)
                    + (hasPassword ? " with a password" : " without a password")
                    + " on endpoint " + endpointName + " (" + endpointId + ") at " + hostAddress;
        }
    }

    public static class Unavailable extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public Unavailable(String message, Throwable cause, Endpoint endpoint, String request, String response) {
            super(message, cause, endpoint, request, response);
        }
    }

    public static class ExternalSystemTimedOut extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        /**
         * A timeout has no exchange to record, so request and response are null; the unreachable
         * case below does the same.
         */
        public ExternalSystemTimedOut(String message, Throwable cause, Endpoint endpoint) {
            super(message, cause, endpoint, null, null);
        }
    }

    public static class ExternalSystemUnreachable extends ExternalSystemException {
        private static final long serialVersionUID = 1L;

        public ExternalSystemUnreachable(String message, Throwable cause, Endpoint endpoint) {
            super(message, cause, endpoint, null, null);
        }
    }

    /**
     * The latest version could not be found out.
     */
    public static class VersionCheckException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public VersionCheckException(String message) {
            super(message, null);
        }

        public VersionCheckException(Throwable cause) {
            // Takes the cause's message as its own, so a null cause throws NullPointerException
            // here.
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Exchange Autodiscover found no EWS address for the mailbox.
     */
    public static class ExchangeDiscoveryException extends ListenerServiceException {
        private static final long serialVersionUID = 1L;

        public ExchangeDiscoveryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
