/*
 * Answers a ValidateEncryption command with three plain properties: the id of the replying
 * listener service, whether it holds a private key, and whether the check passed.
 */
package vc.bjn.catalyst.data.message.result;

public class ValidateEncryptionResult implements RemoteResult {
    private String listenerServiceId;
    private boolean hasPrivateKey;
    /**
     * Both booleans default to false when they are not set.
     */
    private boolean valid;

    public String getListenerServiceId() {
        return listenerServiceId;
    }

    public void setListenerServiceId(String listenerServiceId) {
        this.listenerServiceId = listenerServiceId;
    }

    public boolean isHasPrivateKey() {
        return hasPrivateKey;
    }

    public void setHasPrivateKey(boolean hasPrivateKey) {
        this.hasPrivateKey = hasPrivateKey;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
