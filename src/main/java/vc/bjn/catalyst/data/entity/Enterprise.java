/*
 * Holds only the enterprise's id, exposed through a plain getter and setter.
 */
package vc.bjn.catalyst.data.entity;

/**
 * A customer account.
 */
public class Enterprise {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
