package tv.accedo.tve.blocks.android.service;

import java.util.Date;
import java.util.List;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.model.TVListing;

/**
 * All lookups are asynchronous. Results reach successCallBack and failures reach errorCallBack as
 * AbstractTVEError, never as a return value.
 */
public interface LinearContentService {

    /**
     * Lookup all available TV channels.
     *
     * @param metadata
     * @param successCallBack
     *            A callback that receives all available channels.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getAllChannels(RequestMetadata metadata, Callback<PaginatedList<TVChannel>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Lookup TV channel by a given unique id.
     *
     * @param id
     *            Unique id to identify the channel.
     * @param successCallBack
     *            A callback that receives the channel.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getChannelById(String id, Callback<TVChannel> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Lookup a set of channels by key-in array of ids.
     *
     * @param ids
     *            Array of unique ids.
     * @param metadata
     * @param successCallBack
     *            A callback that receives the channels.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getChannelsByIds(List<String> ids, RequestMetadata metadata, Callback<PaginatedList<TVChannel>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Lookup all channels that has caption in the given language.
     *
     * @param lang
     *            Language key.
     * @param metadata
     * @param successCallBack
     *            A callback that receives the channels.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getChannelsByLanguage(String lang, RequestMetadata metadata, Callback<PaginatedList<TVChannel>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Lookup all channels which has been assigned to an existent category id.
     *
     * @param id
     *            An id of category.
     * @param metadata
     * @param successCallBack
     *            Callback that receives the channels.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getChannelsByCategoryId(String id, RequestMetadata metadata, final Callback<PaginatedList<TVChannel>> successCallBack,
            final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all the TV listings, EPG, of all available channels for the given time span.
     *
     * @param fromDate
     *            Defines the start of the timeframe interested in.
     * @param toDate
     *            Defines the end of the timeframe interested in.
     * @param successCallBack
     *            A callback that receives a list of listings per channel (which includes programs)
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getAllTVListings(Date fromDate, Date toDate, Callback<List<TVListing>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get the TV listing, EPG, of a single channel for the given time span.
     *
     * @param channelId
     *            An id of channel.
     * @param fromDate
     *            Defines the start of the timeframe interested in.
     * @param toDate
     *            Defines the end of the timeframe interested in.
     * @param successCallBack
     *            A callback that receives a listing (which includes programs).
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getTVListingByChannelId(String channelId, Date fromDate, Date toDate, Callback<TVListing> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get the TV listings, EPG, of a set of channels by specific ids for the given time span.
     *
     * @param channelIds
     *            Channels ids that you are looking for listings.
     * @param fromDate
     *            Defines the start of the timeframe interested in.
     * @param toDate
     *            Defines the end of the timeframe interested in.
     * @param successCallBack
     *            A callback that receives a list of listings per channel (which includes programs)
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getTVListingsByChannelIds(List<String> channelIds, Date fromDate, Date toDate, Callback<List<TVListing>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

}
