package tv.accedo.tve.viaccessorca.manager.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ItemFactory} is a factory of {@link Item} 's subclasses.  It provides support
 * for object creation using the factory pattern.
 *
 * The generated {@link Item} or subclass type is determined by the supplied args.
 *
 */
public final class ItemFactory {

    /**
     * Static factory only; the private constructor blocks instantiation.
     */
    private ItemFactory() {
        // NO-OP
    }

    /**
     * Build an instance of {@link Item} based on a supplied JSON object containing
     * user list item attributes.
     * @param itemJson The JSON object containing the item attributes.
     * @return An instance of {@link Item} (or its subclass).
     * @throws JSONException Thrown if an error occurs while accessing the item's JSON object.
     */
    public static Item buildItem(JSONObject itemJson) throws JSONException {
        // Throws JSONException when "assetId" is absent. An empty ID gets past this and fails in
        // Item with IllegalArgumentException.
        String assetId = itemJson.getString(Item.FIELD_KEY_ID);
        // Keys are tested in a fixed order: rating, then lastPosition, then expirationTime. An
        // object carrying several of them becomes the first match, and the other values are
        // dropped.
        if (itemJson.has(Item.FIELD_KEY_RATING)) {
            return new RatingItem(assetId, itemJson.getString(Item.FIELD_KEY_RATING));
        }
        else if (itemJson.has(Item.FIELD_KEY_POSITION)) {
            return new LastWatchedItem(assetId, itemJson.getString(Item.FIELD_KEY_POSITION));
        }
        else if (itemJson.has(Item.FIELD_KEY_EXPIRATION)) {
            return new RentalItem(assetId, itemJson.getString(Item.FIELD_KEY_EXPIRATION));
        }
        else {
            return new Item(assetId);
        }
    }

    /**
     * Build an instance of {@link Item} or its subclass based on supplied key-value info.
     * @param assetId The new item's asset ID.
     * @param key The item's identifiable key that will determine the item's type (if derived
     *            from {@link Item}).
     * @param value The item's identifiable value to be set as the value of supplied key.
     * @return An instance of {@link Item} or its sub-class depending on the supplied key value.
     */
    public static Item buildItem(String assetId, String key, String value) {
        // A null key throws NullPointerException from the string switch. An unknown key yields a
        // plain Item, and the value is ignored.
        switch (key) {
            case (Item.FIELD_KEY_RATING):
                return new RatingItem(assetId, value);
            case (Item.FIELD_KEY_POSITION):
                return new LastWatchedItem(assetId, value);
            case (Item.FIELD_KEY_EXPIRATION):
                return new RentalItem(assetId, value);
            default:
                return new Item(assetId);
        }
    }
}
