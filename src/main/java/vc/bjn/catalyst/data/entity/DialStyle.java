package vc.bjn.catalyst.data.entity;

/**
 * An enterprise's way of writing the dial string of a meeting: a template in which {bridge},
 * {meeting} and {passcode} stand for the bridge's address, the meeting id and the passcode.
 */
public class DialStyle {
    private String id;
    private String template;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
