/*
 * Tests the password encrypters: AES encryption bound to a username, decryption of the {RSA} form
 * made with a public key, and AbstractPasswordEncrypter.forPassword choosing an encrypter from a
 * value's prefix and body. encryptRsa produces the {RSA} form from a public key. The
 * listener-service tests reuse it to make values that the service's private key must decrypt.
 */
package vc.bjn.catalyst.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

public class PasswordEncrypterTest {

    private static final byte[] USER = "acme".getBytes(StandardCharsets.UTF_8);

    /**
     * What the enterprise does: encrypts with its public key, in the <code>{RSA}</code> format.
     */
    public static String encryptRsa(String password, PublicKey key) throws Exception {
        // PKCS#1 v1.5 padding leaves room for at most the key size in bytes minus 11, e.g. 245
        // bytes of UTF-8 password with a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The Base64 ciphertext behind the {RSA} prefix is the form forPassword takes as
        // asymmetric.
        return "{RSA}" + Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aesRoundTripNeedsTheSameUsername() throws Exception {
        AesSecretKeyPasswordEncrypter aes = new AesSecretKeyPasswordEncrypter();
        String encrypted = aes.encrypt("s3cret ü", USER);

        // Encrypting the same password twice gives different text, so two encrypted values can't
        // be compared to tell whether their passwords match.
        assertNotEquals(encrypted, aes.encrypt("s3cret ü", USER));
        assertEquals("s3cret ü", aes.decrypt(encrypted, USER));
        try {
            // Decrypting with another username must fail with EncryptionException, so the username
            // takes part in decryption.
            aes.decrypt(encrypted, "other".getBytes(StandardCharsets.UTF_8));
            fail("decrypted with another username");
        } catch (EncryptionException expected) {
        }
        // decryptIfNecessary returns a value that isn't encrypted unchanged and decrypts one in
        // the AES form.
        assertEquals("plain", aes.decryptIfNecessary("plain", USER));
        assertEquals("s3cret ü", aes.decryptIfNecessary(encrypted, USER));
    }

    @Test
    public void rsaRoundTrip() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        AsymmetricKeyPasswordEncrypter rsa = new AsymmetricKeyPasswordEncrypter();

        String encrypted = encryptRsa("s3cret", keyPair.getPublic());
        // The private key is given as its encoded bytes, PKCS#8 for an RSA key from getEncoded,
        // with null as the first argument; getDecryptionKey gives the key decrypt needs.
        String decrypted = rsa.decrypt(encrypted,
                new AsymmetricKeyProvider(null, keyPair.getPrivate().getEncoded()).getDecryptionKey());
        assertEquals("s3cret", decrypted);
    }

    @Test
    public void forPasswordTellsTheFormatsApart() throws Exception {
        String aes = new AesSecretKeyPasswordEncrypter().encrypt("x", USER);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Only the format matters here, so a 1024-bit key, quicker to generate, is enough.
        generator.initialize(1024);
        String rsa = encryptRsa("x", generator.generateKeyPair().getPublic());

        assertTrue(AbstractPasswordEncrypter.forPassword(aes) instanceof AesSecretKeyPasswordEncrypter);
        assertTrue(AbstractPasswordEncrypter.forPassword(rsa) instanceof AsymmetricKeyPasswordEncrypter);
        // The AES encrypter rejects an {RSA} value, so it claims only its own format.
        assertFalse(new AesSecretKeyPasswordEncrypter().isEncryptedPassword(rsa));
        // Each must be refused: no prefix, a prefix with nothing after it, a body that is not
        // Base64, and the empty string.
        for (String notEncrypted : new String[] { "plain password", "{AES}", "{AES}not base64!", "" }) {
            try {
                AbstractPasswordEncrypter.forPassword(notEncrypted);
                fail(notEncrypted + " taken as encrypted");
            } catch (EncryptionException expected) {
            }
        }
    }
}
