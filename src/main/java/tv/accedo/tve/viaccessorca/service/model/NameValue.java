package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

/**
 * A generic {"name", "value"} pair of the middleware replies: attachments, extra fields, images.
 */
public class NameValue implements Serializable {

    private static final long serialVersionUID = 2961474522419736813L;

    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
