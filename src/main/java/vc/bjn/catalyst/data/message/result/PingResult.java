/*
 * Has no fields; PingHandler returns one after the connection opens without throwing.
 */
package vc.bjn.catalyst.data.message.result;

public class PingResult implements RemoteResult {
}
