/*
 * A grid item for one channel logo cell in the fixed left column, placed by row index below the
 * time bar. At construction it computes its box from resource dimensions. On binding it loads the
 * logo with Picasso, using the channel placeholder both while loading and on error. The holder
 * inflates the channel layout and looks up its three image views.
 */
package tv.accedo.tve.viaccessorca.epg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.epg.EpgLayoutManager;
import tv.accedo.tve.viaccessorca.service.model.Channel;

public class EpgItemChannel implements EpgLayoutManager.IEPGItem {
    private Channel channel;
    private Context context;
    private int left;
    private int top;
    private int right;
    private int bottom;

    @Override public int getLeft() { return left; }
    @Override public int getTop() { return top; }
    @Override public int getRight() { return right; }
    @Override public int getBottom() { return bottom; }

    /**
     * Coordinates come from resource dimensions. With a time bar of 40, a row height of 80 and
     * position 2, top is 40 + 80 * 2 = 200 and bottom is 280; left is always 0.
     */
    public EpgItemChannel(Context context, int position, Channel channel) {
        this.channel = channel;
        this.context = context;

        int timebarHeight = (int) context.getResources().getDimension(R.dimen.epg_timebar_height);
        int channelsWidth = (int) context.getResources().getDimension(R.dimen.epg_channels_width);
        int rowHeight = (int) context.getResources().getDimension(R.dimen.epg_row_height);

        left = 0;
        top = timebarHeight + rowHeight * position;
        right = left + channelsWidth;
        bottom = top + rowHeight;

    }

    @Override public int getItemViewType() { return EpgAdapter.ITEMTYPE_CHANNEL; }
    /**
     * Reports itself to the layout manager as sticky horizontally and not vertically, so its
     * behaviour differs from the hairline's in EpgLayoutManager.
     */
    @Override public boolean isStickyHorizontaly() { return true; }
    @Override public boolean isStickyVerticaly() { return false; }

    @Override
    public void onBindViewHolder(EpgAdapter.ViewHolderBase grbHolder, int position) {
        if(grbHolder instanceof ViewHolderChannelItem) {
            ViewHolderChannelItem holder = (ViewHolderChannelItem)grbHolder;
            Picasso.with(context)
                    .load(channel.getLogo(context))
                    .placeholder(R.drawable.placeholder_channel)
                    .error(R.drawable.placeholder_channel)
                    .into(holder.imageView);
            // The recording and catch-up icons get their drawables but are then hidden, so neither
            // ever shows in this cell.
            holder.imageViewNPVR.setImageResource(R.drawable.ic_npvr);
            holder.imageViewCatchup.setImageResource(R.drawable.ic_catchup);
            holder.imageViewNPVR.setVisibility(View.GONE);
            holder.imageViewCatchup.setVisibility(View.GONE);
        }
    }

    public static class ViewHolderChannelItem extends EpgAdapter.ViewHolderBase {

        public static ViewHolderChannelItem create(ViewGroup parent) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied.
            return new ViewHolderChannelItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg_channel, null));
        }

        public ImageView imageView;
        public ImageView imageViewNPVR;
        public ImageView imageViewCatchup;

        private ViewHolderChannelItem(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            imageViewCatchup = itemView.findViewById(R.id.imageViewCatchup);
            imageViewNPVR = itemView.findViewById(R.id.imageViewNPVR);
        }
    }

}
