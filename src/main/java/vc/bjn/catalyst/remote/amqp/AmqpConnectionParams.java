package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.config.FromUUID;

/**
 * Static helpers for AMQP naming and message properties. Queue names and consumer tags share a
 * per-call prefix built from the short hostname (or a random UUID), the MAC of the local interface
 * when found, and the current time in milliseconds. Caller components are joined after that
 * prefix, every character outside A-Z, a-z and 0-9 is squeezed to underscores, and the result is
 * cut to at most 255 characters.
 */
public final class AmqpConnectionParams {

	private AmqpConnectionParams() {
	}

	/**
	 * 60 seconds; MESSAGE_EXPIRATION carries the same value as the string "60000", the form the
	 * AMQP expiration property takes.
	 */
	public static final long MESSAGE_EXPIRATION_MILLIS = 60 * 1000;
    private static final String EXCHANGE_LISTENER = "catalyst.listener";
    public static final String EXCHANGE_ANALYTICS = "catalyst.analytics";
    public static final String MESSAGE_EXPIRATION = String.valueOf(MESSAGE_EXPIRATION_MILLIS);
    public static final String TOPIC_EXCHANGE = "topic";

    public static AMQP.BasicProperties.Builder persistentJSONBuilder() {
    	return new AMQP.BasicProperties.Builder()
    			.contentType("application/json")
    			.deliveryMode(2) // persistent
    			.expiration(MESSAGE_EXPIRATION);
    }

    public static String attendingExchangeForEnterprise(String enterpriseName) {
        // For example, "acme" gives "acme$catalyst.listener".
        return enterpriseName + '$' + EXCHANGE_LISTENER;
    }

    public static String generateQueueName(String... components) {
        String queuePrefix = getAmqpPrefix();
        String queueName = appendStringComponents(queuePrefix, components);
        // AMQP names are short strings of at most 255 bytes. Sanitizing leaves only ASCII, so 255
        // characters is also 255 bytes.
        if (queueName.length() >= 256) {
            queueName = queueName.substring(0, 255);
        }
        return queueName;
    }

    private static String appendStringComponents(final String prefix, final String... components) {
        String result;
        if (components != null && components.length > 0) {
            // For example, components "room 1" and "a.b" give "room 1_a.b", then "room_1_a_b".
            // Runs of several symbols collapse to one underscore.
            final String suffix = StringUtils.arrayToDelimitedString(components, "_").replaceAll("[^a-zA-Z0-9]+", "_");
            result = prefix + '-' + suffix;
        } else {
            result = prefix;
        }
        return result;
    }

    public static String generateConsumerTag(Consumer consumer, String... components) {
        String consumerPrefix = getAmqpPrefix();
        // Adds the consumer's simple class name, so tags from different consumer types on the same
        // host stay apart.
        consumerPrefix = consumerPrefix + '-' + consumer.getClass().getSimpleName();
        String cTag = appendStringComponents(consumerPrefix, components);
        if (cTag.length() >= 256) {
            cTag = cTag.substring(0, 255);
        }
        return cTag;
    }

    /**
     * For example, host "web01.corp.example" gives "web01", then "web01_<mac hex>_<millis>". Calls
     * in different milliseconds therefore give different prefixes.
     */
    private static String getAmqpPrefix() {
        String amqpPrefix = null;
        try {
            amqpPrefix = InetAddress.getLocalHost().getHostName();
            int loc;
            // Keeps only the part before the first dot.
            if ((loc = amqpPrefix.indexOf('.')) != -1) {
                amqpPrefix = amqpPrefix.substring(0, loc);
            }
        } catch (UnknownHostException e) {
            // fall back to a UUID
            amqpPrefix = FromUUID.getUUID().toString();
        }
        String localMac = getLocalMac();
        if (localMac != null) {
            amqpPrefix += "_" + localMac;
        }
        amqpPrefix += "_" + System.currentTimeMillis();
        // Also turns the dashes of a fallback UUID into underscores.
        amqpPrefix = amqpPrefix.replaceAll("[^a-zA-Z0-9]+", "_");
        return amqpPrefix;
    }

    /**
     * Returns the upper-case hex hardware address of the first up, non-loopback interface that
     * carries the local host's address. If the local host resolves to loopback, the first up,
     * non-loopback interface is used instead. Returns null when no interface matches, the address
     * is unavailable, or lookup fails.
     */
    private static String getLocalMac() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress localHost = InetAddress.getLocalHost();
            byte[] hardwareAddress = null;
            while(networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                    boolean addressFound = false;
                    for (InterfaceAddress interfaceAddress : addresses) {
                        if (interfaceAddress.getAddress().equals(localHost)) {
                            addressFound = true;
                            break;
                        }
                    }
                    if (localHost.isLoopbackAddress() || addressFound) {
                        hardwareAddress = networkInterface.getHardwareAddress();
                        break;
                    }
                }
            }
            if (hardwareAddress == null) {
                return null;
            }
            return DatatypeConverter.printHexBinary(hardwareAddress);
        } catch (SocketException | UnknownHostException e) {
            return null;
        }
    }
}
