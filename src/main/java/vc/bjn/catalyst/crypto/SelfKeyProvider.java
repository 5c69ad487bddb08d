package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The key of a password encrypted with {@link AesSecretKeyPasswordEncrypter}: the UTF-8 bytes of
 * the endpoint's username, or no bytes for an endpoint without one.
 */
public class SelfKeyProvider implements KeyProvider<byte[]> {

    private final Endpoint endpoint;

    public SelfKeyProvider(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public byte[] getDecryptionKey() {
        // Read on each call, so a changed username gives a different key and earlier passwords no
        // longer decrypt.
        String username = endpoint.getUsername();
        // A null username gives an empty key rather than throwing.
        return username == null ? new byte[0] : username.getBytes(StandardCharsets.UTF_8);
    }
}
