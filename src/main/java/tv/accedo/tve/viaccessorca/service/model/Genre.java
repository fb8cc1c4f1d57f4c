package tv.accedo.tve.viaccessorca.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * A genre as the Compass and search replies carry it. It is only written back to JSON, and read
 * from there by {@link CompassResult#populateGenres(tv.accedo.tve.viaccessorca.model.OrcaAsset)}
 * by the keys "id", "name" and "externalId".
 */
public class Genre {

    private String id;

    /**
     * Gson maps the JSON "name" property onto this field.
     */
    @SerializedName("name")
    private String title;

    private String externalId;
}
