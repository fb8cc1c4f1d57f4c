package tv.accedo.tve.viaccessorca.manager.model;

/**
 * Represents an immutable promotion banner object that may be associated with either a movie or a
 * TV show asset.
 *
 */
public class PromotionBanner {

    /**
     * Intended values for assetType. The constructor does not enforce them, so code comparing
     * types must handle other values.
     */
    public static final String TYPE_MOVIE = "Movie";
    public static final String TYPE_SHOW = "TvShow";

    /**
     * All fields are final and set once. None is validated, so any may be null.
     */
    private final String mAssetId;
    private final String mAssetType;
    private final String mBannerKey;

    /**
     * Construct an instance of {@link PromotionBanner}.
     * @param assetId The asset ID that the current banner is marketing.
     * @param assetType The asset type that can either be a movie or a TV show.
     * @param bannerKey The unique key that represents the current promotion banner's image resource.
     */
    public PromotionBanner(String assetId, String assetType, String bannerKey) {
        mAssetId = assetId;
        mAssetType = assetType;
        mBannerKey = bannerKey;
    }

    /**
     * Get the marketed asset's ID.
     * @return The asset ID.
     */
    public String getAssetId() {
        return mAssetId;
    }

    /**
     * Get the type of asset associated with the current banner i.e. movie / TV show .
     * @return The asset type.
     */
    public String getAssetType() {
        return mAssetType;
    }

    /**
     * Get the unique key that identifies the current banner's image resource.
     * @return The banner key name.
     */
    public String getBannerKey() {
        return mBannerKey;
    }
}
