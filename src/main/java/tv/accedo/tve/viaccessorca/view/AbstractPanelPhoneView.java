package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 *
 * {@link RelativeLayout} used to implement the row-like layout of panels in lists on Android Phone.
 * <p>
 * The {@link AbstractPanelPhoneView} consists of:
 * <ul>
 *    <li>a title (optional)
 *    <li>a list with any number of items
 *    <li>a clickable text (optional)
 * </ul>
 * <p>
 * It's possible to show a text when the list is empty.
 * <p>
 * A loading state can be set to show/hide a progress bar.
 *
 */
public abstract class AbstractPanelPhoneView extends RelativeLayout {
    /**
     * Flag to allow using addView() only during initialization.
     */
    private boolean mInitializing = true;
    /**
     * Internal ListView
     */
    private ListView mList;

    /**
     * Create a new instance of type {@link AbstractPanelPhoneView}
     *
     * @param context {@link Context} in which the view is about to be used
     */
    protected AbstractPanelPhoneView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Create a new instance of type {@link AbstractPanelPhoneView}
     *
     * @param context {@link Context} in which the view is about to be used
     * @param attrs {@link AttributeSet}
     */
    protected AbstractPanelPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Common class initialization
     */
    private void initialize(Context context) {
        // With attachToRoot true, the inflated children are added to this view through addView.
        // That only works while mInitializing is still true. The returned root is this view
        // itself.
        final View root = LayoutInflater.from(context).inflate(R.layout.home_panel_phone, this, true);
        // A null root is treated as a broken layout and fails construction.
        if (root == null) {
            throw new IllegalStateException("Nothing inflated from layout 'home_panel'");
        }

        // This lookup must come after inflation. A layout without panel_btn_more fails here with a
        // NullPointerException in either branch below.
        TextView moreText = (TextView) findViewById(R.id.panel_btn_more);

        // The layout editor preview shows fixed text and makes no ConfigurationsManager call.
        if (isInEditMode()) {
            // Fake panel title
            ((TextView) findViewById(R.id.panel_title)).setText("Panel Title");
            // Show the "more" button in the editor
            moreText.setVisibility(View.VISIBLE);
        } else {
            moreText.setText(ConfigurationsManager.getInstance(getContext())
                .getTranslation(R.string.home_panel_more));
        }

        mList = (ListView) root.findViewById(R.id.panel_list);

        // Initialization end here
        mInitializing = false;
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child) {
        // Children can only be added while initialize() runs. After that, every addView overload
        // throws, so the panel keeps its inflated structure.
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View) is not supported in AbstractPanelPhoneView");
        }
        super.addView(child);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, int index) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, int) is not supported in AbstractPanelPhoneView");
        }
        super.addView(child, index);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in AbstractPanelPhoneView");
        }
        super.addView(child, params);
    }

    /** @throws UnsupportedOperationException */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!mInitializing) {
            throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in AbstractPanelPhoneView");
        }
        super.addView(child, index, params);
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeView(View child) {
        // Removal throws even during initialization, so no inflated child can be taken out.
        throw new UnsupportedOperationException("removeView(View) is not supported in AbstractPanelPhoneView");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeViewAt(int) is not supported in AbstractPanelPhoneView");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeAllViews() is not supported in AbstractPanelPhoneView");
    }

    /**
     * Set the given CharSequence as the title of the panel
     *
     * @param text {@link CharSequence} to use as title
     */
    public void setTitleText(CharSequence text) {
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
     * Hides the {@link ListView} and shows the given text instead.
     *
     * @param text to be displayed.
     */
    public void showEmptyListingText(final CharSequence text) {
        // INVISIBLE keeps the list's space in the layout. No method of this class makes the list
        // visible again or hides the empty text.
        mList.setVisibility(View.INVISIBLE);
        TextView emptyView = (TextView) findViewById(R.id.panel_empty);
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    // == Programmatic binding ==

    /**
     * Set the on click listener for the "See All" TV button
     *
     * @param listener {@link OnClickListener} to be set, or null to remove the listener
     */
    public void setSeeAllClickListener(OnClickListener listener) {
        // A null listener also hides the button. INVISIBLE keeps its space, unlike
        // AbstractPanelView, which uses GONE.
        final View btnMore = findViewById(R.id.panel_btn_more);

        btnMore.setOnClickListener(listener);
        if (listener == null) {
            btnMore.setVisibility(View.INVISIBLE);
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
        mList.setOnItemClickListener(listener);
    }

    /**
     * Exposes the list found in initialize() to subclasses, which implement setAdapter and
     * setHeight.
     */
    protected ListView getListView() {
        return mList;
    }

    /**
     * Set the adapter for the list view
     *
     * @param adapter {@link BaseAdapter} to be set to the list view
     */
    public abstract void setAdapter(BaseAdapter adapter);

    /**
     * Calculates and sets the ListView height.
     *
     * @param context {@link Context} used for the calculation
     * @param listItemWidth width of a list item
     * @param numberOfItems to accommodate in the list
     */
    public abstract void setHeight(Context context, int listItemWidth, int numberOfItems);
}
