package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The configuration that the setup wizard's steps build up, one bean for the whole wizard: the enterprise's
 * API login (also the broker's), the listener service and its broker, and the optional Exchange account.
 * The passwords are plain here; they are encrypted when saved.
 */
public class ConfigurationInfo {
    /**
     * The enterprise's API login, which SaveStep also writes as the broker login.
     */
    private String username;
    private String password;
    private String listenerServiceId;
    private String amqpHost;
    /**
     * 0 until ListenerServiceStep sets it.
     */
    private int amqpPort;
    /**
     * Null means no Exchange account; SaveStep checks this field alone before writing the three
     * Exchange settings.
     */
    private String exchangeSoapUri;
    private String exchangeUsername;
    /**
     * Plain text like the other password until SaveStep encrypts it.
     */
    private String exchangePassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getListenerServiceId() {
        return listenerServiceId;
    }

    public void setListenerServiceId(String listenerServiceId) {
        this.listenerServiceId = listenerServiceId;
    }

    public String getAmqpHost() {
        return amqpHost;
    }

    public void setAmqpHost(String amqpHost) {
        this.amqpHost = amqpHost;
    }

    public int getAmqpPort() {
        return amqpPort;
    }

    public void setAmqpPort(int amqpPort) {
        this.amqpPort = amqpPort;
    }

    public String getExchangeSoapUri() {
        return exchangeSoapUri;
    }

    public void setExchangeSoapUri(String exchangeSoapUri) {
        this.exchangeSoapUri = exchangeSoapUri;
    }

    public String getExchangeUsername() {
        return exchangeUsername;
    }

    public void setExchangeUsername(String exchangeUsername) {
        this.exchangeUsername = exchangeUsername;
    }

    public String getExchangePassword() {
        return exchangePassword;
    }

    public void setExchangePassword(String exchangePassword) {
        this.exchangePassword = exchangePassword;
    }
}
