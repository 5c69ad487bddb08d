package vc.bjn.catalyst.data.entity;

/**
 * An image that brands an enterprise's meetings.
 */
public class BrandingImage {
    /**
     * Only the image's id is held here, not the image itself.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
