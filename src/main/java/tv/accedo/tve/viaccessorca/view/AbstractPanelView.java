package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 *
 * {@link RelativeLayout} used to implement the row-like layout of panels in lists.
 * <p>
 * The {@link AbstractPanelView} consists of:
 * <ul>
 *    <li>a title (optional)
 *    <li>a grid with a fixed number of columns
 *    <li>a clickable text (optional)
 * </ul>
 * <p>
 * The number of columns is given by {@link #getColumnCount()}.
 * <p>
 * It's possible to show a text when the grid is empty.
 * <p>
 * A loading state can be set to show/hide a progress bar.
 *
 */
public abstract class AbstractPanelView extends RelativeLayout {

    /**
     * Flag to allow using addView() only during initialization.
     */
    private boolean mInitializing = true;
    /**
     * Internal GridView
     */
    private GridView mGrid;

    /**
     * Create a new instance of type {@link AbstractPanelView}
     *
     * @param context {@link Context} in which the view is about to be used
     */
    protected AbstractPanelView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Create a new instance of type {@link AbstractPanelView}
     *
     * @param context {@link Context} in which the view is about to be used
     * @param attrs {@link AttributeSet}
     */
    protected AbstractPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Common class initialization
     */
    private void initialize(Context context) {
    	// Inflation adds the children through addView while mInitializing is still true. Unlike
    	// the phone panel, the return value is not checked here.
    	LayoutInflater.from(context).inflate(R.layout.home_panel, this, true);

        // This lookup must come after inflation. A layout without panel_btn_more fails here with a
        // NullPointerException in either branch below.
        TextView moreText = (TextView) findViewById(R.id.panel_btn_more);

        // setTitleText is final, so calling it during construction cannot reach a subclass
        // override.
        if (isInEditMode()) {
            // Fake panel title
            setTitleText("Panel Title");
            // Show the "more" button in the editor
            moreText.setVisibility(View.VISIBLE);
        } else {
            moreText.setText(ConfigurationsManager.getInstance(getContext())
                .getTranslation(R.string.home_panel_more));
        }

        mGrid = (GridView) findViewById(R.id.panel_grid);
        // getColumnCount() runs inside the superclass constructor, before the subclass's field
        // initializers and constructor body. Implementations must not depend on instance state set
        // there.
        mGrid.setNumColumns(getColumnCount());

        // Initialization end here
        mInitializing = false;
    }

    /**
     * Number of columns for the panel grid.
     *
     * @return the number of columns the grid should have
     */
    public abstract int getColumnCount();

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child) {
        // Children can only be added while initialize() runs; afterwards every addView overload
        // throws.
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View) is not supported in AbstractPanelView");
        }
        super.addView(child);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, int index) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, int) is not supported in AbstractPanelView");
        }
        super.addView(child, index);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in AbstractPanelView");
        }
        super.addView(child, params);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in AbstractPanelView");
        }
        super.addView(child, index, params);
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeView(View child) {
        // Removal always throws, even during initialization.
        throw new UnsupportedOperationException("removeView(View) is not supported in AbstractPanelView");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeViewAt(int) is not supported in AbstractPanelView");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeAllViews() is not supported in AbstractPanelView");
    }

    /**
     * Set the given CharSequence as the title of the panel
     *
     * @param text {@link CharSequence} to use as title
     */
    public final void setTitleText(CharSequence text) {
        // A null or empty title is ignored and the previous title stays.
        if (!TextUtils.isEmpty(text)) {
            ((TextView) findViewById(R.id.panel_title)).setText(text);
        }
    }

    /**
     * Set the view in loading state
     *
     * @param loading indicates if the progress bar should be visible or not
     */
    public void setLoadingState(boolean loading) {
        final View loadingGroup = findViewById(R.id.panel_loading);

        if (loading) {
            loadingGroup.setVisibility(View.VISIBLE);
        } else {
            loadingGroup.setVisibility(View.GONE);
        }
    }
    /**
     * Hides the {@link GridView} and shows the given text instead.
     *
     * @param text to be displayed.
     */
    public void showEmptyListingText(final CharSequence text) {
        // INVISIBLE keeps the grid's space in the layout. No method of this class makes the grid
        // visible again or hides the empty text.
        mGrid.setVisibility(View.INVISIBLE);
        TextView emptyView = (TextView) findViewById(R.id.panel_empty);
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    // == Programmatic binding ==

    /**
     * Set the on click listener for the "More" TV button
     *
     * @param listener {@link OnClickListener} to be set
     */
    public void setSeeAllClickListener(OnClickListener listener) {
        final View btnMore = findViewById(R.id.panel_btn_more);

        btnMore.setOnClickListener(listener);
        if (listener == null) {
            // GONE takes the button out of the layout when no listener is set. The phone panel
            // uses INVISIBLE instead.
            btnMore.setVisibility(View.GONE);
        } else {
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the on item click listener for the panel items
     *
     * @param listener {@link AdapterView.OnItemClickListener} to be set
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGrid.setOnItemClickListener(listener);
    }

    protected GridView getGridView() {
        return mGrid;
    }

    /**
     * Set the adapter for the grid view
     *
     * @param adapter {@link BaseAdapter} to be set to the grid view
     */
    public void setAdapter(BaseAdapter adapter) {
        // The adapter goes to the grid, whose column count was fixed once in initialize().
        getGridView().setAdapter(adapter);
    }
}
