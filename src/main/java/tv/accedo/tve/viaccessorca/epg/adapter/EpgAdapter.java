/*
 * Builds the program-guide grid content. setPrograms flattens one day of channel schedules into a
 * single list of positioned items: program cells, a channel column, a half-hour time bar and, when
 * dayoffset is 7, a two-part now-line. The RecyclerView callbacks below only index into that list
 * and hand binding to each item. The item's type code picks the holder that onCreateViewHolder
 * inflates, and each item's coordinates plus getTotalWidth and getTotalHeight let EpgLayoutManager
 * place it. setPrograms must run before scrollToHairline, which needs the stored hairline and the
 * earliest start time gathered through catchUpDiff.
 */
package tv.accedo.tve.viaccessorca.epg.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.epg.EpgLayoutManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.EPGChannel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.util.DateTools;

public class EpgAdapter extends EpgLayoutManager.EpgAdapterBase<EpgAdapter.ViewHolderBase, EpgLayoutManager.IEPGItem> {
    /**
     * Common holder base, so one adapter type can return channel, time bar, hairline and program
     * holders alike.
     */
    public static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    /**
     * Each time bar cell spans 30 minutes, so the loop in setPrograms emits 48 labelled cells for
     * a full day.
     */
    public static final int TIMEBAR_MINUTES_STEPPING = 30;
    /**
     * Type codes returned by each item's getItemViewType and matched in onCreateViewHolder; any
     * code other than channel, time bar or hairline gets a program holder.
     */
    public static final int ITEMTYPE_PROGRAM = 0;
    public static final int ITEMTYPE_CHANNEL = 1;
    public static final int ITEMTYPE_TIMEBAR = 2;
    public static final int ITEMTYPE_HAIRLINE = 3;

    private Context context;
    private ArrayList<EpgLayoutManager.IEPGItem> epgItems = new ArrayList<>();
    private EpgService epgService = new EpgService();
    private int totalWidth;
    private int totalHeight;
    private DialogInterface.OnDismissListener onDismissListener;
    private EpgItemHairline epgItemHairline;

    /**
     * Seven days in milliseconds (604,800,000), which fits in an int before widening. catchUpDiff
     * drops programs that ended longer ago than this.
     */
    private static final long catchupDiff = 7 * 24 * 60 * 60 * 1000;
    int dayoffset;
    private static final int DAYS_BACKWARD = 7;
    /**
     * Static, so every adapter instance shares it. Only catchUpDiff calls with offset 0 update it,
     * keeping the minimum start time of the programs kept.
     */
    private static long mEarliestStartTime;
    private String mselectedDate;
    /**
     * While true, the next setEarliestStartTime call overwrites the stored time instead of
     * comparing against it; setPrograms sets it again on each rebuild.
     */
    private boolean isFirstProgram = false;
    private int hairlinePos = 0;

    public EpgAdapter(Context context, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.onDismissListener = onDismissListener;
    }

    /**
     * Zeroes the extents the layout manager reads. The stored hairline, hairlinePos and the
     * earliest start time are left as they are.
     */
    public void clear() {
        totalWidth = 0;
        totalHeight = 0;
        epgItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Pushes the tickets into program items that already exist, then redraws; returns this so
     * calls can be chained.
     */
    public EpgAdapter setRecordingTickets(List<RecordingTicket> recordingTickets){
        for(EpgLayoutManager.IEPGItem item : epgItems) {
            if(item instanceof EpgItemProgram) {
                ((EpgItemProgram)item).setRecordingTickets(recordingTickets);
            }
        }
        notifyDataSetChanged();
        return this;
    }

    /**
     * Rebuilds everything in a fixed order: programs, the body hairline, channels, time bar cells,
     * then the time bar hairline. If either list is null the item list stays empty and the
     * previous totals are kept.
     */
    public EpgAdapter setPrograms(List<Channel> channels, List<EPGChannel> epgChannels,
                                  List<RecordingTicket> recordingTickets, int dayoffset,
                                  String selectedDate) {
        epgItems.clear();
        isFirstProgram = true;
        this.dayoffset = dayoffset;
        int minuteWidth = (int) context.getResources().getDimension(R.dimen.epg_minute_width);
        int channelsWidth = (int) context.getResources().getDimension(R.dimen.epg_channels_width);
        int timebarHeight = (int) context.getResources().getDimension(R.dimen.epg_timebar_height);
        int rowHeight = (int) context.getResources().getDimension(R.dimen.epg_row_height);

        this.mselectedDate = selectedDate;


        if(channels != null && epgChannels != null) {
            // One full day wide. With minuteWidth 5 and channelsWidth 200 this gives 200 + 5 *
            // 1440 = 7400.
            totalWidth = channelsWidth + minuteWidth * 24 * 60;
            totalHeight = timebarHeight + channels.size() * rowHeight;


            for (int i = 0; i < epgChannels.size(); i++) {
                EPGChannel epgChannel = epgChannels.get(i);
                // Channels are matched by external id. An EPG channel with no match contributes no
                // programs, but its index i is still the row passed to program items.
                Channel channel = EpgService.getChannelByExternalChannelId(channels, epgChannel.getChannelExternalId());

                if (channel != null) {

                    for (Program program : epgChannel.getPrograms()) {
                        if (program != null && program.getId() != null) {
                            if (!program.getId().equalsIgnoreCase("-1")) {
                                // A program is kept if it starts or ends on the selected date, so
                                // a show running past midnight appears on both days.
                                if ((isEndtime(program.getEndTime()) || isStarttime(program.getStartTime()))) {
                                    if (catchUpDiff(program, dayoffset)) {
                                        // Passes dayoffset minus 7, so offset 7 becomes 0 and
                                        // offset 0 becomes -7.
                                        epgItems.add(
                                                new EpgItemProgram(context, dayoffset - DAYS_BACKWARD, i, program, channel, epgService, onDismissListener)
                                                        .setRecordingTickets(recordingTickets));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The full-height now-line exists only for dayoffset 7.
            if(dayoffset == DAYS_BACKWARD){
                epgItems.add(new EpgItemHairline(context, false));
            }

            //CHANNELS
            for (int i = 0; i < epgChannels.size(); i++) {
                // Rows are read from channels by the same index used for the program rows above.
                Channel channel = channels.get(i);
                epgItems.add(new EpgItemChannel(context, i, channel));
            }

            //TIMEBAR
            int timeMinutes = 0;
            // An extra unlabelled time bar item placed before the half-hour cells.
            epgItems.add(new EpgItemTimeBar(context, timeMinutes, channelsWidth, ""));
            while (timeMinutes < 24 * 60) {
                // Only the time of day matters here; the current date left in the Calendar is
                // never formatted.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timeMinutes / 60);
                calendar.set(Calendar.MINUTE, timeMinutes % 60);
                String timeText = new SimpleDateFormat("h:mm a", Locale.US).format(calendar.getTime());
                // Cell edges in pixels. With minuteWidth 5 and channelsWidth 200, timeMinutes 60
                // yields left 500, right 650 and the label "1:00 AM".
                epgItems.add(new EpgItemTimeBar(context, timeMinutes * minuteWidth + channelsWidth, (timeMinutes + TIMEBAR_MINUTES_STEPPING) * minuteWidth + channelsWidth, timeText));
                timeMinutes += TIMEBAR_MINUTES_STEPPING;
            }

            // The time bar part of the now-line is kept in a field so scrollToHairline can read
            // its position.
            if(dayoffset == DAYS_BACKWARD){
                epgItemHairline = new EpgItemHairline(context, true);
                epgItems.add(epgItemHairline);
            }

        }
        
        notifyDataSetChanged();
        return this;
    }

    /**
     * Scrolls on the horizontal axis either to the earliest program start
     * of the selected day or to the hairline position.
     */
    public void scrollToHairline(EpgLayoutManager epgLayoutManager, boolean isFromCurrentTime) {

        // Does nothing until a setPrograms call with dayoffset 7 has created the hairline.
        if (epgItemHairline != null) {
            int channelsWidth = (int) context.getResources().getDimension(R.dimen.epg_channels_width);
            int scrollToPos;

            if (isFromCurrentTime) {
                long DESTINATION_DATE = DateTools.getStartOfTheDay((dayoffset - DAYS_BACKWARD));
                // The earliest kept start time becomes minutes past the start of the shown day,
                // then pixels. No channel column width is added.
                int minuteOfTheDay = DateTools.getProgramStartMinuteFromOffset(getEarliestStartTime(), DESTINATION_DATE);
                scrollToPos = minuteOfTheDay * (int) context.getResources().getDimension(R.dimen.epg_minute_width);
            } else {
                // Centres the now-line. With its left at 3200, channelsWidth 200 and a view width
                // of 1000, this gives 3200 - 100 - 500 = 2600.
                scrollToPos = epgItemHairline.getLeft() - channelsWidth / 2 - epgLayoutManager.getWidth() / 2;
            }

            // Remembered so getHairlinePosition can report the last target scrolled to.
            hairlinePos = scrollToPos;
            epgLayoutManager.scrollTo(scrollToPos, 0);
        }
    }

    public int getHairlinePosition() {
        return hairlinePos;
    }

    @Override
    public int getTotalWidth() {
        return totalWidth;
    }

    @Override
    public int getTotalHeight() {
        return totalHeight;
    }

    @Override
    public EpgLayoutManager.IEPGItem getItem(int position) {
        return epgItems.get(position);
    }

    @Override
    public int getItemCount() {
        return epgItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return epgItems.get(position).getItemViewType();
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        epgItems.get(position).onBindViewHolder(holder, position);
        // Stores the adapter position on the view under R.id.position so other code can read it
        // back from the view.
        holder.itemView.setTag(R.id.position, position);
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ITEMTYPE_CHANNEL) {
            return EpgItemChannel.ViewHolderChannelItem.create(parent);
        } else if(viewType == ITEMTYPE_TIMEBAR) {
            return EpgItemTimeBar.ViewHolderTimebarItem.create(parent);
        } else if(viewType == ITEMTYPE_HAIRLINE) {
            return EpgItemHairline.ViewHolderHairlineItem.create(parent);
        }

        return EpgItemProgram.ViewHolderProgramItem.create(parent);
    }

    public boolean isEndtime(long endTime) {
        // Formats in the default time zone, so an end time of 00:30 the next day yields the next
        // date and does not match.
        SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy/MM/dd");
        String object = "";
        try {
            Date date = new Date(endTime);
            object = formatterDateTime.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null selected date never matches; otherwise a case-insensitive match against the
        // yyyy/MM/dd string.
        if (mselectedDate != null && mselectedDate.equalsIgnoreCase(object)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isStarttime(long startTime) {
        SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy/MM/dd");

        String object = "";
        try {
            Date date = new Date(startTime);
            object = formatterDateTime.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mselectedDate != null && mselectedDate.equalsIgnoreCase(object)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps programs whose end is at most seven days before now. One that ended eight days ago
     * gives a diff below -604,800,000 and is dropped. i is the day offset, and only offset 0 feeds
     * the earliest start time.
     */
    public boolean catchUpDiff(Program program, int i) {
        boolean isDiff = false;
        long diff = program.getEndTime() - System.currentTimeMillis();
        if (diff >= -catchupDiff) {
            if (i == 0)
                setEarliestStartTime(program);
            isDiff = true;
        } else {
            isDiff = false;
        }
        return isDiff;
    }

    /**
     * The first call after setPrograms takes the start as is; later calls keep the smaller value.
     */
    public void setEarliestStartTime(Program pm) {
        if (isFirstProgram) {
            mEarliestStartTime = pm.getStartTime();
            isFirstProgram = false;
        } else {
            long startTime = pm.getStartTime();
            if (mEarliestStartTime > startTime) {
                mEarliestStartTime = startTime;
            }
        }
    }

    public long getEarliestStartTime() {
        return mEarliestStartTime;
    }
}
