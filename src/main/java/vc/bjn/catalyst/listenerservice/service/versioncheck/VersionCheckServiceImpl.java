/*
 * Compares the running build's version with the latest version published in a JSON manifest
 * fetched over HTTP. The manifest URL is read once from a system property when the class loads.
 * getSelfVersion and getLatestVersion each turn their failures into VersionCheckException.
 * compareSelfToLatestVersion passes both results to VersionComparator.
 */
package vc.bjn.catalyst.listenerservice.service.versioncheck;

import com.fasterxml.jackson.databind.JsonNode;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.VersionComparator;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

@Service
@Profile({"versioncheck", "setup"})
public class VersionCheckServiceImpl implements VersionCheckService {

    // -Dversion.manifest.url points the check at another manifest
    private static final String VERSION_MANIFEST_URL = System.getProperty("version.manifest.url",
            "https://downloads.example/relay/listenerservice/manifest.json");

    // A fresh client is taken from the provider on each latest-version lookup and closed when that
    // lookup ends.
    @Autowired
    private Provider<Client> httpClientProvider;

    private final VersionComparator versionComparator = new VersionComparator();


    @Override
    public int compareSelfToLatestVersion() throws ListenerServiceException.VersionCheckException {

        // Java evaluates the arguments left to right, so a missing self version throws before any
        // network request is made.
        return versionComparator.compare(getSelfVersion(), getLatestVersion());
    }

    public String getLatestVersion() throws ListenerServiceException.VersionCheckException {
        try (AutoClosableClient httpClient = new AutoClosableClientImpl(httpClientProvider.get())) {
            JsonNode response = httpClient
                    .target(VERSION_MANIFEST_URL)
                    .request().get(JsonNode.class);

            // Jackson returns null for an absent field, which is reported as a
            // VersionCheckException naming the manifest URL.
            JsonNode latestVersionNode = response.get("_version");
            if (latestVersionNode == null) {
                throw new ListenerServiceException.VersionCheckException(
                        "response JSON did not contain a _version"
                                + " field while checking latest version from " + VERSION_MANIFEST_URL);
            }
            // textValue gives null when _version is present but not a JSON string, so a numeric
            // value comes back as null.
            return latestVersionNode.textValue();

        } catch (ProcessingException | WebApplicationException ex) {
            // Transport failures and non-success HTTP statuses both reach callers as
            // VersionCheckException, with the original exception kept as the cause.
            throw new ListenerServiceException.VersionCheckException(ex);
        }
    }

    public String getSelfVersion() throws ListenerServiceException.VersionCheckException {
        String version = BuildVersion.get().getVersion();
        // A null build version is reported as an error rather than replaced by a default.
        if (version != null) {
            return version;
        } else {
            throw new ListenerServiceException.VersionCheckException(
                    "unknown self version, probably a non-CI build");
        }
    }
}
