package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link GridView} with header rows above its items. Each header takes a whole row and spans
 * every column; the adapter given to {@link #setAdapter(ListAdapter)} is wrapped so that its items
 * follow the header rows.
 * <p>
 * Item clicks count one position per header, so the position in the caller's adapter is the
 * clicked position minus {@link #getHeaderViewCount()}. Header cells are not clickable.
 */
public class HeaderFooterGridView extends GridView {

    private final List<HeaderRow> mHeaders = new ArrayList<>();

    private HeaderAdapter mHeaderAdapter;

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a view shown as a full-width row above the items, below any header added before.
     *
     * @param view the header view
     */
    public void addHeaderView(View view) {
        mHeaders.add(new HeaderRow(view));
        if (mHeaderAdapter == null) {
            // Without an adapter the headers are shown on their own.
            setAdapter(null);
        } else {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mHeaderAdapter = new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A header row takes one grid position per column but counts as one position here.
                int headerCells = mHeaderAdapter == null ? 0 : mHeaderAdapter.getHeaderCellCount();
                listener.onItemClick(parent, view, position - headerCells + mHeaders.size(), id);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is only known once the grid has been measured.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.setColumnCount(Math.max(1, getNumColumns()));
        }
    }

    /**
     * A header row: the header view, the layout that gives it the full width of the grid, and the
     * empty cells that fill the other columns of its row.
     */
    private final class HeaderRow {
        private final View mView;
        private HeaderLayout mLayout;
        private View[] mFillers = new View[0];

        HeaderRow(View view) {
            mView = view;
        }

        /**
         * Views the grid has let go of but not yet fully removed are still attached to the window,
         * so they are replaced instead of handed out again.
         */
        private boolean isReusable(View view) {
            return view.getParent() == HeaderFooterGridView.this
                    || (view.getParent() == null && !view.isAttachedToWindow());
        }

        View getLayout() {
            if (mLayout == null || !isReusable(mLayout)) {
                if (mView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mView.getParent()).removeView(mView);
                }
                mLayout = new HeaderLayout(getContext(), this);
                mLayout.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return mLayout;
        }

        View getFiller(int index, int columns) {
            if (mFillers.length != columns - 1) {
                mFillers = new View[columns - 1];
            }
            View filler = mFillers[index];
            if (filler == null || filler.getParent() != null || filler.isAttachedToWindow()) {
                filler = new Filler(getContext(), this);
                filler.setVisibility(INVISIBLE);
                mFillers[index] = filler;
            }
            return filler;
        }

        int getHeight() {
            return mLayout == null ? 0 : mLayout.getMeasuredHeight();
        }

        /**
         * Makes the empty cells of the row measure again when the header height has changed.
         */
        void onHeaderMeasured() {
            for (View filler : mFillers) {
                if (filler != null && filler.getMeasuredHeight() != getHeight()) {
                    filler.forceLayout();
                }
            }
        }
    }

    /**
     * Holds a header view in the first column and measures it with the full width of the grid.
     */
    private final class HeaderLayout extends FrameLayout {
        private final HeaderRow mRow;

        HeaderLayout(Context context, HeaderRow row) {
            super(context);
            mRow = row;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderFooterGridView.this.getMeasuredWidth()
                    - HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mRow.onHeaderMeasured();
        }
    }

    /**
     * Empty cell beside a header, as high as the header so the next row starts below it.
     */
    private static final class Filler extends View {
        private final HeaderRow mRow;

        Filler(Context context, HeaderRow row) {
            super(context);
            mRow = row;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRow.getHeight());
        }
    }

    /**
     * Puts the header rows (one position per column each) in front of the items of the wrapped
     * adapter, which may be null.
     */
    private final class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        private int mColumns = Math.max(1, getNumColumns());

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void setColumnCount(int columns) {
            if (mColumns != columns) {
                mColumns = columns;
                notifyDataSetChanged();
            }
        }

        int getHeaderCellCount() {
            return mHeaders.size() * mColumns;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + (mAdapter == null ? 0 : mAdapter.getCount());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && (mAdapter == null || mAdapter.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            return position >= headerCells && mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? null : mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? -1 : mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells are never recycled.
            return position < headerCells ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                HeaderRow row = mHeaders.get(position / mColumns);
                int column = position % mColumns;
                return column == 0 ? row.getLayout() : row.getFiller(column - 1, mColumns);
            }
            return mAdapter.getView(position - headerCells, convertView, parent);
        }
    }
}
