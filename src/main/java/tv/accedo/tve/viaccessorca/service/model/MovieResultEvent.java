/*
 * Carries a list of assets as a single object; the list reference is kept as passed and returned
 * unchanged.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;

public class MovieResultEvent {
    private List<Asset> assets;

    public MovieResultEvent(List<Asset> assets) {
        this.assets = assets;
    }

    public List<Asset> getAssets() {
        return assets;
    }
}
