package vc.bjn.catalyst.data.config;

import java.util.UUID;

/**
 * Names this process on the discovery group and in its AMQP queue names, until it exits.
 */
public class FromUUID {

    /**
     * Random at class load, so each restart gets a new identity.
     */
    private static final UUID UUID_OF_THIS_PROCESS = UUID.randomUUID();

    private FromUUID() {
    }

    public static UUID getUUID() {
        return UUID_OF_THIS_PROCESS;
    }
}
