/*
 * Backs a grid of programs, where each cell shows the program name, its channel and air time when
 * the channel is known, and a thumbnail or channel logo. Programs come in through setPrograms or
 * addPrograms. setRecordingTickets then prunes that same list down to programs that have a live
 * ticket that has not failed and has not been deleted, so pruned programs stay gone until programs
 * are set again. Channels are copied into an internal list and matched by id when binding.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.ModelUtils;

/**
 * Adapter used to populate GridView.
 */

public class ProgramAdapter extends BaseAdapter {

    /**
     * The single list that is both shown and filtered; applyFilter replaces it with a pruned copy.
     */
    private ArrayList<Program> programs = new ArrayList<Program>();
    private ArrayList<Channel> channels = new ArrayList<Channel>();
    private final Context context;
    private List<RecordingTicket> recordingTickets;

    public ProgramAdapter(final Context context) {
        this.context = context;
    }

    public void setPrograms(final ArrayList<Program> programs) {
        this.programs.clear();
        addPrograms(programs);
    }

    /**
     * Filters against the new tickets immediately, then refreshes. Programs added afterwards are
     * not filtered until the next call.
     */
    public void setRecordingTickets(final List<RecordingTicket> recordingTickets) {
        this.recordingTickets = recordingTickets;
        applyFilter();
        notifyDataSetChanged();
    }

    /**
     * Appends without filtering; a null list still requests a refresh.
     */
    public void addPrograms(final List<Program> programs) {
        if (programs != null) {
            this.programs.addAll(programs);
        }
        notifyDataSetChanged();
    }

    public void setChannels(final List<Channel> channels) {
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    public ProgramAdapter clear() {
        programs.clear();
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public Program getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when the list is pruned or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the root layout parameters from the layout file are
            // not applied against the grid.
            convertView = LayoutInflater.from(context).inflate(R.layout.griditem_movie_landscape, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Program program = getItem(position);
        // Channel lookup is by id. When nothing matches, the channel and date lines are hidden for
        // this cell.
        final Channel channel = getChannel(program.getChannelId());

        viewHolder.textViewTitle.setText(program.getName());
        if (channel != null) {
            viewHolder.textViewChannel.setText(channel.getName());
            viewHolder.textViewChannel.setVisibility(View.VISIBLE);
            // Same formatting as the movie grid: a 5,400,000 ms program appends "  1h 30m" to its
            // EET start time. The start pattern here has a space before the AM/PM marker.
            final long duration = program.getEndTime()-program.getStartTime();
            SimpleDateFormat sdf = new SimpleDateFormat( "  H'h' mm'm'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String durStr = sdf.format(new Date(duration));
            sdf = new SimpleDateFormat( "h:mm a  dd/MM/yy");
            sdf.setTimeZone(TimeZone.getTimeZone("EET"));
            viewHolder.textViewDate.setText(sdf.format(new Date(program.getStartTime()))+durStr);
            viewHolder.textViewDate.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewChannel.setVisibility(View.GONE);
            viewHolder.textViewDate.setVisibility(View.GONE);
        }
        // Resolution runs on every bind, before the thumbnail key is read.
        ImageResolver.resolve(context, program.getAttachments(), program);
        final String thumbnail = program.getThumbnail();
        // Cancelling first and then resetting to the placeholder drops the previous program's
        // image from a recycled cell. The placeholder stays when the key has no matching image, or
        // when there is no key and no channel.
        ImageLoader.cancel(context, viewHolder.imageView);
        viewHolder.imageView.setImageResource(R.drawable.placeholder_show);
        if (!TextUtils.isEmpty(thumbnail)) {
            Resource image = ModelUtils.getResource(program.getImages(), thumbnail);
            if (image != null) {
                ImageLoader.load(context, image.getUrl(), viewHolder.imageView, R.drawable.placeholder_show, Constants.assetType.PROGRAM);
            }
        } else {
            if (channel != null) {
                ImageLoader.load(context, channel.getLogo(context), viewHolder.imageView, R.drawable.placeholder_show, Constants.assetType.PROGRAM);
            }
        }
        return convertView;
    }

    /**
     * Linear scan comparing ids with equals, which is case-sensitive. The first match wins, and
     * null is returned when nothing matches.
     */
    public Channel getChannel(final String channelId) {
        int index = 0;
        while (channels != null && index < channels.size()) {
            if (channels.get(index).getId().equals(channelId)) {
                return channels.get(index);
            }
            index++;
        }
        return null;
    }
    
    /**
     * Returns the first ticket whose program id equals the given id, or null when no tickets were
     * set or none match.
     */
    RecordingTicket getTicket(final String programId) {
        int index = 0;
        while (recordingTickets != null && index < recordingTickets.size()) {
            if (recordingTickets.get(index).getProgramId().equals(programId)) {
                return recordingTickets.get(index);
            }
            index++;
        }
        return null;
    }
    
    /**
     * Keeps only programs that have a ticket whose window has not ended and whose status is
     * neither STATUS_FAILED nor STATUS_DELETED. A window end of 0 or less counts as open. Program
     * order is kept.
     */
    void applyFilter() {
        final ArrayList<Program> filteredPrograms = new ArrayList<Program>();
        for (int i = 0; i < programs.size(); i++) {
            RecordingTicket ticket = getTicket(programs.get(i).getId());
            boolean fitsCriteria = ticket != null;
            if (fitsCriteria) {
                // Example: a windowEnd of 0 keeps the program, while a windowEnd one second in the
                // past removes it.
                fitsCriteria = (ticket.getWindowEnd() > 0 && ticket.getWindowEnd() < System.currentTimeMillis()) ? false : true;
                if (fitsCriteria) {
                    fitsCriteria = ticket.getStatus() != RecordingTicket.STATUS_FAILED && ticket.getStatus() != RecordingTicket.STATUS_DELETED;
                }
            }
            if (fitsCriteria) {
                filteredPrograms.add(programs.get(i));
            }
        }
        // No refresh here; setRecordingTickets notifies after calling this.
        this.programs = filteredPrograms;
    }
    
    private static final class ViewHolder {
        private final ImageView imageView;
        private final TextView textViewTitle;
        private final TextView textViewChannel;
        private final TextView textViewDate;
        /**
         * Looks up the four child views once per inflated cell.
         */
        private ViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.imageView);
            textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            textViewChannel = (TextView) convertView.findViewById(R.id.textViewChannel);
            textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
        }
    }
}
