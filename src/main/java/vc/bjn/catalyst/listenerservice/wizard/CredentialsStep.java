/*
 * Second wizard step, which collects the enterprise login and checks it against the API before the
 * wizard moves on. onCreate asks for a username, prefilled with the last attempt, and then a
 * password. onPostCreate sends a GET to "listenerservices" with them. Any 2xx answer stores both
 * in configurationInfo and marks the step verified. getNextStep returns to this same step until
 * the login is verified, and it cancels the wizard when either dialog is dismissed.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.TextInputDialog;

import java.text.MessageFormat;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Asks for the enterprise's username and password, and asks again until the API takes them.
 */
@Component
@Profile("setup")
@Order(2)
public class CredentialsStep extends AbstractStep {

    /**
     * The username is kept between passes, so a repeat of this step offers the last attempt as the
     * default.
     */
    private String username;
    private String password;
    private boolean cancelled;
    private boolean verified;

    @Override
    public void onCreate() {
        // This bean is re-entered after a refused login, so the flag must be cleared on each pass.
        verified = false;
        username = TextInputDialog.showDialog(textGUI, getString("wizard.credentials.title"),
                wrapParagraphs(getString("wizard.credentials.username"), dialogWidth),
                username == null ? "" : username);
        // A null username means the first dialog was dismissed, and the password dialog is then
        // skipped.
        password = username == null ? null : TextInputDialog.showPasswordDialog(textGUI, getString("wizard.credentials.title"),
                wrapParagraphs(getString("wizard.credentials.password"), dialogWidth), "");
        // One flag covers both dialogs, because a null username forces the password to null.
        cancelled = password == null;
    }

    @Override
    public void onPostCreate() {
        if (cancelled) {
            return;
        }
        String problem;
        try {
            // Only the status matters, so the response is closed without reading its body.
            Response response = getWebTarget("listenerservices", username, password).request(MediaType.APPLICATION_JSON_TYPE).get();
            response.close();
            // Any 2xx status is accepted; only then are the credentials copied into the shared
            // configuration.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                configurationInfo.setUsername(username);
                configurationInfo.setPassword(password);
                verified = true;
                return;
            }
            // For example, 401 or 403 gives the "refused" text, while 500 gives the "failed" text
            // with "500 Internal Server Error" filled in.
            problem = response.getStatus() == 401 || response.getStatus() == 403 ? getString("wizard.credentials.refused")
                    : MessageFormat.format(getString("wizard.credentials.failed"), response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
        } catch (ProcessingException e) {
            // ProcessingException covers failures with no HTTP status, such as a refused
            // connection or a timeout.
            problem = MessageFormat.format(getString("wizard.credentials.failed"), e.getMessage());
        }
        // Both failure paths end here with verified still false, so getNextStep repeats this step.
        MessageDialog.showMessageDialog(textGUI, getString("wizard.credentials.title"), wrapParagraphs(problem, dialogWidth), MessageDialogButton.OK);
    }

    @Override
    public FlowControl getNextStep() {
        if (cancelled) {
            return FlowControl.cancel();
        }
        return FlowControl.goTo(verified ? ListenerServiceStep.class : CredentialsStep.class);
    }
}
