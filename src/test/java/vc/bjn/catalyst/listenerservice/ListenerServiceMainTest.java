/*
 * Runs ListenerServiceMain in a JVM of its own for each command-line option and checks its exit
 * code and combined output. The options covered are help, version, the missing-configuration
 * message, password encryption, key pair generation, the version check, log upload and mail-server
 * autodiscovery. run builds the java command from this JVM's java and class path, points
 * config.file at a file no test creates, and appends any system properties. When there is input,
 * run wraps the command in script so the program reads from a terminal. Tests that talk to servers
 * start StormApiStandIn or ExchangeStandIn, pass its URL as a system property, and stop it in
 * finally.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import standin.ExchangeStandIn;
import standin.StormApiStandIn;
import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyProvider;
import vc.bjn.catalyst.crypto.PasswordEncrypterTest;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionConfig;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpFailureNotifier;
import vc.bjn.catalyst.remote.amqp.BrokerUsers;

/**
 * The command line, each option run in a JVM of its own as a user starts the program.
 */
public class ListenerServiceMainTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    /**
     * Exit code, and everything the process wrote to stdout and stderr together, with carriage
     * returns removed.
     */
    static class Run {
        int exitCode;
        String output;
    }

    static Run run(String... args) throws IOException, InterruptedException {
        // Runs in the working directory with no extra properties and no input, so the program's
        // stdin is closed at once.
        return run(new File("."), null, null, args);
    }

    /**
     * A command that runs this JVM's java with the tests' class path and the arguments.
     */
    public static List<String> javaCommand(String... args) {
        // The java of the running JVM, so the child runs the same Java and the same compiled
        // classes as the test.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /**
     * Runs the program in the folder with the system properties; with input, on a terminal (as
     * the console prompts need) that is given the input.
     */
    static Run run(File folder, String properties, String input, String... args) throws IOException, InterruptedException {
        // Every run gets config.file naming a file in the folder that no test writes; the
        // no-option test expects that file's name in the error.
        List<String> command = javaCommand("-Dconfig.file=" + new File(folder, "no-such-config.properties").getAbsolutePath());
        if (properties != null) {
            // Properties are split on single spaces, so no value may contain one. They come before
            // the class name, so java takes them as JVM options; the upload test passes a second
            // -cp this way.
            command.addAll(Arrays.asList(properties.split(" ")));
        }
        command.add(ListenerServiceMain.class.getName());
        command.addAll(Arrays.asList(args));
        if (input != null) {
            // script -q keeps quiet, -e returns the child's exit code, -c runs the command and
            // /dev/null throws away the typescript. The command is joined into one shell string,
            // so no argument may need quoting.
            command = Arrays.asList("script", "-qec", String.join(" ", command), "/dev/null");
        }
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        if (input != null) {
            for (String line : input.split("\n")) {
                // Each line waits 1.5 seconds so the program has printed its prompt and is reading
                // before the line arrives.
                Thread.sleep(1500);
                process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
            }
        }
        // Closing stdin lets a program that reads past the given input see end of input instead of
        // waiting for more.
        process.getOutputStream().close();
        Run run = new Run();
        // Output is read to its end before waitFor, so a full pipe can't stall the child; the
        // terminal under script ends lines with CRLF, hence the \r removal.
        run.output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).replace("\r", "");
        run.exitCode = process.waitFor();
        return run;
    }

    @Test
    public void helpListsTheOptions() throws Exception {
        Run run = run("-h");
        // The output is the assertion message, so a failing run shows what the program printed.
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("usage: java -jar listenerservice.jar"));
        for (String option : new String[] { "--encrypt-password", "--generate-keypair", "--check-version", "--upload-logs", "--setup" }) {
            assertTrue(option, run.output.contains(option));
        }
    }

    @Test
    public void versionShowsWhatTheBuildWrote() throws Exception {
        Run run = run("--version");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("version:   " + BuildVersion.get().getVersion() + "\n"));
        // The version must be dot-separated numbers with an optional -SNAPSHOT, and the date an
        // ISO-8601 date-time; any leftover ${ means a value was not filled in.
        assertTrue(run.output, BuildVersion.get().getVersion().matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
        assertTrue(run.output, run.output.matches("(?s).*date:      \\d{4}-\\d\\d-\\d\\dT.*"));
        assertTrue(run.output, !run.output.contains("${"));
    }

    @Test
    public void withoutConfigurationItSaysWhereTheFileWasExpected() throws Exception {
        // With no option the program runs the service, which needs its configuration; it exits 1
        // and names the file config.file pointed to.
        Run run = run();
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("No no-such-config.properties file was found."));
    }

    /**
     * The encrypted password logs in to the local broker as amqp.username, as the service does.
     */
    @Test
    public void encryptedPasswordIsWhatTheAmqpConnectionDecrypts() throws Exception {
        // The broker user exists with this password before -e is run, so the login below works
        // only if the encrypted value decrypts to it.
        BrokerUsers.ensure("acme-encrypt", "amqp pw");
        Run run = run("-e", "acme-encrypt", "amqp pw");
        assertEquals(run.output, 0, run.exitCode);
        String encrypted = run.output.trim();
        // -e prints the {AES} form; the connection config below must decrypt it with
        // amqp.username, the same name given to -e.
        assertTrue(encrypted, encrypted.startsWith("{AES}"));

        Map<String, Object> config = new HashMap<>();
        config.put("amqp.host", "127.0.0.1");
        config.put("amqp.port", "5672");
        config.put("amqp.ssl", "false");
        config.put("amqp.username", "acme-encrypt");
        config.put("amqp.password", encrypted);
        // Only the connection config and the failure notifier are registered, and the map goes
        // first so its properties win. An open connection from the holder proves the decrypted
        // password logged in.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config", config));
            context.register(AmqpConnectionConfig.class, AmqpFailureNotifier.class);
            context.refresh();
            Connection connection = context.getBean(AmqpConnectionHolder.class).getConnection();
            assertTrue(connection.isOpen());
            connection.close();
        }
    }

    @Test
    public void keyPairIsWrittenForTheOwnerAloneAndNeverOverwritten() throws Exception {
        Path folder = folders.newFolder().toPath();
        // -k writes the private key to the named file and prints the public key as Base64 X.509; a
        // fresh folder ensures the file is new.
        Run run = run(folder.toFile(), null, null, "-k", "private.der");
        assertEquals(run.output, 0, run.exitCode);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(run.output.trim())));
        Path privateKey = folder.resolve("private.der");
        // The private key file must be readable and writable by its owner alone.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(privateKey)));
        // A value encrypted with the printed public key must decrypt with the written private key,
        // so the two halves belong together.
        String encrypted = PasswordEncrypterTest.encryptRsa("pw", publicKey);
        assertEquals("pw", new AsymmetricKeyPasswordEncrypter().decrypt(encrypted,
                new AsymmetricKeyProvider(null, Files.readAllBytes(privateKey)).getDecryptionKey()));

        byte[] written = Files.readAllBytes(privateKey);
        // A second run on the same file exits 2 and leaves its bytes as they were.
        run = run(folder.toFile(), null, null, "-k", "private.der");
        assertEquals(2, run.exitCode);
        assertTrue(run.output, run.output.contains("File already exists."));
        assertTrue(Arrays.equals(written, Files.readAllBytes(privateKey)));

        // A file whose folder is missing can't be written; exit code 4 tells this failure apart
        // from the existing file.
        run = run(folder.toFile(), null, null, "--generate-keypair", "no-such-folder/private.der");
        assertEquals(run.output, 4, run.exitCode);
    }

    @Test
    public void versionIsComparedWithTheManifest() throws Exception {
        StormApiStandIn server = new StormApiStandIn(0, "u", "p", null, "127.0.0.1", 5672);
        server.start();
        try {
            String property = "-Dversion.manifest.url=" + server.getManifestUrl();
            String self = BuildVersion.get().getVersion();
            // Each row is the manifest's _version and what -c prints. A lower version gives AHEAD
            // and the same one CURRENT. The same one with an extra .1 part, or a higher one, gives
            // BEHIND. Every case exits 0.
            String[][] expected = { { "0.9", "AHEAD" }, { self, "CURRENT" }, { self + ".1", "BEHIND" }, { "99.0.0", "BEHIND" } };
            for (String[] versionAndResult : expected) {
                server.setManifest(new ObjectMapper().createObjectNode().put("_version", versionAndResult[0]));
                Run run = run(new File("."), property, null, "-c");
                assertEquals(versionAndResult[0], versionAndResult[1] + "\n", run.output);
                assertEquals(0, run.exitCode);
            }
            // A manifest with version but no _version makes the check fail with exit code 1.
            server.setManifest(new ObjectMapper().createObjectNode().put("version", "3.0"));
            Run run = run(new File("."), property, null, "--check-version");
            assertEquals(1, run.exitCode);
            assertTrue(run.output, run.output.startsWith("Error: response JSON did not contain a _version field"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void logsAndConfigurationAreUploadedWithTheAddressGiven() throws Exception {
        StormApiStandIn server = new StormApiStandIn(0, "u", "p", null, "127.0.0.1", 5672);
        server.start();
        try {
            String property = "-Dlog.upload.url=" + server.getLogUploadUrl();
            Path folder = folders.newFolder().toPath();
            // The input is one empty line; with no log file in the folder the program says so and
            // uploads nothing.
            Run run = run(folder.toFile(), property, "\n", "-u");
            assertTrue(run.output, run.output.contains("Couldn't find listenerService.log"));
            assertEquals(0, server.getUploads().size());

            Files.createDirectories(folder.resolve("logs"));
            Files.write(folder.resolve("logs/listenerService.log"), "today\n".getBytes(StandardCharsets.UTF_8));
            Files.write(folder.resolve("logs/listenerService.log.1"), "yesterday\n".getBytes(StandardCharsets.UTF_8));
            Files.write(folder.resolve("config.properties"), "listenerServiceId=1\n".getBytes(StandardCharsets.UTF_8));
            // The first answer is not an email address, so the program asks again and takes the
            // second line.
            run = run(folder.toFile(), property, "not an address\nops@example.com", "--upload-logs");
            assertTrue(run.output, run.output.contains("That doesn't look like a valid email address."));
            assertTrue(run.output, run.output.contains("Logs submitted successfully."));

            JsonNode uploads = server.getUploads();
            // Three uploads in order: the current log, the rotated .1 log, then config.properties
            // sent as comment.txt, each carrying the address given.
            assertEquals(3, uploads.size());
            String[][] expected = { { "listenerService.log", "today\n" }, { "listenerService.log.1", "yesterday\n" },
                    { "comment.txt", "listenerServiceId=1\n" } };
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i][0], uploads.get(i).get("filename").asText());
                assertEquals(expected[i][1], uploads.get(i).get("content").asText());
                assertEquals("ops@example.com", uploads.get(i).get("email").asText());
            }

            // from another folder, the files beside the program's code are sent
            Path app = folders.newFolder().toPath();
            // The folder the compiled ListenerServiceMain was loaded from.
            Path classes = Paths.get(ListenerServiceMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileUtils.copyDirectory(classes.toFile(), app.resolve("classes").toFile());
            Files.createDirectories(app.resolve("logs"));
            Files.write(app.resolve("logs/listenerService.log"), "beside the code\n".getBytes(StandardCharsets.UTF_8));
            Files.write(app.resolve("config.properties"), "listenerServiceId=2\n".getBytes(StandardCharsets.UTF_8));
            // Swapping that folder for the copy makes the program load its code from the app
            // folder. It runs in a third, empty folder, so its files must be found beside its
            // code.
            String classPath = System.getProperty("java.class.path").replace(classes.toString(), app.resolve("classes").toString());
            run = run(folders.newFolder(), property + " -cp " + classPath, "\n", "-u");
            assertTrue(run.output, run.output.contains("Logs submitted successfully."));
            // The fourth upload is the log written beside the copied code.
            assertEquals("beside the code\n", server.getUploads().get(3).get("content").asText());
        } finally {
            server.stop();
        }
    }

    @Test
    public void autodiscoverPrintsTheEwsAddressOrAnError() throws Exception {
        ExchangeStandIn exchange = new ExchangeStandIn(0, "ops@example.test", "mail pw");
        exchange.start();
        try {
            String property = "-Dexchange.autodiscover.url=" + exchange.getAutodiscoverUrl();
            Run run = run(new File("."), property, null, "-a", "ops@example.test", "mail pw");
            assertEquals(run.output, 0, run.exitCode);
            // -a prints JSON whose soapUri is the EWS address the server answered with.
            assertEquals(exchange.getEwsUrl(), new ObjectMapper().readTree(run.output).get("soapUri").asText());

            // Without the password argument, the program fails with exit code 1 and a message
            // asking for it.
            run = run(new File("."), property, null, "--autodiscover-exchange", "ops@example.test");
            assertEquals(1, run.exitCode);
            assertTrue(run.output, run.output.startsWith("Error: password is required"));

            // A wrong password gives exit code 1 and only a general error line.
            run = run(new File("."), property, null, "-a", "ops@example.test", "wrong pw");
            assertEquals(1, run.exitCode);
            assertEquals("Error: unable to autodiscover Exchange server\n", run.output);
        } finally {
            exchange.stop();
        }
        // With the server stopped, a valid login fails with the same line, so an unreachable
        // server and a refused login can't be told apart from the output.
        Run run = run(new File("."), "-Dexchange.autodiscover.url=" + exchange.getAutodiscoverUrl(), null, "-a", "ops@example.test", "mail pw");
        assertEquals(1, run.exitCode);
        assertEquals("Error: unable to autodiscover Exchange server\n", run.output);
    }
}
