package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;

/**
 * Asks whether the listener service decrypts the encrypted value to the plain one.
 */
public class ValidateEncryption implements RemoteCommand<ValidateEncryptionResult> {
    /**
     * The result's valid field says whether decrypting this value gave plainValue.
     */
    private String encryptedValue;
    private String plainValue;

    public String getEncryptedValue() {
        return encryptedValue;
    }

    public void setEncryptedValue(String encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public String getPlainValue() {
        return plainValue;
    }

    public void setPlainValue(String plainValue) {
        this.plainValue = plainValue;
    }
}
