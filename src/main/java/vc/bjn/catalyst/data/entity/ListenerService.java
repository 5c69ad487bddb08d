/*
 * Holds a listener service's id and display name as plain mutable properties with no checks;
 * either may be null.
 */
package vc.bjn.catalyst.data.entity;

/**
 * A listener service registered with an enterprise.
 */
public class ListenerService {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
