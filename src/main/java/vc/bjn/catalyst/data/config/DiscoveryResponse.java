package vc.bjn.catalyst.data.config;

/**
 * Answers a command; the command's salt comes back as hiddenSalt so that the asker knows its answer.
 */
public class DiscoveryResponse extends DiscoveryMessage {
    /**
     * Must equal the command's salt for the asker to take this answer as its own.
     */
    private String hiddenSalt;
    private IceConfig content;

    public String getHiddenSalt() {
        return hiddenSalt;
    }

    public void setHiddenSalt(String hiddenSalt) {
        this.hiddenSalt = hiddenSalt;
    }

    public IceConfig getContent() {
        return content;
    }

    public void setContent(IceConfig content) {
        this.content = content;
    }
}
