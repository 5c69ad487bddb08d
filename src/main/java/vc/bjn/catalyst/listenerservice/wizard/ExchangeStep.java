/*
 * Optional fourth step, which sets up the Exchange account used for room calendars. The user can
 * decline. Otherwise the step reads an email and a password and passes them to
 * ExchangeDiscoveryService for Autodiscover. On success it stores the SOAP address, the email as
 * username, and the password in configurationInfo. On failure the user picks Retry, which reruns
 * this step, or Cancel, which goes on to SaveStep without Exchange settings. Declining or
 * dismissing a dialog also goes to SaveStep.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.TextInputDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Optionally sets up the Exchange account that reads room calendars: its Exchange Web Services
 * address comes from Autodiscover.
 */
@Component
@Profile("setup")
@Order(4)
public class ExchangeStep extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeStep.class);

    @Autowired
    private ExchangeDiscoveryService exchangeDiscoveryService;

    /**
     * This flag is the only state that getNextStep reads. It is true only after a failed
     * Autodiscover where the user chose Retry.
     */
    private boolean retry;

    @Override
    public void onCreate() {
        // The step is re-entered on Retry, so the flag is cleared on each pass.
        retry = false;
        // Any answer but Yes, including closing the dialog, skips Exchange setup and leaves retry
        // false.
        if (MessageDialog.showMessageDialog(textGUI, getString("wizard.exchange.title"), wrapParagraphs(getString("wizard.exchange.ask"), dialogWidth),
                MessageDialogButton.Yes, MessageDialogButton.No) != MessageDialogButton.Yes) {
            return;
        }
        String email = TextInputDialog.showDialog(textGUI, getString("wizard.exchange.title"),
                wrapParagraphs(getString("wizard.exchange.email"), dialogWidth), "");
        String password = email == null ? null : TextInputDialog.showPasswordDialog(textGUI, getString("wizard.exchange.title"),
                wrapParagraphs(getString("wizard.exchange.password"), dialogWidth), "");
        // Null here means either dialog was dismissed, because a null email forces the password to
        // null.
        if (password == null) {
            return;
        }
        try {
            // The discovery call runs before any setter, so when it throws, none of the three
            // Exchange values is set. SaveStep then finds a null SOAP address and writes no
            // Exchange settings.
            configurationInfo.setExchangeSoapUri(exchangeDiscoveryService.autodiscoverSoapUri(email, password, "").getSoapUri());
            configurationInfo.setExchangeUsername(email);
            configurationInfo.setExchangePassword(password);
        } catch (ListenerServiceException.ExchangeDiscoveryException | EncryptionException e) {
            // The email and the exception are logged, but the password is not.
            LOGGER.warn("Exchange Autodiscover failed for {}", email, e);
            // Cancel here does not end the wizard. It leaves retry false, so the flow goes on to
            // SaveStep.
            retry = MessageDialog.showMessageDialog(textGUI, getString("wizard.exchange.title"),
                    wrapParagraphs(getString("wizard.exchange.failed"), dialogWidth), MessageDialogButton.Retry,
                    MessageDialogButton.Cancel) == MessageDialogButton.Retry;
        }
    }

    /**
     * All of this step's work, including error handling, happens in onCreate.
     */
    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        return FlowControl.goTo(retry ? ExchangeStep.class : SaveStep.class);
    }
}
