/*
 * Phone panel for shows that makes its list tall enough for every item and passes the adapter
 * straight to the list view.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

public final class ShowPanelPhoneView extends AbstractPanelPhoneView {

    ShowPanelPhoneView(Context context) {
        super(context);
    }

    public ShowPanelPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHeight(Context context, int itemHeightResId, int itemCount) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getListView().getLayoutParams();
        // Changes the existing layout params in place, for example 3 items at a 100 px dimension
        // give a 300 px list.
        params.height = context.getResources().getDimensionPixelSize(itemHeightResId) * itemCount;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
