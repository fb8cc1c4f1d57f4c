/*
 * Builds home-screen panel widgets from a Panel configuration, in a large-screen variant
 * (generatePanel) and a phone variant (generatePhonePanel). Each entry point picks a
 * video-on-demand builder for the "movie list" and "show list" types and a live-channel builder
 * for any other type, then sets the panel title. Each builder returns its widget at once in the
 * loading state and starts an asynchronous fetch. The success callback later fills an adapter and
 * click listener, or shows an empty-listing text. The fail callback clears loading and shows an
 * error text, so callers must expect the content to arrive after the widget is returned.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.adapter.ChannelAdapter;
import tv.accedo.tve.viaccessorca.adapter.MovieAdapter;
import tv.accedo.tve.viaccessorca.adapter.ShowAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.model.Panel;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.HomePanelService;
import tv.accedo.tve.viaccessorca.service.model.Channel;

public final class PanelViewFactory {
    /**
     * Fixed number of items that phone panels request, for both on-demand and live panels, so
     * phone rows hold at most 3 entries from the server.
     */
    private static final int MOVIE_CAHNNEL_ITEM_COUNT = 3;

    private PanelViewFactory() {
    }

    /**
     * Both list types go to the same builder, which then splits movies from shows by content type;
     * any other type, including a null one, yields a channel panel.
     */
    public static AbstractPanelView generatePanel(final Context context, final FragmentManager fragmentManager,
            Panel panel) {
        AbstractPanelView widget;
        String panelType = panel.getType();
        if ("movie list".equals(panelType)) {
            widget = initializeMovieWidget(context, panel);
        } else if ("show list".equals(panelType)) {
            widget = initializeMovieWidget(context, panel);
        } else {
            widget = initializeChannelWidget(context, fragmentManager, panel);
        }

        // The three carousel keys are matched ignoring case, so "movies_carousel" also gets the
        // translated title; every other title, null included, is shown as given.
        ConfigurationsManager configManager = ConfigurationsManager.getInstance(context);
        //customize title
        if ("Movies_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_movies));
        } else if ("Series_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_series));
        } else if ("Live_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_channels));
        } else {
            widget.setTitleText(panel.getTitle());
        }

        return widget;
    }

    /**
     * Mirrors generatePanel but builds phone widgets; the type dispatch and title rules are the
     * same.
     */
    public static AbstractPanelPhoneView generatePhonePanel(final Context context, final FragmentManager fragmentManager,
            final Panel panel) {
        AbstractPanelPhoneView widget;
        String panelType = panel.getType();
        if ("movie list".equals(panelType)) {
            widget = initializeMoviePhoneWidget(context, panel);
        } else if ("show list".equals(panelType)) {
            widget = initializeMoviePhoneWidget(context, panel);
        } else {
            widget = initializeChannelPhoneWidget(context, fragmentManager, panel);
        }

        ConfigurationsManager configManager = ConfigurationsManager.getInstance(context);
        //customize title
        if ("Movies_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_movies));
        } else if ("Series_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_series));
        } else if ("Live_Carousel".equalsIgnoreCase(panel.getTitle())) {
            widget.setTitleText(configManager.getTranslation(R.string.recommended_channels));
        } else {
            widget.setTitleText(panel.getTitle());
        }

        return widget;
    }

    /**
     * Content type "movie" (any case) gives a movie phone view and anything else a show phone
     * view, yet both are filled through a MovieAdapter below.
     */
    private static AbstractPanelPhoneView initializeMoviePhoneWidget(final Context context, final Panel panel) {
        final AbstractPanelPhoneView widget;

        if ("movie".equalsIgnoreCase(panel.getContentType())) {
            widget = new MoviePanelPhoneView(context);
        } else {
            widget = new ShowPanelPhoneView(context);
        }

        // Loading is switched on before the fetch starts, and only the success or fail callback
        // switches it off again.
        widget.setLoadingState(true);
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        final VODManager vodManager = new VODManager(context);
        Callback<PaginatedList<Asset>> panelSuccessCallback = new Callback<PaginatedList<Asset>>() {
            @Override public void execute(PaginatedList<Asset> result) {
                widget.setLoadingState(false);
                if (result != null && !result.isEmpty()) {
                    // The list height is item height times item count, for example 3 assets at the
                    // home_panel_list_height_movie size give a list exactly three rows tall.
                    final MovieAdapter adapter = new MovieAdapter(context, false, false).setAssets(new ArrayList<>(result));
                    widget.setHeight(context, R.dimen.home_panel_list_height_movie, adapter.getCount());
                    widget.setAdapter(adapter);
                    widget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Asset asset = adapter.getItem(position);
                            // Clicked items that are not OrcaAsset are ignored. SEASON assets open
                            // show details and other assets open movie details by video id. Both
                            // calls cast the context, so it must be a FragmentActivity or a
                            // ClassCastException is thrown.
                            if(asset instanceof OrcaAsset){
                                OrcaAsset orcaAsset = (OrcaAsset) asset;
                                if(Asset.AssetType.SEASON.equals(orcaAsset.getType())) {
                                    ShowDetailsActivity.startNewShowDetailsActivity((FragmentActivity) context, Season.populateSeason(orcaAsset));
                                } else {
                                    String videoId = orcaAsset.getVideoId();
                                    MovieDetailsActivity.startIntent((FragmentActivity) context, videoId);
                                }
                            }
                        }
                    });
                } else {
                    widget.showEmptyListingText(cm.getTranslation(R.string.no_content_fetched_for_the_list));
                }
            }
        };

        // Asks the category for MOVIE_CAHNNEL_ITEM_COUNT recommendations; the phone overload of
        // the fail callback is chosen because the widget's declared type is
        // AbstractPanelPhoneView.
        vodManager.getRecommendationsByCategoryId(
                context,
                panel.getContentId(),
                generateRequestMetadata(MOVIE_CAHNNEL_ITEM_COUNT),
                panelSuccessCallback, getDefaultFailCallback(context, widget));
        return widget;
    }

    /**
     * Live-channel phone panel: fetches up to MOVIE_CAHNNEL_ITEM_COUNT channels for the panel's
     * content id and sizes the list to the channels returned.
     */
    private static WatchPanelPhoneView initializeChannelPhoneWidget(final Context context, final FragmentManager fragmentManager, Panel panel) {
        final WatchPanelPhoneView widget = new WatchPanelPhoneView(context);
        widget.setLoadingState(true);
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);

        final HomePanelService service = new HomePanelService();
        service.fetchLivePanel(context, panel.getContentId(), MOVIE_CAHNNEL_ITEM_COUNT, new Callback<List<Channel>>() {
            @Override public void execute(List<Channel> result) {
                widget.setLoadingState(false);
                if (result != null && !result.isEmpty()) {
                    final ChannelAdapter adapter = new ChannelAdapter(context).addChannels(result);
                    widget.setAdapter(adapter);
                    // Channel rows reuse the movie row height dimension, so 3 channels give three
                    // movie-row heights.
                    widget.setHeight(context, R.dimen.home_panel_list_height_movie, adapter.getCount());
                    widget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Channel item = adapter.getItem(position);
                            // Opening the channel is wrapped in a Runnable handed to SigninDialog
                            // with the fragment manager and the "home" tag, so that call decides
                            // whether and when playback starts.
                            SigninDialog.runIfLoggedInWithLoginDialogIfNeeded(context, fragmentManager, "home",
                                    new Runnable() {
                                        @Override public void run() {
                                            MainActivity.startNewChannelInstance(context, item.getExternalChannelId(),"All");
                                        }
                                    });
                        }
                    });
                } else {
                    widget.showEmptyListingText(cm.getTranslation(R.string.no_content_fetched_for_the_list));
                }
            }
        });
        return widget;
    }

    /**
     * Large-screen movie or show panel. The widget's column count limits both the request and the
     * displayed list, so a panel shows at most one row.
     */
    private static AbstractPanelView initializeMovieWidget(final Context context, final Panel panel) {

        final AbstractPanelView widget;

        if ("movie".equalsIgnoreCase(panel.getContentType())) {
            widget = new MoviePanelView(context);
        } else {
            widget = new ShowPanelView(context);
        }

        widget.setLoadingState(true);
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        final VODManager vodManager = new VODManager(context);

        Callback<PaginatedList<Asset>> panelSuccessCallback = new Callback<PaginatedList<Asset>>() {
            @Override public void execute(PaginatedList<Asset> result) {
                widget.setLoadingState(false);
                if (result != null && !result.isEmpty()) {
                    BaseAdapter adapter;
                    // Content type is checked again here to choose the adapter. On a tablet
                    // ShowPanelView reports 6 columns, so 10 returned assets are cut to the first
                    // 6.
                    if ("movie".equalsIgnoreCase(panel.getContentType())) {
                        adapter = new MovieAdapter(context, false, false).setAssets(
                                new ArrayList<Asset>(
                                        result.subList(0, Math.min(result.size(), widget.getColumnCount()))));
                    } else {
                        int size = Math.min(widget.getColumnCount(), result.size());
                        List<Asset> assets = new ArrayList<Asset>(result.subList(0, size));
                        List<Season> seasons = new ArrayList<>();
                        // Each show asset is cast to OrcaAsset to build a Season, so a plain Asset
                        // in a show panel throws ClassCastException.
                        for (Asset asset : assets) {
                            seasons.add(Season.populateSeason((OrcaAsset) asset));
                        }
                        adapter = new ShowAdapter(context).addTVShows(seasons);
                    }
                    widget.setAdapter(adapter);
                    // The adapter is assigned in two branches, so a separate final copy is needed
                    // for the anonymous listener to capture it.
                    final BaseAdapter finalAdapter = adapter;
                    widget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // OrcaAsset is tested before Asset, so such items open by their
                            // external id and other assets use the "externalId" metadata entry.
                            // Seasons open show details, which needs the context to be a
                            // FragmentActivity.
                            Object item = finalAdapter.getItem(position);
                            if(item instanceof OrcaAsset){
                                OrcaAsset orcaAsset = (OrcaAsset) item;
                                MovieDetailsActivity.startIntent(context, orcaAsset.getExternalId());
                            } else if(item instanceof Asset) {
                                Asset asset = (Asset) item;
                                MovieDetailsActivity.startIntent(context, asset.getMetadata().get("externalId"));
                            } else if(item instanceof Season) {
                                Season season = (Season) item;
                                ShowDetailsActivity.startNewShowDetailsActivity((FragmentActivity) context, season);
                            }
                        }
                    });
                } else {
                    widget.showEmptyListingText(cm.getTranslation(R.string.no_content_fetched_for_the_list));
                }
            }
        };

        // The request count equals the column count, matching the trimming done in the success
        // callback.
        vodManager.getRecommendationsByCategoryId(
                context,
                panel.getContentId(),
                generateRequestMetadata(widget.getColumnCount()),
                panelSuccessCallback, getDefaultFailCallback(context, widget));
        return widget;
    }

    /**
     * Large-screen live panel: requests as many channels as the widget has columns. Unlike the
     * phone variant, it does not set a height and does not trim the result.
     */
    private static WatchPanelView initializeChannelWidget(final Context context, final FragmentManager fragmentManager, Panel panel) {
        final WatchPanelView widget = new WatchPanelView(context);
        widget.setLoadingState(true);
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);

        final HomePanelService service = new HomePanelService();
        service.fetchLivePanel(context, panel.getContentId(), widget.getColumnCount(), new Callback<List<Channel>>() {
            @Override public void execute(List<Channel> result) {
                widget.setLoadingState(false);
                if (result != null && !result.isEmpty()) {
                    final ChannelAdapter adapter = new ChannelAdapter(context).addChannels(result);
                    widget.setAdapter(adapter);
                    widget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Channel item = adapter.getItem(position);
                            SigninDialog.runIfLoggedInWithLoginDialogIfNeeded(context, fragmentManager, "home",
                                    new Runnable() {
                                        @Override public void run() {
                                            MainActivity.startNewChannelInstance(context, item.getExternalChannelId(),"All");
                                        }
                                    });
                        }
                    });
                } else {
                    widget.showEmptyListingText(cm.getTranslation(R.string.no_content_fetched_for_the_list));
                }
            }
        });
        return widget;
    }

    /**
     * Every request starts at 0 and sorts by availableDate in descending order, so the newest
     * available items come first; only the count varies.
     */
    private static RequestMetadata generateRequestMetadata(int requestedCount) {
        return new RequestMetadata(requestedCount, 0, "availableDate", "desc");
    }

    /**
     * Two overloads exist because AbstractPanelView and AbstractPanelPhoneView are separate types.
     * Each clears loading and appends the error message directly after the translated text with no
     * separator, and a null message appears as "null".
     */
    private static Callback<AbstractTVEError> getDefaultFailCallback(final Context context, final AbstractPanelView widget) {
        return new Callback<AbstractTVEError>() {
            @Override public void execute(AbstractTVEError result) {
                final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
                widget.setLoadingState(false);
                widget.showEmptyListingText(cm.getTranslation(R.string.unable_to_display_the_list)+ result.getMessage());
            }
        };
    }

    /**
     * Phone counterpart of the overload above, with identical behaviour.
     */
    private static Callback<AbstractTVEError> getDefaultFailCallback(final Context context, final AbstractPanelPhoneView widget) {
        return new Callback<AbstractTVEError>() {
            @Override public void execute(AbstractTVEError result) {
                final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
                widget.setLoadingState(false);
                widget.showEmptyListingText(cm.getTranslation(R.string.unable_to_display_the_list)+ result.getMessage());
            }
        };
    }
}
