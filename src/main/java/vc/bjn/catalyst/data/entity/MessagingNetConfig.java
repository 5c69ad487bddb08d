package vc.bjn.catalyst.data.entity;

/**
 * Where a listener service reaches the messaging network.
 */
public class MessagingNetConfig {
    private AmqpConfig amqp;

    public AmqpConfig getAmqp() {
        return amqp;
    }

    public void setAmqp(AmqpConfig amqp) {
        this.amqp = amqp;
    }

    /**
     * The AMQP broker's host name and port.
     */
    public static class AmqpConfig {
        private String hostname;
        /**
         * Primitive int, so a config without a port reads as 0, not null.
         */
        private int port;

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
