package vc.bjn.catalyst.common.enums;

/**
 * What the listener service can do with an endpoint, beyond dialing and hanging up.
 */
public enum EndpointCapability {
    MUTE_MICROPHONE,
    CALENDAR_PUSH
}
