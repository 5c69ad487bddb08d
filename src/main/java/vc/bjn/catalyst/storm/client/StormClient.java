/*
 * Extends the generated client with access to its request authentication filter.
 */
package vc.bjn.catalyst.storm.client;

import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;

public interface StormClient extends GeneratedStormClient {
    StormAuthFilter getRequestAuthFilter();
}
