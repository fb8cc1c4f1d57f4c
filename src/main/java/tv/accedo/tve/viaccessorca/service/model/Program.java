/*
 * Models one program guide entry and serves it to parental-rating code through the
 * ParentalRateable interface. Raw text fields are turned into typed values on read: start and end
 * dates parse to longs, the episode count to an Integer, and the flags string to three bit tests
 * for series, recording and catch-up. The id falls back to programId when id is empty, and the
 * blackout switch comes from a named extrafield. Thumbnail and images are transient, so they are
 * left out of the serialized form and kept only in memory.
 */
package tv.accedo.tve.viaccessorca.service.model;

import android.text.TextUtils;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.util.Tools;

public class Program implements ParentalRateable, Serializable {

    private static final long serialVersionUID = -665426909695108764L;

    private String name;
    private String description;
    private List<Attachment> attachments;
    private String advisories;
    private String channelId;
    private String channelExternalId;
    private String channelLogo;
    private String flags;
    private String shortName;
    private String startDate;
    private String endDate;
    /**
     * Either id or programId may carry the identifier; getId reads id first.
     */
    private String id;
    private String programId;
    private String referenceProgramId;
    private String price;
    private Series series;
    private String seriesNumberOfEpisodes;
    private String seriesSeason;
    private List<NameValue> extrafields;
    private String seriesName;
    private Integer prLevel;
    private String prName;
    private String episodeId;
    private String shortDescription;

    public String getChannelId() {
        return channelId;
    }

    public String getChannelExternalId() {
        return channelExternalId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelExternalId(String channelExternalId) {
        this.channelExternalId = channelExternalId;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public String getAdvisories() {
        return advisories;
    }

    public String getFlags() {
        return flags;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }


    /**
     * Parses the stored text, passing 0 as the fallback to Parser.tryParseInteger for text that
     * does not parse.
     */
    public Integer getSeriesNumberOfEpisodes() {
        return Parser.tryParseInteger(this.seriesNumberOfEpisodes, 0);
    }

    /**
     * Stores the number as text, so a null argument is stored as the text "null".
     */
    public void setSeriesNumberOfEpisodes(Integer seriesNumberOfEpisodes) {
        this.seriesNumberOfEpisodes = "" + seriesNumberOfEpisodes;
    }

    public String getId() {
        // An empty or null id falls back to programId, which may itself be null.
        if (!TextUtils.isEmpty(id)) return id;
        return programId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReferenceProgramId() {
        return referenceProgramId;
    }

    public void setReferenceProgramId(String referenceProgramId) {
        this.referenceProgramId = referenceProgramId;
    }

    public String getPrice() {
        return price;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeriesSeason() {
        return seriesSeason;
    }

    public void setSeriesSeason(String seriesSeason) {
        this.seriesSeason = seriesSeason;
    }

    public Integer getPrLevel() {
        return prLevel;
    }

    public void setPrLevel(Integer prLevel) {
        this.prLevel = prLevel;
    }

    public String getPrName() {
        return prName;
    }

    public void setPrName(String prName) {
        this.prName = prName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Series getSeries() {
        return series;
    }

    /**
     * Parses startDate as a long with 0 as the fallback; getEndTime does the same for endDate.
     */
    public long getStartTime() {
        return Parser.tryParseLong(startDate, 0L);
    }

    public long getEndTime() {
        return Parser.tryParseLong(endDate, 0L);
    }

    private transient String thumbnail;
    /**
     * Java deserialization does not run this initializer for a transient field, so after a Program
     * is read back, images is null, and no setter exists to replace it.
     */
    private transient List<Resource> images = new ArrayList<Resource>();

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public boolean isAdult() {
        // A null level is never adult; otherwise the level must be strictly greater than
        // Constants.defaultParentalLevel, so a level equal to it is not adult.
        return getPrLevel() != null && getPrLevel() > Constants.defaultParentalLevel;
    }

    @Override
    public Integer getParentalRatingLevel() {
        return getPrLevel();
    }

    @Override
    public List<String> getParentalRatings() {
        // Wraps prName in a one-element list, or returns null rather than an empty list when
        // prName is null.
        return getPrName() != null ? Collections.singletonList(getPrName()) : null;
    }

    @Override
    public List<Resource> getImages() {
        return images;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<NameValue> getExtrafields() {
        return extrafields;
    }

	/**
	 * The first extrafield named Mobile_Blackout decides, its value converted by Tools.toBoolean;
	 * without that field, or without any extrafields, the result is false.
	 */
	public boolean isBlackOutEnabled() {
        if (extrafields != null) {
            for (NameValue nameValue : extrafields) {
                if (EPG_FIELD_BLACKOUT.equals(nameValue.getName())) {
                    return Tools.toBoolean(nameValue.getValue());
                }
            }
        }
		return false;
	}

    private static final String EPG_FIELD_BLACKOUT = "Mobile_Blackout";

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Bit tests on the parsed flags use 0x02 here, 0x04 for catch-up and 0x01 for series; flags
     * "6" sets 0x02 and 0x04 but not 0x01.
     */
    public boolean isRecordable() {
        int flags = Parser.tryParseInt(this.flags, 0);
        return (flags | 0x02) == flags;
    }

    public boolean isCatchupEnabled() {
        int flags = Parser.tryParseInt(this.flags, 0);
        return (flags | 0x04) == flags;
    }
    
    /**
     * Flags "5" passes this check and isCatchupEnabled but not isRecordable; unparsable flags fall
     * back to 0 and fail all three checks.
     */
    public boolean isPartOfSeries(){
        int flags = Parser.tryParseInt(this.flags, 0);
        return (flags | 0x01) == flags;
    }
}
