package tv.accedo.tve.viaccessorca.manager.model;

import android.text.TextUtils;

/**
 * Represents an ORCA Identifiable list item - contains any key-value pair that is used to identify
 * an item in a user list.
 * e.g. asset ID, transaction ID, last position, etc.
 *
 */
public class Item {

    public static final String FIELD_KEY_ID = "assetId";
    public static final String FIELD_KEY_RATING = "rating";
    public static final String FIELD_KEY_POSITION = "lastPosition";
    public static final String FIELD_KEY_EXPIRATION = "expirationTime";

    private final String mAssetId;

    /**
     * Construct an instance of {@link Item}
     * @param assetId The item's asset ID - one of its identifiable key-value pairs.
     */
    public Item(String assetId) {
        // A null or empty asset ID is rejected, so every Item and subclass always has a non-empty
        // ID.
        if (TextUtils.isEmpty(assetId)) {
            throw new IllegalArgumentException("Invalid asset ID");
        }
        mAssetId = assetId;
    }

    /**
     * Get the item's asset ID.
     * @return The asset ID.
     */
    public String getAssetId() {
        return mAssetId;
    }

    @Override
    public String toString() {
        // Builds the JSON object form, e.g. asset "a1" gives {"assetId":"a1"}. ItemList.toString
        // joins these into an array.
        return "{\"" + FIELD_KEY_ID + "\":\"" + mAssetId + "\"}";
    }
}
