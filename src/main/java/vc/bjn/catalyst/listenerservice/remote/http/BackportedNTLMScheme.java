/*
 * Adapts Apache HttpClient 4's NTLMScheme to commons-httpclient 3's AuthScheme interface. Each
 * challenge string is handed to the wrapped scheme. Each authenticate call turns the old
 * credentials and request into HttpClient 4 types and returns the header value that scheme
 * produces. The wrapped scheme carries the handshake state, so processChallenge and authenticate
 * must be called in turn on the same instance.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.http.Header;
import org.apache.http.auth.AUTH;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * NTLM for commons-httpclient 3 (Axis2's transport), whose own NTLM knows only version 1: the
 * messages are made by Apache HttpClient 4's NTLM engine, which speaks NTLMv2 as current Exchange
 * servers require.
 */
public class BackportedNTLMScheme implements AuthScheme {

    /**
     * Holds the handshake state: processChallenge advances it and authenticate reads it.
     */
    private final NTLMScheme ntlm = new NTLMScheme();
    /**
     * The last raw challenge text, kept only so that getID can return it.
     */
    private String challenge;

    @Override
    public void processChallenge(String challenge) throws MalformedChallengeException {
        this.challenge = challenge;
        try {
            // Wraps the string as a WWW-Authenticate header because the HttpClient 4 scheme parses
            // headers. Its parse error is rethrown as the commons-httpclient type.
            ntlm.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challenge));
        } catch (org.apache.http.auth.MalformedChallengeException e) {
            throw new MalformedChallengeException(e.getMessage(), e);
        }
    }

    @Override
    public String getSchemeName() {
        return "ntlm";
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    @Deprecated
    public String getID() {
        return challenge;
    }

    @Override
    public boolean isConnectionBased() {
        // NTLM authenticates a connection rather than a single request, so the whole handshake has
        // to stay on one connection.
        return true;
    }

    @Override
    public boolean isComplete() {
        // Completion is whatever the wrapped scheme's own handshake state says.
        return ntlm.isComplete();
    }

    @Override
    @Deprecated
    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
        return authenticate(credentials, new BasicHttpRequest(method, uri));
    }

    @Override
    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        // Only the method name and path are carried into the bare HttpClient 4 request; no headers
        // or body are passed.
        return authenticate(credentials, new BasicHttpRequest(method.getName(), method.getPath()));
    }

    private String authenticate(Credentials credentials, BasicHttpRequest request) throws AuthenticationException {
        org.apache.http.auth.NTCredentials ntCredentials;
        // NTCredentials is tested before UsernamePasswordCredentials because it extends that class
        // in commons-httpclient 3. Checking the other way round would drop its host and domain.
        if (credentials instanceof NTCredentials) {
            NTCredentials nt = (NTCredentials) credentials;
            ntCredentials = new org.apache.http.auth.NTCredentials(nt.getUserName(), nt.getPassword(), nt.getHost(), nt.getDomain());
        } else if (credentials instanceof UsernamePasswordCredentials) {
            UsernamePasswordCredentials user = (UsernamePasswordCredentials) credentials;
            ntCredentials = new org.apache.http.auth.NTCredentials(user.getUserName(), user.getPassword(), null, null);
        } else {
            throw new InvalidCredentialsException("NTLM needs a username and password, not " + credentials.getClass().getName());
        }
        try {
            Header header = ntlm.authenticate(ntCredentials, request);
            // Only the value is returned; commons-httpclient 3 supplies the Authorization header
            // name itself.
            return header.getValue();
        } catch (org.apache.http.auth.AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }
}
