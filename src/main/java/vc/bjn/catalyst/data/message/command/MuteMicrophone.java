/*
 * Pairs the endpoint with the wanted microphone state; MuteMicrophoneHandler passes both to the
 * endpoint's dispatcher and answers with an empty result.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.MuteMicrophoneResult;

/**
 * Mutes (muted true) or unmutes the endpoint's microphone.
 */
public class MuteMicrophone implements RemoteCommand<MuteMicrophoneResult> {
    private Endpoint endpoint;
    /**
     * Defaults to false, so a command that leaves it unset asks to unmute.
     */
    private boolean muted;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
