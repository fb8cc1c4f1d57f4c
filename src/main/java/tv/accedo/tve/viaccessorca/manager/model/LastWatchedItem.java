package tv.accedo.tve.viaccessorca.manager.model;

/**
 * Represents a recently-watched list item.
 *
 */
public class LastWatchedItem extends Item {

    private final String mPosition;

    /**
     * Construct an instance of {@link LastWatchedItem}.
     * @param assetId The item's asset ID.
     * @param position The last watched position.
     */
    public LastWatchedItem(String assetId, String position) {
        super(assetId);
        // Position is kept as a string with no check, and null is stored as is.
        mPosition = position;
    }

    /**
     * Get the last watched position.
     * @return The last watched position.
     */
    public String getPosition() {
        return mPosition;
    }

    @Override
    public String toString() {
        // e.g. {"assetId":"a1","lastPosition":"120"}. The value is quoted even when numeric.
        return "{\"" + FIELD_KEY_ID + "\":\"" + getAssetId() + "\",\"" +
                FIELD_KEY_POSITION + "\":\"" + mPosition + "\"}";
    }
}
