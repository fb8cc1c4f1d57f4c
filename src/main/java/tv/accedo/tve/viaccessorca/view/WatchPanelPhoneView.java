/*
 * Phone panel view that sends its adapter and height settings to the list view provided by its
 * base class.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

public final class WatchPanelPhoneView extends AbstractPanelPhoneView {

	/**
	 * Package-private, so only code in this package can create the view without XML attributes.
	 */
	WatchPanelPhoneView(Context context) {
		super(context);
	}
	
	public WatchPanelPhoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
	@Override
	public void setHeight(Context context, int dimenRes, int multiplier) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getListView().getLayoutParams();
		// The height in pixels is the dimension times the multiplier. For example, a 48-pixel
		// dimension with a multiplier of 3 gives 144. The cast requires the list view's parent to
		// be a RelativeLayout.
		layoutParams.height = context.getResources().getDimensionPixelSize(dimenRes) * multiplier;
	}
}
