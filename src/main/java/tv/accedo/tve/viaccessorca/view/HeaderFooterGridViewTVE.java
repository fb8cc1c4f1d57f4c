package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * {@link HeaderFooterGridView} whose item clicks report the position in the caller's adapter
 * (header rows not counted).
 */
public class HeaderFooterGridViewTVE extends HeaderFooterGridView {

    /**
     * Listener for clicks on the items of a {@link HeaderFooterGridViewTVE}.
     */
    public interface OnItemClickListenerTVE {
        /**
         * @param parent   the grid that was clicked
         * @param view     the item's view
         * @param position position of the item in the adapter given to setAdapter
         * @param id       row id of the item
         */
        void onItemClick(HeaderFooterGridViewTVE parent, View view, int position, long id);
    }

    public HeaderFooterGridViewTVE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListenerTVE(final OnItemClickListenerTVE listener) {
        if (listener == null) {
            setOnItemClickListener(null);
            return;
        }
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(HeaderFooterGridViewTVE.this, view, position - getHeaderViewCount(), id);
            }
        });
    }
}
