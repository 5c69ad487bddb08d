/*
 * Starts a Spring context that holds only PasswordDecryptionService, with
 * encryption.private_key_file taken from a map property source, and checks two things: that the
 * bean refuses a bad key file at startup, and how it decrypts endpoint passwords. A refusal is
 * checked through the BeanCreationException that refresh throws, by finding an EncryptionException
 * in its cause chain and matching part of its message. Key files are written into a JUnit
 * temporary folder and given POSIX permissions, so the tests need a file system that supports
 * them.
 */
package vc.bjn.catalyst.listenerservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.PasswordEncrypterTest;
import vc.bjn.catalyst.data.entity.Endpoint;

public class PasswordDecryptionServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The key-file path goes into a property source placed first, so it wins over any other
     * source. Refresh creates the bean, so a bad key file fails here rather than on first use. The
     * caller closes the returned context.
     */
    private static AnnotationConfigApplicationContext start(String privateKeyFile) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config",
                Collections.singletonMap("encryption.private_key_file", (Object) privateKeyFile)));
        context.register(PasswordDecryptionService.class);
        context.refresh();
        return context;
    }

    private static Endpoint endpoint(String username, String password) {
        Endpoint endpoint = new Endpoint();
        endpoint.setUsername(username);
        endpoint.setPassword(password);
        return endpoint;
    }

    /**
     * Writes the content to a fresh file in the temporary folder, then sets its permissions, e.g.
     * "rw-------" for owner read and write only; setPosixFilePermissions throws on a file system
     * without POSIX attributes.
     */
    private File keyFile(byte[] content, String permissions) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(permissions));
        return file;
    }

    /**
     * If the context starts, it is closed and fail throws an AssertionError, which this catch does
     * not take, so the test fails. Otherwise the cause chain must hold an EncryptionException
     * whose message contains why.
     */
    private void assertRefused(String privateKeyFile, String why) {
        try {
            start(privateKeyFile).close();
            fail("started with " + why);
        } catch (BeanCreationException e) {
            int index = ExceptionUtils.indexOfThrowable(e, EncryptionException.class);
            assertTrue(why, index >= 0 && ExceptionUtils.getThrowables(e)[index].getMessage().contains(why));
        }
    }

    @Test
    public void keyFileMustExistBeOwnerOnlyAndBeAnRsaPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] privateKey = generator.generateKeyPair().getPrivate().getEncoded();

        // A path in the folder that was never created, so there is no file to read.
        assertRefused(new File(folder.getRoot(), "missing.der").getPath(), "Cannot read private key file");
        // A real RSA private key, refused only because the group may read it.
        assertRefused(keyFile(privateKey, "rw-r-----").getPath(), "group and/or other");
        // An owner-only file whose bytes are not a key.
        assertRefused(keyFile("not a key".getBytes(StandardCharsets.UTF_8), "rw-------").getPath(), "wrong type or is in the wrong format");
    }

    @Test
    public void decryptsAesWithTheUsernameAndRsaWithTheKeyFile() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // AES encryption keyed by the bytes of the username "admin", which the service gets again
        // from the endpoint's username.
        String aes = new AesSecretKeyPasswordEncrypter().encrypt("room-pw", "admin".getBytes(StandardCharsets.UTF_8));
        // Encrypted with the public half, so only the private key file written below can decrypt
        // it.
        String rsa = PasswordEncrypterTest.encryptRsa("room-pw", keyPair.getPublic());

        try (AnnotationConfigApplicationContext context = start(keyFile(keyPair.getPrivate().getEncoded(), "rw-------").getPath())) {
            PasswordDecryptionService service = context.getBean(PasswordDecryptionService.class);
            assertTrue(service.hasPrivateKey());
            assertEquals("room-pw", service.decryptPassword(endpoint("admin", aes)));
            assertEquals("room-pw", service.decryptPassword(endpoint("admin", rsa)));
            // A value in neither form comes back unchanged, and an empty one comes back as null.
            assertEquals("plain", service.decryptPassword(endpoint("admin", "plain")));
            assertNull(service.decryptPassword(endpoint("admin", "")));
        }
        // An empty key path starts the service without a private key, and AES passwords still
        // decrypt because they need only the username.
        try (AnnotationConfigApplicationContext context = start("")) {
            PasswordDecryptionService service = context.getBean(PasswordDecryptionService.class);
            assertFalse(service.hasPrivateKey());
            assertEquals("room-pw", service.decryptPassword(endpoint("admin", aes)));
        }
    }
}
