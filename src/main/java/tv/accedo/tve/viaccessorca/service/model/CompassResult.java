/*
 * Maps a content search result onto an OrcaAsset for the app. populateOrcaAsset reads the name,
 * ids, parental rating, availabilities, images and genres, and picks an external id that avoids
 * SVOD video ids where it can. It also builds season titles from a translated label. Genres take a
 * round trip: they are written to the asset's metadata as JSON under genreIds and then parsed back
 * by populateGenres into Genre objects, which are added to both the categories and the genres
 * lists.
 */
package tv.accedo.tve.viaccessorca.service.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.gson.Gson;

import hu.sydator.commons.logging.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.TitleData;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.TitleParser;

public class CompassResult {

	public static final String GENRE_IDS = "genreIds";
	
    /**
     * One availability of the content, pairing a video id with a service id; video ids drive both
     * the asset's video id and the choice of external id.
     */
    public static class Availability {
        String videoId;

        String serviceId;

        public String getServiceId() {
            return serviceId;
        }

        public String getVideoId() {
            return videoId;
        }
    }

    String name;
    String externalRating;
    String seriesName;


    /**
     * Identifying external content id of the asset
     */
    String externalContentId;

    String externalSeriesId;

    Long id;

    String prName;
    Integer prLevel;

    List<Genre> genres;

    List<Availability> availabilities = new ArrayList<>();

    List<NameValue> images;
    /**
     * Content type, compared against {@link #TYPE_MOVIE}, {@link #TYPE_SEASON} and {@link #TYPE_EPISODE}
     */
    String contentType;

    /**
     * These constants are compared with contentType by exact, case-sensitive equality; only
     * TYPE_SEASON changes how populateOrcaAsset builds the asset.
     */
    public static String TYPE_MOVIE = "Movie";
    public static String TYPE_SEASON = "Season";
    public static String TYPE_EPISODE = "Episode";

    String contentSeq;

    public List<NameValue> getImages() {
        return images;
    }

    public String getName() {
        return name;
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

    /**
     * Retrieves the availability list
     * @return the {@link #availabilities}
     */
    public List<Availability> getAvailabilities() {
        return this.availabilities;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getExternalSeriesId() {
        return externalSeriesId;
    }

    /**
     * Parses the content sequence
     * @return the content sequence, or 0 when it is missing
     */
    public int getContentSeq() {
        // Empty or null text gives 0; non-numeric text such as "2a" makes Integer.valueOf throw
        // NumberFormatException, which is not caught here.
        if (!TextUtils.isEmpty(contentSeq)) {
            return Integer.valueOf(contentSeq);
        }

        return 0;
    }

    /**
     * Finds the best externalId from the available ones,
     * it will matter most if the result refers to a SVOD asset
     *
     * @param result the compass instance
     * @return a String containing the externalID to be used
     */
    private static String getExternalContentId(final CompassResult result) {
        final List<Availability> availabilities = result.getAvailabilities();
        if (availabilities == null || availabilities.isEmpty()) return result.getExternalContentId();

        // Starts from the first availability; for ["A_SVOD", "B_SVOD", "C"] the loop skips B_SVOD
        // and settles on C, while ["A_SVOD", "B_SVOD"] keeps A_SVOD.
        String bestExternalId = availabilities.get(0).getVideoId();
        if (bestExternalId != null && bestExternalId.contains("SVOD")) {
            for (int i = 1; i < availabilities.size(); ++i) {
                if (availabilities.get(i).getVideoId() != null && !availabilities.get(i).getVideoId().contains("SVOD")) {
                    bestExternalId = availabilities.get(i).getVideoId();
                    break;
                }
            }
        }
        return bestExternalId;
    }

    /**
     * Reads the genreIds metadata entry as a JSON array and turns each object with a non-empty id
     * and name into a Genre. Each Genre is added to the asset's categories and to its genres list,
     * which is created on first use.
     */
    public static void populateGenres(OrcaAsset asset) {
		try {
			String genreIds = asset.getMetadata().get(GENRE_IDS);
			JSONArray jsonArray = new JSONArray(genreIds);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String id = jsonObject.optString("id");
				String name = jsonObject.optString("name");
				String externalId = jsonObject.optString("externalId");
				// optString yields an empty string for a missing key, so objects lacking an id or
				// name are skipped, while externalId may stay empty.
				if (!id.isEmpty() && !name.isEmpty()) {
					final tv.accedo.tve.viaccessorca.model.Genre genre = new tv.accedo.tve.viaccessorca.model.Genre(id, name);
					genre.setExternalId(externalId);
					asset.getCategories().add(genre);
					if (asset.getGenres() == null) {
                        asset.setGenres(new ArrayList<>());
                    }
					asset.getGenres().add(genre);
                }
			}
		} catch (JSONException e) {
			L.e(e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the asset in a fixed order: identity and ratings, then video and external ids,
	 * images, the season or description text, and genres last. The genres step must follow the
	 * metadata write below, because populateGenres reads that entry.
	 */
	public static OrcaAsset populateOrcaAsset(Context context, CompassResult compassResult) {
        // Only a contentType of exactly Season yields SEASON; Movie, Episode and anything else
        // become MOVIE.
        Asset.AssetType type = (Objects.equal(compassResult.getContentType(), TYPE_SEASON) ? Asset.AssetType.SEASON : Asset.AssetType.MOVIE);
        String titleWithoutYearSeason = compassResult.getName();
        TitleData titleData = TitleParser.parse(titleWithoutYearSeason);
        // The id is joined to an empty string, so a null id becomes the text "null".
        OrcaAsset result = new OrcaAsset(type, compassResult.getId() + "", titleWithoutYearSeason);
        result.getParentalRatings().add(compassResult.getPrName());
        result.setParentalRatingLevel(compassResult.getPrLevel());
        result.setStarRating(0f);
        result.setSeason(titleData.getSeason());
        result.setEpisode(titleData.getEpisode());
        result.setContentSeq(compassResult.getContentSeq());
        // Takes the first availability with a non-empty video id and ignores the rest.
        if (compassResult.getAvailabilities() != null) {
            for (Availability availability : compassResult.getAvailabilities()) {
                if (!TextUtils.isEmpty(availability.getVideoId())) {
                    result.setVideoId(availability.getVideoId());
                    break;
                }
            }
        }

        // The raw content id is set first and is replaced by the chosen external id only when it
        // is empty.
        result.setExternalContentId(compassResult.getExternalContentId());
        result.setExternalId(CompassResult.getExternalContentId(compassResult));
        if (TextUtils.isEmpty(result.getExternalContentId())) {
            result.setExternalContentId(result.getExternalId());
        }
        ImageResolver.resolve(context, compassResult.getImages(), compassResult.getContentType(), result);
        if (type == Asset.AssetType.SEASON) {
            // The translation uses the application context rather than the context argument; with
            // series name "Heroes", a translation of "Season" and name "2", both title and series
            // name become "Heroes Season 2".
            String seasonText = " " + ConfigurationsManager.getInstance(VIAccessOrca.getContext()).getTranslation("Season") + " ";
            result.setSeriesName(compassResult.getSeriesName() + seasonText + compassResult.getName());
            result.setTitle(result.getSeriesName());
            result.setDescription("");
        } else {
            result.setDescription(compassResult.getName());
        }
		// Gson writes the genre list as JSON so that populateGenres can rebuild model Genre
		// objects from its id, name and externalId keys.
		result.getMetadata().put(GENRE_IDS, new Gson().toJson(compassResult.getGenres()));
		CompassResult.populateGenres(result);
        return result;
    }
}
