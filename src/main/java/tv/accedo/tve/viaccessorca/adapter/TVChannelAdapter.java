/*
 * Shows TV channels in a grid, each row with a logo and a title. Two lists are passed in and read
 * at the same position. mChannels gives the count and the title, and mChannelData gives the logo
 * URL, so the second list needs at least as many entries as the first.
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

import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.util.ImageLoader;

public class TVChannelAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<TVChannel> mChannels;
	private final List<Channel> mChannelData;

	public TVChannelAdapter(Context context, List<TVChannel> channels, List<Channel> data) {
		mContext = context;
		mChannels = channels;
		mChannelData = data;
	}

	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public TVChannel getItem(int position) {
		return mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_channel, parent, false);
			holder = new ViewHolder();
			// The holder is tagged before its fields are set; it is the same object, so the
			// recycled path still finds them filled.
			convertView.setTag(holder);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
			holder.title.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.text_empty_title_listing));
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TVChannel channel = mChannels.get(position);
		final Channel   chData = mChannelData.get(position);

		// A null channel gets an empty title and no data lookup, and its thumbnail is not touched.
		if (channel == null)
		{
			holder.title.setText("");
		}
		else
		{
			String logoUri = chData.getLogo(mContext);
			holder.title.setText(channel.getTitle());
			displayProgramThumbnail(logoUri, holder.thumbnail);
		}

		return convertView;
	}

	/**
	 * A null or empty URL skips loading and shows the placeholder.
	 */
	private void displayProgramThumbnail(String url, ImageView thumbnail) {
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.load(mContext, url, thumbnail);
		} else {
			ImageLoader.cancel(mContext, thumbnail);
			thumbnail.setImageResource(R.drawable.placeholder_show);
		}
	}

	private static final class ViewHolder {
		private ImageView thumbnail;
		private TextView title;
	}
}
