package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

/**
 * Phone movie panel whose list height is set from the item count.
 */
public final class MoviePanelPhoneView extends AbstractPanelPhoneView {

    MoviePanelPhoneView(Context context) {
        super(context);
    }

    public MoviePanelPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHeight(Context context, int itemHeightResId, int itemCount) {
        // One item height per item, e.g. 3 items of 120 px give 360 px, applied at the next layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getListView().getLayoutParams();
        params.height = context.getResources().getDimensionPixelSize(itemHeightResId) * itemCount;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
