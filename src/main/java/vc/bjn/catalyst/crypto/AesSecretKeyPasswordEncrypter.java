package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key made from the bytes it is given (the username that the password belongs to):
 * <code>{AES}</code> and the Base64 of a random 12-byte IV followed by the ciphertext. Decrypting
 * with other key bytes fails rather than giving a wrong password.
 */
public class AesSecretKeyPasswordEncrypter extends AbstractPasswordEncrypter<byte[]> implements TwoWayEncrypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    public AesSecretKeyPasswordEncrypter() {
        super("{AES}");
    }

    public String encrypt(String password, byte[] key) throws EncryptionException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV each time, so one password encrypts differently every time. GCM must not
        // reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout is 12 IV bytes, then the ciphertext with its 16-byte tag. For example, a
            // 5-byte password stores 12 + 5 + 16 = 33 bytes.
            return format(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to encrypt password", e);
        }
    }

    @Override
    public String decrypt(String encrypted, byte[] key) throws EncryptionException {
        byte[] data = parse(encrypted);
        // Data of 12 bytes or fewer cannot be split into an IV and a ciphertext.
        if (data.length <= IV_LENGTH) {
            throw new EncryptionException("Encrypted password is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 12 bytes, and the rest is ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to decrypt password; was it encrypted for this username?", e);
        }
    }

    /**
     * Decrypts a value in this format and returns any other value as it is.
     */
    public String decryptIfNecessary(String possiblyEncrypted, byte[] key) throws EncryptionException {
        // A value not in this format, null included, passes through unchanged.
        return isEncryptedPassword(possiblyEncrypted) ? decrypt(possiblyEncrypted, key) : possiblyEncrypted;
    }

    private static SecretKeySpec secretKey(byte[] key) throws GeneralSecurityException {
        // SHA-256 turns key bytes of any length into the 32 bytes that AES-256 takes.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
