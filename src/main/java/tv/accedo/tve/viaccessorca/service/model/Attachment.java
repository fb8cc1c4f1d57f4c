/*
 * Pairs a name and value, inherited from NameValue, with the name and id of the asset they belong
 * to; instances can only be built through the four-argument constructor.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

public class Attachment extends NameValue implements Serializable {
    private static final long serialVersionUID = 4406971037433515569L;
    String assetName;
    String assetId;

    public String getAssetId() {
        return assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    public Attachment(String name, String value, String assetName, String assetId) {
        super(name, value);
        this.assetName = assetName;
        this.assetId = assetId;
    }
}
