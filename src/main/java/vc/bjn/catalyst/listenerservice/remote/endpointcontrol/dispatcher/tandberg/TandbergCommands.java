package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.apache.commons.lang.StringEscapeUtils;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * The XML documents posted to a Tandberg endpoint's /putxml. TC software takes commands under
 * Command; F software hangs up with DisconnectCall and mutes through the microphones' Mode
 * setting. Each document is sent to every endpoint, which ignores the form it does not know.
 */
public class TandbergCommands {

    /**
     * Only static builders; no instances.
     */
    private TandbergCommands() {
    }

    /**
     * Dials the dial string with the endpoint's signaling protocol, or lets the endpoint choose.
     */
    public static String dial(String dialString, SignalingProtocol signalingProtocol) {
        // Any other protocol, null included, sends no Protocol element, so the endpoint chooses.
        String protocol = signalingProtocol == SignalingProtocol.H323 ? "<Protocol>H323</Protocol>"
                : signalingProtocol == SignalingProtocol.SIP ? "<Protocol>Sip</Protocol>" : "";
        // The dial string is XML-escaped, so characters such as & or < cannot break the document.
        return "<Command><Dial command=\"True\"><Number>" + StringEscapeUtils.escapeXml(dialString) + "</Number>" + protocol
                + "</Dial></Command>";
    }

    public static String disconnectAllTCEndpoints() {
        return "<Command><Call><DisconnectAll command=\"True\"/></Call></Command>";
    }

    public static String disconnectAllFEndpoints() {
        return "<Command><DisconnectCall command=\"True\"/></Command>";
    }

    public static String setMicrophoneMutedTCEndpoints(boolean muted) {
        return "<Command><Audio><Microphones><" + (muted ? "Mute" : "Unmute") + " command=\"True\"/></Microphones></Audio></Command>";
    }

    /**
     * Mode Off mutes and On unmutes.
     */
    public static String setMicrophoneMutedFEndpoints(boolean muted) {
        return "<Configuration><Audio><Microphones><Mode>" + (muted ? "Off" : "On") + "</Mode></Microphones></Audio></Configuration>";
    }
}
