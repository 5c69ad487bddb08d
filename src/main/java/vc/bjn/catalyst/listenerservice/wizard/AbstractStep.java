/*
 * Base class for the wizard steps of a text-mode setup tool. Spring injects the terminal GUI, the
 * screen, a JAX-RS client, the shared ConfigurationInfo and the API root URL. After injection,
 * init derives layout widths from the terminal size. Subclasses implement onCreate, getNextStep
 * and onPostCreate, and may override onPreCreate. The helpers load localized strings, build
 * basic-auth requests against the API root, and wrap multi-line text for dialogs.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang.WordUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

@Profile("setup")
public abstract class AbstractStep {

    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\r?\n");
    @Autowired
    protected MultiWindowTextGUI textGUI;
    @Autowired
    protected Screen screen;
    @Autowired
    protected Client client;

    @Autowired
    protected ConfigurationInfo configurationInfo;

    @Value("${api.root:https://service.example/api/}")
    protected String apiRoot;

    /**
     * Loaded from the "messages" bundle for the JVM default locale once per instance, when the
     * field is initialized.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    protected int screenWidth;
    protected int dialogWidth;

    @PostConstruct
    public void init() {
        // Runs after autowiring, so screen is already set. The size is read only once, so later
        // terminal resizes do not change these widths.
        screenWidth = screen.getTerminalSize().getColumns();
        // Dialogs take 60% of the columns, truncated; for example, 80 columns give 48 and 81
        // columns give 48 (48.6 truncated).
        dialogWidth = (int)(screenWidth * 0.6);
    }

    public FlowControl onPreCreate() {
        // Default hook returns null; subclasses override it when they need to redirect the flow
        // before onCreate.
        return null;
    }

    public abstract void onCreate();

    public abstract FlowControl getNextStep();

    protected String getString(String resource) {
        // ResourceBundle throws MissingResourceException when the key is absent, so every key used
        // must exist in the bundle.
        return strings.getString(resource);
    }

    /**
     * Each call registers a new basic-auth feature on a target built from apiRoot plus path, so
     * the credentials apply only to that target.
     */
    protected WebTarget getWebTarget(String path, String username, String password) {
        return client
                .target(apiRoot)
                .path(path)
                .register(HttpAuthenticationFeature.basicBuilder()
                        .credentials(username,
                                password)
                        .build());
    }


    public abstract void onPostCreate();

    public static String wrapParagraphs(String paragraph, int maxLineLength) {
        /*
         * WordUtils.wrap retains embedded line breaks, but nuking them would
         * make this code less reusable, so manually wrap and rejoin each "line" separately.
         */
        String[] sentences = NEWLINE_PATTERN.split(paragraph);
        // Splitting on LF or CRLF and rejoining with '\n' turns CRLF into LF. Pattern.split drops
        // trailing empty pieces, so a final newline is lost.
        StringBuilder result = new StringBuilder();
        for (String sentence : sentences) {
            // Blank lines in the middle survive: "a\n\nb" gives "a", "" and "b", which rejoin as
            // "a\n\nb". Empty leading pieces leave the result empty, so no separator is written
            // for them and leading blank lines disappear.
            if (result.length() > 0) {
                result.append('\n');
            }
            // Each piece is wrapped on its own. For example, "one two" at width 4 becomes "one"
            // and "two" on separate lines.
            result.append(WordUtils.wrap(sentence, maxLineLength));
        }
        return result.toString();
    }
}
