/*
 * First wizard step, which shows a notice only when this installation is older than the latest
 * version. SetupWizard runs onCreate only when onPreCreate returns null. onPreCreate returns null
 * only when compareSelfToLatestVersion is negative. Otherwise it returns getNextStep, so the
 * dialog is skipped and the wizard goes straight to CredentialsStep. A failed version check is
 * logged and handled like being current.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.service.versioncheck.VersionCheckService;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Tells the user when a newer version is available; shown only then.
 */
@Component
@Profile("setup")
@Order(1)
public class VersionNoticeStep extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionNoticeStep.class);

    @Autowired
    private VersionCheckService versionCheckService;

    @Override
    public FlowControl onPreCreate() {
        try {
            // Only a negative result shows the notice. A result of 0 or 1 skips it.
            if (versionCheckService.compareSelfToLatestVersion() < 0) {
                return null;
            }
        } catch (ListenerServiceException.VersionCheckException e) {
            // A failed check does not stop setup; it is logged at info level, and the flow falls
            // through to the skip below.
            LOGGER.info("Could not check for a newer version: {}", e.getMessage());
        }
        // Returning a non-null FlowControl makes SetupWizard skip onCreate and onPostCreate.
        return getNextStep();
    }

    @Override
    public void onCreate() {
        MessageDialog.showMessageDialog(textGUI, getString("wizard.version.title"),
                wrapParagraphs(getString("wizard.version.behind"), dialogWidth), MessageDialogButton.OK);
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        // The next step is the same whether or not the notice was shown.
        return FlowControl.goTo(CredentialsStep.class);
    }
}
