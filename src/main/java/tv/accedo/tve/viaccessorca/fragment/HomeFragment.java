/*
 * Builds the home screen from two independent asynchronous fetches: a list of content panels and a
 * list of promotional banner pages. Both fetches start in onCreate, before the view exists.
 * loadPanels and loadSlideshow therefore run twice: once from each fetch callback and once from
 * onCreateView. Each does nothing until both its data and its views are present. Panels go into
 * one vertical container on tablets and alternate between two columns on phones. A "See all" click
 * on a panel is routed to the host activity through OnOpenListingListener. A LOGIN or LOGOUT
 * broadcast restarts the main activity on the home screen.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.adapter.HomeBannerAdapter;
import tv.accedo.tve.viaccessorca.manager.model.Panel;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.service.HomePanelService;
import tv.accedo.tve.viaccessorca.service.TopBannerService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.view.AbstractPanelPhoneView;
import tv.accedo.tve.viaccessorca.view.AbstractPanelView;
import tv.accedo.tve.viaccessorca.view.PageIndicator;
import tv.accedo.tve.viaccessorca.view.PanelViewFactory;
import tv.accedo.tve.viaccessorca.view.ParallaxScrollView;

/**
 * This class represents the fragment for the home screen
 */
public class HomeFragment extends RoboFragment {

    /**
     * Registered in onCreate for both the LOGIN and LOGOUT actions. It is removed either by its
     * own onReceive or in onDestroy, whichever runs first.
     */
    private BroadcastReceiver bRec;

    /**
     * Assigned in onCreateView. The fetch callbacks null-check it because they can arrive before
     * the view is built.
     */
    private ParallaxScrollView scrollView;

    /**
     * A callback to notify the activity that one of the shown panels should be opened.
     */
    public interface OnOpenListingListener {
        /**
         * The host activity must implement this; onAttach enforces it. Each method receives the
         * panel's content id and title, and SeeAllListener picks the method from the panel's
         * content type.
         */
        public void onOpenMovieListing(String categoryId, String categoryName);

        public void onOpenChannelListing(String categoryId, String categoryName);

        public void onOpenTvShowListing(String categoryId, String categoryName);
    }

    /**
     * Bundle key under which onSaveInstanceState stores the current slideshow page index.
     */
    private final static String STATE_KEY_SLIDESHOW_ITEM = "slideshow_item";

    @Inject
    private HomePanelService homePanelService;

    @Inject
    private TopBannerService topBannerService;

    /**
     * On tablets this container receives every panel, and it also holds the slideshow ViewPager
     * looked up in onCreateView.
     */
    private LinearLayout mContainer;

    /**
     * Phone layout columns; loadPanels puts even-indexed panels on the left and odd-indexed panels
     * on the right.
     */
    private LinearLayout mContainerLeft;
    private LinearLayout mContainerRight;
    private OnOpenListingListener mListener;
    private PageIndicator mIndicator;
    private ViewPager mSlideshow;
    /**
     * Stays null until the panel fetch succeeds. While it is null, loadPanels adds nothing.
     */
    private List<Panel> mPanels;
    private List<Page> mPromoData;

    /**
     * Helper method which fetches the home panels and the promotional banners.
     */
    private void createContent() {
        // Create the panels for the content
        homePanelService.fetchHomePanels(getActivity(), new Callback<List<Panel>>() {

            @Override
            public void execute(final List<Panel> aResult) {
                // A null result means the fetch failed. The toast is skipped when the fragment is
                // no longer attached to an activity.
                if (aResult == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.unable_to_fetch_home_screen_panels,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The list is stored before loadPanels runs. If the view does not exist yet,
                    // the same list is laid out later by onCreateView.
                    mPanels = aResult;
                    loadPanels();
                    if (scrollView != null) {
                        // Posting defers the scroll until after the newly added panels have been
                        // laid out, so the screen ends at the top.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_UP);
                            }
                        });
                    }
                }
            }

        });

        // get the top banner data
        topBannerService.fetchVOPromoBannerConfiguration(getActivity(), new Callback<List<Page>>() {
            @Override
            public void execute(List<Page> pages) {
                // An empty banner list is handled like a failure: a toast is shown and the
                // slideshow stays hidden.
                if (pages != null && !pages.isEmpty()) {
                    mPromoData = pages;
                    loadSlideshow();
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_UP);
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.unable_to_fetch_promotional_banners, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetches start before any view exists. Whichever of the callbacks and onCreateView
        // runs last is the one that actually fills the views.
        createContent();

        IntentFilter login = new IntentFilter("LOGIN");
        IntentFilter logout = new IntentFilter("LOGOUT");
        // On either broadcast the receiver unregisters itself and then relaunches MainActivity on
        // the "Home" screen.
        bRec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A single unregister removes both filter registrations. Any failure, for
                    // example when it is already unregistered, is swallowed so the relaunch still
                    // happens.
                    context.unregisterReceiver(bRec);
                } catch (Throwable t) {
                }
                MainActivity.startNewInstance(context, "Home", null, null);
            }
        };
        // The same receiver is registered once per action, so it fires for both LOGIN and LOGOUT.
        getContext().registerReceiver(bRec, login);
        getContext().registerReceiver(bRec, logout);
    }

    @Override
    public void onDestroy() {
        try {
            // This throws IllegalArgumentException when onReceive has already unregistered the
            // receiver; that case is ignored.
            getContext().unregisterReceiver(bRec);
        } catch (IllegalArgumentException e) {
            // Already unregistered by the receiver itself.
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that does not implement the listener fails fast with a
        // ClassCastException instead of failing later on the first "See all" click.
        if (activity instanceof OnOpenListingListener) {
            mListener = ((OnOpenListingListener) activity);
        } else {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " does not implement OnOpenListingListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View viewContent = inflater.inflate(R.layout.frag_home, container, false);

        if (viewContent == null) {
            throw new IllegalStateException(
                    "Unable to add new panels due to a missing container.");
        }

        boolean isTablet = DeviceIdentifier.isTabletType();

        // Reports the home screen view with no custom dimensions.
        GoogleAnalyticsTracker.getInstance()
                .trackScreensAndDimensions(getActivity(), "home", new int[] {}, new String[] {});

        mContainer = (LinearLayout) viewContent.findViewById(R.id.container_home);
        mContainerLeft = (LinearLayout) viewContent.findViewById(R.id.container_a);
        mContainerRight = (LinearLayout) viewContent.findViewById(R.id.container_b);

        mIndicator = (PageIndicator) viewContent.findViewById(R.id.indicator);
        // The slideshow is looked up inside the home container rather than the root view, so it
        // must be a descendant of container_home.
        mSlideshow = (ViewPager) mContainer.findViewById(R.id.slideshow);

        scrollView = (ParallaxScrollView) viewContent.findViewById(R.id.scrollview);
        // The scroll view is given the slideshow id as its background view and a scroll factor of
        // 0.60.
        scrollView.setBackgroundView(R.id.slideshow);
        scrollView.setScrollFactor(0.60f);

        if (DeviceIdentifier.isTabletType()) {
            mSlideshow.setPageMargin(
                    getResources().getDimensionPixelSize(R.dimen.frag_home_slideshow_page_margin));
            // On tablets, two pages on each side are kept alive. Turning off child clipping lets
            // neighbouring banners draw into the page margin.
            mSlideshow.setOffscreenPageLimit(2);
            mSlideshow.setClipChildren(false);
        }

        // The slideshow stays hidden until its banners are loaded.
        mSlideshow.setVisibility(View.GONE);

        // Lays out whatever data the fetches have already delivered. Each call does nothing while
        // its data is still null.
        loadPanels();
        loadSlideshow();

        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            });
        }

        return viewContent;
    }

    /**
     * Loads all panels. Each panel is added to the home screen within the container panel in
     * this fragment.
     *
     */
    private void loadPanels() {
        // A fetch callback can run after the fragment is detached, so there is no activity to
        // build views with.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (DeviceIdentifier.isTabletType()) {
            // No loading if the container is missing from the layout.
            if (mContainer != null) {
                if (mPanels != null) {
                    // Panels are appended on every call, so the containers are assumed to be empty
                    // when data is loaded.
                    for (Panel panelDescriptor : mPanels) {
                        // Since nested fragments are allowed the fragment manager of this
                        // fragment needs to be used rather than the activity's fragment manager.
                        AbstractPanelView panel = PanelViewFactory.generatePanel(activity,
                                getChildFragmentManager(), panelDescriptor);

                        panel.setSeeAllClickListener(new SeeAllListener(panelDescriptor));

                        mContainer.addView(panel);
                    }
                }
            }
        } else {
            if (mContainerLeft != null && mContainerRight != null) {
                if (mPanels != null) {
                    for (int i = 0; i < mPanels.size(); i++) {
                        AbstractPanelPhoneView panel = PanelViewFactory.generatePhonePanel(activity,
                                getChildFragmentManager(), mPanels.get(i));
                        panel.setSeeAllClickListener(new SeeAllListener(mPanels.get(i)));

                        // Panels alternate between columns by index: with five panels, indices 0,
                        // 2 and 4 go left and 1 and 3 go right.
                        if ((i % 2 == 0)) {
                            mContainerLeft.addView(panel);
                        } else {
                            mContainerRight.addView(panel);
                        }
                    }
                }
            }
        }

    }

    /**
     * Helper method which loads the slideshow, makes it visible and sets its minimum width.
     */
    private void loadSlideshow() {
        final FragmentActivity activity = getActivity();
        // The slideshow is populated only once the view exists, the banners have arrived, and an
        // activity is attached.
        if (mSlideshow != null && mPromoData != null && activity != null) {
            mSlideshow.setAdapter(new HomeBannerAdapter(activity, mPromoData));
            mSlideshow.setVisibility(View.VISIBLE);
            mSlideshow.setMinimumWidth(getResources()
                    .getDimensionPixelSize(R.dimen.frag_home_slideshow_banner_width));
            // The indicator is bound after the adapter is set so that it can read the page count.
            mIndicator.setViewPager(mSlideshow);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save the page in the slideshow.
        if (mSlideshow != null) {
            // Only the page index is saved; the banner data itself is fetched again.
            outState.putInt(STATE_KEY_SLIDESHOW_ITEM, mSlideshow.getCurrentItem());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * The fragment library replaces the child fragment manager itself after onDetach, so nested
     * panel fragments from this attach are not kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This is a helper class which redirects to the category listing screen when clicked. This is
     * used by the "See all"-buttons on the home screen.
     */
    private final class SeeAllListener implements View.OnClickListener {
        private final Panel mPanel;

        /**
         * Creates a new listener using a given panel descriptor.
         * 
         * @param aPanel panel descriptor describing the panel the click event occurs on.
         */
        public SeeAllListener(final Panel aPanel) {
            mPanel = aPanel;
        }

        @Override
        public void onClick(final View aView) {
            // mListener is set in onAttach, so clicks before attachment do nothing.
            if (mListener != null) {
                String contentType = mPanel.getContentType();
                // The panel's content type selects the listing screen to open. Any type other than
                // "movie", "show" or "channel" ignores the click.
                switch (contentType) {
                    case "movie":
                        mListener.onOpenMovieListing(mPanel.getContentId(), mPanel.getTitle());
                        break;

                    case "show":
                        mListener.onOpenTvShowListing(mPanel.getContentId(), mPanel.getTitle());
                        break;

                    case "channel":
                        mListener.onOpenChannelListing(mPanel.getContentId(), mPanel.getTitle());
                        break;
                }
            }
        }

    }

}
