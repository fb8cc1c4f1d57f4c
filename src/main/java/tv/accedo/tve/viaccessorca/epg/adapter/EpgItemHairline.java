/*
 * The "now" marker line in the grid. Two instances are made: a short one spanning the time bar,
 * which shows a translated "now" label, and one as tall as the display. Its horizontal position is
 * not stored; it is recomputed from the current clock on every getLeft call, so the line moves as
 * time passes without rebuilding the item.
 */
package tv.accedo.tve.viaccessorca.epg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.epg.EpgLayoutManager;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.DateTools;

public class EpgItemHairline implements EpgLayoutManager.IEPGItem {
    private boolean isTimebarPart;
    private int channelsWidth;
    private int minuteWidth;
    private int top;
    private int bottom;

    /**
     * Computed on each call. For a minute count of 870 with channelsWidth 200 and minuteWidth 5,
     * left is 200 + 870 * 5 = 4550.
     */
    @Override public int getLeft() { return channelsWidth + DateTools.getMinutesOfTheDay(System.currentTimeMillis()) * minuteWidth; }
    @Override public int getTop() { return top; }
    /**
     * The item is as wide as the channel column, so in that example right is 4750.
     */
    @Override public int getRight() { return getLeft() + channelsWidth; }
    @Override public int getBottom() { return bottom; }

    public EpgItemHairline(Context context, boolean isTimebarPart) {
        this.isTimebarPart = isTimebarPart;

        int timebarHeight = (int) context.getResources().getDimension(R.dimen.epg_timebar_height);
        channelsWidth = (int) context.getResources().getDimension(R.dimen.epg_channels_width);
        minuteWidth = (int) context.getResources().getDimension(R.dimen.epg_minute_width);

        // The time bar part stops at the time bar height; the other part runs the full display
        // height in pixels.
        if(isTimebarPart) {
            top = 0;
            bottom = timebarHeight;
        } else {
            top = 0;
            bottom = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    @Override public int getItemViewType() { return EpgAdapter.ITEMTYPE_HAIRLINE; }
    @Override public boolean isStickyHorizontaly() { return false; }
    @Override public boolean isStickyVerticaly() { return true; }

    @Override
    public void onBindViewHolder(EpgAdapter.ViewHolderBase grbHolder, int position) {
        if(grbHolder instanceof ViewHolderHairlineItem) {
            ViewHolderHairlineItem holder = (ViewHolderHairlineItem)grbHolder;
            // Only the time bar part shows the "now" label.
            holder.textViewNow.setVisibility(isTimebarPart ? View.VISIBLE : View.GONE);
        }
    }

    public static class ViewHolderHairlineItem extends EpgAdapter.ViewHolderBase {

        public static ViewHolderHairlineItem create(ViewGroup parent) {
            Context context = parent.getContext();
            return new ViewHolderHairlineItem(context, LayoutInflater.from(context).inflate(R.layout.item_epg_hairline, null));
        }

        public TextView textViewNow;
        public View viewLine;

        private ViewHolderHairlineItem(Context context, View itemView) {
            super(itemView);
            textViewNow = itemView.findViewById(R.id.textViewNow);
            viewLine = itemView.findViewById(R.id.viewLine);
            // The label text is set once, when the holder is created, from ConfigurationsManager's
            // translation of text_now.
            textViewNow.setText(ConfigurationsManager.getInstance(context).getTranslation(R.string.text_now));
        }
    }

}
