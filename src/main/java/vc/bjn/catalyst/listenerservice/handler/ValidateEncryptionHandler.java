/*
 * Tests whether this listener can decrypt a value encrypted elsewhere. It wraps the value as the
 * password of a throwaway endpoint and runs it through the normal password decryption. It then
 * compares the output with the expected plaintext. The result also reports this listener's id and
 * whether a private key was loaded at startup.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.ValidateEncryption;
import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

@Component
@Profile("default")
public class ValidateEncryptionHandler implements Handler<ValidateEncryption, ValidateEncryptionResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateEncryptionHandler.class);

    @Autowired
    private PasswordDecryptionService decrypter;

    /**
     * Has no default, so a missing listenerServiceId property stops the bean from being created.
     */
    @Value("${listenerServiceId}")
    private String listenerServiceId;

    @Override
    public ValidateEncryptionResult handle(ValidateEncryption command)
            throws ListenerServiceException.ExternalSystemResponseException {

        // decrypt locally and report only whether it matches the expected plain value
        ValidateEncryptionResult result = new ValidateEncryptionResult();
        result.setListenerServiceId(listenerServiceId);
        // Set before decryption, so it is reported even when validation fails.
        result.setHasPrivateKey(decrypter.hasPrivateKey());

        String encrypted = command.getEncryptedValue();
        Endpoint encryptedEndpoint = new Endpoint();
        encryptedEndpoint.setPassword(encrypted);

        try {
            // A null or empty value yields null, and a value in an unrecognized format is returned
            // unchanged.
            String decrypted = decrypter.decryptPassword(encryptedEndpoint);
            // Examples: encrypted null with plain null is valid; an empty encrypted value decrypts
            // to null, so plain "" is invalid; an unrecognized "abc" comes back as "abc", so plain
            // "abc" is valid.
            boolean isValid = (decrypted == null && command.getPlainValue() == null)
                    || (decrypted != null && decrypted.equals(command.getPlainValue()));
            result.setValid(isValid);
        } catch(EncryptionException e) {
            // A decryption failure, such as an asymmetric value with no private key loaded, is
            // reported as invalid instead of being thrown to the caller.
            result.setValid(false);
            LOGGER.error("error decrypting password for Encryption Validation", e);
        }

        return result;
    }

    @Override
    public Class<ValidateEncryption> getCommandClass() {
        return ValidateEncryption.class;
    }
    
}
