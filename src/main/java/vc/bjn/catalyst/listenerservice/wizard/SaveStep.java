/*
 * Last wizard step, which writes everything the earlier steps gathered into the active config
 * file. It loads the existing file when there is one, so keys the wizard does not set keep their
 * values. It overwrites the API, listener service and AMQP keys, and the Exchange keys when an
 * Exchange address was found. Both passwords are encrypted by AesSecretKeyPasswordEncrypter, each
 * with its own username's UTF-8 bytes. The file is then stored back. Success finishes the wizard;
 * an IOException or EncryptionException shows the path and error, and the wizard cancels.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Writes config.properties (keeping the settings it does not set) with the passwords encrypted as
 * -e encrypts them, so that the service starts from it.
 */
@Component
@Profile("setup")
@Order(5)
public class SaveStep extends AbstractStep {

    /**
     * The AMQP port that takes TLS.
     */
    private static final int AMQPS_PORT = 5671;

    /**
     * This flag is set only after the file is fully written; getNextStep reads it to choose
     * between finish and cancel.
     */
    private boolean saved;

    @Override
    public void onCreate() {
        File file = ApplicationConfig.getActiveConfigFile();
        try {
            Properties config = new Properties();
            // A missing file just means starting from empty properties. A present but unreadable
            // file goes to the catch below, and nothing is written.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    config.load(in);
                }
            }
            AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
            config.setProperty("api.root", apiRoot);
            config.setProperty("listenerServiceId", configurationInfo.getListenerServiceId());
            config.setProperty("amqp.username", configurationInfo.getUsername());
            // The username's bytes go to encrypt with the password, so each stored password
            // belongs with the username written next to it.
            config.setProperty("amqp.password",
                    encrypter.encrypt(configurationInfo.getPassword(), configurationInfo.getUsername().getBytes(StandardCharsets.UTF_8)));
            config.setProperty("amqp.host", configurationInfo.getAmqpHost());
            // Properties holds only strings, so the port is stored as its decimal text.
            config.setProperty("amqp.port", String.valueOf(configurationInfo.getAmqpPort()));
            // For example, port 5671 writes "true" and port 5672 writes "false".
            config.setProperty("amqp.ssl", String.valueOf(configurationInfo.getAmqpPort() == AMQPS_PORT));
            // When Exchange setup was skipped or failed, this block is skipped. Any
            // calendar.exchange keys already in the loaded file then stay as they were.
            if (configurationInfo.getExchangeSoapUri() != null) {
                config.setProperty("calendar.exchange.soapUri", configurationInfo.getExchangeSoapUri());
                config.setProperty("calendar.exchange.username", configurationInfo.getExchangeUsername());
                config.setProperty("calendar.exchange.password", encrypter.encrypt(configurationInfo.getExchangePassword(),
                        configurationInfo.getExchangeUsername().getBytes(StandardCharsets.UTF_8)));
            }
            // FileOutputStream truncates the file. Properties.store rewrites every key, and
            // comments and ordering from the old file are lost.
            try (OutputStream out = new FileOutputStream(file)) {
                config.store(out, "Written by the Listener Service setup wizard");
            }
            // saved is set before the confirmation dialog, so dismissing that dialog still
            // finishes the wizard.
            saved = true;
            MessageDialog.showMessageDialog(textGUI, getString("wizard.save.title"),
                    wrapParagraphs(MessageFormat.format(getString("wizard.save.done"), file.getAbsolutePath()), dialogWidth), MessageDialogButton.OK);
        } catch (IOException | EncryptionException e) {
            // The message gets two arguments, the file path and the exception's message.
            MessageDialog.showMessageDialog(textGUI, getString("wizard.save.title"),
                    wrapParagraphs(MessageFormat.format(getString("wizard.save.failed"), file.getAbsolutePath(), e.getMessage()), dialogWidth),
                    MessageDialogButton.OK);
        }
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        // FINISH or CANCEL both end the SetupWizard loop.
        return saved ? FlowControl.finish() : FlowControl.cancel();
    }
}
