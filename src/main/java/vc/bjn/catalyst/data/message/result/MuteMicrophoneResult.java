/*
 * Has no fields; MuteMicrophoneHandler returns one after the dispatcher call returns.
 */
package vc.bjn.catalyst.data.message.result;

public class MuteMicrophoneResult implements RemoteResult {
}
