package tv.accedo.tve.viaccessorca.manager.model;

/**
 * Represents a rated list item in an ORCA user list.
 *
 */
public class RatingItem extends Item {

    private final String mRating;

    /**
     * Construct an instance of {@link RatingItem}.
     * @param assetId The rated item's asset ID.
     * @param rating The item rating as a string.
     */
    public RatingItem(String assetId, String rating) {
        super(assetId);
        // The rating is kept as the raw string, with no range or number check.
        mRating = rating;
    }

    /**
     * Get the rating.
     * @return A string value representing the user's rating of the item.
     */
    public String getRating() {
        return mRating;
    }

    @Override
    public String toString() {
        // e.g. {"assetId":"a1","rating":"4"}, the same form ItemFactory parses back into a
        // RatingItem.
        return "{\"" + FIELD_KEY_ID + "\":\"" + getAssetId() + "\",\"" +
                FIELD_KEY_RATING + "\":\"" + mRating + "\"}";
    }
}
