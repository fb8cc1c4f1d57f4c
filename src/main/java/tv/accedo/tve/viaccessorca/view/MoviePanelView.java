package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

/**
 * Tablet movie panel. Its column count also sets how many items PanelViewFactory requests and
 * shows.
 */
public final class MoviePanelView extends AbstractPanelView {

    private final static int DEFAULT_COLUMN_COUNT = 5;
    private final static int DEFAULT_TABLET_COLUMN_COUNT = 6;

    MoviePanelView(Context context) {
        super(context);
    }

    public MoviePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getColumnCount() {
        // Runs from the superclass constructor, so it reads no instance state.
        if (DeviceIdentifier.isTabletType()) {
            return DEFAULT_TABLET_COLUMN_COUNT;
        }
        if (getContext() != null) {
            return getContext().getResources().getInteger(R.integer.num_columns_movies);
        }
        return DEFAULT_COLUMN_COUNT;
    }
}
