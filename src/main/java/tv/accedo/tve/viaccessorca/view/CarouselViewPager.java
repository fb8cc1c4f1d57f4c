package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * {@link ViewPager} created to keep the illusion of an infinite loop through the pages. The adapter is wrapped in setAdapter() and one more consideration is made:<br>
 * <p>
 * For an adapter with 3 items, a pager like
 * <ul>
 *  <li>0: item 0
 *  <li>1: item 1
 *  <li>2: item 2
 *  <li>3: item 0
 *  <li>4: item 1
 *  <li>5: item 2
 *  </ul>
 *  <p>
 *  is created.
 *
 */
public class CarouselViewPager extends ViewPager {
    /**
     * The internal adapter implementing the data wrapping
     */
    private CarouselAdapter mAdapter;

    /**
     * The internally saved OnPageChangeListener
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    /** The pager off-screen limit, used by the listener */
    private int mOffscreenLimit = 1;

    /**
     * Class constructor taking only a context.
     *
     * @param context the context of the application.
     */
    public CarouselViewPager(Context context) {
        super(context);
        initialize();
    }

    /**
     * Class constructor taking only a context and attribute set.
     *
     * @param context the context of the application.
     * @param attrs   an attribute set.
     */
    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Calls super directly because the override of setOnPageChangeListener only stores the
        // caller's listener. This internal listener must be the one ViewPager holds, so that it
        // can wrap the stored one.
        super.setOnPageChangeListener(new CarouselPagerListener());
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Every adapter is wrapped. A null or empty one makes CarouselAdapter throw
        // IllegalArgumentException.
        mAdapter = new CarouselAdapter(adapter);

        super.setAdapter(mAdapter);

        // Position 0 is mapped into the second copy. For example, 3 items start at pager position
        // 3, leaving a full copy to swipe back into.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(calculateOffsetItem(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(calculateOffsetItem(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        // Stores limit + 1 for the edge check in CarouselPagerListener, e.g. limit 1 gives 2.
        // ViewPager itself still gets the unchanged limit.
        mOffscreenLimit = limit + 1; // the current page is not included

        super.setOffscreenPageLimit(limit);
    }

    /**
     * Calculate the item the user expects based in the item the pager has. Any changes made to the algorithm should be applied, as well, in {@link CarouselAdapter#getVirtualPosition(int)}.
     */
    private int calculateOffsetItem(int item) {
        // Before an adapter is set, the item passes through unchanged.
        if (mAdapter != null) {
            final int count = mAdapter.getActualCount();
            final int middle = count / 2;

            // With 3 items, middle is 1. Items 0 and 1 move to 3 and 4, items 2 and 3 stay, and 4
            // or more wrap by modulo (5 becomes 2). Every result maps back to the same user item
            // with % count.
            if (item <= middle) {
                item = count + item;
            } else if (item >= (middle + count)) {
                item = item % count;
            }
        }
        return item;
    }

    /**
     * A custom {@link ViewPager.OnPageChangeListener} that wraps any user provided listener. The purpose of this one is to reset the position of the pager to be able to have an infinite swipe effect.
     */
    private final class CarouselPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            final int currentItem = getCurrentItem();
            // The edges are the first and last mOffscreenLimit pager positions.
            final boolean isLeft = currentItem < mOffscreenLimit;
            final boolean isRight = currentItem >= (mAdapter.getCount() - mOffscreenLimit);

            // Once scrolling stops near an edge, the page jumps without animation to the same user
            // item in the other copy. With 3 items and the default limit 1, position 0 goes to 3
            // and position 5 goes to 2.
            if ((state == ViewPager.SCROLL_STATE_IDLE)
                && (isLeft || isRight)) {
                setCurrentItem(currentItem, false);
            }

            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The user listener receives pager positions from 0 to twice the item count minus one.
            // Take them modulo getActualCount() to get user positions.
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * A deceptor {@link PagerAdapter} that wraps the user adapter to create a nice effect of infinite swiping. The current user adapter is left intact. The only change will be number of items created.
     * <p>
     * In order to avoid creating 2 items for the same view, the one created returned in {@link CarouselAdapter#instantiateItem(ViewGroup, int)} is the corresponding under the unchanged adapter.
     */
    public static final class CarouselAdapter extends PagerAdapter {

        private final PagerAdapter mUserAdapter;

        /**
         * Constructor
         *
         * @param adapter is a non-null, non-empty {@link PagerAdapter}. If any of the 2 conditions does not apply an
         *                {@link java.lang.IllegalArgumentException} will be thrown.
         */
        public CarouselAdapter(PagerAdapter adapter) {
            // Validations
            if ((adapter == null) || (adapter.getCount() < 1)) {
                throw new IllegalArgumentException("The adapter provided is invalid");
            }

            mUserAdapter = adapter;
            // A change that the caller reports on its own adapter is passed on to the pager.
            mUserAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            // Two copies of the user items, so the count is always even.
            return mUserAdapter.getCount() * 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mUserAdapter.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Both copies map to the same user position, so the user adapter never sees a position
            // outside its own range.
            return mUserAdapter.instantiateItem(container, getVirtualPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mUserAdapter.destroyItem(container, getVirtualPosition(position), object);
        }

        @Override
        public Parcelable saveState() {
            // State belongs to the user adapter alone; the wrapper keeps none.
            return mUserAdapter.saveState();
        };

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mUserAdapter.restoreState(state, loader);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mUserAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mUserAdapter.finishUpdate(container);
        };

        /**
         * Method to retrieve the actual amount of items owned by the user's adapter.
         *
         * @return the amount of items the user's {@link PagerAdapter} has
         */
        public int getActualCount() {
            return mUserAdapter.getCount();
        }

        /**
         * Get the virtual position of the item, on which the items are fit
         *
         * @param position of the item inside the pager
         * @return the real position of the item, as it is inside the user adapter
         */
        protected int getVirtualPosition(int position) {
            final int virtualSize = mUserAdapter.getCount();
            // Fails if the user adapter has been emptied after wrapping.
            if (virtualSize < 1) {
                throw new IllegalStateException("There are no items to iterate through");
            }

            // For example, with 3 user items, pager position 4 gives 1.
            return position % virtualSize;
        }
    }
}
