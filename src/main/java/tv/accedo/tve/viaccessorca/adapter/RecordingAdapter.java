/*
 * Backs a list of recording tickets in which series episodes are collapsed into one row per
 * series, and those series rows come before the single recordings. setData, setStatusFilter and
 * setNameFilter each rerun applyFiltersAndSort, which filters tickets by status, expiry and search
 * text and sorts them by start date. It then calls concatSeries, which pulls out the tickets that
 * belong to a series, and groupBySeries, which buckets them into seriesMap. getItem maps the first
 * seriesMap.size() positions to Series keys and the later ones to tickets in
 * recordingTicketsFiltered, and getView binds either kind. Selections are stored as row positions,
 * so every rebuild of the rows also clears them.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hudomju.swipe.SwipeToDismissTouchListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Series;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Adapter class for the recordings listing.
 */
public class RecordingAdapter extends BaseAdapter {

    private final Context context;
    private final EpgService epgService;
    private final NpvrService npvrService;
    /**
     * Channel list used to look up names, logos and parental ratings; it is null until setChannels
     * is called and is passed as is to Tools.getChannelById.
     */
    private List<Channel> channels;
    /**
     * Single tickets with no series that passed the filters, in display order; they fill the rows
     * after the series rows.
     */
    private List<RecordingTicket> recordingTicketsFiltered = new ArrayList<>();
    /**
     * Selected row positions, not ticket indices; a position below seriesMap.size() stands for a
     * whole series.
     */
    private List<Integer> selectedTickets = new ArrayList<>();
    /**
     * Series rows, each key holding its episodes in the filtered sort order.
     */
    private Map<Series, List<RecordingTicket>> seriesMap = new HashMap<>();

    /**
     * Source list given to setData; the adapter only reads it, on each filter rerun.
     */
    private List<RecordingTicket> recordingTickets = new ArrayList<>();
    /**
     * Scratch list of filtered tickets that have a series, rebuilt by concatSeries before
     * grouping.
     */
    private List<RecordingTicket> recordingSeries = new ArrayList<>();
    //Filtering
    private int statusFilter = RecordingTicket.STATUS_RECORDED;
    /**
     * Search text; empty means no name filtering, and any match is highlighted in the row texts.
     */
    private String nameFilter = "";
    /**
     * Controls whether the row checkboxes are visible.
     */
    private boolean isEditing = false;
    private ConfigurationsManager cm;
    /**
     * Swipe-to-dismiss listener whose pending dismiss each row's undo view can revert; it may be
     * null.
     */
    private SwipeToDismissTouchListener touchListener;


    /**
     * Public constructor.
     */
    public RecordingAdapter(Context context, EpgService epgService, NpvrService npvrService, SwipeToDismissTouchListener swipeToDismissTouchListener) {
        this.context = context;
        this.epgService = epgService;
        this.npvrService = npvrService;
        this.touchListener = swipeToDismissTouchListener;
        cm = ConfigurationsManager.getInstance(context);
    }

    @Override
    public int getCount() {
        // Series rows plus single-ticket rows, e.g. 2 series and 5 singles give 7 rows.
        return seriesMap.size() + recordingTicketsFiltered.size();
    }

    @Override
    public Object getItem(int i) {
        if (i < seriesMap.size()) {
            // Builds a list from the key set on every call, so which series sits at a position
            // follows the map's iteration order, which holds only while seriesMap is unchanged.
            return new ArrayList<Series>(seriesMap.keySet()).get(i);
        } else {
            // Offsets past the series rows, e.g. with 2 series, position 4 is the third single
            // ticket.
            return recordingTicketsFiltered.get(i - seriesMap.size());
        }
    }

    /**
     * Looks up the channel of a single-ticket row; a series row gets a new empty Channel instead.
     */
    public Channel getItemChannel(int i){
        if (getItem(i) instanceof RecordingTicket){
            RecordingTicket ticket = (RecordingTicket) getItem(i);
           return Tools.getChannelById(channels, ticket.getChannelId());
        } else {
            return new Channel();
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row keeps its ViewHolder in the tag; only a new row is inflated and given a
        // holder.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_recording, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        String prName = "";
        Channel channel = null;
        String programId = "";
        if (getItem(position) instanceof RecordingTicket) {
            final RecordingTicket ticket = (RecordingTicket) getItem(position);
            prName = ticket.getPrName();
            programId = ticket.getProgramId();
            channel = Tools.getChannelById(channels, ticket.getChannelId());
            holder.imageViewSeries.setVisibility(View.GONE);
            holder.textViewTitle.setText(getHighlightSpannable(ticket.getName(), nameFilter));
            holder.textViewChannel.setText(getHighlightSpannable(channel != null ? channel.getName() : "", nameFilter));
            holder.textViewDate.setText(getHighlightSpannable(generateTimes(ticket), nameFilter));
        } else {
            final Series series = (Series) getItem(position);
            // The first episode stands in for the series; groups keep the filtered sort order, so
            // under STATUS_RECORDED it is the newest episode.
            RecordingTicket firstTicket = seriesMap.get(series).get(0);
            prName = firstTicket.getPrName();
            programId = firstTicket.getProgramId();
            holder.imageViewSeries.setVisibility(View.VISIBLE);
            holder.textViewTitle.setText(getHighlightSpannable(series.getName(), nameFilter));
            channel = Tools.getChannelById(channels, firstTicket.getChannelId());
            holder.textViewChannel.setText(getHighlightSpannable(channel != null ? channel.getName() : "", nameFilter));
            // Chooses the singular or plural translation by episode count, e.g. 1 gives the
            // OneEpisode string and 3 gives "3 " plus the lowercased Episodes string.
            String episodes = cm.getTranslation(seriesMap.get(series).size() == 1 ? R.string.OneEpisode : R.string.Episodes).toLowerCase();
            holder.textViewDate.setText(getHighlightSpannable(seriesMap.get(series).size() + " " + episodes, nameFilter));
        }
        // The parental label falls back from the ticket's value to the channel's, and it is hidden
        // when neither is non-blank.
        if (prName != null && !TextUtils.isEmpty(prName.trim())) {
            holder.textViewParental.setText(prName);
            holder.textViewParental.setVisibility(View.VISIBLE);
        } else if (channel != null && !TextUtils.isEmpty(channel.getPrName().trim())) {
            holder.textViewParental.setText(channel.getPrName());
            holder.textViewParental.setVisibility(View.VISIBLE);
        } else {
            holder.textViewParental.setVisibility(View.GONE);
        }

        // Thumbnails are fetched only on tablet devices.
        if (DeviceIdentifier.isTabletType()) {
            // Background as temporary placeholder, and also as target for ImageLoader mechanism to decide dynamic sized of target dimensions
            holder.imageView.setImageResource(R.drawable.placeholder_show);
            // Get all images of Program
            if (holder.asyncTaskProgramDetail != null) {
                // Cancels the request this recycled holder started for an earlier row, since both
                // requests would write into the same image view.
                holder.asyncTaskProgramDetail.cancel(true);
            }
            final Channel finalChannel = channel;
            // The program's thumbnail resource is preferred, and the channel logo is used only
            // when the program has no thumbnail id; a null program or an error leaves the
            // placeholder.
            holder.asyncTaskProgramDetail = epgService.getProgramDetail(context, programId, false, new Callback<Program>() {
                @Override
                public void execute(Program program) {
                    if (program != null) {
                        ImageResolver.resolve(context, program.getAttachments(), program);
                        String thumbnail = program.getThumbnail();
                        if (!TextUtils.isEmpty(thumbnail)) {
                            Resource resource = ModelUtils.getResource(program.getImages(), thumbnail);
                            if (resource != null) {
                                ImageLoader.load(context, resource.getUrl(), holder.imageView, R.drawable.placeholder_show, Constants.assetType.RECORDING);
                            }
                        } else if (finalChannel != null) {
                            ImageLoader.load(context, finalChannel.getLogo(context), holder.imageView, R.drawable.placeholder_show, Constants.assetType.RECORDING);
                        }
                    }
                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception e) {
                    //NoOp
                }
            });
        }
        if (holder.checkBox != null) {
            // Detach the recycled listener so it does not react to the state of the new position
            holder.checkBox.setOnCheckedChangeListener(null);
            // The checked state comes from the stored positions, not from the recycled view.
            holder.checkBox.setChecked(isSelected(position));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The listener captures this row's position, so the selection is recorded by
                    // position.
                    if (isChecked)
                        selectedTickets.add(position);
                    else
                        removeSelected(position);
                }
            });
            if (isEditing)
                holder.checkBox.setVisibility(View.VISIBLE);
            else
                holder.checkBox.setVisibility(View.GONE);
        }

        // Tapping the undo view reverts the swipe dismiss still pending, if there is one.
        if (holder.undoView != null){
            holder.undoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (touchListener != null && touchListener.existPendingDismisses()){
                        touchListener.undoPendingDismiss();
                    }
                }
            });
        }

        return v;
    }

    public void clearSelected(){
        selectedTickets.clear();
    }

    /**
     * Linear scan of the stored positions; each Integer entry is unboxed for the comparison.
     */
    private boolean isSelected(int position){
        if(selectedTickets != null) {
            for (int i = 0; i < selectedTickets.size(); i++) {
                if (selectedTickets.get(i) == position){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first matching entry, by its index in the list.
     */
    private void removeSelected(int position){
        if(selectedTickets != null){
            for (int i = 0; i < selectedTickets.size(); i++) {
                if (selectedTickets.get(i) == position){
                    selectedTickets.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the rows and clears selections; a negative status shows tickets of every status.
     */
    public void setStatusFilter(int status) {
        statusFilter = status;
        applyFiltersAndSort();
        notifyDataSetChanged();
    }

    /**
     * Refilters so that only tickets whose title, channel name or formatted time text contains the
     * text remain.
     */
    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
        applyFiltersAndSort();
        notifyDataSetChanged();
    }

    /**
     * Only rebinds the rows; channel-name matching in the filter is not rerun until the next
     * setData or filter change.
     */
    public void setChannels(List<Channel> channels){
        this.channels = channels;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editing){
        this.isEditing = editing;
        notifyDataSetChanged();
    }

    /**
     * Keeps the list by reference and filters it at once.
     */
    public void setData(List<RecordingTicket> recordings) {
        this.recordingTickets = recordings;
        applyFiltersAndSort();
        notifyDataSetChanged();
    }

    /**
     * Expands each selected position: a ticket row adds one ticket and a series row adds all its
     * episodes, e.g. a 3-episode series plus one single yields 4 tickets.
     */
    public ArrayList<RecordingTicket> getSelectedTickets(){
        ArrayList<RecordingTicket> ticketsList = new ArrayList<>();
        for (int i = 0; i<selectedTickets.size(); i++){
            if (getItem(selectedTickets.get(i)) instanceof RecordingTicket){
                ticketsList.add((RecordingTicket)getItem(selectedTickets.get(i)));
            } else if (getItem(selectedTickets.get(i)) instanceof Series){
                ticketsList.addAll(seriesMap.get(getItem(selectedTickets.get(i))));
            }
        }
        return ticketsList;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<RecordingTicket> getRecordingTicketsFiltered(){
        return recordingTicketsFiltered;
    }

    /**
     * Highlights only the first case-insensitive match, e.g. "Match Day" with filter "day" gets a
     * span over indices 6 to 9; with an empty filter or no match the text stays unstyled.
     */
    private Spannable getHighlightSpannable(String string, final String filter) {
        Spannable spannable = new SpannableString(string);
        if (!TextUtils.isEmpty(filter) && Tools.indexOfIgnoreCase(string, filter) > -1) {
            final int indexOf = Tools.indexOfIgnoreCase(string, filter);
            spannable.setSpan(
                    new BackgroundColorSpan(context.getResources().getColor(R.color.telekom_highlight)),
                    indexOf,
                    indexOf + filter.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return spannable;
    }

    /**
     * Builds the text "start time and date, then length", followed by the days left before the
     * window ends when one is set.
     */
    private String generateTimes(RecordingTicket recording) {
        long start = recording.getStartDate();
        // The ticket span includes lead and lag padding, which is removed below so the shown start
        // and length belong to the program itself.
        long duration = recording.getEndDate() - recording.getStartDate();

        SimpleDateFormat formatDate = new SimpleDateFormat("h:mm a  dd/MM/yy");
        SimpleDateFormat formatTime = new SimpleDateFormat("  H'h' mm'm'");

        formatDate.setTimeZone(TimeZone.getTimeZone("EET"));
        // The duration is formatted as a UTC date so a span in milliseconds reads as hours and
        // minutes, e.g. 75 minutes gives "  1h 15m".
        formatTime.setTimeZone(TimeZone.getTimeZone("UTC"));

        //Compute lead & lag times from config
        TimeShiftingServicesConfig config = npvrService.getTimeShiftingServicesConfig(context);
        // Config minutes become milliseconds, e.g. 5 minutes gives 300000.
        long leadTime = config.getLeadTimeInMinutes() * 60 * 1000;
        long lagTime = config.getLagTimeInMinutes() * 60 * 1000;

        String expDate = "";

        if (recording.getWindowEnd() > 0){
            Date windowEndDate = new Date(recording.getWindowEnd());
            Calendar today = Calendar.getInstance();
            long diff = windowEndDate.getTime() - today.getTimeInMillis();
            // Whole days left, truncated toward zero, e.g. 36 hours remaining gives 1.
            int expDays = (int) (diff/(1000*60*60*24));
            // STATUS_RECORDED is the default view. It is the only one that shows the expiry suffix,
            // and it also sorts newest first.
            if (statusFilter == RecordingTicket.STATUS_RECORDED) {
                expDate = " " + String.format("  " + cm.getTranslation(R.string.exp) + " %dd", expDays);
            }
        }

        // Example: a ticket from 19:55 to 21:10 with 5 minutes lead and 10 minutes lag shows start
        // 20:00 and length "  1h 00m", with "m" replaced by the minutes translation.
        return formatDate.format(new Date(start + leadTime)) + "  " + formatTime.format(new Date(duration - leadTime - lagTime)).replace("m", cm.getTranslation(R.string.minutes)) + expDate;
    }

    private void applyFiltersAndSort() {
        recordingTicketsFiltered.clear();
        // Positions change with the new rows, so earlier selections are dropped.
        selectedTickets.clear();
        for (RecordingTicket t : recordingTickets) {
            // A negative statusFilter turns status filtering off.
            if (statusFilter >= 0 && statusFilter != t.getStatus()) {
                continue;
            }
            // Filter by channel Name
            Channel channel = Tools.getChannelById(channels, t.getChannelId());

            // Filter by name
            String title = t.getName();
            String channelName = channel != null ? channel.getName() : "";
            // The formatted time text is searched too, so a query can match a date or time.
            String times = generateTimes(t);

            // Tickets whose retention window has ended are dropped; a windowEnd of zero or less
            // counts as having no window.
            boolean expiredRecording = 0< t.getWindowEnd() && t.getWindowEnd() < System.currentTimeMillis();
            // Filter Recordings by name, add recording to List
            if (!expiredRecording && (TextUtils.isEmpty(nameFilter)
                    || Tools.containsIgnoreCase(title, nameFilter)
                    || Tools.containsIgnoreCase(channelName, nameFilter)
                    || Tools.containsIgnoreCase(times, nameFilter))) {
                recordingTicketsFiltered.add(t);
            }
        }
        // Sort all filtered tickets by Start Date
        Collections.sort(recordingTicketsFiltered, new Comparator<RecordingTicket>() {
            @Override
            public int compare(RecordingTicket ticket1, RecordingTicket ticket2) {
                if (RecordingTicket.STATUS_RECORDED == statusFilter) {
                    return Long.valueOf(ticket2.getStartDate()).compareTo(Long.valueOf(ticket1.getStartDate()));
                } else {
                    return Long.valueOf(ticket1.getStartDate()).compareTo(Long.valueOf(ticket2.getStartDate()));
                }
            }
        });
        // Series tickets are split out only after sorting, so each series group keeps that order.
        concatSeries();
    }

    private void concatSeries() {
        recordingSeries.clear();
        for (RecordingTicket ticket : recordingTicketsFiltered) {
            if (ticket.getSeries() != null) {
                recordingSeries.add(ticket);
            }
        }
        // A second pass removes series tickets through the iterator, because removing inside a
        // for-each would throw ConcurrentModificationException.
        for (Iterator<RecordingTicket> iterator = recordingTicketsFiltered.iterator(); iterator.hasNext(); ) {
            RecordingTicket ticket = iterator.next();
            if (ticket.getSeries() != null)
                iterator.remove();
        }

        groupBySeries();

    }

    private void groupBySeries() {
        seriesMap.clear();
        List<RecordingTicket> series = null;
        for (RecordingTicket ticket : recordingSeries) {
            if (ticket.getSeries() != null){
                Series s = ticket.getSeries();
                // The first ticket for a Series key starts a new list and later ones are appended,
                // so grouping depends on how Series keys compare as equal.
                if (!seriesMap.containsKey(s)){
                    series = new ArrayList<>();
                    series.add(ticket);
                    seriesMap.put(s, series);
                } else {
                    seriesMap.get(s).add(ticket);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean hasSeries(Series series){
        if (!seriesMap.isEmpty()){
            return seriesMap.containsKey(series);
        } else {
            return false;
        }
    }

    public Map<Series, List<RecordingTicket>> getSeriesMap(){
        return seriesMap;
    }

    /**
     * Drills into one series: its episode list becomes the single-ticket rows and the series rows
     * disappear, so getCount equals the episode count until the next applyFiltersAndSort rebuilds
     * the full listing.
     */
    public void showSeriesEpisodes(Series series){
        recordingTicketsFiltered = seriesMap.get(series);
        seriesMap.clear();
        selectedTickets.clear();
        notifyDataSetChanged();
    }

    /**
     * Private class which houses the information for the views which represent an item in the
     * list.
     */
    private static final class ViewHolder {

        private final TextView textViewTitle;
        private final TextView textViewParental;
        private final TextView textViewChannel;
        private final TextView textViewDate;
        private final ImageView imageView;
        private final ImageView imageViewSeries;
        private final ImageView imageViewRemove;
        private final CheckBox checkBox;
        private final View layout;
        private View undoView;
        /**
         * Pending program-detail request for the bound row, kept so getView can cancel it when the
         * holder is reused.
         */
        public AsyncTask asyncTaskProgramDetail;

        private ViewHolder(View root) {
            super();
            textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
            textViewParental = (TextView) root.findViewById(R.id.textViewParental);
            textViewChannel = (TextView) root.findViewById(R.id.textViewChannel);
            textViewDate = (TextView) root.findViewById(R.id.textViewDate);
            imageView = (ImageView) root.findViewById(R.id.imageView);
            imageViewSeries = (ImageView) root.findViewById(R.id.imageViewSeries);
            imageViewRemove = (ImageView) root.findViewById(R.id.imageViewRemove);
            checkBox = (CheckBox) root.findViewById(R.id.checkBox);
            layout = root.findViewById(R.id.layout);
            undoView = root.findViewById(R.id.textViewUndo);
        }
    }
}
