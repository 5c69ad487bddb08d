package vc.bjn.catalyst.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;

/**
 * Version, source revision, build number and date of a build. This program's own are written into
 * build-version.json when the jar is built; a server reports its own in the same form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildVersion {

    /**
     * The leading slash looks the resource up from the classpath root, not from this class's
     * package.
     */
    private static final String RESOURCE = "/build-version.json";

    private static BuildVersion self;

    private String version;
    private String revision;
    private String build;
    private DateTime date;

    /**
     * The version of this build; all fields are null when the program runs from unbuilt sources.
     */
    public static synchronized BuildVersion get() {
        // Read once and cached. Synchronized so that concurrent first calls read the resource only
        // once.
        if (self == null) {
            // Set before reading, so a missing or unreadable resource leaves an empty version
            // rather than null, and the read is not retried.
            self = new BuildVersion();
            try (InputStream in = BuildVersion.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    // The Joda module is needed to read the date field as a DateTime.
                    self = new ObjectMapper().registerModule(new JodaModule()).readValue(in, BuildVersion.class);
                }
            } catch (IOException e) {
                // an unreadable resource leaves the version unknown
            }
        }
        return self;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }
}
