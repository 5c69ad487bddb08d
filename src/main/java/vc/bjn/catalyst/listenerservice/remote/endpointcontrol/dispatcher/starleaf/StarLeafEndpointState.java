package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The calls and audio sections of a StarLeaf endpoint's state: calls.list holds the calls,
 * audio.mute whether the microphone is muted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StarLeafEndpointState {
    /**
     * Kept as raw trees. ignoreUnknown lets the state carry other sections without failing to
     * parse.
     */
    @JsonProperty
    JsonNode calls;
    @JsonProperty
    JsonNode audio;
}
