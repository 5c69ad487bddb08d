package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Connection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionConfig;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpFailureNotifier;
import vc.bjn.catalyst.remote.amqp.BrokerUsers;

/**
 * The command line, each option run in a JVM of its own as a user starts the program.
 */
public class ListenerServiceMainTest {

    static class Run {
        int exitCode;
        String output;
    }

    static Run run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dconfig.file=" + new File("target/no-such-config.properties").getAbsolutePath(),
                ListenerServiceMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        Run run = new Run();
        run.output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        run.exitCode = process.waitFor();
        return run;
    }

    @Test
    public void helpListsTheOptions() throws Exception {
        Run run = run("-h");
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
        assertTrue(run.output, BuildVersion.get().getVersion().matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
        assertTrue(run.output, run.output.matches("(?s).*date:      \\d{4}-\\d\\d-\\d\\dT.*"));
        assertTrue(run.output, !run.output.contains("${"));
    }

    @Test
    public void withoutConfigurationItSaysWhereTheFileWasExpected() throws Exception {
        Run run = run();
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("No no-such-config.properties file was found."));
    }

    /**
     * The encrypted password logs in to the local broker as amqp.username, as the service does.
     */
    @Test
    public void encryptedPasswordIsWhatTheAmqpConnectionDecrypts() throws Exception {
        BrokerUsers.ensure("acme-encrypt", "amqp pw");
        Run run = run("-e", "acme-encrypt", "amqp pw");
        assertEquals(run.output, 0, run.exitCode);
        String encrypted = run.output.trim();
        assertTrue(encrypted, encrypted.startsWith("{AES}"));

        Map<String, Object> config = new HashMap<>();
        config.put("amqp.host", "127.0.0.1");
        config.put("amqp.port", "5672");
        config.put("amqp.ssl", "false");
        config.put("amqp.username", "acme-encrypt");
        config.put("amqp.password", encrypted);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config", config));
            context.register(AmqpConnectionConfig.class, AmqpFailureNotifier.class);
            context.refresh();
            Connection connection = context.getBean(AmqpConnectionHolder.class).getConnection();
            assertTrue(connection.isOpen());
            connection.close();
        }
    }
}
