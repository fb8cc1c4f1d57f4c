/*
 * A MediaCategory with only an ID and a title; it passes null as the third constructor argument.
 */
package tv.accedo.tve.viaccessorca.model;

import tv.accedo.tve.blocks.android.model.MediaCategory;

public class Series extends MediaCategory {
    public Series(String id, String title) {
        super(id, title, null);
    }
}
