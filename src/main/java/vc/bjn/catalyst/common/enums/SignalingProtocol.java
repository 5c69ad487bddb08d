package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signaling an endpoint dials with; AUTO leaves the choice to the endpoint.
 */
public enum SignalingProtocol {
    AUTO,
    H323,
    SIP;

    /**
     * Picks the value for the endpoint's signaling protocol; an endpoint without one gets the AUTO value.
     */
    public static String getForEndpoint(Endpoint endpoint, String autoValue, String h323Value, String sipValue) {
        // A null protocol matches neither branch and also gets autoValue. A null endpoint throws.
        SignalingProtocol protocol = endpoint.getSignalingProtocol();
        if (protocol == H323) {
            return h323Value;
        } else if (protocol == SIP) {
            return sipValue;
        }
        return autoValue;
    }
}
