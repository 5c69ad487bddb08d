/*
 * Collects optional credentials, an API root and an HTTP client through chained setters, and build
 * then creates a StormClient and applies them. The HTTP client given picks the implementation,
 * JAX-RS 2 or Jersey 1, with a default JAX-RS 2 client when none is given. Credentials reach the
 * client through its request auth filter.
 */
package vc.bjn.catalyst.storm.client;

import java.util.Arrays;

import vc.bjn.catalyst.storm.client.auth.StormAuthFilterBase;
import vc.bjn.catalyst.storm.client.jaxrs2.StormClientJaxRs2Impl;
import vc.bjn.catalyst.storm.client.jersey1.StormClientJersey1Impl;

public class StormClientBuilder {
    private String username;
    private byte[] password;
    private String accessToken;
    private String apiRoot;
    private Object httpClient;

    public StormClientBuilder credentials(String username, byte[] password) {
        this.username = username;
        // Copies the array so that zeroing it in build leaves the caller's array untouched; a null
        // password throws NullPointerException here.
        this.password = Arrays.copyOf(password, password.length);
        return this;
    }

    public StormClientBuilder credentials(String username, String password) {
        this.username = username;
        this.password = StormAuthFilterBase.getBytes(password);
        return this;
    }

    public StormClientBuilder credentials(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public StormClientBuilder apiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
        return this;
    }

    public StormClientBuilder httpClient(Object httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    /**
     * An access token wins over a username and password when both were set; a username or a
     * password alone is still passed, with the other one null.
     */
    public StormClient build() {
        StormClient stormClient = instantiate();

        // set the API root if provided
        if (apiRoot != null)
            stormClient.setBaseUri(apiRoot);

        // set the credentials if provided
        if (accessToken != null)
            stormClient.getRequestAuthFilter().setCredentials(accessToken);
        else if (username != null || password != null)
            stormClient.getRequestAuthFilter().setCredentials(username, password);

        // erase the password if present
        if (password != null) {
            // Zeroes and drops the builder's copy so that the builder keeps no password after
            // build returns.
            Arrays.fill(password, (byte) 0);
            password = null;
        }

        return stormClient;
    }

    private StormClient instantiate() {
        if (httpClient != null) {
            try {
                // Checks by class name through reflection, so this still works when either HTTP
                // library is missing from the classpath; the JAX-RS 2 check runs first.
                if (Class.forName("javax.ws.rs.client.Client").isAssignableFrom(httpClient.getClass()))
                    return new StormClientJaxRs2Impl(httpClient);
            } catch (ClassNotFoundException e) {
                // ignore if reflection can't find the HTTP client class
            }
            try {
                if (Class.forName("com.sun.jersey.api.client.Client").isAssignableFrom(httpClient.getClass()))
                    return new StormClientJersey1Impl(httpClient);
            } catch (ClassNotFoundException e) {
                // ignore if reflection can't find the HTTP client class
            }
            // Reached when the object is neither kind of client or neither library class can be
            // loaded.
            throw new IllegalArgumentException("httpClient must be a Jersey 1 or JAX-RS 2 client (com.sun.jersey.api.client.Client or javax.ws.rs.client.Client)");
        }
        // when no HTTP client implementation is provided use the default JAX-RS 2 implementation
        return new StormClientJaxRs2Impl();
    }

}
