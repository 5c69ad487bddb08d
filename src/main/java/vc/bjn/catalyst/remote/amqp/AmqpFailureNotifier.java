/*
 * Fans out AMQP connection events to every AmqpEventHandler bean in the context. On each context
 * refresh it registers all such beans, skipping ones already present. AmqpConnectionHolder then
 * calls onConnectionReplaced after a successful reset and onRecovery after the current connection
 * auto-recovers. Handlers run one after another on the calling thread, in registration order.
 */
package vc.bjn.catalyst.remote.amqp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Service
@Profile(value = {"test", "default"})
public class AmqpFailureNotifier implements ApplicationListener<ContextRefreshedEvent> {
    @Autowired
    private ApplicationContext context;
    // Registration order is notification order; entries are never removed.
    private final List<AmqpEventHandler> failureHandlers = new ArrayList<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureNotifier.class);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent cre) {
        // A second refresh finds the same beans again; registerFailureHandler adds each once.
        Map<String,AmqpEventHandler> beansOfType = context.getBeansOfType(AmqpEventHandler.class);
        for (AmqpEventHandler amqpEventHandler : beansOfType.values()) {
            registerFailureHandler(amqpEventHandler);
        }
        LOGGER.debug("Registered {} failure handlers", failureHandlers == null ? 0 : failureHandlers.size());
    }

    public void registerFailureHandler(AmqpEventHandler handler) {
        // Duplicates are detected with equals, so a handler registered by hand and found again on
        // refresh is called only once.
        if (!failureHandlers.contains(handler)) {
            LOGGER.debug("Registered failure handler " + handler);
            failureHandlers.add(handler);
        }
    }

    // An exception thrown by one handler propagates to the holder and skips the handlers after it.
    public void onConnectionReplaced() {
        LOGGER.error("Connection was replaced. Notifying handlers.");
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
                handler.onConnectionReplaced();
            }
        }
    }

    public void onRecovery() {
        LOGGER.error("Recovery. Notifying handlers.");
        if (failureHandlers != null && !failureHandlers.isEmpty()) {
            for (AmqpEventHandler handler : failureHandlers) {
                handler.onRecovery();
            }
        }
    }
}
