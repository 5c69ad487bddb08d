package vc.bjn.catalyst.data.entity;

/**
 * Whether a listener service can decrypt its enterprise's passwords.
 */
public class ListenerServiceEncryptionStatus {
    /**
     * Only the id is held; the answer to a decryption check comes back as
     * ValidateEncryptionResult.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
