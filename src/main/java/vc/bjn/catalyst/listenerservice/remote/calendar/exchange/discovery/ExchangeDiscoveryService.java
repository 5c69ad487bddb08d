/*
 * autodiscoverSoapUri walks the candidate servers in order. For each one it builds a
 * GetUserSettings request for the mailbox asking for the external, then the internal, EWS URL,
 * sends it through a client from the factory, and returns the first non-blank value. A server that
 * fails with RemoteException or ExchangeDiscoveryException is logged and the next one is tried,
 * but an EncryptionException is not caught and stops the search at once. When every candidate
 * fails, a single ExchangeDiscoveryException carries the last failure as its cause.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import com.microsoft.schemas.exchange._2010.autodiscover.AutodiscoverStub;
import com.microsoft.schemas.exchange._2010.autodiscover.ErrorCode;
import com.microsoft.schemas.exchange._2010.autodiscover.ExchangeVersion;
import com.microsoft.schemas.exchange._2010.autodiscover.GetUserSettingsRequest;
import com.microsoft.schemas.exchange._2010.autodiscover.GetUserSettingsRequestMessageDocument;
import com.microsoft.schemas.exchange._2010.autodiscover.GetUserSettingsResponse;
import com.microsoft.schemas.exchange._2010.autodiscover.RequestedServerVersionDocument;
import com.microsoft.schemas.exchange._2010.autodiscover.UserResponse;
import com.microsoft.schemas.exchange._2010.autodiscover.UserSetting;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.autodiscover.ExchangeAutodiscoverClientFactory;

/**
 * Finds a mailbox's Exchange Web Services address with Exchange Autodiscover (SOAP,
 * GetUserSettings), asking https://DOMAIN/autodiscover/autodiscover.svc and then
 * https://autodiscover.DOMAIN/autodiscover/autodiscover.svc for the email's domain, or only the
 * server that the exchange.autodiscover.url setting (or system property) names.
 */
@Service
@Profile({ "exchange-autodiscover", "setup" })
public class ExchangeDiscoveryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeDiscoveryService.class);
    // The order is a preference: askForEwsUrl returns a non-blank ExternalEwsUrl value if the
    // response has one, and only otherwise an InternalEwsUrl.
    private static final String[] EWS_URL_SETTINGS = { "ExternalEwsUrl", "InternalEwsUrl" };

    @Autowired
    private ExchangeAutodiscoverClientFactory clientFactory;

    // The empty default after the colon leaves the field empty when the property is absent, which
    // candidateServers treats as no override.
    @Value("${exchange.autodiscover.url:}")
    private String autodiscoverUrl;

    /**
     * @param password the mailbox's password, plain or encrypted (with the email address, as -e
     *                 would with it as the username)
     * @param domain   the Windows domain to log in to; empty for none
     */
    public ExchangeDiscoveryResult autodiscoverSoapUri(String email, String password, String domain)
            throws ListenerServiceException.ExchangeDiscoveryException, EncryptionException {
        // Could stay null only if there were no candidates, which never happens, since
        // candidateServers always adds at least one server.
        Exception lastFailure = null;
        for (URI server : candidateServers(email)) {
            try {
                String soapUri = askForEwsUrl(server, email, password, domain);
                ExchangeDiscoveryResult result = new ExchangeDiscoveryResult();
                result.setSoapUri(soapUri);
                return result;
            } catch (RemoteException | ListenerServiceException.ExchangeDiscoveryException e) {
                LOGGER.info("Autodiscover at {} failed: {}", server, e.getMessage());
                lastFailure = e;
            }
        }
        throw new ListenerServiceException.ExchangeDiscoveryException("Autodiscover found no EWS address for " + email, lastFailure);
    }

    private List<URI> candidateServers(String email) {
        List<URI> servers = new ArrayList<>();
        if (StringUtils.hasText(autodiscoverUrl)) {
            // When an override is set it is the only candidate; the domain-derived servers are not
            // tried after it. URI.create throws IllegalArgumentException for a value it cannot
            // parse.
            servers.add(URI.create(autodiscoverUrl));
        } else {
            String emailDomain = email.substring(email.indexOf('@') + 1);
            servers.add(URI.create("https://" + emailDomain + "/autodiscover/autodiscover.svc"));
            servers.add(URI.create("https://autodiscover." + emailDomain + "/autodiscover/autodiscover.svc"));
        }
        return servers;
    }

    private String askForEwsUrl(URI server, String email, String password, String domain)
            throws RemoteException, EncryptionException, ListenerServiceException.ExchangeDiscoveryException {
        // A new client is made for each server, and the finally block below calls cleanup on it
        // whether the request succeeds or throws.
        AutodiscoverStub autodiscover = clientFactory.createClient(server, email, password, domain);
        try {
            GetUserSettingsRequestMessageDocument request = GetUserSettingsRequestMessageDocument.Factory.newInstance();
            GetUserSettingsRequest settingsRequest = request.addNewGetUserSettingsRequestMessage().addNewRequest();
            settingsRequest.addNewUsers().addNewUser().setMailbox(email);
            // The RequestedSettings element must exist before the loop below calls
            // getRequestedSettings, which would otherwise return null.
            settingsRequest.addNewRequestedSettings();
            for (String setting : EWS_URL_SETTINGS) {
                settingsRequest.getRequestedSettings().addSetting(setting);
            }
            RequestedServerVersionDocument version = RequestedServerVersionDocument.Factory.newInstance();
            // Sent alongside the request to pin it to the Exchange 2010 schema version.
            version.setRequestedServerVersion(ExchangeVersion.EXCHANGE_2010);

            GetUserSettingsResponse response = autodiscover.getUserSettings(request, version).getGetUserSettingsResponseMessage().getResponse();
            // Checks the whole response first: any error code, or no user responses, ends this
            // server's attempt, with the code and message as the exception text.
            if (response.getErrorCode() != ErrorCode.NO_ERROR || response.getUserResponses() == null
                    || response.getUserResponses().sizeOfUserResponseArray() == 0) {
                throw new ListenerServiceException.ExchangeDiscoveryException(response.getErrorCode() + " " + response.getErrorMessage(), null);
            }
            // Only one mailbox was asked for, so only the first user response is read.
            UserResponse user = response.getUserResponses().getUserResponseArray(0);
            if (user.getErrorCode() != ErrorCode.NO_ERROR || user.getUserSettings() == null) {
                throw new ListenerServiceException.ExchangeDiscoveryException(user.getErrorCode() + " " + user.getErrorMessage(), null);
            }
            // The outer loop runs over the wanted names, not over the settings, so the preference
            // order holds whatever order the server lists settings in; blank values are skipped.
            for (String wanted : EWS_URL_SETTINGS) {
                for (UserSetting setting : user.getUserSettings().getUserSettingArray()) {
                    if (wanted.equals(setting.getName()) && StringUtils.hasText(setting.getValue())) {
                        return setting.getValue();
                    }
                }
            }
            throw new ListenerServiceException.ExchangeDiscoveryException("No EWS URL among the user's settings", null);
        } finally {
            autodiscover.cleanup();
        }
    }
}
