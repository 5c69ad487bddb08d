/*
 * Builds JAX-RS WebTargets aimed at an endpoint's IP address and attaches whatever authentication
 * the endpoint's control protocol needs. forEndpoint chooses the port and scheme, creates the
 * target through the overridable getTarget, and then passes it to configureAuth. configureAuth
 * decrypts the stored password and registers a filter, adds a query parameter, or registers an
 * HTTP auth feature. newAutoClosableClient wraps a Client from the injected provider, and the bean
 * is active only under the Spring "default" profile.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.http.PBKDF2HMACSHA256AuthenticationFilter;
import vc.bjn.catalyst.listenerservice.remote.http.PostAuthenticationFilter;

/**
 * Constructs a new web target for the passed in endpoint. It will configure username/password (if
 * known), Post Auth filter (for polycom endpoints only), allow for overriding the client, etc.
 *
 */
@Component
@Profile("default")
public class WebTargetFactory {

    @Autowired
    private PasswordDecryptionService decrypter;

    /**
     * Resolved on each call to newAutoClosableClient, not at injection time.
     */
    @Autowired
    private Provider<Client> clientProvider;

    public WebTarget forEndpoint(Client client, Endpoint endpoint) {
        Integer port = endpoint.getPort();
        ControlProtocol controlProtocol = endpoint.getControlProtocol();
        // Port precedence: explicit endpoint port, then the protocol's default control port, then
        // 80.
        if (port == null) {
            if (controlProtocol == null) {
                port = 80;
            } else {
                port = controlProtocol.getDefaultControlPort();
            }
        }
        try {
            // Only ports 443 and 8443 get https, so 8443 yields an https URI while 8080 yields an
            // http one.
            String scheme = (port == 443 || port == 8443) ? "https" : "http";
            // The URI carries only scheme, host and port, with no path, query or fragment.
            URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);

            WebTarget target = getTarget(client, uri);

            target = configureAuth(endpoint, controlProtocol, target);

            return target;
        } catch (URISyntaxException ex) {
            // Checked exceptions are wrapped in RuntimeException, so callers of forEndpoint need
            // not declare them.
            throw new RuntimeException(ex);
        } catch (EncryptionException e) {
            throw new RuntimeException(e);
        }
    }

    public WebTarget configureAuth(
            Endpoint endpoint,
            ControlProtocol controlProtocol,
            WebTarget target)
            throws EncryptionException {

        String username = endpoint.getUsername();
        // Auth is set up if either the username or the password has text; with neither, the target
        // is returned unchanged.
        if (StringUtils.hasText(username) || StringUtils.hasText(endpoint.getPassword())) {
            // A null username becomes empty so the auth features get a non-null name and the
            // isEmpty check below works.
            if (username == null) {
                username = "";
            }
            // Decryption runs before the protocol branch, so an EncryptionException can surface
            // even for CISCO_IX_SSH_SOAP, which uses no credentials here.
            String decryptedPassword = decrypter.decryptPassword(endpoint);
            if (ControlProtocol.POLYCOM_HTTP_REALPRESENCE.equals(controlProtocol)) {
                // Polycom uses POST auth
                target.register(new PostAuthenticationFilter(username, decryptedPassword));
            } else if (ControlProtocol.STARLEAF_HTTP.equals(controlProtocol)) {
                // Starleaf uses a PBKDF2-HMAC-SHA256 auth filter
                target.register(new PBKDF2HMACSHA256AuthenticationFilter(decryptedPassword));
            } else if (ControlProtocol.TELY_HTTP.equals(controlProtocol)) {
                // Tely uses query params
                target = target.queryParam("token", decryptedPassword);
            } else if (ControlProtocol.CISCO_IX_SSH_SOAP.equals(controlProtocol)) {
                // SOAP call will do custom auth
            } else {
                HttpAuthenticationFeature authenticationFeature;
                // Jersey's universal feature answers the server's challenge with either basic or
                // digest; basic is used instead when the username is empty or the protocol is
                // MESH.
                if (username.isEmpty() || ControlProtocol.MESH.equals(controlProtocol)) {
                	// Basic auth for empty usernames or Mesh endpoints
                    authenticationFeature = HttpAuthenticationFeature.basic(username, decryptedPassword);
                }else{
                	// Others use universal
                	authenticationFeature = HttpAuthenticationFeature.universal(username, decryptedPassword);
                }

                target.register(authenticationFeature);
            }

        }
        // The Tely branch replaces target because queryParam returns a new WebTarget, so callers
        // must use the returned value, not the argument.
        return target;
    }

    /**
     * Prepares a WebTarget for the given URI. This can be overridden by helper classes to apply
     * service specific configuration.
     */
    public WebTarget getTarget(Client client, URI uri) {
        return client.target(uri);
    }

    public AutoClosableClient newAutoClosableClient() {
        // Each call takes a Client from the provider and wraps it in a new AutoClosableClientImpl.
        return new AutoClosableClientImpl(clientProvider.get());
    }

}
