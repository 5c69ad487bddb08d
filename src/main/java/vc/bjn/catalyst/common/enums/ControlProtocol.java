/*
 * Lists ways to control a video endpoint, each with its default control port, and gives each
 * protocol its starting set of endpoint capabilities.
 */
package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol {
    @DocComment("works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX")
    TANDBERG_HTTP(80),
	
    @DocComment("works on HDX and VSX")
    POLYCOM_HTTP_HDX(80),
	
    @DocComment("works on RealPresence Group series")
    POLYCOM_HTTP_REALPRESENCE(443),
	
    @DocComment("works on Room, Express, and Team")
    LIFESIZE_SSH(22),
	
    @DocComment("works on Icon")
    LIFESIZE_HTTP_ICON(443),
	
    @DocComment("requires Tely firmware 4.5 and a Tely Device API license")
    TELY_HTTP(8443),
	
    @DocComment("integrates with custom implementations using a well-defined REST service")
    MESH(443),
	
    @DocComment("requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")
    STARLEAF_HTTP(23456),
	
    @DocComment("works on IX5000")
    CISCO_IX_SSH_SOAP(8081);

    private final int defaultControlPort;

    private ControlProtocol(int defaultControlPort) {
        this.defaultControlPort = defaultControlPort;
    }

    public int getDefaultControlPort() {
        return defaultControlPort;
    }

    /**
     * Builds a new mutable set on each call, so callers can change it without affecting later
     * calls. It starts from every EndpointCapability constant, then removes some by protocol:
     * CISCO_IX_SSH_SOAP loses MUTE_MICROPHONE, MESH, TANDBERG_HTTP and LIFESIZE_HTTP_ICON keep
     * everything, and the others lose CALENDAR_PUSH. For example, TELY_HTTP falls to the default
     * branch and so lacks CALENDAR_PUSH.
     */
    public Set<EndpointCapability> getDefaultCapabilities() {
        HashSet<EndpointCapability> capabilities = new HashSet<>();
        capabilities.addAll(Arrays.asList(EndpointCapability.values()));

        switch (this) {
        case CISCO_IX_SSH_SOAP :
            capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
            break;
        case MESH:
        case TANDBERG_HTTP :
        case LIFESIZE_HTTP_ICON :
            // all defaults
            break;
        // A newly added constant lands here unless it is named above, so by default it loses
        // calendar push.
        default :
            capabilities.remove(EndpointCapability.CALENDAR_PUSH);
            break;
        }
        return capabilities;
    }
}
