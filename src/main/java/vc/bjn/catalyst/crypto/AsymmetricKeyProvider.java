package vc.bjn.catalyst.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The RSA private key, PKCS#8 encoded, of a password encrypted with
 * {@link AsymmetricKeyPasswordEncrypter}.
 */
public class AsymmetricKeyProvider implements KeyProvider<PrivateKey> {

    private final byte[] privateKey;

    /**
     * @param publicKey not needed to decrypt, and may be null
     */
    public AsymmetricKeyProvider(byte[] publicKey, byte[] privateKey) {
        // Only the private key is kept.
        this.privateKey = privateKey;
    }

    @Override
    public PrivateKey getDecryptionKey() throws EncryptionException {
        try {
            // Parsed on each call, so malformed key bytes are reported when a password is
            // decrypted, not at construction.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Not an RSA private key in PKCS#8 format", e);
        }
    }
}
