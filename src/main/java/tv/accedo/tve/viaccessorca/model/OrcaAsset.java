/*
 * Extends Asset with ORCA-specific properties. Some properties are plain fields, while others are
 * kept as text in the metadata map under fixed keys. When an instance is built from another Asset,
 * that asset becomes a delegate. getMetadata and getImages then read from the delegate, so the
 * metadata-backed setters write into the map the delegate returns. The parental check in isAdult
 * compares the stored level with Constants.defaultParentalLevel.
 */
package tv.accedo.tve.viaccessorca.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.service.model.SecurityGroup;

public class OrcaAsset extends Asset implements ParentalRateable {

    /**
     * Set only by the copy constructor. While it is non-null, metadata and images come from it
     * instead of the superclass.
     */
    private Asset delegate;
    private List<SecurityGroup> securityGroups;
    private String season;
    private String episode;
    private String contentProvider;
    private String seriesName;
    private String channelNumber;
    private String externalChannelId;
    private String pricingMatrixId;
    private String year;
    private boolean isTrailerAvailable;
    private String broadcastTime;

    /**
     * Published end time of the program.
     */
    private String broadcastendTime;
    private Integer parentalRatingLevel;
    private List<Genre> genres;
    private String expirationTime;

    private String template;

    private boolean isCatchup;
    private int contentSeq;

    /**
     * Builds an asset with no delegate, so metadata and images come from the superclass.
     */
    public OrcaAsset(AssetType type, String id, String title) {
        super(type, id, title);
    }

    /**
     * Copies the type, ID and title into this instance. Metadata and images are still read through
     * model on every call.
     */
    public OrcaAsset(Asset model) {
        super(model.getType(), model.getId(), model.getTitle());
        this.delegate = model;
    }

    /**
     * Builds one TVChannel per asset, in list order, from the asset's ID and title, with "0" as
     * the third argument. A null list throws NullPointerException.
     */
    public static List<TVChannel> asChannelList(List<OrcaAsset> assets) {
        List<TVChannel> channels = new ArrayList<TVChannel>();

        for (int i = 0; i < assets.size(); i++) {
            OrcaAsset asset = assets.get(i);
            channels.add(new TVChannel(asset.getId(), asset.getTitle(), "0"));
        }
        return channels;
    }

    public String getChannelName() {
        return channelname;
    }

    public void setChannelName(String channelname) {
        this.channelname = channelname;
    }

    public String getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(String broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public String getBroadcastendTime() {
        return broadcastendTime;
    }

    public void setBroadcastendTime(String broadcastendTime) {
        this.broadcastendTime = broadcastendTime;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    /**
     * Reads the "externalChannelId" metadata entry, not the field of the same name.
     * setExternalChannelId writes that same entry.
     */
    public String getExternalChannelId() {
        return getMetadata().get("externalChannelId");
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * A missing or empty entry gives 0. Otherwise the text is parsed with Integer.valueOf, so "90"
     * gives 90, while "1.5" or "90m" throws NumberFormatException.
     */
    public Integer getDuration() {
        String durationStr = getMetadata().get("duration");
        if (TextUtils.isEmpty(durationStr)) {
            return 0;
        }
        return Integer.valueOf(durationStr);
    }

    /**
     * Stores the value as text. A null duration throws NullPointerException when toString is
     * called on it.
     */
    public void setDuration(Integer duration) {
        getMetadata().put("duration", duration.toString());
    }

    public String getExternalId() {
        return getMetadata().get("externalId");
    }

    public void setExternalId(String externalId) {
        getMetadata().put("externalId", externalId);
    }

    public void setExternalChannelId(String externalChannelId) {
        getMetadata().put("externalChannelId", externalChannelId);
    }

    public String getExternalContentId() {
        return getMetadata().get("externalContentId");
    }

    public void setExternalContentId(String ccid) {
        getMetadata().put("externalContentId", ccid);
    }

    public String getVideoId() {
        return getMetadata().get("videoId");
    }

    public void setVideoId(String videoId) {
        getMetadata().put("videoId", videoId);
    }

    public String getStarRating() {
        return getMetadata().get("starRating");
    }

    /**
     * Halves the value before storing it as text, so 8.0f is stored and later returned by
     * getStarRating as "4.0". A null argument throws on unboxing.
     */
    public void setStarRating(Float starRating) {
        Float value = starRating / 2;
        getMetadata().put("starRating", value.toString());
    }

    /**
     * The thumbnail is the "cover$resId" metadata entry. setThumbnail writes the same key.
     */
    @Override
    public String getThumbnail() {
        return getMetadata().get("cover$resId");
    }

    public void setThumbnail(String url) {
        getMetadata().put("cover$resId", url);
    }

    /**
     * Uses its own key, "season$resId", separate from the cover thumbnail.
     */
    public String getSeasonImage() {
        return getMetadata().get("season$resId");
    }

    public void setSeasonImage(String url) {
        getMetadata().put("season$resId", url);
    }

    /**
     * Season.populateSeason iterates this result. With a delegate, the delegate's list is
     * returned.
     */
    @Override
    public List<Resource> getImages() {
        if (delegate != null)
            return delegate.getImages();
        return super.getImages();
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    /**
     * All metadata-backed accessors go through this method, so with a delegate their reads and
     * writes use the map returned by the delegate.
     */
    @Override
    public Map<String, String> getMetadata() {
        if (delegate != null)
            return delegate.getMetadata();
        return super.getMetadata();
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public String getContentProvider() {
        return contentProvider;
    }

    public void setContentProvider(String contentProvider) {
        this.contentProvider = contentProvider;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getPricingMatrixId() {
        return pricingMatrixId;
    }

    public void setPricingMatrixId(String pricingMatrixId) {
        this.pricingMatrixId = pricingMatrixId;
    }

    public List<SecurityGroup> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(List<SecurityGroup> securityGroups) {
        this.securityGroups = securityGroups;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public boolean isTrailerAvailable() {
        return isTrailerAvailable;
    }

    public void setTrailerAvailable(boolean isTrailerAvailable) {
        this.isTrailerAvailable = isTrailerAvailable;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Boxed, so it stays null until setParentalRatingLevel is called.
     */
    @Override
    public Integer getParentalRatingLevel() {
        return parentalRatingLevel;
    }

    public void setParentalRatingLevel(Integer parentalRatingLevel) {
        this.parentalRatingLevel = parentalRatingLevel;
    }

    /**
     * True only when a level is set and is strictly greater than the default. If the default were
     * 3, a level of 4 would be adult, while a level of 3 or a null level would not.
     */
    @Override
    public boolean isAdult() {
        return parentalRatingLevel != null && parentalRatingLevel.intValue() > Constants.defaultParentalLevel.intValue();
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public boolean isCatchup() {
        return isCatchup;
    }

    public void setCatchup(boolean catchup) {
        isCatchup = catchup;
    }

    public int getContentSeq() {
        return contentSeq;
    }

    public void setContentSeq(int contentSeq) {
        this.contentSeq = contentSeq;
    }
}
