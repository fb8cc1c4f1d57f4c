package tv.accedo.tve.viaccessorca.util;

import java.util.List;

import tv.accedo.tve.blocks.android.model.Resource;

/**
 * Lookups in the image lists of the models.
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    /**
     * Finds the image whose id equals the given one, e.g. the name stored as a model's thumbnail.
     *
     * @param resources the images of a model; {@code null} after a model came back from
     *            serialization, which does not keep them
     * @param id the id to look for
     * @return the first matching image, or {@code null} when none matches
     */
    public static Resource getResource(List<Resource> resources, String id) {
        if (resources == null || id == null) {
            return null;
        }
        for (Resource resource : resources) {
            if (id.equals(resource.getId())) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Finds an image of the given kind. The id is either the kind itself ("thumbnail") or, for
     * images named after their owner, ends with "_" and the kind ("1234_thumbnail").
     *
     * @param resources the images of a model
     * @param type the kind of image
     * @return the first matching image, or {@code null} when none matches
     */
    public static Resource getResourceByType(List<Resource> resources, String type) {
        if (resources == null || type == null) {
            return null;
        }
        for (Resource resource : resources) {
            final String id = resource.getId();
            if (id != null && (id.equals(type) || id.endsWith("_" + type))) {
                return resource;
            }
        }
        return null;
    }
}
