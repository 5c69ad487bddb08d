/*
 * Builds Axis2 SOAP client stubs that share one transport setup: a subclass supplies the bare stub
 * for a URI, and createClient then tunes that stub's ServiceClient options before handing it back.
 * The settings are no chunking and no automatic retries. When a username or password is given, it
 * adds NTLM-then-Basic credentials, and for https URIs it adds a custom https protocol handler.
 * Each setting is stored as a property on the stub's ServiceClient options, so every call made
 * through that stub picks it up.
 */
package vc.bjn.catalyst.listenerservice.remote.soap;

import java.net.URI;
import java.util.Arrays;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.java.security.SSLProtocolSocketFactory;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.http.BackportedNTLMScheme;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

public abstract class SoapClientFactory<S extends Stub> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoapClientFactory.class);

    private static final boolean ENABLE_PROXY = false;


    /**
     * The stub must exist first because every later step writes into the options of its
     * ServiceClient. Authentication runs once either credential has text, and
     * configureAuthentication then demands that both be non-empty, logging and throwing
     * RuntimeException otherwise.
     */
    public S createClient(URI soapUri, String username, String password, String domain)
            throws AxisFault, EncryptionException {
        S client = instantiateStub(soapUri);

        ServiceClient serviceClient = client._getServiceClient();
        configureTransferEncoding(serviceClient);
        configureRetries(serviceClient);

        if (StringUtils.hasText(username) || StringUtils.hasText(password))
            configureAuthentication(serviceClient, soapUri, username, password, domain);

        if (soapUri != null && "https".equals(soapUri.getScheme()))
            configureSelfSignedSSL(serviceClient, soapUri.getPort());

        if (ENABLE_PROXY)
            configureProxy(serviceClient);

        return client;
    }

    /**
     * Called once per createClient, before any configuration, with the same URI createClient
     * received, which may be null.
     */
    protected abstract S instantiateStub(URI soapUri) throws AxisFault;


    private void configureAuthentication(ServiceClient serviceClient, URI soapUri,
                                         String username, String possiblyEncryptedPassword, String domain)
            throws EncryptionException {

        if (username.isEmpty()) {
            LOGGER.error("SOAP client auth config error: empty username");
            throw new RuntimeException();
        }

        if (possiblyEncryptedPassword.isEmpty()) {
            LOGGER.error("SOAP client auth config error: empty password");
            throw new RuntimeException();
        }

        // The commons-httpclient AuthPolicy registry is static, so this registration sets the NTLM
        // handler for every client in the JVM, not only this one.
        AuthPolicy.registerAuthScheme("NTLM", BackportedNTLMScheme.class);

        HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
        // List order sets preference: NTLM is tried before Basic.
        authenticator.setAuthSchemes(Arrays.asList("NTLM", "Basic"));
        authenticator.setDomain(domain != null ? domain : "");
        if (soapUri != null)
            authenticator.setHost(soapUri.getHost());

        authenticator.setUsername(username);
        // The stored password may be plain or encrypted. decryptIfNecessary resolves it, given the
        // username's bytes as its second argument, and its EncryptionException propagates out of
        // createClient.
        authenticator.setPassword(
                new AesSecretKeyPasswordEncrypter()
                        .decryptIfNecessary(possiblyEncryptedPassword, username.getBytes()));


        serviceClient.getOptions().setProperty(
                "_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);

        LOGGER.trace("username: {}, domain: {}", username, domain);
    }

    public static void configureSelfSignedSSL(ServiceClient serviceClient, int port) {
        if (port == -1)
            port = 443;

        final Protocol customProtocol = new Protocol("https",
                (ProtocolSocketFactory) new SSLProtocolSocketFactory(HttpClientConfig.createGullibleSslContext()), port);
        serviceClient.getOptions().setProperty("CUSTOM_PROTOCOL_HANDLER", customProtocol);
    }


    private void configureTransferEncoding(ServiceClient serviceClient) {
        // Requests go out with a Content-Length header instead of chunked transfer encoding.
        serviceClient.getOptions().setProperty("__CHUNKED__", false);
    }

    private static void configureProxy(ServiceClient serviceClient) {
        HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
        proxy.setProxyName("proxy.example");
        proxy.setProxyPort(9998);
        serviceClient.getOptions().setProperty("PROXY", proxy);
    }

    private void configureRetries(ServiceClient serviceClient) {
        HttpMethodParams methodParams = new HttpMethodParams();
        // Zero retries, and requests already sent are not resent, so a failed call reaches the
        // caller at once.
        HttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(0, false);
        methodParams.setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);
        serviceClient.getOptions().setProperty("HTTP_METHOD_PARAMS", methodParams);
    }

    /**
     * Engages the Axis2 addressing module on the stub's ServiceClient so that its messages carry
     * WS-Addressing headers.
     */
    protected static void enableWSAddressing(Stub serviceStub) throws AxisFault {
        serviceStub._getServiceClient().engageModule("addressing");
    }

}
