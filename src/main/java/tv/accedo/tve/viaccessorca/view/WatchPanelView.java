package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

/**
 * A customised view to display fragment watch horizontal panel information.
 */
public final class WatchPanelView extends AbstractPanelView {

	/** Column count to be used when the device is not a tablet and no context is available. */
	private static final int DEFAULT_COLUMN_COUNT = 4;

	/** Column count to be use in case the device is a tablet. */
	private static final int DEFAULT_TABLET_COLUMN_COUNT = 6;

	/**
	 * Package-private, so only this package creates it from code. Layout inflation uses the
	 * AttributeSet constructor.
	 */
	WatchPanelView(Context context) {
		super(context);
	}
	
	public WatchPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public int getColumnCount() {
		final int result;
		// Tablets always get 6 columns without reading resources. Other devices read
		// num_columns_others and fall back to 4 only without a context.
		if (DeviceIdentifier.isTabletType()) {
			result = DEFAULT_TABLET_COLUMN_COUNT;
		} else {
			if (getContext() != null) {
				result = getContext().getResources().getInteger(R.integer.num_columns_others);
			} else {
				result = DEFAULT_COLUMN_COUNT;
			}
		}
		return result;
	}

	public void setAdapter(ListAdapter adapter) {
		getGridView().setAdapter(adapter);		
	}

	
}
