package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * What a Tandberg endpoint reported under /Status and /Configuration.
 */
public class TandbergEndpointState {
    /**
     * Package-private, so only this package's classes fill and read them.
     */
    Document status;
    Document configuration;
}
