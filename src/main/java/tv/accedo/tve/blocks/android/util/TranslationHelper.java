package tv.accedo.tve.blocks.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 * Translates texts that come from the backend through the language pack of
 * {@link ConfigurationsManager}.
 */
public final class TranslationHelper {

    private TranslationHelper() {
    }

    /**
     * Replaces every filter label in the list with its translation, keeping the order. A label the
     * language pack does not know stays as it is; empty labels are left untouched.
     */
    public static void translateFilters(Context context, List<String> filters) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        for (int i = 0; i < filters.size(); i++) {
            String filter = filters.get(i);
            // getTranslation refuses empty keys.
            if (!TextUtils.isEmpty(filter)) {
                filters.set(i, configurationsManager.getTranslation(filter));
            }
        }
    }
}
