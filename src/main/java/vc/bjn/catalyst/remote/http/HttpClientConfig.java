package vc.bjn.catalyst.remote.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.listenerservice.remote.http.WireLogDumper;

/**
 * The JAX-RS 2 client that the program's HTTP calls go through: Jersey on Apache HttpClient,
 * reading and writing JSON with the program's ObjectMapper, keeping the last request and response
 * of each thread for {@link WireLogDumper}.
 */
@Configuration
public class HttpClientConfig {

    /**
     * 10 s to connect; 30 s at most between reads of response data.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * False unless set. It counts only for clients made after it is set.
     */
    private boolean useGzip;

    /**
     * Gzip compresses request bodies and accepts compressed responses.
     */
    public void setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
    }

    /**
     * A new client for each caller, who closes it.
     *
     * @param objectMapper the JSON mapper; null for a default one
     */
    @Bean
    @Scope("prototype")
    public Client httpClient(ObjectMapper objectMapper) {
        ClientConfig config = new ClientConfig()
                .connectorProvider(new ApacheConnectorProvider())
                .property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MILLIS)
                .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MILLIS)
                .register(objectMapper == null ? new JacksonJsonProvider() : new JacksonJsonProvider(objectMapper))
                .register(new WireLogDumper());
        if (useGzip) {
            // GZipEncoder with EncodingFilter sends Accept-Encoding: gzip, and USE_ENCODING
            // compresses request bodies.
            config.register(GZipEncoder.class)
                    .register(EncodingFilter.class)
                    .property(ClientProperties.USE_ENCODING, "gzip");
        }
        // Prototype scope: every injection or lookup builds a new Client, whose connections stay
        // open until the caller closes it.
        return ClientBuilder.newClient(config);
    }

    /**
     * An SSL context that trusts any certificate, for devices and servers that present self-signed
     * ones.
     */
    public static SSLContext createGullibleSslContext() {
        // Neither check ever throws, so every chain is accepted; the issuer list is empty, not
        // null.
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean that no client certificate is offered.
            context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so that callers need not handle a checked exception.
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
