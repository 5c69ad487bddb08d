package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding: <code>{RSA}</code> and the Base64 of the ciphertext. The enterprise
 * encrypts with its public key; the listener service decrypts with the private key it holds.
 */
public class AsymmetricKeyPasswordEncrypter extends AbstractPasswordEncrypter<PrivateKey> {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public AsymmetricKeyPasswordEncrypter() {
        super("{RSA}");
    }

    @Override
    public String decrypt(String encrypted, PrivateKey key) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // parse throws EncryptionException itself, so a bad format is reported as such and not
            // as a decryption failure.
            return new String(cipher.doFinal(parse(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to decrypt password with the private key", e);
        }
    }
}
