/*
 * Runs ListenerServiceMain with -s in a child JVM under script, which gives it a pseudo-terminal
 * sized with stty. System properties point it at StormApiStandIn and ExchangeStandIn. A reader
 * thread copies everything the terminal shows into screen, and when() waits for a given text to
 * appear past the last match, then types keys. The walk goes through a refused login, a retry,
 * choosing a listener service and setting up Exchange. The test then loads config.properties from
 * the child's working folder and checks each value, decrypting the passwords with the matching
 * username's bytes.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ExchangeStandIn;
import standin.StormApiStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.ListenerServiceMainTest;

/**
 * The setup wizard run as a user runs it (-s on a terminal), typed at against the API and Exchange
 * stand-ins.
 */
public class SetupWizardTest {

    /**
     * The Enter key on a terminal sends a carriage return, not a newline.
     */
    private static final String ENTER = "\r";
    /**
     * This is the ANSI escape sequence that a terminal sends for the down-arrow key.
     */
    private static final String DOWN = "\u001b[B";

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    /**
     * StringBuffer is used because the reader thread appends to it while the test thread searches
     * it, and its methods are synchronized.
     */
    private final StringBuffer screen = new StringBuffer();
    /**
     * Holds the index just past the last matched text, so a prompt shown again, such as "Its
     * password", matches only its next appearance.
     */
    private int seen;
    private OutputStream terminal;

    /**
     * Waits until the wizard shows the text, then types the keys.
     */
    private void when(String text, String... keys) throws Exception {
        // Gives each prompt up to 30 seconds, polling every 100 ms, before the assertion fails.
        long deadline = System.currentTimeMillis() + 30000;
        int at;
        while ((at = screen.indexOf(text, seen)) < 0) {
            assertTrue("the wizard did not show \"" + text + "\"", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        seen = at + text.length();
        for (String key : keys) {
            // Sleeps 300 ms before each key, so keys reach the wizard one at a time and not as a
            // single burst.
            Thread.sleep(300);
            terminal.write(key.getBytes(StandardCharsets.UTF_8));
            terminal.flush();
        }
    }

    @Test
    public void aWrongPasswordIsAskedAgainAndACompleteRunWritesTheConfiguration() throws Exception {
        // The username, password, host and port given here are the values expected later as
        // amqp.username, amqp.password, amqp.host and amqp.port.
        StormApiStandIn api = new StormApiStandIn(0, "acme", "acmepw", null, "127.0.0.1", 5672);
        ExchangeStandIn exchange = new ExchangeStandIn(0, "svc@example.test", "exchange pw");
        api.put("listenerservices", new ObjectMapper().createObjectNode().put("name", "Main office"));
        // Branch is put second; picked with one DOWN, it is expected to be saved as
        // listenerServiceId 2.
        api.put("listenerservices", new ObjectMapper().createObjectNode().put("name", "Branch"));
        // The manifest served with version 999.0 is what makes the wizard open on the "Update
        // available" notice that the first when() dismisses.
        api.setManifest(new ObjectMapper().createObjectNode().put("_version", "999.0"));
        api.start();
        exchange.start();
        File folder = folders.newFolder();
        try {
            String java = String.join(" ", ListenerServiceMainTest.javaCommand("-Dapi.root=" + api.getApiRoot(),
                    "-Dversion.manifest.url=" + api.getManifestUrl(), "-Dexchange.autodiscover.url=" + exchange.getAutodiscoverUrl(),
                    ListenerServiceMain.class.getName(), "-s"));
            // script -q suppresses its own messages, -e passes the child's exit code through, and
            // -c runs stty then java, writing its typescript to /dev/null. The working directory
            // is the temporary folder, where config.properties is expected.
            Process wizard = new ProcessBuilder("script", "-qec", "stty rows 32 cols 110; " + java, "/dev/null")
                    .directory(folder).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try (InputStream in = wizard.getInputStream()) {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        screen.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    // the wizard ended
                }
            });
            reader.start();
            // Bytes written here reach the wizard as keystrokes on its terminal.
            terminal = wizard.getOutputStream();

            when("Update available", ENTER);
            when("username of your", "acme", ENTER, ENTER);
            when("Its password", "wrong", ENTER, ENTER);
            when("refused this", ENTER);
            // After the refused password, nothing has been written yet.
            assertTrue(!new File(folder, "config.properties").exists());
            when("username of your", ENTER, ENTER); // the username is kept from the first try
            when("Its password", "acmepw", ENTER, ENTER);
            when("Branch (2)", DOWN, ENTER);
            when("from Microsoft", ENTER); // yes
            when("e-mail address", "svc@example.test", ENTER, ENTER);
            when("Its password", "exchange pw", ENTER, ENTER);
            when("configuration was saved", ENTER);
            // waitFor returns false if the wizard is still running after 30 seconds, and that
            // fails the test.
            assertTrue(wizard.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, wizard.exitValue());

            Properties config = new Properties();
            try (InputStream in = new FileInputStream(new File(folder, "config.properties"))) {
                config.load(in);
            }
            assertEquals(api.getApiRoot(), config.getProperty("api.root"));
            assertEquals("2", config.getProperty("listenerServiceId"));
            assertEquals("acme", config.getProperty("amqp.username"));
            AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
            assertEquals("acmepw", encrypter.decrypt(config.getProperty("amqp.password"), "acme".getBytes(StandardCharsets.UTF_8)));
            assertEquals("127.0.0.1", config.getProperty("amqp.host"));
            assertEquals("5672", config.getProperty("amqp.port"));
            assertEquals("false", config.getProperty("amqp.ssl"));
            assertEquals(exchange.getEwsUrl(), config.getProperty("calendar.exchange.soapUri"));
            assertEquals("svc@example.test", config.getProperty("calendar.exchange.username"));
            assertEquals("exchange pw", encrypter.decrypt(config.getProperty("calendar.exchange.password"),
                    "svc@example.test".getBytes(StandardCharsets.UTF_8)));
        } finally {
            // Both servers are stopped in finally, so a failed assertion does not leave their
            // ports open.
            api.stop();
            exchange.stop();
        }
    }
}
