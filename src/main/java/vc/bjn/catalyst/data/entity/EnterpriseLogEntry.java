package vc.bjn.catalyst.data.entity;

/**
 * An event in an enterprise's log.
 */
public class EnterpriseLogEntry {
    /**
     * Only the entry's id is held, not the event's details.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
