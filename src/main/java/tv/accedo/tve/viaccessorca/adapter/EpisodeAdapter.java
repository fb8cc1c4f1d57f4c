/*
 * Backs an episode grid with a list of assets: setEpisodes swaps in a fresh list and delegates to
 * addEpisodes, which appends and notifies observers. getView binds each cell through a ViewHolder,
 * loading the asset's first image and building a title from the season and the asset title.
 * filterList sorts a list in place by season and episode, falling back to titles.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.view.OverlaidImageView;

public class EpisodeAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private Context context;
	private ArrayList<Asset> mEpisodes = new ArrayList<>();

	public EpisodeAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public EpisodeAdapter setEpisodes(List<? extends Asset> episodes) {
		// Replacing the list, then going through addEpisodes, leaves an empty adapter after one
		// notification when episodes is null.
		mEpisodes = new ArrayList<>();
		return addEpisodes(episodes);
	}

	public EpisodeAdapter addEpisodes(List<? extends Asset> episodes) {
		if (episodes != null) {
			mEpisodes.addAll(episodes);
		}

		notifyDataSetChanged();
		return this;
	}

	public EpisodeAdapter clear(){
		mEpisodes = new ArrayList<>();
		notifyDataSetChanged();
		return this;
	}

	/**
	 * Sorts the given list in place and returns that same list; null returns null.
	 */
	private List<? extends Asset> filterList(List<? extends Asset> episodes)
	{
		if (episodes == null)
		{
			return null;
		}
		Collections.sort(episodes, new Comparator<Asset>()
		{
			@Override
			public int compare(Asset o1, Asset o2)
			{
				if (o1 instanceof OrcaAsset && 
						o2 instanceof OrcaAsset)
				{
					OrcaAsset b1 = (OrcaAsset) o1;
					OrcaAsset b2 = (OrcaAsset) o2;
					// A pair where either asset lacks an episode is ordered by title, as is any
					// pair that is not two OrcaAssets.
					if (b1.getEpisode() == null ||
							b2.getEpisode() == null)
					{
						return o1.getTitle().compareTo(o2.getTitle());
					}
					Integer ep1 = tryParse(b1.getEpisode());
					Integer ep2 = tryParse(b2.getEpisode());
					Integer s1 = tryParse(b1.getSeason());
					Integer s2 = tryParse(b2.getSeason());
					// Season and episode are padded to width 2 and compared as strings: season 1
					// episode 2 gives " 1 2" and episode 10 gives " 110", and the space sorts
					// before '1', so episode 2 comes first.
					String season_episode_key_1 = String.format("%2d%2d", s1, ep1);
					String season_episode_key_2 = String.format("%2d%2d", s2, ep2);
					return season_episode_key_1.compareTo(season_episode_key_2);
				}
				else
				{
					return o1.getTitle().compareTo(o2.getTitle());
				}
			}

			// Any parse failure, including a null string, yields 0.
			private int tryParse(String episode)
			{
				try
				{
					return Integer.valueOf(episode);
				}
				catch (Exception e)
				{
					return 0;
				}
			}
		});
		return episodes;
	}

	@Override
	public int getCount() {
		return mEpisodes.size();
	}

	@Override
	public Asset getItem(int position) {
		return mEpisodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.griditem_episode, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (OverlaidImageView) convertView.findViewById(R.id.thumbnail);
			holder.text = (TextView) convertView.findViewById(R.id.title);

			// In case other doesn't work
			String emptyTitleEpisode = ConfigurationsManager.getInstance(mInflater.getContext()).getTranslation(R.string.text_empty_title_listing);
			// Default text for a newly inflated cell; it is overwritten below whenever the asset
			// is non-null.
			holder.text.setText(emptyTitleEpisode);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Asset cleanEpisode = mEpisodes.get(position);
		// A null entry hides the cell; the setVisibility(VISIBLE) below undoes this when the
		// recycled cell later binds a real asset.
		if (cleanEpisode == null) {
			convertView.setVisibility(View.GONE);
			return convertView;
		}

		// Plain assets are wrapped in an OrcaAsset so season, episode and content sequence can be
		// read.
		OrcaAsset orcaAsset = cleanEpisode instanceof OrcaAsset ? (OrcaAsset) cleanEpisode : new OrcaAsset(cleanEpisode);
		convertView.setVisibility(View.VISIBLE);
		// Only the first image is used; an empty list or a null first entry shows the placeholder.
		if (!orcaAsset.getImages().isEmpty()) {
			Resource resource = orcaAsset.getImages().get(0);
			if (resource != null) {
				ImageLoader.load(context, resource.getUrl(), holder.thumbnail, R.drawable.placeholder_show, Constants.assetType.TV_EPISODE);
			} else {
				holder.thumbnail.setImageResource(R.drawable.placeholder_show);
			}
		} else {
			holder.thumbnail.setImageResource(R.drawable.placeholder_show);
		}

		String episode = orcaAsset.getEpisode();
		String season = orcaAsset.getSeason();
		StringBuilder titleBuilder = new StringBuilder();
		// With season "2" and title "Pilot", the text becomes "Season 2 - Pilot" whether or not
		// an episode exists.
		if (season != null) {
			// "Season " is a fixed English literal, not a translation.
			titleBuilder.append("Season ").append(season);
		}

		if (episode != null) {
			if (season != null) {
				titleBuilder.append(" - ");
			}
		} else {
			if (season != null) {
				titleBuilder.append(" - ");
			}
			// Without an episode, episode falls back to the content sequence, or to position + 1
			// when that is 0, so the third cell gives "3".
			if (orcaAsset.getContentSeq() != 0) {
				episode = String.valueOf(orcaAsset.getContentSeq());
			} else{
				episode = String.valueOf(position + 1);
			}
		}
		titleBuilder.append(orcaAsset.getTitle());
		holder.text.setText(titleBuilder.toString());

		return convertView;
	}

	private final static class ViewHolder {
		private OverlaidImageView thumbnail;
		private TextView text;
	}

}
