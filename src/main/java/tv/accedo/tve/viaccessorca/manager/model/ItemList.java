package tv.accedo.tve.viaccessorca.manager.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents a list of user lists.
 *
 */
public class ItemList extends ArrayList<Item> {

    private static final String EMPTY_ARRAY = "[]";

    /**
     * Construct an instance of {@link ItemList}.
     * @param listData The list items as a serialized JSON array.
     */
    public ItemList(String listData) throws JSONException {
        // Null, empty or exactly "[]" gives an empty list without parsing. Any other text must be
        // a JSON array of objects, or JSONException is thrown.
        if (!TextUtils.isEmpty(listData) && !EMPTY_ARRAY.equals(listData)) {
            JSONArray listArray = new JSONArray(listData);
            int total = listArray.length();
            for (int index = 0; index < total; index++) {
                // ItemFactory picks each element's subclass from the keys it carries.
                Item item = ItemFactory.buildItem(listArray.getJSONObject(index));
                add(item);
            }
        }
    }

    /**
     * Remove an item from the list if it exists.
     * @param assetId The asset ID of the item to be removed.
     * @return The removed item or null if item does not exist in the list.
     */
    public Item remove(String assetId) {
        // Only the first item with this ID is removed; later duplicates stay in the list.
        int index = indexOf(assetId);
        if (index < 0) {
            // Item does not exist in the list
            return null;
        }
        else {
            return remove(index);
        }
    }

    /**
     * Check if an item exists in the list.
     * @param assetId The item's asset ID.
     * @return The index at which the item exists if it already exists in the list or
     * -1 if item does not exist.
     */
    public int indexOf(String assetId) {
        // Linear scan that returns the first match. A null or empty ID never matches.
        if (TextUtils.isEmpty(assetId)) {
            return -1;
        }
        int listSize = size();
        for (int i = 0; i < listSize; i++) {
            Item item = get(i);
            if (assetId.equals(item.getAssetId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // Serialises back to a JSON array, e.g. [{"assetId":"a"},{"assetId":"b"}]; an empty list
        // gives "[]".
        return "[" + StringUtils.join(this, ',') + "]";
    }
}
