/*
 * Mutable holder for one broker connection. Its setters return this so calls can chain, and none
 * of them checks its value. The hostnames array is stored and returned as passed, without a copy,
 * so later changes by the caller show through.
 */
package vc.bjn.catalyst.remote.amqp;

import java.util.Arrays;

/**
 * One way to reach the broker: its hosts, port, login and whether to use TLS. The password stays
 * encrypted here.
 */
public class AmqpConnectionOptions {

    /**
     * Unset fields keep Java's defaults: false for the flags, null for strings and the array, and
     * 0 for the port.
     */
    private boolean enableRecovery;
    private String[] hostnames;
    private String password;
    private int port;
    private String username;
    private boolean useSSL;

    public boolean isEnableRecovery() {
        return enableRecovery;
    }

    public AmqpConnectionOptions setEnableRecovery(boolean enableRecovery) {
        this.enableRecovery = enableRecovery;
        return this;
    }

    public String[] getHostnames() {
        return hostnames;
    }

    /**
     * This keeps the caller's array itself, not a copy.
     */
    public AmqpConnectionOptions setHostnames(String[] hostnames) {
        this.hostnames = hostnames;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public AmqpConnectionOptions setPassword(String password) {
        this.password = password;
        return this;
    }

    public int getPort() {
        return port;
    }

    public AmqpConnectionOptions setPort(int port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public AmqpConnectionOptions setUsername(String username) {
        this.username = username;
        return this;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public AmqpConnectionOptions setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
        return this;
    }

    /**
     * Everything but the password.
     */
    @Override
    public String toString() {
        // The password is left out, so logging these options does not print it. Arrays.toString
        // prints "null" when no hostnames were set.
        return "AmqpConnectionOptions[hostnames=" + Arrays.toString(hostnames) + ", port=" + port + ", username=" + username
                + ", useSSL=" + useSSL + ", enableRecovery=" + enableRecovery + "]";
    }
}
