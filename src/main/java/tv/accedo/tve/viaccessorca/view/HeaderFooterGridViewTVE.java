package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * {@link HeaderFooterGridView} whose item clicks report the position in the caller's adapter
 * (header rows not counted) and, for a touch, the innermost view of the item that was touched,
 * so that listeners can tell apart taps on different parts of an item.
 */
public class HeaderFooterGridViewTVE extends HeaderFooterGridView {

    /**
     * Listener for clicks on the items of a {@link HeaderFooterGridViewTVE}.
     */
    public interface OnItemClickListenerTVE {
        /**
         * @param parent   the grid that was clicked
         * @param view     the innermost view of the item under the touch, or the item itself
         * @param position position of the item in the adapter given to setAdapter
         * @param id       row id of the item
         */
        void onItemClick(HeaderFooterGridViewTVE parent, View view, int position, long id);
    }

    /** Where the last touch went down, in grid coordinates, unless a key was pressed since. */
    private boolean mHasTouch;
    private float mTouchX;
    private float mTouchY;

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
                View clicked = view;
                if (mHasTouch && mTouchX >= view.getLeft() && mTouchX < view.getRight()
                        && mTouchY >= view.getTop() && mTouchY < view.getBottom()) {
                    clicked = findViewAt(view, mTouchX - view.getLeft(), mTouchY - view.getTop());
                }
                listener.onItemClick(HeaderFooterGridViewTVE.this, clicked, position - getHeaderViewCount(), id);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mHasTouch = true;
            mTouchX = event.getX();
            mTouchY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mHasTouch = false;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the innermost visible descendant of view containing the point (x, y), given in the
     * coordinates of view, or view itself.
     */
    private static View findViewAt(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The last children are drawn on top, so they are tried first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    return findViewAt(child, x - child.getLeft(), y - child.getTop());
                }
            }
        }
        return view;
    }
}
