package vc.bjn.catalyst.crypto;

/**
 * Supplies the key that an {@link AbstractPasswordEncrypter} decrypts with.
 */
public interface KeyProvider<K> {

    /**
     * May fail, for example when stored key bytes cannot be parsed.
     */
    K getDecryptionKey() throws EncryptionException;
}
