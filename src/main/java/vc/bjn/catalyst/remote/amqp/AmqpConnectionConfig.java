/*
 * Builds the application's single AmqpConnectionHolder from amqp.* properties, or from an injected
 * options strategy. It also holds the connect logic that the holder calls back into:
 * createAmqpConnection tries each option set in order through tryConnection. tryConnection
 * configures a new RabbitMQ ConnectionFactory with recovery, TLS, timeouts, heartbeat, decrypted
 * credentials and named threads, then connects to all hosts of that option. The prototype beans
 * amqpCurrentConnection and amqpChannel go through the holder on every lookup, so they see a
 * connection that has since been replaced.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

/**
 * Initialize connection to RabbitMQ server
 */
@Configuration
@Profile(value = "default")
public class AmqpConnectionConfig {

    private static final String SSL_PROTOCOL = "TLSv1.2";
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionConfig.class);

    /**
     * Required list of broker hosts separated by commas or whitespace; there is no default.
     */
    @Value("${amqp.host}")
    String amqpHostList;
    @Value("${amqp.username:}")
    String amqpUsername;
    /**
     * Expected in encrypted form; tryConnection decrypts it only when a username is also set.
     */
    @Value("${amqp.password:}")
    private String amqpPassword;
    @Value("${amqp.port:5671}")
    private int amqpPort;
    @Value("${amqp.ssl:true}")
    private boolean amqpSSL;
    /**
     * When true, every newly created connection declares the enterprise's durable topic exchange.
     */
    @Value("${amqp.exchange.declare:false}")
    private boolean amqpExchangeDeclare;

    @Autowired
    AmqpFailureNotifier notifier;

    /**
     * Optional; when absent, amqpConnection builds a fixed strategy from the properties above.
     */
    @Autowired(required = false)
    AmqpConnectionOptionsStrategy optionsStrategy;

    @Bean
    public AmqpConnectionHolder amqpConnection() throws IOException, TimeoutException {
        // The built strategy is stored in the field, so a second call to this method reuses it
        // instead of rebuilding.
        if (optionsStrategy == null) {
            AmqpConnectionOptions options = new AmqpConnectionOptions();
            options.setEnableRecovery(true);
            // For example, "a.example, b.example c" gives three hosts. A leading separator gives
            // an empty first host, because String.split keeps leading empty strings.
            String[] amqpHosts = amqpHostList.split("[,\\s]+"); // split at comma or whitespace
            options.setHostnames(amqpHosts);
            options.setPassword(this.amqpPassword);
            options.setPort(this.amqpPort);
            options.setUsername(this.amqpUsername);
            options.setUseSSL(this.amqpSSL);
            optionsStrategy = new SimpleAmqpConnectionOptionsStrategy(options);
        }
        return new AmqpConnectionHolder(this, optionsStrategy, notifier);
    }


    /**
     * Returns the first option that connects. For example, with options A and B, if A times out
     * and B connects, B's connection is returned. I/O and timeout failures move on to the next
     * option. An empty array, or every option failing, ends in an IOException.
     */
    public Connection createAmqpConnection(AmqpConnectionOptions... options) throws UnsupportedEncodingException, IOException, TimeoutException, EncryptionException {
        for (AmqpConnectionOptions option : options) {
            // try each option, return as soon as one of them works
            try {
                return tryConnection(option);
            } catch (IOException | TimeoutException e) {
                // try next option
                LOGGER.error("Failed to connect using " + option, e);
            } catch (EncryptionException e) {
                LOGGER.error("Error initializing AMQP client due to improperly encrypted amqp.password in config.properties.");
                LOGGER.error("Please re-enter the correct Contoso Bridge username and password by re-running setup or editing config.properties.");
                // Fatal error. Don't try any of the remaining options.
                throw e;
            }
        }
        // exhausted all options
        throw new IOException("Failed to connect to any server!");
    }

    /**
     * Client threads get names made of the "amqp-client-" prefix plus a counter, and any uncaught
     * exception from them is logged instead of being lost.
     */
    private static class AmqpThreadFactory extends CustomizableThreadFactory {
        private static final long serialVersionUID = 1L;

        private static final Logger LOGGER = LoggerFactory.getLogger(AmqpThreadFactory.class);

        private static final Thread.UncaughtExceptionHandler HANDLER = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOGGER.error("Uncaught exception in thread {}", t, e);
            }
        };

        private AmqpThreadFactory() {
            super("amqp-client-");
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread newThread = super.newThread(runnable);
            newThread.setUncaughtExceptionHandler(HANDLER);
            return newThread;
        }
    }

    private Connection tryConnection(AmqpConnectionOptions option) throws IOException, TimeoutException, EncryptionException {
        // Each attempt uses a new factory, so settings from one option never leak into the next.
        ConnectionFactory factory = new ConnectionFactory();
        if (option.isEnableRecovery()) {
            // Automatic and topology recovery let the client reconnect and redeclare exchanges,
            // queues and bindings itself. The holder's recovery listener then reports this through
            // the notifier.
            factory.setAutomaticRecoveryEnabled(true);
            factory.setTopologyRecoveryEnabled(true);
        }
        // Both timeouts are 10000 ms, so an unreachable host fails the attempt after about 10 s
        // and the next option is tried.
        factory.setConnectionTimeout(10000);
        factory.setHandshakeTimeout(10000);
        if (option.isUseSSL()) {
            try {
                SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
                // Null arguments make the context use the JVM default key managers, trust managers
                // and random source. If setup fails, the error is only logged and the factory
                // continues without TLS on the same port.
                sslContext.init(null, null, null);
                factory.useSslProtocol(sslContext);
                // Checked only when assertions are enabled with -ea.
                assert factory.isSSL();
                LOGGER.info("Using SSL on port " + option.getPort());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                LOGGER.error("Unable to use SSL due to this host's configuration.", e);
            }
        }
        factory.setPort(option.getPort());
        // Requests a 10-second heartbeat, so a dead peer is noticed by the client rather than only
        // by TCP.
        factory.setRequestedHeartbeat(10);
        factory.setThreadFactory(new AmqpThreadFactory());
        // Credentials are set only when both username and password are non-empty; otherwise the
        // factory keeps its own defaults.
        if (usernameAndPasswordAreSet(option)) {
            // Decrypt the password
            TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();

            // An unencrypted password is not used at all. The connection then proceeds with the
            // factory's default credentials and is likely to be refused.
            if (!decrypter.isEncryptedPassword(option.getPassword())) {
                LOGGER.error("Password does not appear to be in the expected encrypted format.");
                LOGGER.error("Please use --encrypt-password to encrypt the password.");
                // Not fatal here: the connection is attempted without credentials,
                // the errors above just make the cause of a failure obvious.
            } else {

                LOGGER.debug("Using encrypted password");
                // The amqp.username property's UTF-8 bytes are passed to decrypt together with the
                // stored ciphertext.
                String password = decrypter.decrypt(option.getPassword(), amqpUsername.getBytes("UTF-8"));

                factory.setUsername(option.getUsername());
                factory.setPassword(password);
            }
        }
        // Every host gets the option's port; newConnection then picks from this address list.
        Address[] addrs = new Address[option.getHostnames().length];
        for (int i = 0; i < option.getHostnames().length; i++) {
            String hostname = option.getHostnames()[i];
            Address addr = new Address(hostname, option.getPort());
            addrs[i] = addr;
        }
        LOGGER.info("Connecting to " + Arrays.toString(addrs));
        Connection connection = factory.newConnection(addrs);
        if (amqpExchangeDeclare) {
            // for a broker on which the enterprise's exchange has not been made yet; the channel
            // stays open because connection recovery declares the exchange again on it
            connection.createChannel().exchangeDeclare(AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername),
                    AmqpConnectionParams.TOPIC_EXCHANGE, true);
        }
        return connection;
    }

    /**
     * False if either value is null or empty.
     */
    private boolean usernameAndPasswordAreSet(AmqpConnectionOptions option) {
        return (option.getUsername() != null && !option.getUsername().isEmpty() &&
                option.getPassword() != null && !option.getPassword().isEmpty());
    }

    /**
     * The holder's current connection; prototype scope, so each lookup sees a replaced one.
     */
    @Bean
    @Scope(value="prototype")
    public Connection amqpCurrentConnection(AmqpConnectionHolder connection) throws IOException, TimeoutException, EncryptionException {
        return connection.getConnection();
    }

    @Bean
    @Scope(value="prototype")
    public Channel amqpChannel(AmqpConnectionHolder connection) throws IOException, TimeoutException, EncryptionException {
        // createChannel goes through getConnection, so a closed connection is reset before the
        // channel is opened.
        Channel channel = connection.createChannel();

        if (LOGGER.isDebugEnabled()) {
            /**
             * If debug logging is enabled, provide some information about
             * which service requested the channel. We look for the first
             * non-AmqpConnectionConfig name that starts with vc.bjn: that's
             * the most likely source of the request.
             */

            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            String who = "unknown";
            // Index 0 is this method itself, so the walk starts at 1.
            if (stackTrace.length > 1) {
                // skip over entries of this class (including proxies of it) and
                // anything outside "vc.bjn"; the first remaining entry is our man.

                int i = 1;
                while (i < stackTrace.length) {
                    // A name match on the simple class name also catches Spring proxy subclasses
                    // whose names contain it.
                    if (stackTrace[i].getClassName().contains(getClass().getSimpleName())) {
                        // move past internal class
                        LOGGER.trace("Skipping proxy class {}", stackTrace[i].getClassName());
                        i++;
                        continue;
                    } else if (stackTrace[i].getClassName().startsWith("vc.bjn")) {
                        break;
                    } else {
                        LOGGER.trace("Skipping proxy class {}", stackTrace[i].getClassName());
                        i++;
                    }
                }


                // If every frame was skipped, i runs past the end and who stays "unknown".
                if (i < stackTrace.length) {
                    who = stackTrace[i].toString();
                }
            }
            LOGGER.debug("Created AMQP channel {} for {}", channel.getChannelNumber(), who);
        }
        return channel;
    }
}
