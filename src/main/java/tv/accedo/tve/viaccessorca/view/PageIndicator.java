/*
 * Draws a centred row of dots, one per page of the attached pager, with the current page's dot
 * white and the others half-transparent white. setViewPager moves the page-change listener from
 * the old pager to the new one and asks for a new layout and redraw; after that the listener
 * redraws on each page selection. onMeasure and onDraw both take the dot count from getPageCount.
 * For a carousel adapter that count is the real page count, and onDraw folds the current item back
 * into that range with a modulo.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots, one per page of a {@link ViewPager}, with the dot of the current page filled.
 * A {@link CarouselViewPager} shows each of its pages twice; the dots count them once.
 */
public class PageIndicator extends View {

    private static final int COLOR_SELECTED = Color.WHITE;
    /**
     * The alpha byte 0x80 over white draws unselected dots at about half opacity.
     */
    private static final int COLOR_UNSELECTED = 0x80FFFFFF;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;

    /**
     * May be null; getPageCount then gives 0, the view measures to its padding and draws nothing.
     */
    private ViewPager mViewPager;

    /**
     * Only a page selection redraws; the width measured from the page count changes only when a
     * layout is requested, as setViewPager does.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius and gap are in pixels, fixed once from the display density: at density 2 a dot is
        // 8 px across and dots are 16 px apart, edge to edge.
        mRadius = 4 * density;
        mGap = 8 * density;
    }

    /**
     * Shows the pages of the given pager, which should already have its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager first stops it from redrawing this view after a
        // switch.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mPageChangeListener);
        }
        // A new layout is needed because the measured width depends on the new pager's page count.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        // A carousel adapter's count includes every page twice, so its actual count is used to
        // give one dot per real page.
        if (adapter instanceof CarouselViewPager.CarouselAdapter) {
            return ((CarouselViewPager.CarouselAdapter) adapter).getActualCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // With 3 dots at density 2 the width is 3 × 8 + 2 × 16 = 56 px plus padding; for 0 dots
        // max keeps the gap term at 0 rather than −16.
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius);
        // resolveSize lets an exact parent size replace the wanted size and an at-most size cap
        // it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // Returning here also keeps the modulo below from dividing by zero when no pager or
        // adapter is set.
        if (count == 0) {
            return;
        }
        // Folds carousel positions onto the dots: with 4 real pages, item 6 fills dot 2.
        int current = mViewPager.getCurrentItem() % count;
        float rowWidth = count * 2 * mRadius + (count - 1) * mGap;
        // The row of dots is centred in the space inside the padding.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        // x begins at the centre of the first dot, hence the added radius; if the view is narrower
        // than the row, the row overflows equally on both sides.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == current ? COLOR_SELECTED : COLOR_UNSELECTED);
            canvas.drawCircle(x, y, mRadius, mPaint);
            // Each step moves one diameter plus one gap to the next dot's centre.
            x += 2 * mRadius + mGap;
        }
    }
}
