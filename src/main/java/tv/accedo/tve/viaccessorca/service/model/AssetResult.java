/*
 * Holds one asset record as a read-only bean: every field is private and exposed only through a
 * getter, so values can reach an instance only by reflection or deserialization, never through a
 * constructor or setter. Identifiers, parental-rating name and level, genres as numeric ids,
 * attachments, series details and security groups sit side by side with no logic linking them. The
 * nested Attachment type pairs a name and value with the name and id of the asset the attachment
 * belongs to.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;
import java.util.List;

public class AssetResult implements Serializable {

    private static final long serialVersionUID = -8348763472712568465L;
    private String type;
    private String name;
    private Long assetId;
    private String reviewerRating;
    private Long id;
    private String description;
    private Integer duration;
    private String prName;
    private Integer prLevel;
    private String externalId;
    private List<Long> genres;
    private Long categoryId;
    /**
     * Inside this class the name Attachment resolves to the nested AssetResult.Attachment, which
     * shadows the top-level Attachment of the same package.
     */
    private List<Attachment> attachments;
    /**
     * Uses the Series type from the model package by its full name, so it is a different type from
     * any Series declared in this package.
     */
    private tv.accedo.tve.viaccessorca.model.Series series;
    private String episodeId;
    private String contentProvider;
    private String year;
    private String pricingMatrixId;
    private String assetExternalId;
    private List<SecurityGroup> securityGroups;
    private String template;
    private String seriesSeason;
    private String seriesName;

    public String getType() {
        return type;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getYear() {
        return year;
    }

    public String getName() {
        return name;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getReviewerRating() {
        return reviewerRating;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getPrName() {
        return prName;
    }

    public Integer getPrLevel() {
        return prLevel;
    }

    public String getExternalId() {
        return externalId;
    }

    public List<Long> getGenres() {
        return genres;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public tv.accedo.tve.viaccessorca.model.Series getSeries() {
        return series;
    }

    public String getSeriesSeason() {
        return seriesSeason;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getContentProvider() {
        return contentProvider;
    }

    public String getPricingMatrixId() {
        return pricingMatrixId;
    }

    public String getAssetExternalId() {
        return assetExternalId;
    }

    public List<SecurityGroup> getSecurityGroups() {
        return securityGroups;
    }

    public String getTemplate() {
        return template;
    }

    public static class Attachment extends NameValue implements Serializable {
        private static final long serialVersionUID = 7035316092764834423L;
        private String assetName;
        private String assetId;

        /**
         * Passes empty strings for name and value and leaves assetName and assetId null until they
         * are set reflectively.
         */
        public Attachment() {
            super("", "");
        }

        public Attachment(String name, String value, String assetName, String assetId) {
            super(name, value);
            this.assetName = assetName;
            this.assetId = assetId;
        }

        public String getAssetId() {
            return assetId;
        }

        public String getAssetName() {
            return assetName;
        }

    }
}
