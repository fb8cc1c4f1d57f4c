package tv.accedo.tve.viaccessorca.util;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.Genre;
import tv.accedo.tve.viaccessorca.service.model.SecurityGroup;

/**
 * Texts and dialogs built from the data of a VOD asset.
 */
public final class AssetUtils {

    private static final String SEPARATOR = ", ";

    private AssetUtils() {
    }

    /**
     * Joins the translated names of the categories (genres) of an asset, e.g. "Drama, Comedy".
     * Categories without a name are left out.
     *
     * @param categories the categories of the asset
     * @param preferences the preferences holding the content language
     * @return the joined names; empty when there is none
     */
    public static StringBuilder buildCategorieList(List<MediaCategory> categories, ApplicationPreferences preferences) {
        final StringBuilder builder = new StringBuilder();
        if (categories == null) {
            return builder;
        }
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(VIAccessOrca.getContext());
        for (MediaCategory category : categories) {
            final String name = getCategorieName(preferences, category);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (builder.length() != 0) {
                builder.append(SEPARATOR);
            }
            builder.append(configurationsManager.getTranslation(name));
        }
        return builder;
    }

    /**
     * Returns the external ids of the security groups (the subscriptions that give access to the
     * asset) joined with ", ".
     *
     * @param securityGroups the security groups of the asset
     * @return the joined ids; empty when there is none
     */
    public static String concatAssetSecurityGroups(List<SecurityGroup> securityGroups) {
        final StringBuilder builder = new StringBuilder();
        if (securityGroups == null) {
            return "";
        }
        for (SecurityGroup securityGroup : securityGroups) {
            if (securityGroup == null || TextUtils.isEmpty(securityGroup.getExternalId())) {
                continue;
            }
            if (builder.length() != 0) {
                builder.append(SEPARATOR);
            }
            builder.append(securityGroup.getExternalId());
        }
        return builder.toString();
    }

    /**
     * Returns the name of a category in the content language: the English title when the language
     * is English and one is set, otherwise the title. Genres read from the middleware carry their
     * name, already in the requested language, only in their own field.
     *
     * @param preferences the preferences holding the content language
     * @param category the category
     * @return the name, or an empty or {@code null} value when the category has none
     */
    public static String getCategorieName(ApplicationPreferences preferences, MediaCategory category) {
        String name = null;
        if ("en".equalsIgnoreCase(preferences.getLocale().getLanguage())) {
            name = category.getTitleEnglish();
        }
        if (TextUtils.isEmpty(name)) {
            name = category.getTitle();
        }
        if (TextUtils.isEmpty(name) && category instanceof Genre) {
            name = category.toString();
        }
        return name;
    }

    /**
     * Shows a titled notice about the asset, e.g. why it cannot be played.
     *
     * @param activity the activity that owns the dialog
     * @param message the notice
     * @param title the title, usually the asset title
     */
    public static void showNotificationDialog(Activity activity, String message, String title) {
        Dialogs.showMessageDialogwithOk(activity, message, title);
    }
}
