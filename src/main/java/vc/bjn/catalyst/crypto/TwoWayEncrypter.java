package vc.bjn.catalyst.crypto;

/**
 * Encrypts and decrypts passwords with the same key.
 */
public interface TwoWayEncrypter {

    /**
     * Must be given the same key bytes that the value was encrypted with.
     */
    String decrypt(String encrypted, byte[] key) throws EncryptionException;

    /**
     * Whether the value is in this encrypter's format, and so is not a plain password.
     */
    boolean isEncryptedPassword(String password);
}
