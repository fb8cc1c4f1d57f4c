package tv.accedo.tve.viaccessorca.epg;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.accedo.tve.viaccessorca.epg.adapter.EpgAdapter;

/**
 * Two-dimensional layout manager of the programme guide. Every item carries its own pixel bounds
 * in a grid of getTotalWidth() x getTotalHeight() (channels as rows, time as columns), and the
 * view shows the part of that grid at the current scroll offsets.
 * <p>
 * Items sticky horizontally (the channel column) ignore the horizontal offset, and items sticky
 * vertically (the time bar and the hairline) ignore the vertical one. Views are added in adapter
 * order, so later items draw on top of earlier ones.
 */
public class EpgLayoutManager extends RecyclerView.LayoutManager {

    /**
     * An item of the guide, positioned by its absolute pixel bounds in the grid.
     */
    public interface IEPGItem {
        int getLeft();

        int getTop();

        int getRight();

        int getBottom();

        int getItemViewType();

        /**
         * @return true if the item keeps its place while the guide scrolls horizontally
         */
        boolean isStickyHorizontaly();

        /**
         * @return true if the item keeps its place while the guide scrolls vertically
         */
        boolean isStickyVerticaly();

        void onBindViewHolder(EpgAdapter.ViewHolderBase holder, int position);
    }

    /**
     * Asked before every horizontal scroll made by the user.
     */
    public interface EpgScrollListener {
        /**
         * @param position horizontal scroll offset in pixels the guide would move to
         * @return false to keep the guide where it is
         */
        boolean canScrollTo(int position);
    }

    /**
     * Adapter whose items and grid size the layout manager reads.
     */
    public static abstract class EpgAdapterBase<VH extends RecyclerView.ViewHolder, T extends IEPGItem>
            extends RecyclerView.Adapter<VH> {

        public abstract int getTotalWidth();

        public abstract int getTotalHeight();

        public abstract T getItem(int position);
    }

    private final EpgAdapterBase<?, ?> mAdapter;
    private final EpgScrollListener mScrollListener;

    /**
     * Horizontal and vertical scroll offsets in pixels, from 0 to the grid size minus the view
     * size.
     */
    private int mScrollX;
    private int mScrollY;

    public EpgLayoutManager(EpgAdapterBase<?, ?> adapter, EpgScrollListener listener) {
        mAdapter = adapter;
        mScrollListener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Moves the guide to the given offsets, without asking the scroll listener. Offsets outside
     * the grid are clamped at the next layout.
     */
    public void scrollTo(int x, int y) {
        mScrollX = x;
        mScrollY = y;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mScrollX = 0;
            mScrollY = 0;
            return;
        }
        mScrollX = clamp(mScrollX, getMaxScrollX());
        mScrollY = clamp(mScrollY, getMaxScrollY());
        detachAndScrapAttachedViews(recycler);
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int x = clamp(mScrollX + dx, getMaxScrollX());
        if (x != mScrollX && mScrollListener != null && !mScrollListener.canScrollTo(x)) {
            x = mScrollX;
        }
        int consumed = x - mScrollX;
        if (consumed != 0) {
            mScrollX = x;
            relayout(recycler, state);
        }
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int y = clamp(mScrollY + dy, getMaxScrollY());
        int consumed = y - mScrollY;
        if (consumed != 0) {
            mScrollY = y;
            relayout(recycler, state);
        }
        return consumed;
    }

    private int getMaxScrollX() {
        return Math.max(0, mAdapter.getTotalWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, mAdapter.getTotalHeight() - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Lays the items out again at the new offsets. Views still in the scrap afterwards have left
     * the screen and are recycled.
     */
    private void relayout(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        fill(recycler, state);
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    /**
     * Adds every item that shows in the view, in adapter order.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        int count = state.getItemCount();
        for (int position = 0; position < count; position++) {
            IEPGItem item = mAdapter.getItem(position);
            int left = item.getLeft();
            int right = item.getRight();
            int top = item.getTop();
            int bottom = item.getBottom();
            if (!item.isStickyHorizontaly()) {
                left -= mScrollX;
                right -= mScrollX;
            }
            if (!item.isStickyVerticaly()) {
                top -= mScrollY;
                bottom -= mScrollY;
            }
            if (right <= left || bottom <= top || right <= 0 || left >= width || bottom <= 0 || top >= height) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
            layoutDecorated(view, left, top, right, bottom);
        }
    }
}
