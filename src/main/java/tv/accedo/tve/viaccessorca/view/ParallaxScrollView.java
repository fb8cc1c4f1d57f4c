package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * {@link ScrollView} in which one descendant, the background view, scrolls slower than the rest
 * of the content. The content passes over it as it scrolls.
 */
public class ParallaxScrollView extends ScrollView {

    private int mBackgroundViewId = View.NO_ID;

    /**
     * Speed of the background view relative to the content: 1 scrolls it with the content, 0
     * keeps it in place.
     */
    private float mScrollFactor = 1f;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param viewId id of the descendant that scrolls slower than the content
     */
    public void setBackgroundView(int viewId) {
        mBackgroundViewId = viewId;
        updateBackgroundView();
    }

    /**
     * @param scrollFactor speed of the background view relative to the content, e.g. 0.6 moves it
     *                     6 pixels for every 10 the content moves
     */
    public void setScrollFactor(float scrollFactor) {
        mScrollFactor = scrollFactor;
        updateBackgroundView();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateBackgroundView();
    }

    /**
     * Shifts the background view down by the part of the scroll it does not follow.
     */
    private void updateBackgroundView() {
        if (mBackgroundViewId == View.NO_ID) {
            return;
        }
        View background = findViewById(mBackgroundViewId);
        if (background != null) {
            background.setTranslationY(getScrollY() * (1f - mScrollFactor));
        }
    }
}
