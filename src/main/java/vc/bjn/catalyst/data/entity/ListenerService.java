package vc.bjn.catalyst.data.entity;

/**
 * A listener service registered with an enterprise.
 */
public class ListenerService {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
