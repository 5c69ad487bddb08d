package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Connection;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.FileAlreadyExistsException;
import java.security.CodeSource;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import sun.misc.Signal;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.MulticastConfigListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.amqp.AmqpListener;
import vc.bjn.catalyst.listenerservice.logsender.LogSender;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.listenerservice.service.versioncheck.VersionCheckService;
import vc.bjn.catalyst.listenerservice.wizard.SetupWizard;

public class ListenerServiceMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);

    public static ConfigurableApplicationContext context;

    private static Options options;

    /**
     * Parsed command line options.
     */
    private static CommandLine commandLine;

    /**
     * Flag set when {@link #interrupt() } is called
     */
    private static boolean interrupted = false;

    /**
     * Object based on which the "listen" loop of {@link #listen()} waits.
     */
    private static final Object WAITER = new Object();

    /**
     * In case we got interrupted via {@link #interrupt()} and are going to cancel all pending threads,
     * don't interrupt *this* thread (this would print ugly error messages with a stack dump in them), instead
     * have {@link #interrupt()} interrupt the main thread, so that we can finish with clean messages and exiting.
     * This is the main thread.
     */
    private static Thread mainThread;

    public static void main(String[] args) {

        commandLine = parseArgs(args);

        if (commandLine.hasOption("help")) {
            showHelp();
        } else if (commandLine.hasOption("version")) {
            showVersion();
        } else if (commandLine.hasOption("encrypt-password")) {
            doEncryptPassword();
        } else if (commandLine.hasOption("upload-logs")) {
            doUploadLogs();
        } else if (commandLine.hasOption("setup")) {
            setup();
        } else if (commandLine.hasOption("generate-keypair")) {
            generateKeypair();
        } else if (commandLine.hasOption("check-version")) {
            checkLatestVersion();
        } else if (commandLine.hasOption("autodiscover-exchange")) {
            autodiscoverExchange();
        } else {
            start();
        }
    }

    /**
     * Start the Listener Service. If there is no config.properties file, then setup is needed.
     * Otherwise, properly configure the logging system and start up the Spring Framework, and then go into the loop
     * to listen for commands.
     */
    protected static void start() {

        // Without a config file the service cannot run, so it prints where the file was expected
        // and how to run setup, then exits with status 1 before logging or Spring are touched.
        if (!ApplicationConfig.getActiveConfigFile().exists() ) {
            printSetupHelp();
            System.exit(1);
        }

        // A null profile makes initLogging load log4j-default.properties on top of
        // log4j.properties.
        initLogging(null);
        String version = BuildVersion.get().getVersion();
        LOGGER.info("Blue Jeans Relay Listener Service {} starting.", (version == null ? "dev" : version));

        // A null profile leaves Spring's default profile active, which builds the normal set of
        // beans rather than the setup, keypair or versioncheck ones.
        createSpringContext(null);

        listen();
    }

    /**
     * Invoke the setup wizard.
     */
    protected static void setup() {

        initLogging("setup");

        createSpringContext("setup");

        SetupWizard wizard = context.getBean(SetupWizard.class);
        wizard.start();

        System.exit(0);
    }

    /**
     * When there is no config.properties file, print some help, e.g. where the file is expected to be.
     *
     * But if we can tell that we are running from a JAR file, then print out how to run the setup wizard from it.
     */
    private static void printSetupHelp() {
        System.out.println("Property file is " + ApplicationConfig.getActiveConfigFile());
        System.out.println("File property is " + System.getProperty("config.file"));
        System.out.println("No " + ApplicationConfig.getActiveConfigFile().getName() + " file was found. ");

        try {
            CodeSource codeSource = ListenerServiceMain.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return;
            }
            String path = codeSource.getLocation().getPath();
            path = URLDecoder.decode(path, "UTF-8");
            path = new File(path).getName(); // take out the parent directories
            if (path.endsWith(".jar")) {
                System.out.println("You can run  java -jar " + path + " --setup  to run the setup wizard.");
            }

        } catch (UnsupportedEncodingException e) {
            // ignore, we just can't print out a friendly message
        }
    }

    protected static CommandLine parseArgs(String[] args) {

        options = new Options();
        // These OptionBuilder calls set static state that create() consumes, so each option's
        // calls must stay together and end with its own create().
        OptionBuilder.withArgName("username> <password");
        // Up to two values may follow -e; doEncryptPassword only uses them when exactly two are
        // given, and prompts otherwise.
        OptionBuilder.hasOptionalArgs(2);
        OptionBuilder.withDescription("encrypt Relay password to store in config.properties");
        OptionBuilder.withLongOpt("encrypt-password");
        options.addOption(OptionBuilder.create("e"));
        options.addOption("u", "upload-logs", false, "upload recent log files and config data for analysis");
        options.addOption("s", "setup", false, "run the first-time setup wizard");
        options.addOption("v", "version", false, "show version information");
        OptionBuilder.withArgName("path to private key file");
        OptionBuilder.hasOptionalArgs(1);
        OptionBuilder.withDescription("generate an RSA public/private key pair");
        OptionBuilder.withLongOpt("generate-keypair");
        options.addOption(OptionBuilder.create("k"));
        OptionBuilder.withLongOpt("check-version");
        OptionBuilder.withDescription("check if this Listener Service installation is BEHIND, CURRENT, or AHEAD of the latest version");
        options.addOption(OptionBuilder.create('c'));
        OptionBuilder.withLongOpt("autodiscover-exchange");
        OptionBuilder.withDescription("Use the Exchange Autodiscover protocol to print out the EWS SOAP URI (domain is optional)");
        OptionBuilder.withArgName("email> <password> <domain");
        OptionBuilder.hasOptionalArgs(3);
        options.addOption(OptionBuilder.create('a'));
        options.addOption("h", "help", false, "show this help");

        try {
            return new PosixParser().parse(options, args);
        } catch (UnrecognizedOptionException e) {
            System.out.println(e.getLocalizedMessage());
            // exit() does not return, but the throw is still needed so the compiler sees that the
            // method never falls through without a return value.
            System.exit(1);
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Given a username and password, encrypt the password (the username bytes are passed to the encrypter along
     * with it) and print the result, so the password can be stored in the configuration properties.
     *
     * The username and password may be provided on the command line following the -e argument. If not provided, a
     * prompt for username and password is presented.
     */
    protected static void doEncryptPassword() {

        String[] optionValues = commandLine.getOptionValues("encrypt-password");
        String username;
        String password;
        // With zero or one value, or when none are given, both username and password are read from
        // the console.
        if (optionValues != null && optionValues.length == 2) {
            password = optionValues[1];
            username = optionValues[0];
        } else {
            // System.console() returns null when there is no interactive terminal, such as when
            // input is piped.
            Console console = System.console();
            console.printf("username: ");
            username = console.readLine();
            console.printf("password: ");
            password = new String(console.readPassword());

        }

        try {
            // The UTF-8 bytes of the username go to the encrypter along with the password, so
            // decrypting needs the same username.
            String encrypted = new AesSecretKeyPasswordEncrypter().encrypt(password, username.getBytes("UTF-8"));
            System.out.println(encrypted);
        } catch (EncryptionException | UnsupportedEncodingException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Send logs to Relay for analysis.
     */
    protected static void doUploadLogs() {
        new LogSender().readEmailAndSendLogs();
    }

    /**
     * Generate an RSA key pair. The private key is stored in the file specified, which defaults to "private.der" if not specified.
     * The public key is printed on stdout.
     * <p/>
     * Prints an error instead if strong crypto (JCE) is not installed, or the key generation algorithm is not supported.
     */
    protected static void generateKeypair() {

        initLogging("setup");

        createSpringContext("keypair");
        RSAKeyPairService service = context.getBean(RSAKeyPairService.class);

        String cmdLinePath = commandLine.getOptionValue("k");
        if (cmdLinePath == null) {
            cmdLinePath = "private.der";
        }
        File privateKeyFile = new File(cmdLinePath);

        try {
            byte[] publicKey = service.createKeyPair(privateKeyFile);
            // The public key is printed as one line of Base64 with no line breaks.
            String encodedPublicKey = Base64Variants.MIME_NO_LINEFEEDS.encode(publicKey);

            System.out.println(encodedPublicKey);
            // The exit codes tell failure causes apart: 0 success, 1 weak crypto policy, 2 file
            // already exists, 3 unsupported algorithm, 4 other I/O error.
            System.exit(0);
        } catch (InvalidKeyException e) {
            System.out.println("Crypto strength is insufficient. Please install the unlimited strength crypto policy files.");
            System.exit(1);
        } catch (FileAlreadyExistsException e) {
            System.out.println("File already exists.");
            System.exit(2);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Crypto algorithm is not supported with this installation of Java; key pair generation is unavailable.");
            System.exit(3);
        } catch (IOException e) {
            System.out.println(e.getLocalizedMessage());
            System.exit(4);
        }
    }

    /**
     * Compare this installation with the latest version.
     * On stdout print out a single word: CURRENT, BEHIND, or AHEAD
     */
    protected static void checkLatestVersion() {
        initLogging("none");
        createSpringContext("versioncheck");
        VersionCheckService versionCheckService = context.getBean(VersionCheckService.class);
        try {
            int comparison = versionCheckService.compareSelfToLatestVersion();

            String result = null;
            // Only -1, 0 and 1 are mapped; any other value prints "null".
            switch (comparison) {
                case -1:
                    result = "BEHIND";
                    break;
                case 0:
                    result = "CURRENT";
                    break;
                case 1:
                    result = "AHEAD";
                    break;
            }
            System.out.println(result);
        } catch (ListenerServiceException.VersionCheckException e) {
            System.out.println("Error: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * If -a / --autodiscover-exchange is specified with a username and password, then use Exchange autodiscover
     * to determine the SOAP endpoint URL for the email address. On stdout, print out a json
     * object that includes the SOAP URL.
     *
     * <ul>
     *     <li>exit(1) if insufficient arguments are specified</li>
     *     <li>exit(1) if Exchange autodiscover fails</li>
     * </ul>
     */
    protected static void autodiscoverExchange() {
        initLogging("none");
        createSpringContext("exchange-autodiscover");
        String[] optionValues = commandLine.getOptionValues("autodiscover-exchange");
        String exampleMinimalUsage = "e.g. --autodiscover-exchange user@email.com password123";
        if (optionValues == null || optionValues.length == 0) {
            System.out.println("Error: email and password are required, " + exampleMinimalUsage);
            System.exit(1);
        } else if (optionValues.length == 1) {
            System.out.println("Error: password is required, " + exampleMinimalUsage);
            System.exit(1);
        } else {
            String email = optionValues[0];
            String password = optionValues[1];
            // The domain is optional; when it is missing, an empty string is passed.
            String domain = optionValues.length >= 3 ? optionValues[2] : "";

            ExchangeDiscoveryService exchangeDiscoveryService = context.getBean(ExchangeDiscoveryService.class);

            try {
                ExchangeDiscoveryResult discoveryResult =
                        exchangeDiscoveryService.autodiscoverSoapUri(email, password, domain);

                ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
                objectMapper.writeValue(System.out, discoveryResult);
            } catch (ListenerServiceException.ExchangeDiscoveryException e) {
                System.out.println("Error: unable to autodiscover Exchange server");
                System.exit(1);
            } catch (IOException | EncryptionException e) {
                throw new RuntimeException(e);
            }
        }
    }


    protected static void showVersion() {
        BuildVersion buildVersion = BuildVersion.get();
        DateTime date = buildVersion.getDate();
        System.out.println("Blue Jeans Relay Listener Service");
        System.out.println("version:   " + buildVersion.getVersion());
        System.out.println("revision:  " + buildVersion.getRevision());
        System.out.println("build:     " + buildVersion.getBuild());
        // The build date is shown in the America/Los_Angeles zone; a null date prints as "null".
        System.out.println("date:      " + (date == null ? date : date.withZone(DateTimeZone.forID("America/Los_Angeles"))));
    }

    /**
     * Print out a command line help message.
     */
    protected static void showHelp() {

        String filename = "listenerservice.jar";
        // On Windows the non-breaking space line is dropped, and the header has no blank lines.
        String introContinued = "\u00a0\n"; // a non-breaking space line makes HelpFormatter keep the blank line
        if (System.getProperty("os.name").startsWith("Windows")) {
            introContinued = "";
        }

        String cmdLineSyntax = "java -jar " + filename;
        String header = "\nWith no additional options, the Listener Service will connect to Relay and listen for commands.\n"
                + introContinued + "options:\n" + introContinued;

        String footer = "\nConfiguration settings will be read from config.properties in the same directory as the JAR.\n"
                + "An alternate path to config.properties may be specified with\njava -Dconfig.file=../myconfig.properties -jar listenerservice.jar";

        // 78 is the line width HelpFormatter wraps the help text to.
        new HelpFormatter().printHelp(78, cmdLineSyntax, header, options, footer);
    }

    /**
     * Create the root spring application context from {@link vc.bjn.catalyst.listenerservice.config.ApplicationConfig}.
     *
     * Certain beans need to be initialized only from certain command line args (i.e. setup wizard or key generation).
     * To select them, pass in a profile - i.e. "setup". If no profile is given, the default profile
     * will be used and the normal set of beans will be initialized.
     *
     * @param profile - active profile to set before {@link org.springframework.context.ConfigurableApplicationContext#refresh() }
     */
    private synchronized static void createSpringContext(String profile) {
        // Only the first call builds the context; later calls return at once and keep whatever
        // profile was set first, even if a different profile is passed.
        if (context == null) {
            try {
                context = new AnnotationConfigApplicationContext();

                if (profile != null) {
                    LOGGER.debug("Setting active profile to " + profile);
                    // The profile must be set before refresh(), since refresh() is when
                    // profile-dependent beans are selected and created.
                    context.getEnvironment().setActiveProfiles(profile);
                }

                ((AnnotationConfigApplicationContext) context).register(ApplicationConfig.class);
                context.refresh();
                // The hook closes the context when the JVM shuts down, including on CTRL+C, so
                // beans get their destroy callbacks.
                context.registerShutdownHook(); // for CTRL+C
            } catch (BeanDefinitionStoreException e) {
                // Only a FileNotFoundException that mentions config.properties becomes a short log
                // line and exit status 1; any other cause is printed and rethrown.
                if (e.getCause() != null && e.getCause().getClass().equals(FileNotFoundException.class)
                        && e.getCause().getMessage().contains("config.properties")) {
                    LOGGER.error("missing {}", "config.properties");
                    System.exit(1);
                } else {
                    e.printStackTrace();
                    throw e;
                }
            } catch (BeanCreationException e) {
                // try to identify what kind of problem this was - an unchecked exception will be thrown
                // even if the cause was a checked exception

                // Spring wraps a checked EncryptionException thrown during bean creation, so the
                // whole cause chain is searched; a match exits with status 1 without a stack
                // trace.
                if (-1 != ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
                    System.exit(1);
                } else if (-1 != ExceptionUtils.indexOfThrowable(e, ListenerServiceException.ExchangeDiscoveryException.class)) {
                    // don't spew a stacktrace
                    System.exit(1);
                } else {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * Shutdown the main thread if possible, which leads to shutdown of services and threads. See {@link #listen() }.
     */
    public static void interrupt() {
        // The flag is set before notify so that a listen() thread that wakes, or has not yet
        // started waiting, sees it and leaves its loop.
        interrupted = true;
        synchronized (WAITER) {
            // notify() must be called while holding WAITER's monitor, or it throws
            // IllegalMonitorStateException.
            WAITER.notify();
        }

        // we'll ask a "main" thread that is doing the work to interrupt and clean up
        // also - normally when a blocking call is interrupted, an InterruptedException would be thrown and we wouldn't
        // have to notify above; however we may not be blocked at that time in the WAITER.wait() above
        if (mainThread != null && mainThread.isAlive()) {
            // This covers the case where the main thread is blocked somewhere other than
            // WAITER.wait(), where the notify above would not reach it.
            mainThread.interrupt();
        }

    }

    /**
     * Assuming setup has already been done (i.e. we have a config.properties file), start receiving messages.
     *
     * <ul>
     *     <li>Starts listening for Multicast UDP reconfigure messages</li>
     *     <li>Starts listening for AMQP messages</li>
     *     <li>Waits for the interrupt / notify flag from {@link #interrupt() } and shuts down gracefully</li>
     * </ul>
     */
    private static void listen() {

        // The multicast listener is started before the AMQP listener, so reconfigure messages are
        // received even if AMQP startup fails.
        context.getBean(MulticastConfigListener.class).start();

        try {
            context.getBean(AmqpListener.class).listen();
        } catch (BeanCreationException e) {
            // An EncryptionException anywhere in the cause chain exits with status 1 and no stack
            // trace; any other creation failure is rethrown.
            if (-1 != ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
                System.exit(1);
            } else {
                throw e;
            }
        }

        // remember the main thread so that interrupt(), called from another thread, can interrupt it
        mainThread = Thread.currentThread();
        // SIGTERM (a service stop) leaves the loop below, which shuts down and exits cleanly
        Signal.handle(new Signal("TERM"), signal -> interrupt());

        try {
            synchronized (WAITER) {
                // The loop checks the flag again after every wake-up, which guards against
                // spurious wake-ups, and skips waiting entirely if interrupt() already ran.
                while (!interrupted) {
                    WAITER.wait();
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted, exiting");
        }

        LOGGER.info("Shutting down Listener Service.");

        Connection connection = context.getBean(Connection.class);
        if (connection != null) {
            // The 1000 ms timeout bounds how long shutdown can block on the broker; any failure is
            // ignored because the process exits anyway.
            try { connection.close(1000); } catch (Throwable t) { /* we are shutting down anyway */}
        }

        // if there was an exception in an amqp message or starting some service, we really want the "exit" command to work
        interruptAllThreads();

        // Non-daemon threads are interrupted before the context closes, so workers stop before
        // their beans are destroyed.
        context.close();

        // Exiting explicitly stops the JVM even if some interrupted thread does not end.
        System.exit(0);
    }

    /**
     * Get a reference to the ThreadGroup of this Thread and traverse up to the top level group, until "getParent()"
     * returns null.
     *
     * Enumerate ALL the threads in that thread group (and sub-groups) and interrupt all live non-daemon threads
     * other than this one - and log which threads were interrupted.
     *
     * If some non-daemon threads are running, the JVM will not stop properly until the thread is interrupted / killed.
     */
    private static void interruptAllThreads() {
        ThreadGroup mainThreadGroup = Thread.currentThread().getThreadGroup();
        // The top-level group has a null parent; enumerating it recursively covers every thread in
        // the JVM.
        while (mainThreadGroup.getParent() != null) {
            // keep going up until we reach the top
            mainThreadGroup = mainThreadGroup.getParent();
        }


        // ask how many threads there are, try to enumerate * 2 to handle the fact that more threads may still be starting
        Thread[] allActiveThreads = new Thread[mainThreadGroup.activeCount() * 2];

        // when we get back less than the # of threads asked for, we know we got everything that's currently running
        for (;;) {
            int numEnumeratedThreads = mainThreadGroup.enumerate(allActiveThreads, true);
            // enumerate() silently drops threads that do not fit, so a full array may mean some
            // were missed; the array is then doubled and enumeration repeats until it returns
            // fewer than the array length.
            if (numEnumeratedThreads < allActiveThreads.length) {
                break;
            } else {
                allActiveThreads = new Thread[allActiveThreads.length * 2];
            }
        }

        for (Thread t : allActiveThreads) {
            // enumerate() fills the array from the start, so the first null marks the end of the
            // threads found.
            if (t == null) {
                // we enumerated less than we were expecting, we're done
                break;
            } else if (t.isAlive() && !t.isDaemon() && t != Thread.currentThread()) {
                LOGGER.debug("Interrupting thread {}", t.getName());
                t.interrupt();
            }
        }

    }


    /**
     * Configure Log4J based on two property files, both in the classpath. The second file modifies the first.
     *
     * If a "profile" is provided, then the logging properties are looked for with that
     * profile string attached in "log4j-profile.properties". Otherwise, the "default"
     * profile is used.
     *
     * Finally the java.util.logging jul-to-slf4j bridge is installed.
     */
    private static void initLogging(String profile) {
        if (profile == null) {
            profile = "default";
        }
        // This stops log4j's automatic configuration, so only the two files loaded below apply.
        System.setProperty("log4j.defaultInitOverride", "true");
        PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
        // log4j-default or log4j-profile
        PropertyConfigurator.configure(Loader.getResource("log4j-" + profile + ".properties"));
        // Removing the root JUL handlers first keeps java.util.logging records from being written
        // twice, once by JUL and once by the bridge.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }


}
