package vc.bjn.catalyst.data.message.result;

/**
 * What a listener service answers a command with.
 */
public interface RemoteResult {
}
