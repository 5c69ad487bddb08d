/*
 * Has no fields; JoinHandler returns one once dialAndJoin returns normally.
 */
package vc.bjn.catalyst.data.message.result;

public class JoinResult implements RemoteResult {
}
