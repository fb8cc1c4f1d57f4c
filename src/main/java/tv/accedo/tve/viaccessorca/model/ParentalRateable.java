/*
 * A contract for items that carry a parental check: title, thumbnail, images, rating labels, a
 * numeric level and an adult flag.
 */
package tv.accedo.tve.viaccessorca.model;

import java.util.List;

import tv.accedo.tve.blocks.android.model.Resource;

public interface ParentalRateable {
    String getTitle();

    String getThumbnail();

    List<Resource> getImages();

    List<String> getParentalRatings();


    Integer getParentalRatingLevel();


    /**
     * OrcaAsset derives this value by comparing getParentalRatingLevel with a default level.
     */
    boolean isAdult();
}
