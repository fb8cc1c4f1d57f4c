/*
 * Feeds a movie-style grid with Season items, each row showing a scaled thumbnail and a title.
 * setTVShows or clear replaces the list and addTVShows extends it, each followed by
 * notifyDataSetChanged. getView reads the list by position and recycles rows through a ViewHolder
 * kept in the view tag.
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

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.util.BitmapUtils;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ShowAdapter extends BaseAdapter {
	private Context context;

	private List<Season> mTVShows = new ArrayList<Season>();
	private final LayoutInflater mInflater;

	public ShowAdapter(Context context) {
		this.context=context;
		mInflater = LayoutInflater.from(context);
	}

	public ShowAdapter clear() {
		mTVShows = new ArrayList<Season>();
		notifyDataSetChanged();
		return this;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later addTVShows calls append to that
	 * same list; null empties the adapter instead.
	 */
	public ShowAdapter setTVShows(List<Season> tvShows) {
		if (tvShows == null) {
			clear();
		} else {
			mTVShows = tvShows;
			notifyDataSetChanged();
		}
		return this;
	}
	/**
	 * A null list is ignored, with no refresh.
	 */
	public ShowAdapter addTVShows(List<Season> tvShows) {
		if (tvShows != null) {
			mTVShows.addAll(tvShows);
			notifyDataSetChanged();
		}
		return this;
	}

	@Override
	public int getCount() {
		return mTVShows.size();
	}

	@Override
	public Season getItem(int position) {
		return mTVShows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.griditem_movie, parent, false);

			holder = new ViewHolder();
			holder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.mTextView = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.mTextView.setText(ConfigurationsManager.getInstance(context).getTranslation(R.string.text_empty_title_listing));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Season tvShow;

		tvShow = mTVShows.get(position);
		// A recycled row may still hold or be loading an earlier show's image. So the pending load
		// is cancelled and the image cleared, which leaves the placeholder background showing
		// until a new load sets an image.
		holder.mImageView.setBackgroundResource(R.drawable.placeholder_show);
		ImageLoader.cancel(context, holder.mImageView);
		holder.mImageView.setImageDrawable(null);

		Resource resource = null;
		if (!tvShow.getImages().isEmpty())
			resource = ModelUtils.getResource(tvShow.getImages(), "thumbnail");

		if (resource != null) {
			// getDimension returns pixels as a float, and they are truncated to int. They size the
			// scaled image URL, which is then encoded before loading.
			int assetWidth = (int)context.getResources().getDimension(R.dimen.movie_griditem_icon_width);
			int assetHeight = (int)context.getResources().getDimension(R.dimen.movie_griditem_icon_height);

			String source = BitmapUtils.getScaledImageUrl(resource.getUrl(), assetWidth, assetHeight);
			source = Tools.encodeUrl(source);
			ImageLoader.load(context, source, holder.mImageView, R.drawable.placeholder_show, Constants.assetType.TV_SHOW);
		}

		String titleText = tvShow.getTitle();

		// A null title shows the translated placeholder, as on a new view.
		if (titleText != null) {
			holder.mTextView.setText(titleText);
		} else {
			holder.mTextView.setText(ConfigurationsManager.getInstance(context).getTranslation(R.string.text_empty_title_listing));
		}

		return convertView;
	}

	private static class ViewHolder {

		private ImageView mImageView;
		private TextView mTextView;

	}
}
