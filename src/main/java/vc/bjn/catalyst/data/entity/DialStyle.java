package vc.bjn.catalyst.data.entity;

/**
 * A way of writing the dial string of a meeting.
 */
public class DialStyle {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
