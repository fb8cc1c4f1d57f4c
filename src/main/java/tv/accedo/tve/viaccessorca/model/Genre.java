/*
 * A MediaCategory that keeps its own copy of the title, filled from the JSON key "name" when Gson
 * reads it, and returns that title from toString.
 */
package tv.accedo.tve.viaccessorca.model;

import com.google.gson.annotations.SerializedName;

import tv.accedo.tve.blocks.android.model.MediaCategory;

public class Genre extends MediaCategory {
    private static final long serialVersionUID = -7947253523159060628L;

    @SerializedName("name")
    private String title;
    /**
     * Has no setter and is not set by the constructor, so only reflection-based filling such as
     * Gson can give it a value.
     */
    private String parentName;

    public Genre(String id, String title) {
        super(id, title, null);
        this.title = title;
    }

    public String getParentName() {
        return parentName;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
