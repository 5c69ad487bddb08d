package vc.bjn.catalyst.storm.client.auth;

/**
 * Puts the API credentials on every request of the client it is registered with. The last
 * credentials set are used.
 */
public interface StormAuthFilter {

    /**
     * Bearer credentials; they replace any username and password set before.
     */
    void setCredentials(String accessToken);

    void setCredentials(String username, byte[] password);
}
