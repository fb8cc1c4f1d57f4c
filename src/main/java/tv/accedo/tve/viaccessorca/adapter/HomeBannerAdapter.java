/*
 * Pages the home promo banner, one slide per Page entry. instantiateItem inflates a slide, sets
 * its text from an extra field chosen by the app locale, loads the first cover attachment and adds
 * a click handler; destroyItem removes the slide. A click opens an external link in a browser or
 * otherwise the movie details for the page's external id.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.service.model.Attachment;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.Tools;

public class HomeBannerAdapter extends PagerAdapter {

	/**
	 * Held weakly so the adapter does not keep the context reachable; once it is collected,
	 * instantiateItem creates nothing.
	 */
	private final WeakReference<Context> mContext;
	private final List<Page> mPromoData;
	private final ConfigurationsManager mManager;

	private ApplicationPreferences applicationPreferences = new ApplicationPreferences();
	private String baseUrl;

	public HomeBannerAdapter(Context context, List<Page> promoData) {
		 mPromoData = promoData;
		mManager = ConfigurationsManager.getInstance(context);
		mContext = new WeakReference<>(context);

		// The image base URL (base URL, backend schema, then "/images") is built once, so later
		// configuration changes do not reach it.
		baseUrl = ConfigurationsManager.getInstance(context).getBaseUrl();
		baseUrl = baseUrl + ConfigurationsManager.getInstance(context).getBackendSchema();
		baseUrl = baseUrl + "/images";
	}

	@Override
	public int getCount() {
		return mPromoData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the slide view itself as the page key.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Context context = mContext.get();
		final Page promoData = mPromoData.get(position);
		if (context == null || promoData == null) {
			return null;
		}

		final View view = LayoutInflater.from(context).inflate(R.layout.home_slideshow_cell, container, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entity_type = Tools.getValueByName(promoData.getExtrafields(), "Entity_Type");
				String link = Tools.getValueByName(promoData.getExtrafields(), "Link");
				if("External".equalsIgnoreCase(entity_type) && link!= null)
				{
					if(!link.contains("http"))
					{
						link = "http://" + link;
					}
					Intent intent;
					try
					{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						context.startActivity(intent);
					}
					catch (Exception ex)
					{
						ConfigurationsManager instance = ConfigurationsManager.getInstance(context);
						Toast.makeText(context, instance.getTranslation(R.string.error_no_browser), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Anything not marked External, or External with no link, opens movie details.
					MovieDetailsActivity.startIntent(context, promoData.getExternalId());
				}
			}
		});

		for (NameValue nameValue : promoData.getExtrafields())
		{
			// Romanian takes Entity_Name and English takes English_Translation; the first matching
			// field wins, and any other language leaves the text as inflated.
			if ("ro".equalsIgnoreCase(applicationPreferences.getLocale().getLanguage()) && "Entity_Name".equalsIgnoreCase(nameValue.getName()))
			{
				((TextView) view.findViewById(R.id.textView)).setText(nameValue.getValue());
				break;
			}
			else if ("en".equalsIgnoreCase(applicationPreferences.getLocale().getLanguage()) && "English_Translation".equalsIgnoreCase(nameValue.getName()))
			{
				((TextView) view.findViewById(R.id.textView)).setText(nameValue.getValue());
				break;
			}
		}

		// Only the first attachment named COVER_OTT, in any case, is loaded into the banner.
		for (Attachment attachment: promoData.getAttachments())
		{
			if ("COVER_OTT".equalsIgnoreCase(attachment.getName())) {

				ImageView image = (ImageView) view.findViewById(R.id.slideshow_banner);
				ImageLoader.load(context, Tools.encodeUrl(baseUrl + attachment.getValue()), image, R.drawable.placeholder_banner, Constants.assetType.HOME);
				break;
			}
		}

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			container.removeView((View)object);
		}
	}
}
