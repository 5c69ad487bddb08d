package standin;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * STAND-IN for the command side of the conference service, which cannot be had here: it publishes
 * one command to the enterprise's exchange <code>enterprise$catalyst.listener</code> with the
 * routing key <code>enterprise$listenerServiceId.CommandName</code>, a correlation id and a reply-to
 * queue of its own bound to that exchange, then prints the reply the listener service sends.
 *
 * <pre>java -cp "target/test-classes:target/classes:target/test-lib/*" standin.ConferenceCommandStandIn
 *     host port username password enterprise listenerServiceId CommandName '{"json": "..."}'</pre>
 */
public class ConferenceCommandStandIn {

    private static final long REPLY_TIMEOUT_MILLIS = 30000;

    public static void main(String[] args) throws Exception {
        if (args.length != 8) {
            System.err.println("arguments: host port username password enterprise listenerServiceId CommandName json");
            System.exit(2);
        }
        String reply = send(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], args[5], args[6], args[7]);
        if (reply == null) {
            System.err.println("No reply within " + REPLY_TIMEOUT_MILLIS + " ms");
            System.exit(1);
        }
        System.out.println(reply);
    }

    /**
     * Sends the command and returns the reply's body, or null when none comes in time.
     */
    public static String send(String host, int port, String username, String password, String enterprise, String listenerServiceId,
            String commandName, String json) throws IOException, TimeoutException, InterruptedException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();
            String exchange = enterprise + "$catalyst.listener";
            channel.exchangeDeclare(exchange, "topic", true);
            String replyQueue = channel.queueDeclare().getQueue();
            channel.queueBind(replyQueue, exchange, replyQueue);

            String correlationId = UUID.randomUUID().toString();
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("application/json")
                    .correlationId(correlationId).replyTo(replyQueue).build();
            channel.basicPublish(exchange, enterprise + "$" + listenerServiceId + "." + commandName, properties,
                    json.getBytes(StandardCharsets.UTF_8));

            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MILLIS;
            while (System.currentTimeMillis() < deadline) {
                GetResponse response = channel.basicGet(replyQueue, true);
                if (response != null && correlationId.equals(response.getProps().getCorrelationId())) {
                    return new String(response.getBody(), StandardCharsets.UTF_8);
                }
                Thread.sleep(response == null ? 100 : 0);
            }
            return null;
        } finally {
            connection.close();
        }
    }
}
