package tv.accedo.tve.blocks.android.util;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between org.json objects and plain Java collections.
 */
public final class JSONUtils {
    private static final String TAG = "JSONUtils";

    private JSONUtils() {
    }

    /**
     * Converts a JSON object into a map. Values keep their JSON types (String, Integer, Long,
     * Double, Boolean); nested objects become maps, arrays become lists and JSON null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }

        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>(array.length());

        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }

        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    /**
     * Reads a bundled asset as UTF-8 text.
     *
     * @param assetName file name in the assets folder
     * @return the text of the asset; an empty string if it is missing or cannot be read, which
     *         {@link JSONObject#JSONObject(String)} rejects with a JSONException
     */
    public static String loadJSONFromAsset(String assetName, Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + assetName, e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
