package vc.bjn.catalyst.data.message.result;

/**
 * Whether the endpoint is in a call, and whether its microphone is muted.
 */
public class CallState implements RemoteResult {
    private boolean callActive;
    /**
     * Both are primitive booleans, so an unset field reads as false: not in a call, not muted.
     */
    private boolean microphoneMuted;

    public boolean isCallActive() {
        return callActive;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public void setMicrophoneMuted(boolean microphoneMuted) {
        this.microphoneMuted = microphoneMuted;
    }
}
