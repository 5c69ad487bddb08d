package standin;

/**
 * What a device stand-in's commands left it with: whether it is in a call, what it dialled last,
 * and whether its microphone is muted.
 */
public abstract class DeviceState {
    public volatile boolean inCall;
    public volatile String dialed;
    public volatile boolean muted;

    void dialed(String number) {
        // A dial counts as a connected call at once here, while a real endpoint is in the call
        // only once the far end answers.
        inCall = true;
        dialed = number;
    }
}
