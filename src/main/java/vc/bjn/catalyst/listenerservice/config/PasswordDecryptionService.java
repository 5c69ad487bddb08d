package vc.bjn.catalyst.listenerservice.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AbstractPasswordEncrypter;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyProvider;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.KeyProvider;
import vc.bjn.catalyst.crypto.SelfKeyProvider;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Decrypts endpoint passwords, either with the endpoint's own symmetric key or
 * with a configured RSA private key.
 */
@Service
@Profile("default")
public class PasswordDecryptionService {

    // Private key used for AsymmetricKey encryption
    // Can be set to empty/null if SymmetricKey encryption is used.
    @Value("${encryption.private_key_file:}")
    private String privateKeyFile;

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);

    /*
     * These fields are used if the listener is configured for asymmetric key encryption
     */
    // In-memory key used to protect the listener's asymmetric password encryption private key
    private SecretKey secretKey;

    // Holds the enterprise's private key only in an encrypted form
    private byte[] encryptedPrivateKey;

    private boolean hasPrivateKey = false;

    /**
     * Returns an unencrypted password
     *
     * @param endpoint - contains encrypted password
     * @return unencrypted password
     */
    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        // Null and empty passwords both come back as null, so callers cannot tell them apart.
        if (endpoint.getPassword() == null || endpoint.getPassword().isEmpty()) {
            return null;
        }
        AbstractPasswordEncrypter encrypter;

        try {
            // A value that matches no known encrypted format is treated as plain text and returned
            // unchanged, with only a warning logged.
            encrypter = AbstractPasswordEncrypter.forPassword(endpoint.getPassword());
        } catch (EncryptionException e) {
            LOGGER.warn("Password for endpoint {} was unencrypted or in an unknown format. Will try it as unencrypted, but you should make sure it gets encrypted!", endpoint.getName());
            return endpoint.getPassword();
        }

        KeyProvider keyProvider;
        if (encrypter instanceof AesSecretKeyPasswordEncrypter) {
            keyProvider = new SelfKeyProvider(endpoint);
        } else if (encrypter instanceof AsymmetricKeyPasswordEncrypter) {
            // Decrypts the in-memory copy of the private key on every call. If init returned early
            // because no key file was configured, secretKey and encryptedPrivateKey are still null
            // and this step fails.
            keyProvider = new AsymmetricKeyProvider(null, decryptPrivateKey());
        } else {
            throw new EncryptionException("Unknown encryption format " + encrypter.getClass().getSimpleName());
        }

        // The key provider is chosen by the password's format, not by configuration, so each
        // endpoint can use either scheme.
        return encrypter.decrypt(endpoint.getPassword(), keyProvider.getDecryptionKey());
    }


    /**
     * Decrypt the encrypted Private key stored on the heap,
     * of the class. {@link #encryptedPrivateKey}
     *
     * @return: plain-text of key
     */
    private byte[] decryptPrivateKey() throws EncryptionException {
        try {
            // Must use the same transformation and key as the encryption step in init; otherwise
            // doFinal fails with a padding or block-size error.
            final Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            secretCipher.init(Cipher.DECRYPT_MODE, secretKey);
            return secretCipher.doFinal(encryptedPrivateKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException("Failed to decrypt private key", e);
        }
    }

    @PostConstruct
    public void init() throws EncryptionException, IOException {
        try {
            // An empty or absent encryption.private_key_file leaves hasPrivateKey false, and only
            // the symmetric scheme works.
            if(privateKeyFile == null || privateKeyFile.isEmpty()) {
                LOGGER.info("No private key configured. Asymmetric key decryption of endpoint passwords will not be supported.");
                LOGGER.info("To enable asymmetric key decryption, add the encryption.private_key_file key to config.properties");
                LOGGER.info("and point it to your RSA private key in DER format.");
                LOGGER.info("Be sure to provision your public key for your Enterprise via the admin API or UI.");
                return;
            }

            final File privateKey = new File(privateKeyFile);
            // A missing or unreadable file fails startup, because the exception is rethrown from a
            // @PostConstruct method.
            if (!privateKey.canRead()) {
                String error = "Cannot read private key file " + privateKey.getAbsolutePath()
                        + ", make sure the file exists and is readable by the user account running the Listener Service.";
                throw new EncryptionException(error);
            }

            try {
                // Make sure the file is NOT readable or writable by group or other
                Path path = privateKey.toPath();
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);

                Set<PosixFilePermission> doNotWant = new HashSet<>();
                doNotWant.addAll(Arrays.asList(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE,
                        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE));

                // After retainAll, the set holds only the group and other read or write bits that
                // are present, so any non-empty result means the file is too open.
                permissions.retainAll(doNotWant);
                if (!permissions.isEmpty()) {
                    throw new EncryptionException(
                        "Permissions on private key file allow group and/or other read or write. " +
                        "Please change the permissions so only the owner can read or write "
                        + privateKeyFile
                    );
                }
            } catch(UnsupportedOperationException e) {
                // Do nothing - the file system doesn't support posix permissions
            }

            try {
                // Create a secret Key that will be used to decrypt
                // Private key, which is used to decrypt endpoint password
                // This secret key will be stored in memory
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // A fresh 256-bit key is made on each start, so the encrypted private key is only
                // usable within this process.
                keyGen.init(256);
                secretKey = keyGen.generateKey();

                // The secret key will be used to encrypt
                // the Private key used to decrypt endpoint password
                Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                secretCipher.init(Cipher.ENCRYPT_MODE, secretKey);

                // The key must be read before validation, and it must be wiped only after doFinal
                // has produced the encrypted copy.
                final byte[] key = readKey(privateKey);

                // will throw if the key is the wrong format
                validatePrivateKey(key);

                // Encrypt the asymmetric key
                encryptedPrivateKey = secretCipher.doFinal(key);

                // Make sure the plain-text key is no longer in memory
                wipeKey(key);

                // Set last, so it is true only when every earlier step succeeded.
                hasPrivateKey = true;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                    | BadPaddingException e) {
                throw new EncryptionException("Failed to read, parse and/or encrypt private key.", e);
            } catch (InvalidKeyException | InvalidKeySpecException e) {
                // On some JREs a 256-bit AES key is rejected with a "key size" message unless the
                // unlimited-strength policy is installed. Any other key error means the key file
                // has the wrong format.
                if (e.getMessage().contains("key size")) {
                    throw new EncryptionException(
                        "You must install the JCE Unlimited Strength Jursidiction Policy Files to use asymmetric " +
                        "encryption of endpoint credentials.", e
                    );
                } else {
                    throw new EncryptionException(
                        "Private key file is of the wrong type or is in the wrong format. " +
                        "Ensure the file is an RSA private key in DER format.", e
                    );
                }
            }
        } catch (EncryptionException e) {
            // Every failure is logged before it is rethrown, so the cause shows up even if the
            // context startup error hides it.
            LOGGER.error(e.getMessage());
            throw e;
        }
    }

    public boolean hasPrivateKey() {
        return hasPrivateKey;
    }

    /**
     * Overwrites the given key bytes with zeros.
     */
    private void wipeKey(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            key[i] = 0x00;
        }
    }

    /**
     * Throws if key is not a valid PKCS#8 encoded RSA private key
     * usable for decryption.
     */
    private void validatePrivateKey(byte[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        // Expects unencrypted PKCS#8 DER input. Initialising an RSA cipher also checks that the
        // key can be used for decryption.
        final PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(key);
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        final PrivateKey pk = keyFactory.generatePrivate(privateKeySpec);

        final Cipher privateKeyCipher = Cipher.getInstance("RSA");
        privateKeyCipher.init(Cipher.DECRYPT_MODE, pk);
    }


    @SuppressWarnings("resource")
    private byte[] readKey(File file) throws FileNotFoundException, IOException {
        // A file larger than Integer.MAX_VALUE bytes overflows this cast.
        byte[] encodedKey = new byte[(int) file.length()];

        try(FileInputStream stream = new FileInputStream(file)) {
            // One read call is assumed to fill the whole buffer.
            stream.read(encodedKey);
        }

        return encodedKey;
    }
}
