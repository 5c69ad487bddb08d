package vc.bjn.catalyst.data.entity;

/**
 * The state that the API last saw an endpoint in.
 */
public class EndpointStatus {
    /**
     * Only the id is held; this class carries no state field.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
