/*
 * A plain holder for the token's id, set and read through its accessors.
 */
package vc.bjn.catalyst.data.entity;

/**
 * An API access token.
 */
public class AccessToken {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
