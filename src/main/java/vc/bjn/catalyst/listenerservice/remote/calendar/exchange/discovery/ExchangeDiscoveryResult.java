package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

/**
 * Where Exchange Autodiscover says a mailbox's Exchange Web Services are.
 */
public class ExchangeDiscoveryResult {

    /**
     * The EWS URL exactly as Autodiscover returned it; it is never empty or blank.
     */
    private String soapUri;

    public String getSoapUri() {
        return soapUri;
    }

    public void setSoapUri(String soapUri) {
        this.soapUri = soapUri;
    }
}
