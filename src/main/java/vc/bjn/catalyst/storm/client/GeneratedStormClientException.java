package vc.bjn.catalyst.storm.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A failed API call. When the server answered with an error, the exception is read from its JSON
 * body (<code>{"message": "..."}</code>) and carries the HTTP status; when no answer came, it wraps
 * the client's exception and the status is 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneratedStormClientException extends Exception {
    /**
     * Fixed so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set by the client from the response, whichever way the exception was made.
     */
    int httpStatusCode;

    /**
     * Jackson calls this when reading the error body: only "message" is taken, and unknown
     * properties are ignored by the class annotation.
     */
    @JsonCreator
    public GeneratedStormClientException(@JsonProperty("message") String message) {
        super(message);
    }

    public GeneratedStormClientException(Throwable cause) {
        // The cause's message becomes this exception's message, so callers see the client's text.
        super(cause.getMessage(), cause);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * The exception of the server's JSON error body, or one wrapping e when the body is not JSON.
     */
    public static GeneratedStormClientException fromWebApplicationException(WebApplicationException e) {
        Response response = e.getResponse();
        GeneratedStormClientException apiException = null;
        // A missing or non-JSON media type skips reading, so an HTML or plain-text error page is
        // never parsed as the error object.
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(response.getMediaType())) {
            try {
                apiException = response.readEntity(GeneratedStormClientException.class);
            } catch (ProcessingException | IllegalStateException unreadable) {
                // the body was not the error object; fall back to the status alone
            }
        }
        if (apiException == null) {
            apiException = new GeneratedStormClientException(e);
        }
        // Set after either branch, so the status is kept even when the body could not be read.
        apiException.httpStatusCode = response.getStatus();
        // Shows where the call failed rather than this factory.
        apiException.setStackTrace(e.getStackTrace());
        return apiException;
    }
}
