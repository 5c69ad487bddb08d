package vc.bjn.catalyst.crypto;

import java.util.Base64;

/**
 * An encrypted password is a prefix that names its format followed by Base64 data, such as
 * <code>{AES}...</code> or <code>{RSA}...</code>.
 *
 * @param <K> the type of key that decrypts it
 */
public abstract class AbstractPasswordEncrypter<K> {

    private final String prefix;

    protected AbstractPasswordEncrypter(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The encrypter of the password's format.
     *
     * @throws EncryptionException when the password is in no known format, as a plain password is
     */
    public static AbstractPasswordEncrypter<?> forPassword(String password) throws EncryptionException {
        // New instances on each call. The first whose prefix and Base64 both match wins, with AES
        // tried before RSA.
        for (AbstractPasswordEncrypter<?> encrypter : new AbstractPasswordEncrypter<?>[] {
                new AesSecretKeyPasswordEncrypter(), new AsymmetricKeyPasswordEncrypter() }) {
            if (encrypter.isEncryptedPassword(password)) {
                return encrypter;
            }
        }
        throw new EncryptionException("Password is not in a known encrypted format");
    }

    public abstract String decrypt(String encrypted, K key) throws EncryptionException;

    public boolean isEncryptedPassword(String password) {
        // Null, or a bare prefix such as {AES} with nothing after it, counts as not encrypted.
        if (password == null || !password.startsWith(prefix) || password.length() == prefix.length()) {
            return false;
        }
        try {
            // Decoded only as a check, so a value like {AES}not base64! is treated as plain.
            Base64.getDecoder().decode(password.substring(prefix.length()));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    protected String format(byte[] data) {
        return prefix + Base64.getEncoder().encodeToString(data);
    }

    protected byte[] parse(String encrypted) throws EncryptionException {
        // Checks the format again, so decrypting a plain value fails with this message instead of
        // a Base64 error.
        if (!isEncryptedPassword(encrypted)) {
            throw new EncryptionException("Password is not in the " + prefix + " format");
        }
        return Base64.getDecoder().decode(encrypted.substring(prefix.length()));
    }
}
