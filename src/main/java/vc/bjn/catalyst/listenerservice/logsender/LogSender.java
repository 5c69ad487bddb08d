/*
 * Command-line tool that uploads the Listener Service log, its rotated copy and the configuration
 * file to a log upload server with HTTP PUT. main calls readEmailAndSendLogs, which prompts on the
 * system console for an optional email address and passes it to postLogToServer. That method
 * locates each file with findPath, which checks the working directory before the directory holding
 * the running code, and then calls postToLogServer once per file. Each upload builds and closes
 * its own client, so no connection state is kept between uploads.
 */
package vc.bjn.catalyst.listenerservice.logsender;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * A utility to send logs from the Listener Service to the log server
 * for support.
 */
public class LogSender {
    private static final String CONFIG_FILENAME     = "config.properties";
    private static final Logger LOGGER              = LoggerFactory.getLogger(LogSender.class);
    private static final String LOG_SUBDIR          = "logs";
    private static final String LOG_FILENAME        = "listenerService.log";
    // -Dlog.upload.url points the upload at another server
    private static final String LOG_UPLOAD_URI      = System.getProperty("log.upload.url", "https://logupload.vendor.example/put-handler.php");
    private static final String PARAM_TIMESTAMP     = "timestamp";
    private static final String PARAM_TYPE          = "type";
    private static final String PARAM_EMAIL         = "email";
    private static final String PARAM_FILENAME      = "filename";
    /**
     * Accepts a local part of letters, digits, underscore, hyphen and plus, optionally
     * dot-separated, then @ and a domain whose last label is two or more letters; a domain with no
     * dot, or one ending in a one-letter label, does not match.
     */
    private static final String EMAIL_PATTERN       = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern EMAIL_REGEX        = Pattern.compile(EMAIL_PATTERN);
    /**
     * Only exactly 200 counts as success; any other status, including other 2xx codes, makes
     * postToLogServer throw LogPostFailed.
     */
    private static final int     STATUS_OK          = 200;

    /**
     * suffix is appended to the file name, so ".1" looks up logs/listenerService.log.1 through
     * findPath.
     */
    private Path getLogPath(final String suffix) {
        return findPath(LOG_SUBDIR, LOG_FILENAME + suffix);
    }

    private Path getConfigPath() {
        return findPath(CONFIG_FILENAME);
    }

    /**
     * Builds two candidates, one under the current working directory and one under the directory
     * containing the code source. The working-directory path wins when both exist, and null means
     * neither exists, so every caller must check for null.
     */
    private Path findPath(final String... pathComponents) {
        final Path execLocation = appendPaths(Paths.get(URI.create(LogSender.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent(), pathComponents);
        final Path workingLocation = appendPaths(Paths.get("."), pathComponents);

        if (Files.exists(workingLocation)) {
            return workingLocation;
        }

        if (Files.exists(execLocation)) {
            return execLocation;
        }

        return null;
    }

    private Path appendPaths(final Path basePath, final String... pathComponents) {
        Path workingPath = basePath;
        for (final String path : pathComponents) {
            workingPath = workingPath.resolve(path);
        }
        return workingPath;
    }

    private void postLogToServer(final String email) {
        // The current log and the configuration file are both required and both are looked up
        // before anything is sent, so a missing one aborts with nothing uploaded; the rotated .1
        // log is optional.
        final Path logPath = getLogPath("");
        if (logPath == null) {
            LOGGER.error("Couldn't find " + LOG_FILENAME + "; try running this command from the Listener Service directory.");
            return;
        }

        final File logFile = logPath.toFile();
        final String logFileName = logFile.getName();

        final Path logPath1 = getLogPath(".1");
        final File logFile1 = logPath1 == null ? null : logPath1.toFile();
        final String logFileName1 = logFile1 == null ? null : logFile1.getName();

        final Path configPath = getConfigPath();
        if (configPath == null) {
            LOGGER.error("Couldn't find " + CONFIG_FILENAME + "; try running this command from the Listener Service directory.");
            return;
        }

        // Every upload in this run shares one timestamp in whole seconds since the epoch. Files go
        // in the order live log, rotated log, then configuration file (sent under the name
        // comment.txt); a failure throws out of the try, so later files are not sent and the
        // success line is not printed.
        final long timestamp = System.currentTimeMillis() / 1000L;
        try {
            postToLogServer(timestamp, email, logFileName, logFile);
            if (logFileName1 != null) {
                postToLogServer(timestamp, email, logFileName1, logFile1);
            }
            postToLogServer(timestamp, email, "comment.txt", configPath.toFile());
            System.out.println("Logs submitted successfully.  Thank you!");
        } catch (final ProcessingException | LogPostFailed e) {
            LOGGER.error("Posting logs failed; exception follows:", e);
        } catch (final FileNotFoundException e) {
            LOGGER.error("Unable to locate a file to send to the log server");
        }
    }

    private static class LogPostFailed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private LogPostFailed() {
            super("Got back a non-200 response from the log server");
        }
    }

    /**
     * Each call builds its own client and always closes it in the finally block, even when
     * LogPostFailed is thrown. A file that cannot be opened throws FileNotFoundException; an
     * IOException from closing the stream is logged and not rethrown.
     */
    private Response postToLogServer(final long timestamp, final String email, final String filename, final File file) throws FileNotFoundException {
        // Printed without a newline; the " OK!" below finishes the same console line on success.
        System.out.print("Submitting " + file + "...");
        System.out.flush();

        final HttpClientConfig clientConfig = new HttpClientConfig();
        clientConfig.setUseGzip(true);
        final Client client = clientConfig.httpClient(null);

        Response response = null;
        // The open stream is the text/plain PUT body, so the file is read during the request,
        // while timestamp, type, email and file name travel as query parameters.
        try (FileInputStream stream = new FileInputStream(file)) {
            response = client.target(LOG_UPLOAD_URI)
                    .queryParam(PARAM_TIMESTAMP, timestamp)
                    .queryParam(PARAM_TYPE, "Catalyst-ListenerService")
                    .queryParam(PARAM_EMAIL, email)
                    .queryParam(PARAM_FILENAME, filename)
                    .request()
                    .put(Entity.entity(stream, MediaType.TEXT_PLAIN));

            if (response.getStatus() != STATUS_OK) {
                LOGGER.error("Got a failed status from uploading logs; please try again another time.");
                throw new LogPostFailed();
            }

            System.out.println(" OK!");
            System.out.flush();
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this rethrow keeps it out of
            // the next handler and lets postLogToServer report the missing file.
            throw e;
        } catch (final IOException e) {
            LOGGER.error("Unable to close file {} cleanly.", e);
        } finally {
            client.close();
        }

        return response;
    }

    /**
     * Reprompts until the trimmed input is empty or matches EMAIL_REGEX. A null from readLine (end
     * of input) breaks out and returns null, which readEmailAndSendLogs turns into an empty
     * string.
     */
    private String readEmail() {
        String email = "";

        boolean validEmail = false;

        final Console console = System.console();
        while (!validEmail) {
            console.printf("Enter an email address for this report, or just press enter for none: ");
            email = console.readLine();

            if (email != null) {
                email = email.trim();
                if (email.length() == 0) {
                    validEmail = true;
                }

                if (EMAIL_REGEX.matcher(email).matches()) {
                    validEmail = true;
                }
            } else {
                // end of input; continue without an email address
                break;
            }

            if (!validEmail) {
                console.printf("That doesn't look like a valid email address. Please try again.");
            }
        }

        return email;
    }

    /**
     * Reads an email address and then send the logs to the log server
     */
    public void readEmailAndSendLogs() {
        String email = readEmail();
        if (email == null) {
            email = "";
        }
        postLogToServer(email);
    }

    public static void main(final String[] args) throws IOException {
        final LogSender logSender = new LogSender();
        logSender.readEmailAndSendLogs();
    }
}
