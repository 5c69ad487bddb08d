package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Finds a mailbox's Exchange Web Services address with Exchange Autodiscover.
 */
public interface ExchangeDiscoveryService {

    /**
     * @param password the mailbox's password, plain or encrypted with the email address
     * @param domain the Windows domain to log in to; empty for none
     */
    ExchangeDiscoveryResult autodiscoverSoapUri(String email, String password, String domain)
            throws ListenerServiceException.ExchangeDiscoveryException, EncryptionException;
}
