/*
 * Shows the signed-in user's favorite movies, TV shows and channels as three header-and-grid
 * sections. Each grid is fed through its own EditModeAdapter, which wraps a content adapter built
 * once data arrives. onCreateSections needs the context and inflater that onCreate sets, and every
 * onResume refetches favorites asynchronously through the UserManager fetcher. The fetch callbacks
 * fill each section, switch its loading and empty views and re-pick which header to expand; shared
 * empty flags, the stored favorite lists and one edit-mode gate tie the sections together. Grid
 * taps go to a weakly held listener, and removals made in edit mode call the fetcher and trim the
 * stored lists on success.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.inject.Inject;

import hu.sydator.commons.logging.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.adapter.EditModeAdapter;
import tv.accedo.tve.viaccessorca.adapter.MovieAdapter;
import tv.accedo.tve.viaccessorca.adapter.TVChannelAdapter;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;

/**
 * Fragment that contains a list of favorites grouped in different categories
 * such as: channels, shows, movies...
 */
public class FavoritesFragment extends AbstractSectionedFragment {
    /**
     * Section keys passed to getFilteredFavorites to choose which asset types it keeps; they are
     * compared with equals and are not displayed.
     */
    private static final String SECTION_MOVIES = "Movies";
    private static final String SECTION_SHOWS = "TV Shows";

    /**
     * Bit flags for toggleSectionContent, each tested on its own bit, so they can be combined:
     * SHOW_PROGRESS | SHOW_EMPTY is 0x11 and shows both the loading view and the empty message,
     * while HIDE_ALL hides both.
     */
    private static final int HIDE_ALL = 0x00;
    private static final int SHOW_PROGRESS = 0x01;
    private static final int SHOW_EMPTY = 0x10;

    /**
     * Set in onCreate from the application context; the header and section builders use both, so
     * onCreate must run before them.
     */
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Header and grid frame of each section, stored by the generate methods so later updates can
     * switch their loading and empty views and changeDefaultSection can expand a header.
     */
    private View mHeaderMovies;
    private FrameLayout mSectionMovies;
    private View mHeaderChannels;
    private FrameLayout mSectionChannels;
    private View mHeaderShows;
    private FrameLayout mSectionShows;

    /**
     * One wrapping adapter per section; it holds the edit-mode state that the click listeners
     * check, and its inner content adapter is replaced on each non-empty fetch result.
     */
    private EditModeAdapter mMovieAdapter;
    private EditModeAdapter mShowAdapter;
    private EditModeAdapter mChannelAdapter;

    /**
     * Empty flags read by changeDefaultSection; each section update, and each removal that empties
     * a list, sets its flag before calling it.
     */
    private boolean mIsTVShowsEmpty = true;
    private boolean mIsMoviesEmpty;
    private boolean mIsChannelsEmpty = true;
    /**
     * Shared by all three headers: once any section enters edit mode, further edit clicks in any
     * section are ignored until a Done click sets it back to true.
     */
    private boolean mIsEditAllowed = true;

    /**
     * Created in onCreate with a handler whose triggers do nothing; it runs the favorite fetches
     * and removals.
     */
    private UserManager.Fetcher mFetcher;
    /**
     * Hold the last non-empty fetched lists; grid positions index into them, so each must stay in
     * the same order as the content adapter built from it.
     */
    private List<OrcaAsset> mFavoriteMovies;
    private List<OrcaAsset> mFavoriteShows;
    /**
     * Parallel lists: mChannelData has one entry per favorite channel at the same index, built by
     * getChannelDataMapping, and RemoveChannel removes from both at one index to keep them
     * aligned.
     */
    private List<TVChannel> mFavoriteChannels;
    private List<Channel> mChannelData;

    /**
     * Injected field; fetchFavourites uses it to load all EPG channels only when at least one
     * favorite channel exists.
     */
    @Inject
    private EpgService mEpgService;

    /**
     * Held weakly, so the caller must keep its own strong reference; before it is set, or once it
     * is collected, grid taps are ignored.
     */
    private WeakReference<OnFavoritesClickListener> mOnFavoritesClickListener;

    public interface OnFavoritesClickListener {
        void onFavoriteMovieClick(String assetExternalId);
        void onFavoriteShowClick(OrcaAsset asset);
        void onFavoriteChannelClick(String tvChannelId);
    }

    /**
     * Replaces any earlier listener; passing null stores an empty reference, which the click
     * handlers treat as no listener.
     */
    public void setFavoritesClickListener(OnFavoritesClickListener listener) {
        mOnFavoritesClickListener = new WeakReference<OnFavoritesClickListener>(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept rather than the activity, and it also builds the
        // inflater used for every header and section.
        mInflater = LayoutInflater.from(mContext = getActivity().getApplicationContext());
        mFetcher = UserManager.getInstance(mContext).getFetcher(new FavoritesTriggersHandler());

        // send track View to google analytics
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "favourites",
                new int[0],new String[0]);
    }

    /** Builds the sections for each favorite type i.e. channels, shows...
     * @param container
     */
    @Override
    protected void onCreateSections(LinearLayout container) {
        // Movies
        mMovieAdapter = new EditModeAdapter(mContext);
        // Removals made in a section's edit mode go to the matching Remove listener, which looks
        // the item up in the stored favorite list for that section.
        mMovieAdapter.setOnEventListener(new RemoveMovie());

        // Header and listing share one adapter so the header's edit and Done buttons switch the
        // mode of the grid beneath it.
        addSections(generateMovieHeader(container, mMovieAdapter)
            , generateMovieListing(container, mMovieAdapter));

        // Shows
        mShowAdapter = new EditModeAdapter(mContext);
        mShowAdapter.setOnEventListener(new RemoveShow());

        addSections(generateShowHeader(container, mShowAdapter)
            , generateShowListing(container, mShowAdapter));

        // Channels
        mChannelAdapter = new EditModeAdapter(mContext);
        mChannelAdapter.setOnEventListener(new RemoveChannel());

        addSections(generateChannelHeader(container, mChannelAdapter)
            , generateChannelListing(container, mChannelAdapter));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on each resume makes the sections reflect the current favorites every time
        // the fragment returns, at the cost of new requests each time.
        fetchFavourites();
    }

    /**
     * Splits one favorites list by asset type: SECTION_MOVIES keeps only MOVIE assets,
     * SECTION_SHOWS keeps SEASON and EPISODE assets, and other types or section strings give
     * nothing. A null input, caught in the loop condition, yields an empty list. For example
     * [MOVIE, EPISODE, SEASON] gives one movie and two shows, in their original order.
     */
    private List<OrcaAsset> getFilteredFavorites(List<OrcaAsset> entireFavs, final String section) {
        final List<OrcaAsset> filteredFavorites = new ArrayList<OrcaAsset>();

        for (int i = 0; entireFavs != null && i < entireFavs.size(); i++) {
            if (section.equals(SECTION_MOVIES)
                    && entireFavs.get(i).getType() == Asset.AssetType.MOVIE) {
                filteredFavorites.add(entireFavs.get(i));
            } else if (section.equals(SECTION_SHOWS)
                    && (entireFavs.get(i).getType() == Asset.AssetType.SEASON
                    || entireFavs.get(i).getType() == Asset.AssetType.EPISODE)) {
                filteredFavorites.add(entireFavs.get(i));
            }
        }
        return filteredFavorites;
    }

    private void fetchFavourites(){
        // Without a signed-in profile no request is made and every section is switched to its
        // empty message.
        if(SigninService.getInstance().isCompassLogged){
            // One movie request feeds both the movies and the shows section, since both are
            // filtered from the same list.
            mFetcher.fetchAllFavoriteMovies(getActivity(), new Callback<List<OrcaAsset>>() {
                @Override
                public void execute(List<OrcaAsset> itemsList) {
                    updateMovieSection(getFilteredFavorites(itemsList, SECTION_MOVIES));
                    updateShowSection(getFilteredFavorites(itemsList, SECTION_SHOWS));
                }
            });
            // Channels are fetched independently of movies, so the two callbacks can finish in
            // either order and changeDefaultSection may expand one header before the later result
            // expands another.
            mFetcher.fetchAllFavoriteChannels(getActivity(), new Callback<List<TVChannel>>() {
                @Override
                public void execute(final List<TVChannel> result) {

                    // With no favorite channels the EPG request is skipped and the section goes
                    // straight to its empty message.
                    if(result==null||result.isEmpty()){
                        updateChannelSection(null, null);
                        return;
                    }
                    
                    // Pulling all channels from EPG
                    mEpgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {

                        @Override
                        public void execute(List<Channel> itemsList) {
                            updateChannelSection(itemsList, result);
                        }

                    }, new Callback<Exception>() {

                        @Override
                        public void execute(Exception ex) {
                            // On an EPG error the favorite channels are still listed, each with a
                            // blank Channel as its EPG data.
                            L.e(ex);
                            updateChannelSection(new ArrayList<Channel>(), result);
                        }
                    });
                }
            });
        }else{
            // Each update with null marks its section empty and shows its message, then a
            // translated long toast is shown.
            ConfigurationsManager config = ConfigurationsManager
                    .getInstance(getActivity());
            updateMovieSection(null);
            updateShowSection(null);
            updateChannelSection(null, null);
            Toast.makeText(getActivity(),	config.getTranslation(R.string
                    .text_no_compass_profile), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * A non-empty list becomes the stored favorites and backs a fresh MovieAdapter inside the
     * section's EditModeAdapter, with the loading and empty views hidden. A null or empty list
     * only marks the section empty and shows its message, leaving the stored list and inner
     * adapter as they were. Either way changeDefaultSection runs so the expanded header follows
     * the new state.
     */
    private void updateMovieSection(List<OrcaAsset> movieList){
        if(movieList!=null&&!movieList.isEmpty()){
            this.mFavoriteMovies = movieList;
            mMovieAdapter.setBaseAdapter(new MovieAdapter(mContext,
                    false, false).setAssets(mFavoriteMovies));
            mMovieAdapter.notifyDataSetChanged();
            toggleSectionContent(mSectionMovies, HIDE_ALL);
            mIsMoviesEmpty = false;
            changeDefaultSection();
        }else{
            mIsMoviesEmpty = true;
            toggleSectionContent(mSectionMovies, SHOW_EMPTY);
            changeDefaultSection();
        }
    }

    /**
     * Same flow as updateMovieSection for the shows list; shows also use MovieAdapter, and
     * ShowClick and RemoveShow index mFavoriteShows by grid position.
     */
    private void updateShowSection(List<OrcaAsset> showsList){
        if(showsList!=null&&!showsList.isEmpty()){
            this.mFavoriteShows = showsList;
            mShowAdapter.setBaseAdapter(new MovieAdapter(mContext,
                    false, false).setAssets(mFavoriteShows));
            mShowAdapter.notifyDataSetChanged();
            toggleSectionContent(mSectionShows, HIDE_ALL);
            mIsTVShowsEmpty = false;
            changeDefaultSection();
        }else{
            toggleSectionContent(mSectionShows, SHOW_EMPTY);
            mIsTVShowsEmpty = true;
            changeDefaultSection();
        }
    }

    /**
     * Builds a list parallel to favoriteChannels: for each favorite, the first EPG channel whose
     * external channel id equals the favorite's id, compared null-safely, or a new blank Channel
     * when none matches. For example favorites [A, B] with EPG data holding only B gives [blank,
     * B's Channel]. The result always has the favorites' size, and channels must not be null when
     * favoriteChannels has entries.
     */
    private List<Channel> getChannelDataMapping(List<Channel> channels, List<TVChannel> favoriteChannels){
        List<Channel> channelList = new ArrayList<Channel>();

        for(TVChannel tvChannel : favoriteChannels){
            Channel mappedChannel = new Channel();
            for(Channel channel : channels){
                if(Objects.equal(channel.getExternalChannelId(),tvChannel.getId())){
                    mappedChannel = channel;
                    break;
                }
            }
            channelList.add(mappedChannel);
        }
        return channelList;
    }

    /**
     * Stores the favorites and their mapped EPG data, then passes both lists to a new
     * TVChannelAdapter; null or empty favorites only flag the section empty and show its message,
     * and the channels argument is then not read.
     */
    private void updateChannelSection(List<Channel> channels, List<TVChannel> favoriteChannels){
        if(favoriteChannels!=null&&!favoriteChannels.isEmpty()) {
            mIsChannelsEmpty = false;

            this.mFavoriteChannels = favoriteChannels;
            this.mChannelData = getChannelDataMapping(channels,mFavoriteChannels);

            mChannelAdapter.setBaseAdapter(new TVChannelAdapter(
                    mContext, mFavoriteChannels, mChannelData));
            mChannelAdapter.notifyDataSetChanged();
            toggleSectionContent(mSectionChannels, HIDE_ALL);
            changeDefaultSection();
        } else {
            toggleSectionContent(mSectionChannels, SHOW_EMPTY);
            mIsChannelsEmpty = true;
            changeDefaultSection();
        }
    }

    /** Expand a different favorite section (headers) based on the
     * non-empty favorites sections of the Favorites screen
     */
    private void changeDefaultSection() {
        // Priority is movies, then shows, then channels: the first non-empty section's header is
        // expanded, and when all three are empty this call expands nothing.
        if (!mIsMoviesEmpty) {
            expandSection(mHeaderMovies);
        } else if (!mIsTVShowsEmpty) {
            expandSection(mHeaderShows);
        } else if (mIsTVShowsEmpty && !mIsChannelsEmpty) {
            expandSection(mHeaderChannels);
        }
    }

    /**
     * Each header generator stores its view in the matching field for changeDefaultSection and
     * gives it a translated title and a section icon.
     */
    private View generateMovieHeader(LinearLayout root, EditModeAdapter adapter) {
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        return mHeaderMovies =  generateHeader(root,
                config.getTranslation(R.string.movies),
                mContext.getResources().getDrawable(R.drawable.ic_movie), adapter);
    }

    private View generateShowHeader(LinearLayout root, EditModeAdapter adapter) {
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        return mHeaderShows = generateHeader(root,
                config.getTranslation(R.string.tv_shows),
                mContext.getResources().getDrawable(R.drawable.ic_tvshow), adapter);
    }

    private View generateChannelHeader(LinearLayout root, EditModeAdapter adapter) {
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        return mHeaderChannels = generateHeader(root,
                config.getTranslation(R.string.channels),
                mContext.getResources().getDrawable(R.drawable.ic_onnow), adapter);
    }

    /**
     * Inflated without attaching to root, so the caller decides where it goes. The edit and Done
     * buttons each get a listener holding the other button, so a click on one hides it and shows
     * the other.
     */
    private View generateHeader(LinearLayout root, String title, Drawable icon, EditModeAdapter adapter) {
        View header = mInflater.inflate(R.layout.section_header, root, false);

        ImageView image = (ImageView)header.findViewById(R.id.section_header_icon);
        TextView text = (TextView)header.findViewById(R.id.section_header_title);

        ImageView editButton = (ImageView)header.findViewById(R.id.section_header_edit_btn);
        Button doneButton = (Button)header.findViewById(R.id.section_header_done_btn);

        image.setImageDrawable(icon);
        text.setText(title);

        EditModeButtonListener insideListner = new EditModeButtonListener(doneButton,
                adapter);
        editButton.setOnClickListener(insideListner);
        EditModeButtonListener outsideListner = new EditModeButtonListener(editButton,
                adapter);
        doneButton.setOnClickListener(outsideListner);
        doneButton.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.favorites_btn_done));
        return header;
    }

    private View generateMovieListing(LinearLayout root, EditModeAdapter adapter) {

        // Each listing inflates a fresh section_child frame, sets its translated empty text and
        // hands it to generateListing with a column count from resources; movies and shows share
        // the movies count, channels use num_columns_others.
        mSectionMovies = (FrameLayout)mInflater.inflate(R.layout.section_child, root, false);

        // Set empty message
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        setEmptyText(mSectionMovies, 
                config.getTranslation(R.string.text_empty_favorites_movies));

        return generateListing(mSectionMovies, adapter,
                getResources().getInteger(R.integer.num_columns_movies), new MovieClick(adapter));
    }

    private View generateShowListing(LinearLayout root, EditModeAdapter adapter) {

        mSectionShows = (FrameLayout)mInflater.inflate(R.layout.section_child, root, false);

        // Set empty message
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        setEmptyText(mSectionShows, config.getTranslation(R.string.text_empty_favorites_shows));

        return generateListing(mSectionShows, adapter,
                getResources().getInteger(R.integer.num_columns_movies), new ShowClick(adapter));
    }

    private View generateChannelListing(LinearLayout root, EditModeAdapter adapter) {

        mSectionChannels = (FrameLayout)mInflater.inflate(R.layout.section_child, root, false);

        // Set empty message
        ConfigurationsManager config = ConfigurationsManager
                .getInstance(getActivity());
        setEmptyText(mSectionChannels, config.getTranslation(R.string.text_empty_favorites_channels));

        return generateListing(mSectionChannels, adapter,
                getResources().getInteger(R.integer.num_columns_others), new ChannelClick(adapter));
    }

    /** Adds an empty section text message to the inflated FrameLayout sections
     * @param section
     * @param msg
     */
    private void setEmptyText(FrameLayout section, CharSequence msg) {
        ((TextView)section.findViewById(R.id.section_empty_msg)).setText(msg);
    }

    /**
     * Toggles the content of the favourites sections, i.e. the progress
     * loading and empty favorites content that might be shown
     *
     * @param section
     * @param flags
     */
    private void toggleSectionContent(FrameLayout section, int flags) {
        // show/hide loading
        View loading = section.findViewById(R.id.section_loading);
        // Each flag is checked by masking its own bit, so other bits don't affect it: with
        // HIDE_ALL both views are gone, and with SHOW_EMPTY (0x10) the loading view is gone and
        // the message visible.
        if(SHOW_PROGRESS == (flags & SHOW_PROGRESS)) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }

        // show/hide existence of empty message
        View message = section.findViewById(R.id.section_empty_msg);
        if(SHOW_EMPTY == (flags & SHOW_EMPTY)) {
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }

    /**
     * Every section starts with its loading view visible and empty message hidden until a fetch
     * callback switches it; the returned view is the section frame itself, now holding a
     * configured grid.
     */
    private View generateListing(FrameLayout section, EditModeAdapter adapter,
                                 Integer numColumns, AdapterView.OnItemClickListener selectionListener) {

        // Default all listing start with the progress loading
        toggleSectionContent(section, SHOW_PROGRESS);

        // Favorites listing
        GridView gv = (GridView)section.findViewById(R.id.section_listing);
        gv.setNumColumns(numColumns);
        gv.setOnItemClickListener(selectionListener);
        gv.setAdapter(adapter);

        return section;
    }

    /**
     * Serves both buttons of a header: the clicked view's id decides whether edit mode is entered
     * or left, and the alternate view is the other button of the pair. Both references are weak;
     * if either has been collected the click is ignored.
     */
    private class EditModeButtonListener implements View.OnClickListener {

        private final WeakReference<View> mAlternateView;
        private final WeakReference<EditModeAdapter> mAdapter;

        public EditModeButtonListener(View alternateView, EditModeAdapter adapter) {
            mAlternateView = new WeakReference<View>(alternateView);
            mAdapter = new WeakReference<EditModeAdapter>(adapter);
        }

        @Override
        public void onClick(View view) {
            EditModeAdapter adapter = mAdapter.get();
            View alternateView = mAlternateView.get();
            if(null != adapter && null != alternateView) {

                // Set the button pressed state
                boolean isInEditMode = (view.getId() == R.id.section_header_edit_btn);

                // Entering edit mode makes sure it only happens once.
                if(isInEditMode) {

                    // The gate is fragment-wide, so an edit click in a second section while
                    // another is editing returns here without changing anything.
                    if(!mIsEditAllowed) {
                        return; // Already in edit mode
                    }
                    mIsEditAllowed = false;
                } else{
                    // Any click that is not on the edit button, i.e. Done, reopens editing for all
                    // sections.
                    mIsEditAllowed = true;
                }

                // Update adapter (section)
                adapter.setEditMode(isInEditMode);

                // Update buttons visibility
                view.setVisibility(View.GONE);
                alternateView.setVisibility(View.VISIBLE);

                // Update data
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards a movie tap as the asset's external id; the grid position indexes mFavoriteMovies,
     * which matches the inner adapter built from that list. Taps are dropped while the section is
     * in edit mode or when no listener is reachable.
     */
    private class MovieClick implements AdapterView.OnItemClickListener {
        private final WeakReference<EditModeAdapter> mAdapter;

        public MovieClick(EditModeAdapter adapter) {
            mAdapter = new WeakReference<EditModeAdapter>(adapter);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Only launch movie if not in edit mode
            if(mAdapter.get().isInEditMode()) {
                return;
            } else if(null == mOnFavoritesClickListener) {
                return;
            }

            OnFavoritesClickListener favoritelistener = mOnFavoritesClickListener.get();
            if(null == favoritelistener) {
                return;
            }

            // Launch play movie
            favoritelistener.onFavoriteMovieClick(mFavoriteMovies.get(position).getExternalId());
        }

    }

    /**
     * Like MovieClick, but passes the whole OrcaAsset from mFavoriteShows to the listener rather
     * than an id.
     */
    private class ShowClick implements AdapterView.OnItemClickListener {
        private final WeakReference<EditModeAdapter> mAdapter;

        public ShowClick(EditModeAdapter adapter) {
            mAdapter = new WeakReference<EditModeAdapter>(adapter);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Only launch tv shows if not in edit mode
            if(mAdapter.get().isInEditMode()) {
                return;
            } else if(null == mOnFavoritesClickListener) {
                return;
            }

            OnFavoritesClickListener favoritelistener = mOnFavoritesClickListener.get();
            if(null == favoritelistener) {
                return;
            }

            // Launch playing tv show
            favoritelistener.onFavoriteShowClick(mFavoriteShows.get(position));
        }

    }
    
    /**
     * Ignores positions outside mFavoriteMovies, then asks the fetcher to remove the movie by its
     * external content id. The asset object, not the position, is captured, so on success
     * remove(Object) drops it even if the list shifted meanwhile; a false or null result leaves
     * everything unchanged. The adapter argument is cast to MovieAdapter, so it must be the inner
     * adapter set in updateMovieSection.
     */
    private class RemoveMovie implements EditModeAdapter.OnEventListener {
        @Override
        public void onRemoveItem(int position, final BaseAdapter adapter) {
            if(position < 0 || position >= mFavoriteMovies.size()) {
                return;
            }
            
            final OrcaAsset movie = mFavoriteMovies.get(position);
            mFetcher.removeFavoriteMovie(getActivity(), movie.getExternalContentId(), new Callback<Boolean>() {
                public void execute(Boolean success) {
                    if(BooleanUtils.isTrue(success)) {
                        mFavoriteMovies.remove(movie);
                        ((MovieAdapter)adapter).setAssets(mFavoriteMovies);
                        adapter.notifyDataSetChanged();
                        
                        // Removing the last movie switches the section to its empty message and
                        // lets changeDefaultSection expand the next non-empty header.
                        if (mFavoriteMovies.isEmpty()) {
                            toggleSectionContent(mSectionMovies, SHOW_EMPTY);
                            mIsMoviesEmpty = true;
                            changeDefaultSection();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as RemoveMovie for shows, using removeFavoriteTvShow; the inner adapter is given
     * mFavoriteShows again after the removal.
     */
    private class RemoveShow implements EditModeAdapter.OnEventListener {
        @Override
        public void onRemoveItem(int position, final BaseAdapter adapter) {
            if(position < 0 || position >= mFavoriteShows.size()) {
                return;
            }

            final OrcaAsset show = mFavoriteShows.get(position);
            mFetcher.removeFavoriteTvShow(getActivity(), show.getExternalContentId(), new Callback<Boolean>() {
                public void execute(Boolean success) {
                    if (BooleanUtils.isTrue(success)) {
                        mFavoriteShows.remove(show);
                        ((MovieAdapter)adapter).setAssets(mFavoriteShows);
                        adapter.notifyDataSetChanged();


                        if (mFavoriteShows.isEmpty()) {
                            toggleSectionContent(mSectionShows, SHOW_EMPTY);
                            mIsTVShowsEmpty = true;
                            changeDefaultSection();
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike the other removals, channels are saved by sending the whole remaining favorites list
     * to updateFavouriteChannels rather than one id. For example favorites [A, B, C] with B
     * removed sends [A, C]; the stored lists are only trimmed after the callback reports success.
     */
    private class RemoveChannel implements EditModeAdapter.OnEventListener {
        @Override
        public void onRemoveItem(int position, final BaseAdapter adapter) {
            if(position < 0 || position >= mFavoriteChannels.size()) {
                return;
            }

            final TVChannel channel = mFavoriteChannels.get(position);

            // Send the favourite list without the removed channel
            final List<TVChannel> list = new ArrayList<TVChannel>(mFavoriteChannels);
            // The index is looked up again on success for both parallel lists, since the lists
            // may have changed while the request was pending.
            final int index = mFavoriteChannels.indexOf(channel);
            // The copy is trimmed, not mFavoriteChannels, so the displayed list stays intact if
            // the update fails.
            list.remove(index);
            mFetcher.updateFavouriteChannels(getActivity(), list, new Callback<Boolean>() {

                @Override
                public void execute(Boolean response) {
                    // The result is logged at error level whatever its value.
                    L.e("FavouritesFragment", "updateFavouriteChannels success: " + response);
                        if(response){
                            final int currentIndex = mFavoriteChannels.indexOf(channel);
                            if (currentIndex >= 0) {
                                // Removing at one index from both lists keeps mChannelData aligned
                                // with mFavoriteChannels.
                                mFavoriteChannels.remove(currentIndex);
                                mChannelData.remove(currentIndex);
                            }

                            if (mFavoriteChannels.isEmpty()) {
                                toggleSectionContent(mSectionChannels, SHOW_EMPTY);
                                mIsChannelsEmpty = true;
                                changeDefaultSection();
                            }
                            adapter.notifyDataSetChanged();
                        }

                }
            });
        }

    }

    /**
     * Passes the tapped favorite's channel id from mFavoriteChannels; like the other click
     * listeners it does nothing in edit mode or without a reachable listener.
     */
    private class ChannelClick implements AdapterView.OnItemClickListener {
        private final WeakReference<EditModeAdapter> mAdapter;

        public ChannelClick(EditModeAdapter adapter) {
            mAdapter = new WeakReference<EditModeAdapter>(adapter);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only tune channel if not in edit mode
            if(mAdapter.get().isInEditMode()) {
                return;
            } else if(null == mOnFavoritesClickListener) {
                return;
            }

            final OnFavoritesClickListener favoritelistener = mOnFavoritesClickListener.get();
            if(null == favoritelistener) {
                return;
            }

            // Launch tune channel
            favoritelistener.onFavoriteChannelClick(mFavoriteChannels.get(position).getId());


        }

    }

    /**
     * Triggers handler method for error and useless callbacks
     */
    private static class FavoritesTriggersHandler implements UserManager.Triggers {
        /**
         * Both triggers do nothing, so a login request or an error reported through them leaves
         * the screen as it is.
         */
        @Override
        public void onRequestUserLogin() {
            // Ignored
        }

        @Override
        public void onRequestError(String message) {
            // Ignore errors
        }
    }
}
