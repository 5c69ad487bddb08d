package vc.bjn.catalyst.data.config;

/**
 * Asks the nodes that hear it for something, such as "config.ice".
 */
public class DiscoveryCommand extends DiscoveryMessage {
    /**
     * Left null when the JSON has no command.
     */
    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
