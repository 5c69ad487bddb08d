/*
 * Carries no fields; the reply's arrival is its only content.
 */
package vc.bjn.catalyst.data.message.result;

public class HangUpResult implements RemoteResult {
}
