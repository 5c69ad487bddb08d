/*
 * Third wizard step, which picks the listener service to run as and finds its broker. It uses the
 * login that CredentialsStep stored. onCreate fetches the enterprise's listener services and shows
 * them as "name (id)" labels. It maps the chosen label back to its service and fetches that
 * service's config. It then stores the service id and the AMQP host and port in configurationInfo.
 * An empty list, a dismissed choice or a failed request cancels the whole wizard instead of
 * retrying.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.ListSelectDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Lets the user choose the listener service from the enterprise's, and reads where its broker is.
 */
@Component
@Profile("setup")
@Order(3)
public class ListenerServiceStep extends AbstractStep {

    /**
     * This flag is set only after the id and the broker address are all stored; getNextStep
     * cancels whenever it is false.
     */
    private boolean chosen;

    @Override
    public void onCreate() {
        // The flag is cleared at the start of each pass.
        chosen = false;
        String username = configurationInfo.getUsername();
        String password = configurationInfo.getPassword();
        try {
            // The anonymous GenericType keeps the List element type for JSON reading. get with a
            // type throws WebApplicationException on a non-2xx status, and that is caught below.
            List<ListenerService> services = getWebTarget("listenerservices", username, password).request(MediaType.APPLICATION_JSON_TYPE)
                    .get(new GenericType<List<ListenerService>>() {
                    });
            // With no services there is nothing to choose, so the user is told and the wizard then
            // cancels.
            if (services.isEmpty()) {
                MessageDialog.showMessageDialog(textGUI, getString("wizard.listener.title"),
                        wrapParagraphs(getString("wizard.listener.none"), dialogWidth), MessageDialogButton.OK);
                return;
            }
            String[] names = new String[services.size()];
            for (int i = 0; i < names.length; i++) {
                // names[i] is built from services.get(i), so label and service share an index; for
                // example, name "Lobby" and id 42 become "Lobby (42)".
                names[i] = services.get(i).getName() + " (" + services.get(i).getId() + ")";
            }
            String choice = ListSelectDialog.showDialog(textGUI, getString("wizard.listener.title"),
                    wrapParagraphs(getString("wizard.listener.choose"), dialogWidth), names);
            if (choice == null) {
                return;
            }
            // indexOf turns the chosen label back into its position in services, which relies on
            // the shared indexing above.
            ListenerService service = services.get(Arrays.asList(names).indexOf(choice));
            // For id 42 the request path is "listenerservices/42/config". A non-2xx status throws
            // WebApplicationException, so nothing is stored.
            MessagingNetConfig config = getWebTarget("listenerservices/" + service.getId() + "/config", username, password)
                    .request(MediaType.APPLICATION_JSON_TYPE).get(MessagingNetConfig.class);
            configurationInfo.setListenerServiceId(service.getId());
            // Only host and port are kept; SaveStep derives amqp.ssl from the port.
            configurationInfo.setAmqpHost(config.getAmqp().getHostname());
            configurationInfo.setAmqpPort(config.getAmqp().getPort());
            chosen = true;
        } catch (ProcessingException | WebApplicationException e) {
            // The exception message is shown; chosen stays false, so the wizard cancels.
            MessageDialog.showMessageDialog(textGUI, getString("wizard.listener.title"),
                    wrapParagraphs(MessageFormat.format(getString("wizard.listener.failed"), e.getMessage()), dialogWidth), MessageDialogButton.OK);
        }
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        // Success goes to ExchangeStep. Any other outcome ends the wizard with CANCEL.
        return chosen ? FlowControl.goTo(ExchangeStep.class) : FlowControl.cancel();
    }
}
