/*
 * Feeds a grid with season assets, each shown as a thumbnail and a "Season N - title" caption.
 * Every list passed to setSeasons, addSeason or addSeasons first goes through filterList, which
 * drops unwanted entries and sorts the rest. The result is then appended to mSeasons, followed by
 * notifyDataSetChanged. getView reads mSeasons by position and reuses rows through a ViewHolder
 * stored in the view tag.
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
import java.util.Iterator;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.view.OverlaidImageView;

public class SeasonAdapter extends BaseAdapter {

	private ArrayList<Asset> mSeasons = new ArrayList <Asset> ();
	private Context mContext;

	public SeasonAdapter(Context context) {

		mContext = context;
	}


	/**
	 * Starts from an empty list, so only the filtered entries of seasons remain; a null argument
	 * leaves the adapter empty.
	 */
	public SeasonAdapter setSeasons(List<? extends Asset> seasons) {
		mSeasons = new ArrayList<Asset>();
		return addSeasons(seasons);
	}

	/**
	 * Wraps the season in a mutable list because filterList removes entries through the list's
	 * iterator; a season that fails the filter adds nothing.
	 */
	public <T extends Asset> SeasonAdapter addSeason(T season) {
		ArrayList <T> list = new ArrayList<T> ();
		list.add(season);
		return addSeasons(list);
	}

	/**
	 * Only the incoming batch is sorted; it is appended after the existing entries, so separate
	 * calls are not merged into one order.
	 */
	public SeasonAdapter addSeasons(List<? extends Asset> seasons) {
		List<? extends Asset> arrayFiltered = filterList(seasons);
		if (arrayFiltered != null) mSeasons.addAll(arrayFiltered);
		notifyDataSetChanged();

		return this;
	}

	public SeasonAdapter clear() {
		mSeasons = new ArrayList<Asset>();
		notifyDataSetChanged();
		return this;
	}

	/**
	 * Works on the caller's list in place: it removes through the iterator and sorts with
	 * Collections.sort, so the list must support both. It returns that same list, or null for null
	 * input.
	 */
	private List<? extends Asset> filterList(List<? extends Asset> list) {
		if (list == null)
			return null;

		// Keep only seasons that have an id.
		Iterator<? extends Asset> iter = list.iterator();
		while (iter.hasNext()) {
			Asset asset = iter.next();
			// Besides having an id, the asset's type must be SEASON.
			if (!( asset.getId() != null && asset.getType() == Asset.AssetType.SEASON)) {
				iter.remove();
			}
		}

		// Finally, sort them.
		Collections.sort(list, new Comparator<Asset>() {

			@Override
			public int compare(Asset o1, Asset o2) {

				// Two OrcaAssets with episodes sort by season, then episode; any other pair falls
				// back to title order.
				if (o1 instanceof OrcaAsset && o2 instanceof OrcaAsset) {
					OrcaAsset o1c = (OrcaAsset)o1;
					OrcaAsset o2c = (OrcaAsset)o2;
					if (o1c.getEpisode() == null || o2c.getEpisode() == null) {
						return o1.getTitle().compareTo(o2.getTitle());
					}

					Integer o1Episode = tryParse(o1c.getEpisode());
					Integer o2Episode = tryParse(o2c.getEpisode());
					Integer o1Season = tryParse(o1c.getSeason());
					Integer o2Season = tryParse(o2c.getSeason());
					// Both numbers are padded to width two and compared as text. For example,
					// season 2 episode 10 gives " 210" and season 10 episode 1 gives "10 1"; the
					// leading space sorts before the digit, so season 2 comes first.
					return String.format("%2d%2d", o1Season, o1Episode).compareTo(
							String.format("%2d%2d", o2Season, o2Episode)
							);

				} else {
					return o1.getTitle().compareTo( o2.getTitle() );

				}

			}
		});

		return list;
	}

	/**
	 * Returns 0 for null or non-numeric text, since Integer.valueOf throws in both cases.
	 */
	private int tryParse(String stringNumber) {
		try {
			return Integer.valueOf(stringNumber);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getCount() {
		return mSeasons.size();
	}

	@Override
	public Asset getItem(int position) {
		return mSeasons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_episode, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (OverlaidImageView)convertView.findViewById(R.id.thumbnail);
			holder.text = (TextView)convertView.findViewById(androidx.media.R.id.title);
			holder.text.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.text_empty_title_listing));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Asset curSeason = mSeasons.get(position);
		// A null entry hides the row; the later setVisibility call makes a reused row visible
		// again for a real season.
		if (curSeason == null) {
			convertView.setVisibility(View.GONE);
			return convertView;
		}

		OrcaAsset seasonUI;
		if (curSeason instanceof OrcaAsset) {
			seasonUI = (OrcaAsset)curSeason;
		} else {
			// A plain Asset is wrapped so its season can be read through getSeason.
			seasonUI = new OrcaAsset(curSeason);
		}

		convertView.setVisibility(View.VISIBLE);


		// Only the first image is used; an empty list or a null first entry shows the placeholder.
		if (!seasonUI.getImages().isEmpty()) {
			Resource res = seasonUI.getImages().get(0);
			if (res != null) {
				ImageLoader.load(mContext, res.getUrl(), holder.thumbnail);
			}
			else {
				// use a default image.
				holder.thumbnail.setImageResource(R.drawable.placeholder_show);
			}
		}
		else {
			// use a default image.
			holder.thumbnail.setImageResource(R.drawable.placeholder_show);
		}

		String season = seasonUI.getSeason();

		StringBuilder builder = new StringBuilder();
		// With a null season only the title shows. Otherwise the title follows a separator,
		// e.g. season "2" and title "X" give "Season 2 - X".
		if (season != null) builder.append("Season " + season).append(" - ");

		builder.append( seasonUI.getTitle() );
		holder.text.setText(builder.toString());

		return convertView;
	}

	private static final class ViewHolder {
		private OverlaidImageView thumbnail;
		private TextView text;
	}
}
