package vc.bjn.catalyst.listenerservice.remote.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

/**
 * Keeps the text of the last request and response that the current thread sent through a client
 * it is registered with, so that an error can show what was said to the device.
 */
public class WireLogDumper implements ClientRequestFilter, ClientResponseFilter, WriterInterceptor {

    /**
     * Per thread, so concurrent requests do not mix. REQUEST is a StringBuilder because the body
     * is appended after the request filter has run.
     */
    private static final ThreadLocal<StringBuilder> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> RESPONSE = new ThreadLocal<>();

    /**
     * The current thread's last request: request line, headers and body; null before any.
     */
    public static String dumpRequest() {
        StringBuilder request = REQUEST.get();
        return request == null ? null : request.toString();
    }

    /**
     * The current thread's last response: status line, headers and body; null when the last
     * request got none.
     */
    public static String dumpResponse() {
        return RESPONSE.get();
    }

    @Override
    public void filter(ClientRequestContext request) {
        StringBuilder text = new StringBuilder(request.getMethod()).append(' ').append(request.getUri()).append('\n');
        appendHeaders(text, request.getStringHeaders());
        REQUEST.set(text);
        // Clears the previous answer, so dumpResponse stays null if this request gets none.
        RESPONSE.remove();
    }

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final OutputStream out = context.getOutputStream();
        // Tees the body: every byte goes both to the wire and into the copy.
        context.setOutputStream(new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                body.write(b);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                body.write(b, off, len);
                out.write(b, off, len);
            }
        });
        try {
            context.proceed();
        } finally {
            // Runs even if writing fails, so a partly sent body is still shown. The headers
            // already end in a newline, so the body follows a blank line.
            StringBuilder request = REQUEST.get();
            if (request != null) {
                request.append('\n').append(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        // The status line, for example "200 OK".
        StringBuilder text = new StringBuilder().append(response.getStatus()).append(' ')
                .append(response.getStatusInfo().getReasonPhrase()).append('\n');
        appendHeaders(text, response.getHeaders());
        if (response.hasEntity()) {
            // The body is read whole and put back, so the caller can still read the entity.
            byte[] body = response.getEntityStream().readAllBytes();
            response.setEntityStream(new ByteArrayInputStream(body));
            text.append('\n').append(new String(body, StandardCharsets.UTF_8));
        }
        RESPONSE.set(text.toString());
    }

    private static void appendHeaders(StringBuilder text, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // credentials stay out of the text, which goes into error replies
            String value = HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header.getKey()) ? "(hidden)" : String.join(", ", header.getValue());
            text.append(header.getKey()).append(": ").append(value).append('\n');
        }
    }
}
