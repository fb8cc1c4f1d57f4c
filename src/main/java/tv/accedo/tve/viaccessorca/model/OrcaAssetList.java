/*
 * An ArrayList of OrcaAsset that also carries maxNumberOfItems, a number stored separately from
 * size() and not checked by add.
 */
package tv.accedo.tve.viaccessorca.model;

import java.util.ArrayList;

public class OrcaAssetList extends ArrayList<OrcaAsset> {

    /**
     * Defaults to 0 until the setter is called.
     */
    private int maxNumberOfItems;

    public int getMaxNumberOfItems() {
        return maxNumberOfItems;
    }

    public void setMaxNumberOfItems(int maxNumberOfItems) {
        this.maxNumberOfItems = maxNumberOfItems;
    }
}
