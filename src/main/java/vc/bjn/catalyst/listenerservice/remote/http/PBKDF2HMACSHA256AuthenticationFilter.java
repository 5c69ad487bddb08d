package vc.bjn.catalyst.listenerservice.remote.http;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Authenticates each request, as StarLeaf endpoints want, with a key derived from the password by
 * PBKDF2-HMAC-SHA256 over a new random salt: the header is
 * <code>Authorization: PBKDF2-HMAC-SHA256 salt=&lt;Base64&gt;, iterations=&lt;n&gt;, key=&lt;Base64&gt;</code>,
 * and the endpoint derives the key from its own password to compare. The password itself is never
 * sent.
 */
public class PBKDF2HMACSHA256AuthenticationFilter implements ClientRequestFilter {

    static final String SCHEME = "PBKDF2-HMAC-SHA256";
    /**
     * Sent in the header, so the endpoint derives with the same count.
     */
    static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String password;

    public PBKDF2HMACSHA256AuthenticationFilter(String password) {
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext request) {
        byte[] salt = new byte[SALT_BYTES];
        // A fresh salt per request gives a different key each time. With 16 salt bytes and a
        // 256-bit key, the header carries 24 and 44 Base64 characters.
        RANDOM.nextBytes(salt);
        // putSingle replaces any Authorization header already set.
        request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, SCHEME + " salt=" + Base64.getEncoder().encodeToString(salt)
                + ", iterations=" + ITERATIONS + ", key=" + Base64.getEncoder().encodeToString(deriveKey(password, salt, ITERATIONS)));
    }

    /**
     * The PBKDF2-HMAC-SHA256 key, 256 bits, of the password (empty for none) and salt.
     */
    public static byte[] deriveKey(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password.toCharArray(), salt, iterations, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        }
    }
}
