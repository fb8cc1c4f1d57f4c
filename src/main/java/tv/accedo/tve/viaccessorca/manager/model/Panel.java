package tv.accedo.tve.viaccessorca.manager.model;

import android.text.TextUtils;

/**
 * Represents an ORCA panel - a CMS item that contains config data used for creating personalised
 * user lists e.g. recommendations.
 *
 */
public final class Panel {

    public static final String CONTENT_TYPE_MOVIE = "movie";
    public static final String CONTENT_TYPE_TV_SHOW = "show";
    public static final String CONTENT_TYPE_EPISODE = "episode";
    public static final String CONTENT_TYPE_CHANNEL = "channel";
    public static final String CONTENT_TYPE_WATCH = "watched";
    public static final String PANEL_TYPE_MOVIE = "movie list";
    public static final String PANEL_TYPE_SHOW = "show list";
    /**
     * Resolves to "episode list".
     */
    public static final String PANEL_TYPE_EPISODE = CONTENT_TYPE_EPISODE + " list";
    public static final String PANEL_TYPE_WATCH = "watch list";

    private final String mType;
    private final String mContentType;
    private final String mTitle;
    private final String mContentId;

    /**
     * Construct and instance of {@link Panel} .
     * @param panelType The panel type e.g. Most Popular, Most Rated, etc.
     * @param contentType The content type i.e. movie, tv show or episode.
     * @param title The user-friendly panel title.
     * @param contentId The content upon which the operation is performed e.g. a tv show's episode.
     */
    public Panel(String panelType, String contentType, String title, String contentId) {
        // Type and content type are both required, while title and content ID may be null.
        if (TextUtils.isEmpty(panelType) || TextUtils.isEmpty(contentType)) {
            throw new IllegalArgumentException("The provided 'type' or 'contentType' parameter is invalid");
        }
        mType = panelType;
        // The raw content type is reduced to one of the CONTENT_TYPE values, or to null when none
        // matches.
        mContentType = parseContentType(contentType);
        mTitle = title;
        mContentId = contentId;
    }

    private String parseContentType(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        } else {
            // These are case-sensitive substring tests in this order, and the first match wins.
            // For example, "movies" gives "movie" and "tv show" gives "show", but "Movie" gives
            // null. A value containing both "movie" and "show" becomes "movie".
            if (contentType.contains(CONTENT_TYPE_MOVIE)) {
                return CONTENT_TYPE_MOVIE;
            } else if (contentType.contains(CONTENT_TYPE_TV_SHOW)) {
                return CONTENT_TYPE_TV_SHOW;
            } else if (contentType.contains(CONTENT_TYPE_EPISODE)) {
                return CONTENT_TYPE_EPISODE;
            } else if (contentType.contains(CONTENT_TYPE_CHANNEL)) {
                return CONTENT_TYPE_CHANNEL;
            } else if (contentType.contains(CONTENT_TYPE_WATCH)) {
                return CONTENT_TYPE_WATCH;
            } else {
                return null;
            }
        }
    }

    /**
     * Get the panel type e.g. Most Popular, Most Rated, etc.
     * @return A string representation of the panel type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Get the panel's content type i.e. movie, TV show or episode.
     * @return A string representation of the panel's content type.
     */
    public String getContentType() {
        // May be null when the constructor input matched no known content type.
        return mContentType;
    }

    /**
     * Get the panel's user-friendly title.
     * @return The user-friendly title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get the content ID of the panel's subject - the content upon which the operation is to be
     * performed e.g. TV show's episode.
     * @return The content ID.
     */
    public String getContentId() {
        return mContentId;
    }
}
