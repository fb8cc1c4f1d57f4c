/*
 * A serializable page record with a template, ID, name, description, external ID, extra name-value
 * fields, attachments and parent ID. Only the external ID and the parent ID have setters; every
 * other field is read-only here. Season.populateSeason(Page, Context) builds a season from its
 * external ID, name, description and attachments.
 */
package tv.accedo.tve.viaccessorca.model;

import java.io.Serializable;
import java.util.List;

import tv.accedo.tve.viaccessorca.service.model.Attachment;
import tv.accedo.tve.viaccessorca.service.model.NameValue;

public class Page implements Serializable {
    private String template;
    private Long id;
    private String name;
    private String description;
    private String externalId;
    private List<NameValue> extrafields;
    /**
     * Season.populateSeason loops over this list and turns attachments named COVER_OTT into image
     * URLs.
     */
    private List<Attachment> attachments;
    private Long parentId;

    public String getTemplate() {
        return template;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExternalId() {
        return externalId;
    }

    public List<NameValue> getExtrafields() {
        return extrafields;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Lets the parent link be set after the page has been filled.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
