/*
 * Turns backend pages and assets into the category trees, asset lists and season lists of the VOD
 * content interface. getCategoryById fetches a root's child pages, and convertPageToMediaCategory
 * turns each page into a MediaCategory. parseExtraFields reads a page's name/value fields into
 * flags, filters and subcategories, and attachments become image URLs. All nodes built for one
 * request share a single map keyed by external id. The other methods delegate to the injected
 * page, home panel and asset services, wrap results in PaginatedList with sizes derived from the
 * request options, and report failures as InternalError.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.error.InternalError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.blocks.android.service.VODContentService;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.OrcaAssetList;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.model.Attachment;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.util.BannerUtils;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

/**
 * VOD Content service, contains all the needed feature for getting items from a VOD platform.
 */
@Singleton
public class VOContentServiceImpl implements VODContentService {

    /**
     * Filled by Guice after construction. Listing child pages, fetching single pages and reading
     * season pages all go through it.
     */
    @Inject
    private PageService pageService;

    /**
     * Used only by getRecommendationsByCategoryId to fetch panel assets.
     */
    @Inject
    private HomePanelService homePanelService;

    /**
     * Supplies single assets by external id, assets by parent category and episodes by season.
     */
    @Inject
    private AssetService assetService;

    /**
     * Empty because every dependency arrives through field injection. The class is a Guice
     * singleton, so the three services are shared by all callers.
     */
    @Inject
    public VOContentServiceImpl() {
    }

    /**
     * Copies the page's name/value extra fields into the category: translation, filter strings,
     * on/off flags, and subcategories from root-id fields. Names match ignoring case, and a flag
     * is true only for the value "on" in any case, so "ON" sets it and "yes" clears it. Fields
     * with an empty name or value are skipped. Does nothing when the page, its extra fields or the
     * category is null.
     */
    private void parseExtraFields(Page page, MediaCategory mediaCategory, Map<String, MediaCategory> mediaCategoryHashMap) {
        if (page != null && page.getExtrafields() != null && mediaCategory != null) {

            List<NameValue> specialExtraFields = new ArrayList<>();
            for (NameValue field : page.getExtrafields()) {

                if (!TextUtils.isEmpty(field.getName()) && !TextUtils.isEmpty(field.getValue())) {
                    String fieldName = field.getName();
                    if (fieldName.equalsIgnoreCase("English_Translation")) {
                        mediaCategory.setTitleEnglish(field.getValue());
                    } else if (fieldName.equalsIgnoreCase("OTT_TVOD_Filter")) {
                        mediaCategory.setTvodFilters(field.getValue());
                    } else if (fieldName.equalsIgnoreCase("OTT_Services_Filter")) {
                        mediaCategory.setSvodFilters(field.getValue());
                    } else if (fieldName.equalsIgnoreCase("Is_Adult")) {
                        mediaCategory.setAdult("on".equalsIgnoreCase(field.getValue()));
                    } else if (fieldName.equalsIgnoreCase("Genres_Filter")) {
                        mediaCategory.setGenreFilterEnabled("on".equalsIgnoreCase(field.getValue()));
                    } else if (fieldName.equalsIgnoreCase("Is_SVOD")) {
                        mediaCategory.setSvod("on".equalsIgnoreCase(field.getValue()));
                    } else if (fieldName.equalsIgnoreCase("LIVE_Package_Id")
                            || fieldName.contains("Series_Root_ExternalId")
                            || fieldName.contains("Movies_Root_ExternalId")) {

                        // The name tests differ. LIVE_Package_Id must equal the whole name
                        // ignoring case, while the root-id tests use case-sensitive contains, so
                        // "Kids_Movies_Root_ExternalId" reaches here but "movies_root_externalid"
                        // does not. A value with exactly four ';'-separated parts is deferred; any
                        // other value becomes a subcategory at once.
                        if (isSpecialExtraField(field.getValue())) {
                            specialExtraFields.add(field);
                        } else {
                            // A plain subcategory is titled with the field name itself, and both
                            // its id and external id are the whole value. For example, field
                            // "Series_Root_ExternalId" with value "S100" gives a subcategory of
                            // that name keyed "S100". A later field with the same value replaces
                            // the map entry, but both stay in the category list.
                            String subCategoryName = fieldName;
                            if (field.getValue().contains("Audiobook")) {
                                subCategoryName = "Toate"; // Special case for Audiobooks sub category
                            }
                            MediaCategory subCategory = new MediaCategory(field.getValue(), subCategoryName, null); // assign name to subcategories
                            subCategory.setExternalId(field.getValue());    // assign externalID to subcategories
                            mediaCategory.getCategories().add(subCategory);
                            // The shared map is how convertPageToMediaCategory's nodes are
                            // indexed. The subcategory is registered here even if its parent is
                            // later dropped as adult.
                            mediaCategoryHashMap.put(subCategory.getExternalId(), subCategory);
                            setSubCategoryContentType(subCategory, fieldName);
                        }
                    }
                }
            }

            // Special fields are placed only after the loop, so they always follow the plain
            // subcategories. Collections.sort is stable, so equal positions keep their original
            // field order.
            if (!specialExtraFields.isEmpty()) {
                orderSpecialExtraFields(specialExtraFields); // orders the special fields by their position value
                for (NameValue specialField : specialExtraFields) {
                    placeSpecialExtraField(specialField.getName(), specialField.getValue(), mediaCategory, mediaCategoryHashMap);
                }
            }
        }
    }

    /**
     * The content type follows the field name, and the Movies test runs first, so a name
     * containing both root markers gets "movies". A name matching none of the three leaves the
     * content type unset.
     */
    private void setSubCategoryContentType(MediaCategory subCategory, String fieldName) {
        if (fieldName.contains("Movies_Root_ExternalId")) {
            subCategory.setContentType("movies");
        } else if (fieldName.contains("Series_Root_ExternalId")) {
            subCategory.setContentType("series");
        } else if (fieldName.equalsIgnoreCase("LIVE_Package_Id")) {
            subCategory.setContentType("live");
        }
    }

    /**
     * Java's split drops trailing empty strings. So "12;Drama;d.jpg;" yields three parts and is
     * not special, while "a;b;c;d;e" yields five and becomes a plain subcategory whose id is the
     * whole string.
     */
    private boolean isSpecialExtraField(String fieldValue) {
        String[] params = fieldValue.split(";");
        return params.length == 4;
    }

    /**
     * Adds the sub category described by the given field value to the root category
     */
    private void placeSpecialExtraField(String fieldName, String fieldValue, MediaCategory rootCategory,
                                        Map<String, MediaCategory> mediaCategoryMap) {
        // Only called with values that passed isSpecialExtraField, so parts 0 to 2 exist. Part 0
        // becomes both the id and the external id, part 1 the name, and part 2 the third
        // constructor argument. Part 3 is used only for sorting and is not stored.
        try {
            // assign name, thumbnail and externalID to subcategories
            String[] subCategoryFields = splitSpecialExtraField(fieldValue);
            MediaCategory subCategory = new MediaCategory(subCategoryFields[0]
                    , subCategoryFields[1]
                    , subCategoryFields[2]);
            subCategory.setExternalId(subCategoryFields[0]);
            rootCategory.getCategories().add(subCategory);
            mediaCategoryMap.put(subCategory.getExternalId(), subCategory);
            setSubCategoryContentType(subCategory, fieldName);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Gets the elements of a "special" extra field splitting it by token
     *
     * @param fieldValue
     * @return the elements by splitting value by a split token
     */
    private String[] splitSpecialExtraField(String fieldValue) {
        // Must split exactly as isSpecialExtraField does, so the four-part check and the indexing
        // in its callers agree.
        return fieldValue.split(";");
    }

    private void orderSpecialExtraFields(List<NameValue> specialExtraFields) {
        Collections.sort(specialExtraFields, new Comparator<NameValue>() {
            @Override
            public int compare(NameValue lhs, NameValue rhs) {
                String[] params1 = splitSpecialExtraField(lhs.getValue());
                String[] params2 = splitSpecialExtraField(rhs.getValue());
                // The fourth part is the position. "12;Drama;d.jpg;2" sorts before
                // "9;Kids;k.jpg;5" because 2 < 5. A position that is not a plain integer,
                // such as " 2", sorts after every valid position.
                int position1 = parsePosition(params1[3]);
                int position2 = parsePosition(params2[3]);

                if (position1 < position2) {
                    return -1;
                } else if (position1 > position2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Integer.parseInt accepts an optional sign, so "-1" sorts before "0". Every unparseable
     * position maps to the same Integer.MAX_VALUE, so such fields compare equal and keep their
     * input order.
     */
    private int parsePosition(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Picks the model name reported for this device: the tablet name when DeviceIdentifier
     * classifies it as a tablet, the phone name otherwise.
     */
    public static String getDeviceModel() {
        if (DeviceIdentifier.isTabletType()) {
            return EXTERNAL_DEVICE_ID;
        } else {
            return EXTERNAL_PHONE_ID;
        }
    }

    /**
     * Always the Chromecast model name, whatever the current device is.
     */
    public static String getDeviceModelCC() {
        return EXTERNAL_CHROMECAST_ID;
    }

    public static final String EXTERNAL_PHONE_ID = "AndroidPhone";
    public static final String EXTERNAL_CHROMECAST_ID = "ChromeCast";
    public static final String EXTERNAL_DEVICE_ID = "AndroidTablet";


    /**
     * Backend error codes and a failure status string exposed as public constants; no method of
     * this class reads them.
     */
    public static final String CODE_NO_MATCHING_SOURCE_TYPE = "NO_MATCHING_SOURCE_TYPE";
    public static final String CODE_NO_SUITABLE_MEDIA_FILE = "NO_SUITABLE_MEDIA_FILE";
    public static final String CODE_TERMINAL_MODEL_MISMATCH = "TERMINAL_MODEL_MISMATCH";
    public static final String CODE_INVALID_TERMINAL = "INVALID_TERMINAL";
    public static final String CODE_INVALID_VIDEO_ID = "INVALID_VIDEO_ID";
    public static final String CODE_INVALID_CHANNEL = "INVALID_CHANNEL";
    public static final String CODE_INVALID_TICKET = "INVALID_TICKET";
    public static final String STATUS_VO_API_FAILURE = "FAILURE";
    public static final String CODE_INVALID_TERMINAL_MODEL = "INVALID_TERMINAL_MODEL";
    public static final String CODE_SERVICE_UNSUBSCRIBED = "SERVICE_UNSUBSCRIBED";
    public static final String CODE_MAX_SIMULTANEUOS_VIEWS_REACHED = "MAX_SIMULTANEUOS_VIEWS_REACHED";

    /**
     * Maps a root external id to a fixed title by comparing it with the configured movie, series,
     * menu and provider roots, in that order. The first match wins, and an id matching none gets
     * an empty title.
     */
    private String getMediaCategoryTitle(Context context, String rootExternalID) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (configurationsManager.getMovieRootCategory().equals(rootExternalID)) {
            return "MOVIES";
        } else if (configurationsManager.getSeriesRootCategory().equals(rootExternalID)) {
            return "SERIES";
        } else if (configurationsManager.getMenuRootCategory().equals(rootExternalID)) {
            return "MENU";
        } else if (configurationsManager.getProvidersRootCategory().equals(rootExternalID)) {
            return "PROVIDER";
        } else {
            return "";
        }
    }

    /**
     * Builds a tree whose root node gets its title from getMediaCategoryTitle and one child per
     * page that passes the checks below, in page order. Every node is also put into a map keyed by
     * external id, and the root is read back from that map at the end. Duplicate external ids
     * overwrite earlier map entries, but the root's child list keeps every node added.
     */
    private MediaCategory convertPageToMediaCategory(final Context context, final String rootExternalID, List<Page> children) {

        final Map<String, MediaCategory> mediaCategoryHashMap = new HashMap<String, MediaCategory>();
        mediaCategoryHashMap.put(rootExternalID, new MediaCategory(rootExternalID, getMediaCategoryTitle(context, rootExternalID), null));

        // Generate MediaCategory Tree from root
        for (Page child : children) {
            // A child's id comes from the page's numeric id, while its map key is its external id,
            // so the two can differ.
            MediaCategory m = new MediaCategory(child.getId().toString(), child.getName(), null);
            String serverURL = ConfigurationsManager.getInstance(context).getBaseUrl();
            String voProject = ConfigurationsManager.getInstance(context).getBackendSchema();

            // Page, series and Folder pages without a parent id are dropped entirely: no images,
            // no map entry and no place in the tree. Pages with any template not handled below
            // keep type and external id unset, but still get their images and are added.
            if ("page".equalsIgnoreCase(child.getTemplate())
                    || "series".equalsIgnoreCase(child.getTemplate())
                    || "Folder".equalsIgnoreCase(child.getTemplate())) {
                if (child.getParentId() == null) {
                    continue;
                }
                m.setType(child.getTemplate());
                m.setExternalId(child.getExternalId());
                // parsing extra fields for specific categories
                parseExtraFields(child, m, mediaCategoryHashMap);
            } else if ("Menu_Items".equalsIgnoreCase(child.getTemplate())) {
                m.setType(child.getTemplate());
                m.setExternalId(child.getExternalId());
                parseExtraFields(child, m, mediaCategoryHashMap);
                // parsing special categories extra fields
                if (m.getCategories() != null) {
                    // Each subcategory's external id names a page that is fetched, and its extra
                    // fields are parsed into the subcategory. This can add a further level of
                    // subcategories to the same map. The failure callback is empty, so a failed
                    // fetch leaves the subcategory as it was.
                    for (int i = 0; i < m.getCategories().size(); i++) {
                        final MediaCategory subCategory = m.getCategories().get(i);
                        pageService.getPage(context, subCategory.getExternalId(), new Callback<Page>() {
                            @Override
                            public void execute(Page page) {
                                parseExtraFields(page, subCategory, mediaCategoryHashMap);
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception param) {
                            }
                        });
                    }
                }
            } else if ("Provider".equalsIgnoreCase(child.getTemplate())) {
                m.setType(child.getTemplate());
                m.setExternalId(child.getExternalId());
                parseExtraFields(child, m, mediaCategoryHashMap);

                // Only the first BACKGROUND attachment is used, because of the break. Its URL is
                // built like the others: base "B", schema "S" and value "/bg.jpg" give
                // "BS/images/bg.jpg".
                if (child.getAttachments() != null) {
                    for (Attachment attachment : child.getAttachments()) {
                        if ("BACKGROUND".equals(attachment.getName())) {
                            String fullImageUrl = String.format(
                                    serverURL + voProject + "/images%s",
                                    attachment.getValue());
                            m.getImages().add(new Resource("background", fullImageUrl, "en", "jpg"));
                            break;
                        }
                    }
                }
            }

            // Every ICON attachment is added as an image, for any template. The banner comes from
            // the attachment named by BannerUtils.getDimensionKey for Provider pages and from
            // COVER_OTT for all others. When several attachments match, the last one wins, because
            // each overwrites the banner.
            if (child.getAttachments() != null) {
                for (Attachment attachment : child.getAttachments()) {
                    if ("ICON".equals(attachment.getName())) {
                        String fullImageUrl = String.format(
                                serverURL + voProject + "/images%s",
                                attachment.getValue());
                        m.getImages().add(new Resource("icon", fullImageUrl, "en", "jpg"));
                    } else {

                        if ("Provider".equalsIgnoreCase(child.getTemplate())) {

                            if (Objects.equal(
                                    BannerUtils.getDimensionKey(context),
                                    attachment.getName())) {
                                String fullImageUrl = String.format(
                                        serverURL + voProject + "/images%s",
                                        attachment.getValue());
                                m.setBannerImage(fullImageUrl);
                            }
                        } else if (Objects.equal("COVER_OTT",
                                attachment.getName())) {

                            String fullImageUrl = String.format(
                                    serverURL + voProject + "/images%s",
                                    attachment.getValue());
                            m.setBannerImage(fullImageUrl);
                        }
                    }
                }
            }

            // Adult status comes only from an Is_Adult extra field set to "on", so a page without
            // that field is always kept. The root is found through the entry put into the map
            // before the loop.
            if (!m.isAdult()) { // not returning adult folder
                mediaCategoryHashMap.put(m.getExternalId(), m);
                mediaCategoryHashMap.get(rootExternalID).getCategories().add(m);
            }

        }

        return mediaCategoryHashMap.get(rootExternalID);
    }

    @Override
    public void getCategoryById(final Context context, final String id, final Callback<MediaCategory> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // The requested id becomes the root external id, and the returned pages become its
        // children. Any fetch failure is reported as an InternalError with code 500 carrying the
        // exception.
        pageService.getPageList(context, id, new Callback<List<Page>>() {
            @Override
            public void execute(List<Page> pages) {
                MediaCategory category = convertPageToMediaCategory(context, id, pages);
                onSuccess.execute(category);
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception param) {
                onFailure.execute(new InternalError(500, param));
            }
        });
    }

    @Override
    public void getMovieById(Context context, String externalId, Callback<Asset> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // The caller's success callback is handed straight to the asset service. Only failures are
        // wrapped, as InternalError 500.
        assetService.fetchByExternalId(context, externalId, onSuccess, new Callback<Exception>() {
            @Override
            public void execute(Exception param) {
                onFailure.execute(new InternalError(500, param));
            }
        });
    }

    @Override
    public void getMoviesByCategoryId(Context context, final String categoryId, final RequestMetadata options, final Callback<PaginatedList<Asset>> onSuccess, final Callback<AbstractTVEError> onFailure) {

        assetService.fetchByParentId(context, categoryId, options, new Callback<OrcaAssetList>() {
            @Override
            public void execute(OrcaAssetList voAssets) {
                // A null or empty result is reported as a failure with facility VOD_CONTENT_SERVICE,
                // not as an empty page.
                if (voAssets != null && !voAssets.isEmpty()) {
                    PaginatedList<Asset> assets;
                    // Without options the whole result is one page: a maximum of 37 items gives
                    // size 37, page 0, total 37. With options, size and page number are passed
                    // through as given, and the total is still the backend maximum.
                    if (options == null) {
                        assets = new PaginatedList<>(voAssets.getMaxNumberOfItems(), 0, voAssets.getMaxNumberOfItems());
                    } else {
                        assets = new PaginatedList<>(options.pageSize, options.pageNumber, voAssets.getMaxNumberOfItems());
                    }
                    assets.addAll(voAssets);
                    onSuccess.execute(assets);
                } else {
                    onFailure.execute(new InternalError(AbstractTVEError.Facility.VOD_CONTENT_SERVICE, "cannot get assets (this message is useless)"));
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception param) {
                // A transport failure gets the same facility and message as an empty result, and
                // the exception itself is not attached.
                onFailure.execute(new InternalError(AbstractTVEError.Facility.VOD_CONTENT_SERVICE, "cannot get assets (this message is useless)"));
            }
        });
    }

    @Override
    public void getRecommendationsByCategoryId(Context context, String categoryId, final RequestMetadata options, final Callback<PaginatedList<Asset>> onSuccess, Callback<AbstractTVEError> onFailure) {
        homePanelService.fetchPanel(context, categoryId, options, new Callback<List<OrcaAsset>>() {
            @Override
            public void execute(List<OrcaAsset> assets) {
                // Options are read without a null check, so they must be supplied. The page size
                // is capped at the item count and the one-based page number shifted down. For
                // example, pageSize 20, pageNumber 1 and 7 assets give size 7, page 0, total 7.
                int total = assets.size();
                Integer pageSize = Math.min(options.pageSize, total);
                Integer pageNumber = options.pageNumber - 1; // zero-based page index
                PaginatedList<Asset> assetsList = new PaginatedList<Asset>(pageSize, pageNumber, total);
                assetsList.addAll(assets);
                onSuccess.execute(assetsList);
            }
        });
    }


    @Override
    public void getAllTVShowSeasons(final Context context, String categoryId, final RequestMetadata options, final Callback<PaginatedList<Season>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        pageService.getPageList(context, categoryId, new Callback<List<Page>>() {
            @Override
            public void execute(List<Page> pages) {

                // One Season is built per page, in the order the page service returns them.
                List<Season> seasons = new ArrayList<>();
                // create seasons list
                for (Page page : pages) {
                    Season season = Season.populateSeason(page, context);
                    seasons.add(season);
                }
                // create a paginated list of seasons not using OrcaAsset properties
                Integer pageSize;
                Integer pageNumber;
                // Null options mean one page holding every season. Otherwise the size is capped at
                // the season count and the page number made zero-based: pageSize 10, pageNumber 2
                // and 4 seasons give size 4, page 1, total 4.
                if (options == null) {
                    pageSize = seasons.size();
                    pageNumber = 0;
                } else {
                    pageSize = Math.min(options.pageSize, seasons.size());
                    pageNumber = options.pageNumber - 1; // zero-based page index
                }
                PaginatedList<Season> seasonsList = new PaginatedList<Season>(pageSize, pageNumber, seasons.size());
                seasonsList.addAll(seasons);
                onSuccess.execute(seasonsList);
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception param) {
                // Season list failures are reported with facility VOD_CONTENT_SERVICE and keep the
                // original exception.
                onFailure.execute(new InternalError(AbstractTVEError.Facility.VOD_CONTENT_SERVICE, param));
            }
        });
    }

    @Override
    public void getEpisodesByTVShowId(Context context, String seasonId, final RequestMetadata options, final Callback<PaginatedList<Asset>> onSuccess, Callback<AbstractTVEError> onFailure) {
        // gets episodes based on season ID
        assetService.fetchEpisodesWithSeasonId(context, seasonId, new Callback<List<OrcaAsset>>() {
            @Override
            public void execute(List<OrcaAsset> voAssetList) {
                // Here the page number is shifted up by one, and options must be non-null. For
                // example, pageNumber 0, pageSize 10 and 12 episodes give size 10, page 1, total
                // 12, and all twelve episodes are added to the list.
                int pageNumber = options.pageNumber + 1;
                int pageSize = Math.min(voAssetList.size(), options.pageSize);
                PaginatedList<Asset> assets = new PaginatedList<Asset>(
                        pageSize,
                        pageNumber,
                        voAssetList.size()
                );
                assets.addAll(voAssetList);
                onSuccess.execute(assets);
            }
        });
    }

}
