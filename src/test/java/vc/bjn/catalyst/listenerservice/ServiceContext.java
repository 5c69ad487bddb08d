package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;

/**
 * The service's own Spring context, built from a config.properties of the given lines, to which
 * commands are delivered as AMQP deliveries reach it; the reply comes back as the reply-to queue
 * would get it.
 */
public final class ServiceContext implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AnnotationConfigApplicationContext context;
    private final ListenerDeliveryHandler delivery;
    private byte[] reply;

    public ServiceContext(String... configLines) throws Exception {
        File config = Files.createTempFile("config", ".properties").toFile();
        config.deleteOnExit();
        Files.write(config.toPath(), String.join("\n", configLines).getBytes(StandardCharsets.UTF_8));
        // The property is process-wide, so it is set before the context is built, which lets
        // ApplicationConfig find this file. Only one ServiceContext can be open at a time.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.getPath());
        context = new AnnotationConfigApplicationContext(ApplicationConfig.class);
        // The delivery handler is built outside the context from the context's own ObjectMapper
        // and Handlers, so commands reach the real handlers with no broker involved.
        delivery = new ListenerDeliveryHandler(context.getBean(ObjectMapper.class), context.getBean(Handlers.class));
        // send reads this field as soon as onDelivery returns, so the reply must be given before
        // then. The queue and correlation id are ignored.
        delivery.setReplyProvider((queue, correlationId, response) -> reply = response);
    }

    /**
     * The reply to the command, sent with the routing key enterprise$id.CommandName.
     */
    public JsonNode send(String routingKey, Object command) throws Exception {
        // Cleared first so that a command which gets no reply cannot return the previous command's
        // reply.
        reply = null;
        delivery.onDelivery("ctag", routingKey, 1, "reply-queue", "c1", MAPPER.writeValueAsBytes(command));
        return MAPPER.readTree(reply);
    }

    @Override
    public void close() {
        context.close();
        // Cleared only after the context has closed, so nothing still being shut down loses the
        // path.
        System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
    }
}
