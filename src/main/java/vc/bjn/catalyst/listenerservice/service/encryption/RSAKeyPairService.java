package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Makes the RSA key pair with which endpoint passwords can be encrypted for this listener service.
 */
@Service
@Profile("keypair")
public class RSAKeyPairService {

    private static final int KEY_SIZE = 2048;

    /**
     * Writes a new private key to the file, PKCS#8 DER, readable and writable by its owner alone
     * (as encryption.private_key_file must be), and returns the public key, X.509 encoded.
     *
     * @throws FileAlreadyExistsException when the file exists; it is left as it is
     * @throws InvalidKeyException when this Java's crypto policy cannot use the key
     */
    public byte[] createKeyPair(File privateKeyFile) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        // Gives an early, clear error before the slow key generation; CREATE_NEW below still
        // refuses a file that appears meanwhile.
        if (privateKeyFile.exists()) {
            throw new FileAlreadyExistsException(privateKeyFile.getPath());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        try {
            // Only proves this JVM can use the new private key, so a crypto-policy failure is
            // reported before any file is written. Nothing is decrypted.
            Cipher.getInstance("RSA").init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        } catch (NoSuchPaddingException e) {
            // Rethrown so that the method keeps its declared exceptions.
            throw new NoSuchAlgorithmException(e);
        }

        // The owner-only permissions are set as the file is created, so it is never readable by
        // others. On a file system without POSIX attributes this throws
        // UnsupportedOperationException.
        try (SeekableByteChannel out = Files.newByteChannel(privateKeyFile.toPath(),
                EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
            out.write(ByteBuffer.wrap(keyPair.getPrivate().getEncoded()));
        }
        return keyPair.getPublic().getEncoded();
    }
}
