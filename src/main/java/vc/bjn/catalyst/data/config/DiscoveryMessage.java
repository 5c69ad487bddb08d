package vc.bjn.catalyst.data.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A message on the configuration discovery multicast group. "type" tells a command from a response;
 * the nodes in "exclude" do not answer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DiscoveryMessage.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = DiscoveryCommand.class, name = "command"),
        @JsonSubTypes.Type(value = DiscoveryResponse.class, name = "response") })
public class DiscoveryMessage {
    // With defaultImpl, a message with no type or an unknown type is read as a plain
    // DiscoveryMessage rather than failing.
    private UUID from;
    // Starts empty, so a message without "exclude" excludes no node. The setter can still set
    // null.
    private List<UUID> exclude = new ArrayList<>();
    // A responder sends this back as hiddenSalt.
    private String salt;

    public UUID getFrom() {
        return from;
    }

    public void setFrom(UUID from) {
        this.from = from;
    }

    public List<UUID> getExclude() {
        return exclude;
    }

    public void setExclude(List<UUID> exclude) {
        this.exclude = exclude;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }
}
