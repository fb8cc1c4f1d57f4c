/*
 * Shows a watch list of Season items as bare ImageViews, one per position, with no inflated layout
 * or caption. The list is kept by reference from the constructor, so getCount and getView follow
 * whatever it holds at call time.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;

public class WatchAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Season> mWatchList;

	public WatchAdapter(Context context, List<Season> WatchList) {
		mContext = context;
		mWatchList = WatchList;
	}

	@Override
	public int getCount() {
		return mWatchList.size();
	}

	@Override
	public Season getItem(int position) {
		return mWatchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView imageView;

		// Casting a recycled view to ImageView relies on this getView returning only ImageViews.
		if(convertView == null)
			imageView = new ImageView(mContext);
		else
			imageView = (ImageView)convertView;

		String uri = null;

		final Season recommendedAsset = mWatchList.get(position);

		// Without a thumbnail nothing is loaded, so a recycled view has its previous image cleared.
		Resource resource = ModelUtils.getResourceByType(recommendedAsset.getImages(), "thumbnail");
		if (resource != null) {
			uri = resource.getUrl();
			ImageLoader.load(mContext, uri, imageView);
		} else {
			imageView.setImageDrawable(null);
		}


		return imageView;
	}
}
