/*
 * Backs a channel grid with an in-memory list of channels: addChannels appends and notifies
 * observers, setChannels clears before appending, and clear empties the list. getView inflates or
 * recycles a cell through a ViewHolder, resets it to a hidden title and placeholder image, then
 * loads the channel logo and shows the name when present.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ChannelAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<Channel> mChannels = new ArrayList<>();

	public ChannelAdapter(Context context) {
		mContext = context;
	}

	/**
	 * A null list leaves the contents unchanged but still notifies observers, so a redraw always
	 * follows.
	 */
	public ChannelAdapter addChannels(List<Channel> data) {
		if (data != null) {
			mChannels.addAll(data);
		}

		notifyDataSetChanged();
		return this;
	}

	public ChannelAdapter setChannels(List<Channel> data){
		mChannels.clear();
		// Going through addChannels means a null list leaves the adapter empty after a single
		// notification.
		return addChannels(data);
	}

	public ChannelAdapter clear(){
		mChannels.clear();
		notifyDataSetChanged();
		return this;
	}

	@Override
	public int getCount() {
		return mChannels != null ? mChannels.size() : 0;
	}

	@Override
	public Channel getItem(int position) { return mChannels.get(position); }

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever channels are added or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_channel, parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.thumbnail.setImageResource(R.drawable.placeholder_show);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.title.setVisibility(View.GONE);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled cell still carries the previous channel's title and image, so both are reset
		// before binding.
		holder.title.setLines(2);
		holder.title.setVisibility(View.GONE);
		holder.thumbnail.setImageResource(R.drawable.placeholder_show);

		Channel cleanChannel = mChannels.get(position);
		// A null entry gets only the resets above.
		if (cleanChannel == null) {
			return convertView;
		}

		// The title shows whenever the name is non-null, with or without a logo; only the image
		// load depends on logoUrl, which is passed through Tools.encodeUrl first.
		String logoUrl = cleanChannel.getLogo(mContext);
		if (logoUrl != null) {
			ImageLoader.load(mContext, Tools.encodeUrl(logoUrl), holder.thumbnail);

			if (cleanChannel.getName() != null) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(cleanChannel.getName());
			}
		} else if (cleanChannel.getName() != null) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(cleanChannel.getName());
		}

		return convertView;
	}

	private final static class ViewHolder {
		private ImageView thumbnail;
		private TextView title;
	}

}
