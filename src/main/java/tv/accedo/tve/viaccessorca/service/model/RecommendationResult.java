/*
 * Holds one recommendation hit as read-only fields and turns it into an OrcaAsset.
 * populateOrcaAsset reads the passed result through its getters and picks a movie or season type.
 * It copies ids and parental data, takes the first availability with a video id and hands the
 * images to ImageResolver. It builds a combined title for seasons, then stores the genres as JSON
 * metadata before CompassResult.populateGenres runs on the asset.
 */
package tv.accedo.tve.viaccessorca.service.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.TitleData;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.TitleParser;

/**
 * Representation of compass result in recommendations
 */
public class RecommendationResult 
{
	
	private List<NameValue> images;
	private String name;
	private String seriesName;
	private String contentType;
	private String externalRating;
	private Long id;
	private String prName;
	private Integer prLevel;
	private String externalContentId;
	/**
	 * Starts as an empty list, but the loop below still checks getAvailabilities for null before
	 * walking it.
	 */
	private List<Availability> availabilities = new ArrayList<>();
	private List<Genre> genres;

	public List<NameValue> getImages() {
		return images;
	}
	public String getName() {
		return name;
	}

	/**
	 * @return the seriesName
	 */
	public String getSeriesName() {
		return seriesName;
	}
	public String getContentType() {
		return contentType;
	}
	public String getExternalRating() {
		return externalRating;
	}
	public Long getId() {
		return id;
	}
	public String getPrName() {
		return prName;
	}
	public Integer getPrLevel() {
		return prLevel;
	}
	public String getExternalContentId() {
		return externalContentId;
	}
	public List<Availability> getAvailabilities() {
		return availabilities;
	}
	
	/**
	 * @return the genres
	 */
	public List<Genre> getGenres() {
		return genres;
	}
	/**
	 * One place a recommendation can be played; populateOrcaAsset reads only its videoId.
	 */
	public static class Availability{
		String videoId;
		String serviceId;

		public String getServiceId() {
			return serviceId;
		}

		public String getVideoId() {
			return videoId;
		}
	}
	
	public static OrcaAsset populateOrcaAsset(Context context, RecommendationResult recommendationResult) {
		Asset.AssetType assetType = Asset.AssetType.MOVIE;
		// Any content type other than CompassResult.TYPE_SEASON, including null, yields a movie
		// asset.
		if(Objects.equal(recommendationResult.getContentType(), CompassResult.TYPE_SEASON)){
			assetType = Asset.AssetType.SEASON;
		}
        String title = recommendationResult.getName();
        // TitleParser supplies season and episode data from the raw name, while the name itself is
        // kept unchanged as title and description.
        final TitleData titleData = TitleParser.parse(title);
        // The Long id is concatenated into a string, so a null id becomes the text "null".
        final OrcaAsset asset = new OrcaAsset(assetType, recommendationResult.getId() + "", title);
        asset.setDescription(recommendationResult.getName());
        asset.getParentalRatings().add(recommendationResult.getPrName());
        asset.setParentalRatingLevel(recommendationResult.getPrLevel());
        asset.setExternalId(recommendationResult.getExternalContentId());
        asset.setStarRating(0f);
        asset.setSeason(titleData.getSeason());
        asset.setEpisode(titleData.getEpisode());
        if (recommendationResult.getAvailabilities() != null) {
			// The first availability with a non-empty video id wins and later ones are ignored.
			for (RecommendationResult.Availability availability : recommendationResult.getAvailabilities()) {
				if (!TextUtils.isEmpty(availability.getVideoId())) {
					asset.setVideoId(availability.getVideoId());
					break;
				}
			}
        }
        ImageResolver.resolve(context, recommendationResult.getImages(),recommendationResult.getContentType(), asset);
		
		// Season titles become series name, the translated word for Season, then the hit name:
		// "Drama", "Season" and "2" give "Drama Season 2". That string also replaces the title.
		if(assetType==Asset.AssetType.SEASON){
			ConfigurationsManager conf=ConfigurationsManager.getInstance(VIAccessOrca.getContext());
			String seasonText= " "+conf.getTranslation("Season")+ " ";
			asset.setSeriesName(recommendationResult.getSeriesName()+ seasonText + recommendationResult.getName());
			asset.setTitle(asset.getSeriesName());
		}
		
        // Genres are stored as Gson JSON under genreIds before CompassResult.populateGenres is
        // called on the asset; a null genre list is written as "null".
        asset.getMetadata().put("genreIds", new Gson().toJson(recommendationResult.getGenres()));
		CompassResult.populateGenres(asset);
		return asset;
	}

}
