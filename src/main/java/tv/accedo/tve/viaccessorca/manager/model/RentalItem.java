package tv.accedo.tve.viaccessorca.manager.model;

/**
 * Represents a rental list item in an ORCA user list
 *
 */
public class RentalItem extends Item {

    private final String mExpiration;

    /**
     * Construct an instance of {@link RentalItem}.
     * @param assetId The rented item's asset ID.
     * @param expiration The item's rental expiration.
     */
    public RentalItem(String assetId, String expiration) {
        super(assetId);
        // The expiration is kept as an unparsed string, in whatever format the source supplied.
        mExpiration = expiration;
    }

    /**
     * Get the rented item's expiration.
     * @return A string representation of the item's expiration date and time.
     */
    public String getExpiration() {
        return mExpiration;
    }

    @Override
    public String toString() {
        // Writes the "expirationTime" key, which ItemFactory maps back to a RentalItem.
        return "{\"" + FIELD_KEY_ID + "\":\"" + getAssetId() + "\",\"" +
                FIELD_KEY_EXPIRATION + "\":\"" + mExpiration + "\"}";
    }
}
