/*
 * Holds one search hit with its images, availabilities and broadcast data, and turns it into an
 * OrcaAsset. populateOrcaAsset maps the content type to an asset type and copies rating, channel
 * and broadcast fields. It chooses the external id and description by type and builds a cover
 * image URL from configuration. It then adjusts the title for seasons and catch-up hits and stores
 * the genres as JSON metadata.
 */
package tv.accedo.tve.viaccessorca.service.model;

import android.content.Context;

import com.google.gson.Gson;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.TitleData;
import tv.accedo.tve.viaccessorca.util.TitleParser;

/**
 * Representing Search asset in Orca
 *
 */
public class SearchAsset implements Serializable 
{
	public static class Image implements Serializable
	{
		private static final long serialVersionUID = 988589340637650009L;
		
		private String name;
		private String url;
		
		/**
		 * @return the name
		 */
		public String getName()
		{
			return this.name;
		}
		
		/**
		 * @return the url
		 */
		public String getUrl()
		{
			return this.url;
		}
	}
	private static final long serialVersionUID = 1618145105054616962L;
	/**
	 * Kept as an int flag; isCatchup treats only 1 as true.
	 */
	private int isCatchup;
	private String contentSeq;
	private String id;
	private String name;
	private String externalId;
	private String externalChannelId;
	private String contentType;
	private String entityType;
	private String prLevel;
	private String channelName;
	private String channelNumber;
	private String broadcastStartTime;
	private String broadcastEndTime;
	private List<Availability> availabilities;
	private List<Genre> genres;
	private List<Image> images;
	private String seriesName;
	private String seasonName;

	
	public String getId(){
		return id;
	}
	
	public String getContentSeq(){
		return contentSeq;
	}
	
  /**
   * Returns the first non-empty image URL in list order, or null when there are no images or none
   * has a non-empty URL.
   */
  public String getImageUrl() {
    if (images != null) {
      for (Image image : images){
        if (!image.url.isEmpty()) {
          return image.url;
        }
      }
    }
    return null;
  }
	
	public List<Genre> getGenres()
	{
		return genres;
	}
	
	public String getSeriesName(){
		return seriesName;
	}
	
	public String getSeasonName(){
		return seasonName;
	}

	public String getName(){
		return name;
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public String getPrLevel(){
		return prLevel;
	}
	
	public String getEntityType(){
		return entityType;
	}
	
	public String getExternalId(){
		return externalId;
	}
	
	public String getExternalChannelId(){
		return externalChannelId;
	}
	
	public List<Availability> getAvailabilities(){
		return availabilities;
	}

	public String getBroadcastEndTime() {
	  return broadcastEndTime;
  }

	public String getBroadcastStartTime() {
	  return broadcastStartTime;
  }

	public String getChannelName() {
	  return channelName;
  }

	public String getChannelNumber() {
	  return channelNumber;
  }

	public boolean isCatchup() {
	  return isCatchup == 1;
  }

	/**
	 * Only the external id of an availability is read; populateOrcaAsset takes the first non-null
	 * one for movies and programs.
	 */
	public static class Availability implements Serializable{
		
		private static final long serialVersionUID = 988589340637650009L;
		private String externalId;
		public String getExternalId() {
			return externalId;
		}
		
	}
	
	public static OrcaAsset populateOrcaAsset(Context context, SearchAsset title) {
      Asset.AssetType assetType = Asset.AssetType.MOVIE;
      // Content types are matched case-insensitively against the enum names; anything else,
      // including null, stays MOVIE.
      if (Asset.AssetType.SEASON.name().equalsIgnoreCase(title.getContentType())) {
        assetType = Asset.AssetType.SEASON;
      } else if (Asset.AssetType.EPISODE.name().equalsIgnoreCase(title.getContentType())) {
        assetType = Asset.AssetType.EPISODE;
      } else if (Asset.AssetType.PROGRAM.name().equalsIgnoreCase(title.getContentType())) {
        assetType = Asset.AssetType.PROGRAM;
      }

      String orgTitle = title.getName();
      final TitleData titleData = TitleParser.parse(orgTitle);
      final OrcaAsset asset = new OrcaAsset(assetType, "" + title.getId(), orgTitle);
      // The level is parsed with null as the fallback, so a missing or non-numeric level can leave
      // the asset without one.
      asset.setParentalRatingLevel(Parser.tryParseInteger(title.getPrLevel(), null));
      asset.setSeason(titleData.getSeason());
      asset.setEpisode(titleData.getEpisode());

      asset.setCatchup(title.isCatchup());
      asset.setChannelName(title.getChannelName());
      asset.setChannelNumber(title.getChannelNumber());
      // Broadcast times are passed on only when present, so these setters are never called with
      // null.
      if (title.getBroadcastStartTime() != null) {
        asset.setBroadcastTime(title.getBroadcastStartTime());
      }
      if (title.getBroadcastEndTime() != null)
      {
        asset.setBroadcastendTime(title.getBroadcastEndTime());
      }
      // Movies and programs take their external id from the first availability that has one and
      // use the name as description. Every other type uses the hit's own external id and an empty
      // description.
      if ("movie".equalsIgnoreCase(title.getContentType())||"program".equalsIgnoreCase(title.getContentType())) {
        // A hit without availabilities keeps no external id.
        for (SearchAsset.Availability availability : title.getAvailabilities() != null ? title.getAvailabilities() : Collections.<SearchAsset.Availability>emptyList()) {
          if (null != availability.getExternalId()) {
            asset.setExternalId(availability.getExternalId());
            break;
          }
        }
        asset.setDescription(title.getName());
      } else  {
        asset.setExternalId(title.getExternalId());
        asset.setDescription("");
      }
      // Only programs get the external channel id.
      if("program".equalsIgnoreCase(title.getContentType())){
		  asset.setExternalChannelId(title.getExternalChannelId());
	  }
      // The cover URL is base URL, backend schema, "/images" and the image path: base "B/", schema
      // "S" and path "/p.jpg" give "B/S/images/p.jpg". The image is registered under COVER_1,
      // which is also set as the thumbnail. Nothing is added when the content type is null.
      if (null != title.getImageUrl() && (null != title.getContentType())) {
        ConfigurationsManager conf = ConfigurationsManager.getInstance(context);
        String urlPrefix = conf.getBaseUrl() + conf.getBackendSchema() + "/images%s";
        String thumb = "COVER_1";
        asset.setThumbnail(thumb);
        asset.getImages().add(new Resource(thumb, String.format(urlPrefix, title.getImageUrl()), "en", "jpg"));
      }

      if (assetType == Asset.AssetType.SEASON) {
        ConfigurationsManager.getInstance(VIAccessOrca.getContext());
        // Seasons show series and season together: "Drama" and "Season 2" give "Drama: Season 2",
        // used as both series name and title.
        String seriesName = title.getSeriesName() + ": " + title.getName();
        asset.setSeriesName(seriesName);
        asset.setTitle(asset.getSeriesName());
      }

      // Runs after the season step, so a catch-up hit always ends up with its plain name as title.
      if (asset.isCatchup()) {
        asset.setTitle(title.getName());
      }

      // Genres are written as Gson JSON under genreIds; a null list becomes "null".
      asset.getMetadata().put("genreIds", new Gson().toJson(title.getGenres()));

      return asset;

    }

}
