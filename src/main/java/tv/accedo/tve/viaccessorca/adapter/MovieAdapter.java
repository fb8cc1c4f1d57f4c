/*
 * Backs a grid of assets: callers feed assets through addAsset, addAssets or setAssets, which
 * append to a full list and to the list currently shown. getView binds each shown asset to a
 * recycled cell with a thumbnail or channel logo, a title, an optional channel and broadcast time,
 * and recording icons. A genre filter rebuilds the shown list from the full list on Android's
 * filter worker thread, so writes to the full list take the adapter's monitor. Channel and
 * recording-ticket lists are injected separately and are read only while binding; setChannels does
 * not refresh the grid, so new logos appear on the next bind.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.util.BitmapUtils;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Adapter for grid items.
 * Uses a ViewHolder design and can filter the assets by genre.
 */

public class MovieAdapter extends BaseAdapter implements Filterable {
    /**
     * Every asset added since the last clear. The genre filter reads this list, so writes to it
     * are made under synchronized (this), the same lock that performFiltering holds.
     */
    private ArrayList<Asset> mAssets = new ArrayList<Asset>();
    /**
     * What the grid actually shows, since getCount and getItem read it. After a filter run it is
     * the list published by GenreFilter, and later additions are appended to it directly without
     * being checked against the active genre.
     */
    private List<Asset> mFilteredAssets;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private GenreFilter mGenreFilter;

    private Context context;
    private final LayoutInflater mInflater;
    /**
     * Only changes the title height: when false the title gets two lines. The rating bar is hidden
     * for every item regardless of this flag.
     */
    private final boolean mShowRatings;
    /**
     * Selects the landscape cell layout and the tvshow icon dimensions instead of the movie ones.
     */
    private final boolean mLandscape;
    private List<Channel> channelList;
    /**
     * Taken from the most recent addAsset call and applied to every row; addAssets leaves it
     * unchanged. When false, rows also show the channel name and broadcast time.
     */
    private boolean isMovie = true;
    private List<RecordingTicket> recordingTickets;

    public MovieAdapter(Context context, boolean showRatings, boolean landscape) {
        super();
        mFilteredAssets = new ArrayList<Asset>();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mShowRatings = showRatings;
        mLandscape = landscape;
    }


    /**
     * Appends one asset to both lists and refreshes. A null asset is ignored and leaves isMovie as
     * it was. Returns this for chaining.
     */
    public <T extends Asset> MovieAdapter addAsset(T asset, boolean isMovie) {
        if (asset != null) {
            synchronized (this) {
                mAssets.add(asset);
            }
            mFilteredAssets.add(asset);
            this.isMovie = isMovie;
            notifyDataSetChanged();
        }
        return this;
    }
    /**
     * Appends the whole list to both lists without touching isMovie, and ignores a null list. Null
     * elements are kept, and getView hides their rows.
     */
    public MovieAdapter addAssets(List<? extends Asset> assets) {
        if (assets != null) {
            synchronized (this) {
                mAssets.addAll(assets);
            }
            mFilteredAssets.addAll(assets);
            notifyDataSetChanged();
        }
        return this;
    }

    /**
     * clear() swaps in fresh lists before the new assets are added, so two refreshes are
     * requested.
     */
    public MovieAdapter setAssets(List<? extends Asset> assets) {
        clear();
        return addAssets(assets);
    }

    /**
     * Assigns new list objects rather than emptying the old ones, so a list previously published
     * by the filter is left as it was.
     */
    public MovieAdapter clear() {
        mAssets = new ArrayList<Asset>();
        mFilteredAssets = new ArrayList();
        notifyDataSetChanged();
        return this;
    }

    /**
     * Stores the reference without refreshing; logos use it on the next bind.
     */
    public void setChannels(List<Channel> channelList) {
        this.channelList = channelList;
    }

    /**
     * Requests a rebind so the recording icons reflect the new tickets.
     */
    public void setRecordingTickets(List<RecordingTicket> recordingTickets) {
        this.recordingTickets = recordingTickets;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilteredAssets.size();
    }

    @Override
    public Asset getItem(int position) {
        return mFilteredAssets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            // A new cell picks the landscape or portrait layout from mLandscape and caches its
            // child views in a ViewHolder stored as the view's tag.
            view = mInflater.inflate(mLandscape ? R.layout.griditem_movie_landscape : R.layout.griditem_movie, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.mTextView = (TextView) view.findViewById(R.id.textViewTitle);
            viewHolder.mTxtChannel = (TextView) view.findViewById(R.id.textViewChannel);
            viewHolder.mtxtDate = (TextView) view.findViewById(R.id.textViewDate);
            // The placeholder title is set at inflation. The asset title below replaces it, and
            // the placeholder is restored when the title is null.
            viewHolder.mTextView.setText(ConfigurationsManager.getInstance(context).getTranslation(R.string.text_empty_title_listing));
            viewHolder.mImageViewRecording = (ImageView) view.findViewById(R.id.imageViewRecording);
            viewHolder.mImageViewScheduled = (ImageView) view.findViewById(R.id.imageViewScheduled);
            viewHolder.mImageViewNPVR = (ImageView) view.findViewById(R.id.imageViewNPVR);
            viewHolder.mImageViewCatchup = (ImageView) view.findViewById(R.id.imageViewCatchup);
            if (!mShowRatings) {
                viewHolder.mTextView.setLines(2);
            }
            viewHolder.mRatingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A recycled cell may still have a load running for its previous asset; cancelling it
            // stops that image from landing on the new row.
            ImageLoader.cancel(context, viewHolder.mImageView);
        }
        final Asset asset = getItem(position);
        if (asset == null) {
            // Null entries can come in through addAssets; the cell is collapsed instead of bound.
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            // Wraps plain assets so that thumbnail, channel number and broadcast fields are read
            // the same way for every asset.
            final OrcaAsset orcaAsset = asset instanceof OrcaAsset ? (OrcaAsset) asset : new OrcaAsset(asset);
            final String thumbnail = orcaAsset.getThumbnail();
            // load thumbnail from resources
            if (!TextUtils.isEmpty(thumbnail) && !orcaAsset.getImages().isEmpty()) {
                // The thumbnail key is looked up among the asset's images. When found, the URL is
                // rewritten for the cell's pixel size and encoded before loading.
                Resource resource = ModelUtils.getResource(orcaAsset.getImages(), thumbnail);
                if (resource != null) {
                    // Dimensions are read in pixels from resources and truncated to int.
                    int scaledWidth = (int) context.getResources().getDimension(mLandscape ? R.dimen.tvshow_griditem_icon_width : R.dimen.movie_griditem_icon_width);
                    int scaledHeight = (int) context.getResources().getDimension(mLandscape ? R.dimen.tvshow_griditem_icon_height : R.dimen.movie_griditem_icon_height);
                    String url = resource.getUrl();
                    url = BitmapUtils.getScaledImageUrl(url, scaledWidth, scaledHeight);
                    ImageLoader.load(context, Tools.encodeUrl(url), viewHolder.mImageView, R.drawable.placeholder_movie, Constants.assetType.MOVIE);
                } else {
                    // Key present but no matching image: programs fall back to their channel logo,
                    // matched by channel number, and other assets get the movie placeholder.
                    if (orcaAsset.getType() == Asset.AssetType.PROGRAM) {
                        Channel channel = getChannel(orcaAsset.getChannelNumber());
                        // Without a matching channel, the placeholder is shown on this path.
                        if (channel != null) {
                            ImageLoader.load(context, channel.getLogo(context), viewHolder.mImageView, R.drawable.placeholder_movie, Constants.assetType.MOVIE);
                        } else {
                            viewHolder.mImageView.setImageResource(R.drawable.placeholder_movie);
                        }
                    } else {
                        viewHolder.mImageView.setImageResource(R.drawable.placeholder_movie);
                    }
                }
            } else {
                // No thumbnail key or no images: programs pass their channel logo, or null when no
                // channel matches, to the loader along with the placeholder; other assets get the
                // placeholder directly.
                if (orcaAsset.getType() == Asset.AssetType.PROGRAM) {
                    Channel channel = getChannel(orcaAsset.getChannelNumber());
                    ImageLoader.load(context, channel != null ? channel.getLogo(context) : null, viewHolder.mImageView, R.drawable.placeholder_movie, Constants.assetType.MOVIE);
                } else {
                    viewHolder.mImageView.setImageResource(R.drawable.placeholder_movie);
                }
            }
            
            // The channel and date views are changed only on this path; in movie mode they keep
            // whatever state the layout or a previous bind left.
            if (!isMovie)
            {
                viewHolder.mTxtChannel.setVisibility(View.VISIBLE);
                viewHolder.mTxtChannel.setText(asset.getChannelname());
                // The start time is printed on a 12-hour clock with an AM/PM marker, then
                // day/month/two-digit year, in the EET zone.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mma  dd/MM/yy");
                sdf.setTimeZone(TimeZone.getTimeZone("EET"));
                if (orcaAsset.getBroadcastTime()!=null && orcaAsset.getBroadcastendTime()!=null){
                // Broadcast times are epoch milliseconds held in strings, so a non-numeric value
                // throws NumberFormatException. Both times must be present, otherwise the date
                // line is hidden.
                long duration = Long.parseLong(orcaAsset.getBroadcastendTime())-Long.parseLong(orcaAsset.getBroadcastTime());
                // The duration is formatted as a time of day in UTC, so 5,400,000 ms gives "  1h
                // 30m". Because H is the hour of the day, 25 hours (90,000,000 ms) shows as "  1h
                // 00m".
                SimpleDateFormat sdf2 = new SimpleDateFormat("  H'h' mm'm'");
                sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                String durStr = sdf2.format(new Date(duration));
                viewHolder.mtxtDate.setVisibility(View.VISIBLE);
                // The duration string already begins with two spaces, so it is appended directly
                // after the start time.
                viewHolder.mtxtDate.setText(sdf.format(new Date(Long.parseLong(orcaAsset.getBroadcastTime())))+durStr);
                } else {
                    viewHolder.mtxtDate.setVisibility(View.GONE);
                }
            }
            
            // set title of asset
            final String title = orcaAsset.getTitle();
            if (title != null) {
                viewHolder.mTextView.setText(title);
            } else {
                viewHolder.mTextView.setText(ConfigurationsManager.getInstance(context).getTranslation(R.string.text_empty_title_listing));
            }
            // The rating bar may be absent from a layout, hence the null check; when it is present
            // it is always hidden.
            if (viewHolder.mRatingBar != null) {
                viewHolder.mRatingBar.setVisibility(View.GONE);
            }
            setRecordingIndicators(viewHolder, orcaAsset);
        }
        return view;
    }

    /**
     * Indicators change only when all four views exist in the layout. STATUS_FUTURE_RECORDING shows
     * the scheduled icon, STATUS_IN_RECORDING the recording icon and STATUS_RECORDED the NPVR
     * icon. No ticket, or any other status, hides all three.
     */
    private void setRecordingIndicators(ViewHolder viewHolder, OrcaAsset orcaAsset) {
        if (viewHolder.mImageViewRecording != null && viewHolder.mImageViewNPVR != null && viewHolder.mImageViewCatchup != null && viewHolder.mImageViewScheduled != null) {
            // The ticket for this asset is looked up in the list set by setRecordingTickets. At
            // most one of the three flags can be true, since each compares the same status.
            final RecordingTicket ticket = Tools.getRecordingTicketForAsset(recordingTickets, orcaAsset);
            final boolean scheduled = ticket != null && ticket.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING;
            final boolean recording = ticket != null && ticket.getStatus() == RecordingTicket.STATUS_IN_RECORDING;
            final boolean npvr = ticket != null && ticket.getStatus() == RecordingTicket.STATUS_RECORDED;
            viewHolder.mImageViewRecording.setVisibility(recording ? View.VISIBLE : View.GONE);
            viewHolder.mImageViewScheduled.setVisibility(scheduled ? View.VISIBLE : View.GONE);
            viewHolder.mImageViewNPVR.setVisibility(npvr ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        if (mGenreFilter == null) {
            mGenreFilter = new GenreFilter();
        }
        return mGenreFilter;
    }

    /**
     * Linear scan that returns the first channel whose number equals the program's channel number,
     * ignoring case. Returns null when no channel list was set or nothing matches.
     */
    private Channel getChannel(String programChannelNumber) {
        Channel returnChannel = null;
        if (channelList != null) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getNumber().equalsIgnoreCase(programChannelNumber)) {
                    returnChannel = channelList.get(i);
                    break;
                }
            }
        }
        return returnChannel;
    }

    /**
     * Filtering runs asynchronously through Android's Filter: matching happens off the UI thread,
     * and the shown list changes later in publishResults, not before this method returns.
     */
    public void filterByGenre(String genre) {
        // Access valid Filter
        getFilter().filter(genre);
    }

    /**
     * Holds the child views found once per inflated cell, so rebinding skips findViewById. Any of
     * them may be null when a layout lacks that id.
     */
    private static class ViewHolder {
        private ImageView mImageView;
        private TextView mTextView;
        private TextView mTxtChannel;
        private TextView mtxtDate;
        private RatingBar mRatingBar;
        private ImageView mImageViewRecording;
        private ImageView mImageViewScheduled;
        private ImageView mImageViewNPVR;
        private ImageView mImageViewCatchup;
    }

    private class GenreFilter extends Filter {
        // Keeps the assets with a category matching the genre; an empty genre or "all" keeps every asset
        @Override
        protected FilterResults performFiltering(CharSequence genre) {
            final FilterResults filterResults = new FilterResults();
            final String filterString = genre.toString();
            // Locks the adapter so that addAsset and addAssets cannot change mAssets while it is
            // iterated on the filter thread.
            synchronized (MovieAdapter.this) {
            // The "all" label is compared through its translated text, so the genre string must
            // match the current translation, in any letter case.
            if (!TextUtils.isEmpty(filterString) && !filterString.equalsIgnoreCase(ConfigurationsManager.getInstance(VIAccessOrca.getContext()).getTranslation(R.string.filter_all))) {
                final List filteredAssets = new ArrayList();
                for (Asset a : mAssets) {
                    final List<MediaCategory> categories = a.getCategories();
                    if (categories != null) {
                        for (MediaCategory category : categories) {
                            // A category matches when its toString equals the genre, ignoring
                            // case. The break adds each asset at most once, even when several
                            // categories match.
                            if (!TextUtils.isEmpty(category.toString()) && category.toString().equalsIgnoreCase(filterString)) {
                                filteredAssets.add(a);
                                break;
                            }
                        }
                    }
                }
                filterResults.values = filteredAssets;
                filterResults.count = filteredAssets.size();
            } else {
                // a copy, so that later additions are not applied twice to the same list
                filterResults.values = new ArrayList<Asset>(mAssets);
                filterResults.count = mAssets.size();
            }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread and replaces the shown list wholesale with the filter's
            // result.
            mFilteredAssets = (List) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
