/*
 * Shows OrcaAsset items in a grid, each cell with a thumbnail, a title and, when the asset has an
 * expiration time, an expiry label. addAssets appends and notifies, while setAssets and clear put
 * a fresh list in place instead of emptying the old one. getView reuses the ViewHolder stored in a
 * recycled cell's tag and cancels any image load still aimed at that cell before binding the new
 * asset.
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

import hu.sydator.commons.tools.Parser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;

/**
 * Provides appropriate views for VOD assets. 
 * Intended for use with GridView widgets.
 */
public class RentalAdapter extends BaseAdapter {
	
	/**
	 * Shown in place of hour 0 of the 12-hour clock.
	 */
	private static final int TWELVE_O_CLOCK = 12;
	private ArrayList<OrcaAsset> mAssets = new ArrayList<>();
	private Context mContext;
	
	public RentalAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Add assets to the adapter.
	 * @param assets the assets to add.
	 * @return this.
	 */
	public RentalAdapter addAssets(List<OrcaAsset> assets) {
		// A null list adds nothing but still triggers a refresh.
		if (assets!=null) {
			mAssets.addAll(assets);
		}
		notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Set assets to the adapter.
	 * @param assets the assets to set.
	 * @return this.
	 */
	public RentalAdapter setAssets(List<OrcaAsset> assets) {
		mAssets = new ArrayList<>();
		return addAssets(assets);
	}
	
	/**
	 * Clear all contained assets.
	 * @return this.
	 */
	public RentalAdapter clear() {
		mAssets = new ArrayList<>();
		notifyDataSetChanged();
		return this;
	}
	
	@Override
	public int getCount() {
		return mAssets.size();
	}

	@Override
	public OrcaAsset getItem(int pos) {
		return mAssets.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder rentalViewHolder;
		if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.griditem_movie, parent, false);
            rentalViewHolder = new ViewHolder();
            rentalViewHolder.mImageView = (ImageView) view.findViewById(R.id.imageView);
            rentalViewHolder.mTextView = (TextView) view.findViewById(R.id.textViewTitle);
            rentalViewHolder.mExpiryView = (TextView) view.findViewById(R.id.textViewExpiry);
            // The fallback title is set when a row is first inflated, and again whenever
            // a bound asset has a null title.
            rentalViewHolder.mTextView.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.text_empty_title_listing));
			view.setTag(rentalViewHolder);
        } else {
        	rentalViewHolder = (ViewHolder) view.getTag();
        }
		
		OrcaAsset asset = mAssets.get(pos);

		String expirationTime = asset.getExpirationTime();

		final String thumbnailId = asset.getThumbnail();

		// Stops any load still aimed at this recycled image view and resets it to the placeholder,
		// so a previous asset's image is not left showing and an asset with no usable thumbnail
		// shows the placeholder.
		ImageLoader.cancel(mContext, rentalViewHolder.mImageView);
		rentalViewHolder.mImageView.setImageResource(R.drawable.placeholder_movie);
		if (!TextUtils.isEmpty(thumbnailId)) {
			Resource resource = ModelUtils.getResource(asset.getImages(), thumbnailId);
			if (resource != null) {
				ImageLoader.load(mContext, resource.getUrl(), rentalViewHolder.mImageView);
			}
		}

		String title = asset.getTitle();
		if (title != null) {
			rentalViewHolder.mTextView.setText(title);
		} else {
			rentalViewHolder.mTextView.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.text_empty_title_listing));
		}

		// The expiry view is shown only for assets with an expiration time.
		if (expirationTime != null) {
			rentalViewHolder.mExpiryView.setText(generateExpiryString(expirationTime));
			rentalViewHolder.mExpiryView.setVisibility(View.VISIBLE);
		} else {
			rentalViewHolder.mExpiryView.setVisibility(View.GONE);
		}
		
		return view;
	}

	private String generateExpiryString(final String expirationTime) {
		// The expiration time is read as epoch milliseconds, with 0 passed as the fallback for
		// text that does not parse.
		final long expiryTimeMillies = Parser.tryParseLong(expirationTime, 0L);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(expiryTimeMillies);

		// Calendar.HOUR counts 0 to 11, so 0 is shown as 12, e.g. 00:30 reads as 12:30.
		final int hour = calendar.get(Calendar.HOUR);
		String hourString = String.valueOf(hour == 0 ? TWELVE_O_CLOCK : hour);

		// Pads the hour to two digits, e.g. 2 becomes "02".
		if (hourString.length() < 2) {
			hourString = new StringBuffer("0").append(hourString).toString();
		}
		final int minute = calendar.get(Calendar.MINUTE);
		String minuteString = String.valueOf(minute);

		// Pads the minute to two digits, e.g. 5 becomes "05".
		if (minuteString.length() < 2) {
			minuteString = new StringBuffer("0").append(minuteString).toString();
		}

		// Example: 14:05 on the 3rd of March in the default time zone, with an English locale,
		// gives "exp. 3 Mar, 02:05PM"; the month and AM/PM names follow Locale.getDefault().
		final String res = new StringBuilder("exp. ")
				.append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))).append(" ")
				.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
				.append(", ")
				.append(hourString)
				.append(":")
				.append(minuteString)
				.append(calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()))
				.toString();


		return res;
	}


	/**
	 * Container class used to avoid multiple lookups.
	 */
	private static class ViewHolder {

		/**
		 * Cell views are looked up once at inflation and reused on every bind.
		 */
		private ImageView mImageView;
		private TextView mTextView;
		private TextView mExpiryView;
	}
}
