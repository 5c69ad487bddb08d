package vc.bjn.catalyst.storm.client.auth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Holds the credentials and makes the Authorization header from them: Bearer with an access token,
 * else Basic with the username and password.
 */
public class StormAuthFilterBase implements StormAuthFilter {

    private String accessToken;
    private String username;
    private byte[] password;

    /**
     * The UTF-8 bytes of the password; null stays null.
     */
    public static byte[] getBytes(String password) {
        return password == null ? null : password.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void setCredentials(String accessToken) {
        this.accessToken = accessToken;
        this.username = null;
        this.password = null;
    }

    @Override
    public synchronized void setCredentials(String username, byte[] password) {
        this.accessToken = null;
        this.username = username;
        // Copied, so later changes to the caller's array never reach the header.
        this.password = password == null ? null : Arrays.copyOf(password, password.length);
    }

    /**
     * The Authorization header's value; null when no credentials are set.
     */
    public synchronized String getAuthorizationHeader() {
        if (accessToken != null) {
            return "Bearer " + accessToken;
        }
        // A username alone or a password alone still gives a Basic header with the missing part
        // empty: user "acme" with no password encodes "acme:".
        if (username == null && password == null) {
            return null;
        }
        byte[] user = getBytes(username == null ? "" : username);
        byte[] secret = password == null ? new byte[0] : password;
        // Built as bytes rather than a String so the joined secret can be zeroed; its length is
        // user bytes + 1 for the colon + password bytes.
        byte[] userAndPassword = ByteBuffer.allocate(user.length + 1 + secret.length).put(user).put((byte) ':').put(secret).array();
        try {
            return "Basic " + Base64.getEncoder().encodeToString(userAndPassword);
        } finally {
            // Runs whether or not encoding throws; the stored password is kept for later requests.
            Arrays.fill(userAndPassword, (byte) 0);
        }
    }
}
