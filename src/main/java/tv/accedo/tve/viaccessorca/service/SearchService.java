/*
 * Runs two asynchronous searches against the backend and reports results only through the supplied
 * callbacks, never by return value. search pages through the catalog search endpoint, drops
 * entries that are not movies, seasons or programs (and programs whose channel package is not
 * enabled), converts the rest to OrcaAsset and sets the shared SearchFragment.PaginEnable flag.
 * searchRecordings needs a signed-in RiGHTv session, sends household and optional device headers
 * plus session cookies, and filters recordings by parental level. The base URL for search is
 * cached in the singleton on first use, while searchRecordings reads it from the configuration on
 * each call.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telvinex.accedo.CommonFunc;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.fragment.SearchFragment;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.SearchAsset;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Service to provide search.
 *
 */
@Singleton
public class SearchService {
	/**
	 * Results per request; page numbers are multiplied by this to get the "from" offset, so page 2
	 * asks for items 400 to 599.
	 */
	public static final int PAGE_SIZE = 200;
	private static final String SEARCH_URL_TEMPLATE = "search/compass/SearchAll?text=%s&client=json&from=%s&count=%s&image_name=all&series_content_type=season&group_entities=true&availability_type=all";
	
	private String baseUrl;

	/** Needed for Guice. */
	@Inject
	public SearchService() {
	}

	/**
	 * Lazily fills baseUrl once per singleton; later calls reuse the cached value even if the
	 * configuration changes.
	 */
	private void initUrls(Context context) {
		if (baseUrl == null) {
			ConfigurationsManager conf = ConfigurationsManager.getInstance(context);
			baseUrl = conf.getBaseUrl();
		}
	}
	
	/**
	 * Search the fetched assets.
	 *
	 */
	@SuppressWarnings("unchecked")
	public <T extends Asset> void search(final Context context, String query, int pageNumber,
										 final Callback<PaginatedList<T>> callback) {
		try {
			initUrls(context);
			// The three %s slots get the trimmed, UTF-8 encoded query, the offset
			// pageNumber*PAGE_SIZE and the count, e.g. page 1 gives from=200&count=200. If
			// encoding throws, no request is sent and the callback is not invoked.
			RestClient restClient = Tools.createRestClient(String.format(
					baseUrl + SEARCH_URL_TEMPLATE,
					URLEncoder.encode(query.trim(), "UTF-8"), "" +(pageNumber*PAGE_SIZE), "" + PAGE_SIZE));
			
			restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<SearchAsset>>>() {
				@SuppressWarnings("unchecked")
				@Override
				public void onResponse(Response response, ServiceResponse<List<SearchAsset>> serviceResponse) {
					// A missing body is reported as an empty page rather than an error.
					if (null == serviceResponse || null == serviceResponse.getResponse()){
						callback.execute(new PaginatedList<T>(0,0,0));
					}else{			
						List<SearchAsset> serviceResultAssets = serviceResponse.getResponse();
						// Set from the raw result count before filtering, so paging stays enabled
						// even if every item is later removed.
						SearchFragment.PaginEnable = (serviceResultAssets.size()!=0);
						
						// Iterator.remove is used so items can be dropped from the list while
						// walking it without a concurrent modification error.
						Iterator<SearchAsset> it = serviceResultAssets.iterator();
						while (it.hasNext()) {
							SearchAsset searchAsset = it.next();
							try {
								if (null == searchAsset || null == searchAsset.getId() ||
										!(Asset.AssetType.MOVIE.name().equalsIgnoreCase(searchAsset.getContentType()) || 
										Asset.AssetType.SEASON.name().equalsIgnoreCase(searchAsset.getContentType())||
										Asset.AssetType.PROGRAM.name().equalsIgnoreCase(searchAsset.getContentType()))) {
									it.remove();
								} else {
									if (Asset.AssetType.PROGRAM.name().equalsIgnoreCase(searchAsset.getContentType())) {
										// Programs are kept only if the user's channel packages
										// cover them; movies and seasons skip this check.
										if (!RiGHTvUserService.isSearchAssetChannelPackageEnabled(searchAsset)) {
											it.remove();
										}
									}
								}
							} catch (IllegalArgumentException e) {
								// Any IllegalArgumentException thrown while checking an item drops
								// just that item instead of failing the whole page.
								it.remove();
							}
						}
					
						// Sized from the filtered count, but populateOrcaAsset may still reject
						// items, so the list can hold fewer entries.
						PaginatedList<Asset> assets = new PaginatedList<Asset>(serviceResultAssets.size(), 0, serviceResultAssets.size());
						for (SearchAsset searchAsset : serviceResultAssets) {
							OrcaAsset orcaAsset = SearchAsset.populateOrcaAsset(context, searchAsset);
							if (orcaAsset != null && orcaAsset.getId() != null) {
								assets.add(orcaAsset);
							}
						}
						// Unchecked cast: callers must ask for a T that OrcaAsset satisfies.
						callback.execute((PaginatedList<T>) assets);
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			// todo specify errors
		}
	}

	private static final String EXTENDED_RECORDING_SEARCH = "/ExtendedRecordingSearch";
	private static final String EXTENDED_RECORDING_SEARCH_CRITERIA = "%3C?xml%20version=%221.0%22%20encoding=%22UTF-8%22?%3E%3Csearch%3E%3Ccondition-group%20operator=%22AND%22%3E%3Ccondition%20entity=%22program%22%20field=%22name%22%20operator=%22contains%22%20value=%22%@%22%20searchType=%22partial%20word%22/%3E%3C/condition-group%3E%3Csorting%3E%3Csorting-field%20entity=%22program%22%20field=%22name%22%20order=%22Asc%22%20/%3E%3C/sorting%3E%3C/search%3E";
	
	/**
	 * offset is a page number, multiplied by PAGE_SIZE like in search; an empty list is returned
	 * without a request unless both sign-in checks pass.
	 */
	public void searchRecordings(final Context context, String query, int offset, final Callback<List<Program>> callback){
		if (!SigninService.getInstance().isSignedIn(context)) {
			callback.execute(new ArrayList<Program>());
			return;
		}
		final ApplicationPreferences preferences = new ApplicationPreferences();
		ConfigurationsManager conf = ConfigurationsManager.getInstance(context);
		if (!SigninService.getInstance().isRiGHTvLogged) {
			callback.execute(new ArrayList<Program>());
			return;
		}
		String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
		// If encoding fails the raw query is used as the criteria value.
		String criteria = query;
		try {
			criteria = URLEncoder.encode(query.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		PathUrl pathUrl = new PathUrl(EXTENDED_RECORDING_SEARCH);
		// The criteria is appended by hand after toString because it is already percent-encoded;
		// the household id goes in two headers.
		RestClient restClient = Tools.createRestClient(pathUrl.setBaseUrl(conf.getBaseUrl()+conf.getBackendSchema())
				.addQueryParam("client", "json")
				.addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel())
				.addQueryParam("from", offset*PAGE_SIZE+"")
                .addQueryParam("count", ""+PAGE_SIZE)
				.toString()+"&criteria="+EXTENDED_RECORDING_SEARCH_CRITERIA.replaceFirst("%@", criteria)).addHeader("X_RTC_HH_ID", householdId).addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);
		if (SigninService.getInstance().GetAddDeviceId())
			restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
	
		if (SigninService.getInstance().isRiGHTvLogged) {
			restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
		}
		restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<Program>>>() {
			@Override
			public void onResponse(Response response, ServiceResponse<List<Program>> serviceResponse) {
				if(null != serviceResponse && null != serviceResponse.getResponse()){
					List<Program> retItems = new ArrayList<Program>();
					final List<Program> items = serviceResponse.getResponse();
					for (Program program: items) {
						// Keeps only programs rated strictly below the default level: with a
						// default of 3, levels 0 to 2 stay. Programs without a level pass.
						if (program.getParentalRatingLevel() == null || (program.getParentalRatingLevel()).intValue() <  (Constants.defaultParentalLevel).intValue()) {
							retItems.add(program);
						}
					}
					callback.execute(retItems);
				}else{
					callback.execute(new ArrayList<Program>());
				}
			}
		});
	}
}
