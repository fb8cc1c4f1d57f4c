/*
 * Large-screen show panel whose only own behaviour is its column count.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

public final class ShowPanelView extends AbstractPanelView {

    private final static int DEFAULT_COLUMN_COUNT = 5;
    private final static int DEFAULT_TABLET_COLUMN_COUNT = 6;

    ShowPanelView(Context context) {
        super(context);
    }

    public ShowPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getColumnCount() {
        // Tablets always get 6 columns, ignoring the resource. Other devices read
        // num_columns_movies, and the constant 5 applies only without a context.
        if(DeviceIdentifier.isTabletType()){
            return DEFAULT_TABLET_COLUMN_COUNT;
        }
        if (getContext() != null) {
            return getContext().getResources().getInteger(R.integer.num_columns_movies);
        }
        return DEFAULT_COLUMN_COUNT;
    }

}
