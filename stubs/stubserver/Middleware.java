/*
 * Keeps all household state in memory, loaded from accounts.json at construction: terminals get
 * new ids and activation codes, and each past recording is matched, by slot time, to a programme
 * on the guide day that many days ago. The instance-synchronized methods rightv(), compass() and
 * search() answer the requests. rightv() serves catalogue, channel and guide calls without a
 * session and needs the household of the identity cookie for all other calls. compass() serves
 * recommendations without a session; its Login needs a live identity session for the same
 * household, and its wish-list and channel-list calls also need a profile chosen at that login.
 * Every reply passes through envelope(), and list replies pass through page(), which slices by the
 * from and count parameters but reports the whole list's length. The grant methods add rentals,
 * subscriptions and packages to a household directly, outside the request flow.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Catalog.Channel;
import stubserver.Catalog.Page;
import stubserver.Catalog.Programme;
import stubserver.Catalog.Series;
import stubserver.Catalog.Video;
import stubserver.StandInServer.Reply;
import stubserver.StandInServer.Request;

import static stubserver.Catalog.DAY;
import static stubserver.Catalog.HOUR;
import static stubserver.Catalog.map;

/**
 * The RiGHTv middleware, the Compass API and the search, with the households' state: sign-on
 * sessions (cookies), devices, parental level, profiles with favourites, tickets, resume points,
 * viewing sessions and network recordings. Every reply is {"response": ..., "metadata": ...};
 * business failures are {"status": "FAILURE", "code": ..., "message": ...} inside it.
 */
final class Middleware {

    static final class Account {
        String username;
        String password;
        String household;
        String uid;
        String mail;
        String cn;
        String sn;
        String birthday;
        String sex;
        String phone;
    }

    static final class Terminal {
        String id;
        String serialNumber;
        String name;
        String model;
        String registrationDate;
        String activationCode;
    }

    static final class Profile {
        String id;
        String externalId;
        String name;
        /** Content external ids in the order they were added. */
        List<String> wishList = new ArrayList<>();
        List<String> channels = new ArrayList<>();
    }

    static final class Ticket {
        String id;
        String videoExternalId;
        String kind;
        long windowEnd;
    }

    static final class Recording {
        String id;
        Programme programme;
        long size;
        String seriesTicketId;
    }

    /** A recording the household made before the server started: a programme some days ago. */
    static final class PastRecording {
        String channel;
        int daysAgo;
        String at;
    }

    static final class SeriesRecording {
        String id;
        String seriesId;
        String seriesName;
        String seasonName;
        String channelId;
    }

    static final class Household {
        String externalId;
        String id;
        boolean active;
        String billingMethod;
        String languageCode;
        String parentalPin;
        String balance;
        Integer parentalLevel;
        List<String> packages = new ArrayList<>();
        List<String> services = new ArrayList<>();
        int maxTerminals;
        int maxRemovals;
        int maxViews;
        List<Profile> profiles = new ArrayList<>();
        List<Terminal> terminals = new ArrayList<>();
        int removals;
        Map<String, Ticket> tickets = new LinkedHashMap<>();
        /** Resume points: video external id, "rec:" + recording id or "prog:" + programme id. */
        Map<String, Long> resume = new HashMap<>();
        /** Open viewing sessions: device serial number -> end of validity. */
        Map<String, Long> views = new HashMap<>();
        List<Recording> recordings = new ArrayList<>();
        List<SeriesRecording> seriesRecordings = new ArrayList<>();
        List<PastRecording> recorded = new ArrayList<>();

        Terminal terminal(String serialNumber) {
            for (Terminal terminal : terminals) {
                if (terminal.serialNumber.equalsIgnoreCase(String.valueOf(serialNumber))) {
                    return terminal;
                }
            }
            return null;
        }

        Profile profile(String externalId) {
            for (Profile profile : profiles) {
                if (profile.externalId.equalsIgnoreCase(String.valueOf(externalId))) {
                    return profile;
                }
            }
            return null;
        }
    }

    static final class Service {
        String id;
        String model;
        String name;
        String description;
        String price;
        String quotaSizeGB;
        String simultaneousViewsLimit;
        String externalId;
        Map<String, String> extrafields = new LinkedHashMap<>();
    }

    static final class ChannelPackage {
        String id;
        String externalId;
        String name;
        List<String> channels = new ArrayList<>();
    }

    private static final class AccountsFile {
        List<Account> accounts;
        List<Household> households;
        List<Service> services;
        List<ChannelPackage> packages;
        Map<String, String> timeShifting;
        int rentalHours;
    }

    private static final List<String> MODELS = Arrays.asList("AndroidPhone", "AndroidTablet", "ChromeCast");
    private static final List<Integer> PARENTAL_LEVELS = Arrays.asList(1, 8, 12, 15, 18, 9998);
    private static final String QUOTA_OVERFLOW = "Scheduled quota causes quota overflow";

    private final Catalog catalog;
    private final AccountsFile data;
    private final Map<String, Household> households = new LinkedHashMap<>();
    private final Map<String, Household> rightvSessions = new HashMap<>();
    private final Map<String, Object[]> compassSessions = new HashMap<>();
    private int nextId = 9001;

    Middleware(Catalog catalog, File dataDir) throws IOException {
        this.catalog = catalog;
        this.data = Catalog.read(StandInServer.GSON, new File(dataDir, "accounts.json"), AccountsFile.class);
        for (Household household : data.households) {
            households.put(household.externalId, household);
            for (Terminal terminal : household.terminals) {
                completeTerminal(terminal);
            }
            for (Profile profile : household.profiles) {
                profile.id = newId();
            }
            for (PastRecording past : household.recorded) {
                Channel channel = catalog.channelByExternalId(past.channel);
                for (Programme programme : catalog.day(channel, Catalog.today(catalog.zone) - past.daysAgo)) {
                    if (programme.slot.at.equals(past.at)) {
                        Recording recording = new Recording();
                        recording.id = newId();
                        recording.programme = programme;
                        recording.size = size(npvrService(household), programme);
                        household.recordings.add(recording);
                    }
                }
            }
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private void completeTerminal(Terminal terminal) {
        terminal.id = newId();
        terminal.registrationDate = String.valueOf(System.currentTimeMillis());
        terminal.activationCode = String.valueOf(100000 + Math.abs(terminal.serialNumber.hashCode() % 900000));
    }

    synchronized Account account(String username) {
        for (Account account : data.accounts) {
            if (account.username.equalsIgnoreCase(String.valueOf(username))) {
                return account;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- test grants

    synchronized void grantRental(String household, String videoExternalId) {
        if (catalog.videoByExternalId.get(videoExternalId) == null) {
            throw new IllegalArgumentException("Unknown video " + videoExternalId);
        }
        addTicket(household(household), videoExternalId, "TVOD", System.currentTimeMillis() + data.rentalHours * HOUR);
    }

    synchronized void grantSubscription(String household, String serviceId) {
        Service service = service(serviceId);
        if (service == null) {
            throw new IllegalArgumentException("Unknown service " + serviceId);
        }
        Household h = household(household);
        if (!h.services.contains(service.id)) {
            h.services.add(service.id);
        }
    }

    synchronized void grantPackage(String household, String packageId) {
        ChannelPackage found = pkg(packageId);
        if (found == null) {
            throw new IllegalArgumentException("Unknown package " + packageId);
        }
        Household h = household(household);
        if (!h.packages.contains(found.id)) {
            h.packages.add(found.id);
        }
    }

    private Household household(String externalId) {
        Household h = households.get(externalId);
        if (h == null) {
            throw new IllegalArgumentException("Unknown household " + externalId);
        }
        return h;
    }

    private Service service(String id) {
        for (Service service : data.services) {
            if (service.id.equals(id) || service.externalId.equals(id)) {
                return service;
            }
        }
        return null;
    }

    private ChannelPackage pkg(String id) {
        for (ChannelPackage found : data.packages) {
            if (found.id.equals(id) || found.externalId.equals(id)) {
                return found;
            }
        }
        return null;
    }

    private Ticket addTicket(Household h, String videoExternalId, String kind, long windowEnd) {
        Ticket ticket = new Ticket();
        ticket.id = newId();
        ticket.videoExternalId = videoExternalId;
        ticket.kind = kind;
        ticket.windowEnd = windowEnd;
        h.tickets.put(videoExternalId, ticket);
        return ticket;
    }

    // ---------------------------------------------------------------- replies

    private static Reply envelope(Request r, Object payload, int fullLength) {
        return Reply.json(200, map("response", payload, "metadata",
                map("timestamp", System.currentTimeMillis(), "request", r.path, "fullLength", fullLength)));
    }

    private static Reply reply(Request r, Object payload) {
        return envelope(r, payload, payload instanceof List ? ((List<?>) payload).size() : 1);
    }

    private static Reply ok(Request r) {
        return reply(r, map("status", "SUCCESS"));
    }

    private static Reply ok(Request r, Map<String, Object> fields) {
        Map<String, Object> payload = map("status", "SUCCESS");
        payload.putAll(fields);
        return reply(r, payload);
    }

    private static Reply fail(Request r, String code, String message) {
        return reply(r, map("status", "FAILURE", "code", code, "message", message));
    }

    /** The requested slice (from, count) of a list, with the whole list's length in the metadata. */
    private static Reply page(Request r, List<?> all) {
        int from = Math.min(Math.max(r.intParam("from", 0), 0), all.size());
        int count = r.intParam("count", all.size());
        return envelope(r, new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(count, 0)))), all.size());
    }

    // ---------------------------------------------------------------- RiGHTv

    /** The household of the RiGHTv session named by the identity cookie, if the household header agrees. */
    private Household signedIn(Request r) {
        Household h = rightvSessions.get(r.cookies.get("identity"));
        String header = r.header("X_RTC_HH_ID");
        return h != null && (header == null || header.equals(h.externalId)) ? h : null;
    }

    synchronized Reply rightv(String call, Request r) {
        switch (call) {
            case "Login":
                return login(r);
            case "GetServiceList": {
                List<Object> services = new ArrayList<>();
                for (Service service : data.services) {
                    services.add(serviceJson(service));
                }
                return reply(r, services);
            }
            case "GetPackageChannelList":
                return packageChannels(r);
            case "GetVideo": {
                Video video = catalog.videoByExternalId.get(r.param("external_id"));
                return video == null ? fail(r, "INVALID_VIDEO_ID", "No such video") : reply(r, catalog.videoJson(video, r.param("language_code")));
            }
            case "GetUnifiedList":
                return unifiedList(r);
            case "GetPage": {
                Page page = catalog.pageByExternalId.get(r.param("external_id"));
                return page == null ? fail(r, "INVALID_PAGE", "No such page") : reply(r, catalog.pageJson(page, r.param("language_code")));
            }
            case "GetGenreList": {
                List<Object> genres = new ArrayList<>();
                for (Catalog.Genre genre : catalog.genres) {
                    String name = Catalog.localized(genre.ro, genre.en, r.param("language_code"));
                    genres.add(map("id", genre.id, "name", name, "externalId", name, "parentName", ""));
                }
                return reply(r, genres);
            }
            case "ExtendedVideoSearch":
            case "ExtendedPageSearch":
                return filter(call, r);
            case "GetChannelList":
                return channelList(r);
            case "GetProgramList": {
                Channel channel = catalog.channelByExternalId(r.param("channel_external_id"));
                if (channel == null) {
                    return fail(r, "INVALID_CHANNEL", "No such channel");
                }
                return reply(r, programmesJson(channel, r));
            }
            case "GetProgramLists": {
                List<Object> result = new ArrayList<>();
                boolean any = false;
                for (String id : String.valueOf(r.param("channel_external_ids")).split(";")) {
                    Channel channel = catalog.channelByExternalId(id.trim());
                    if (channel != null) {
                        List<Object> programmes = programmesJson(channel, r);
                        any |= !programmes.isEmpty();
                        result.add(map("channelId", channel.id, "channelExternalId", channel.externalChannelId,
                                "programs", programmes));
                    }
                }
                // no guide for these dates: a failure, which the app shows as an empty listing
                return any ? reply(r, result) : fail(r, "NO_PROGRAMS", "No programs in this period");
            }
            case "GetExtendedProgram": {
                String id = r.param("program_id") != null ? r.param("program_id") : r.param("program_external_id");
                Programme programme = id == null ? null : catalog.programme(id);
                return programme == null ? fail(r, "INVALID_PROGRAM", "No such program") : reply(r, catalog.programmeJson(programme));
            }
            case "GetAttachmentPlayingInfo": {
                Video video = catalog.videoByExternalId.get(r.param("external_page_id"));
                if (video == null || !video.trailer || !"Trailer".equalsIgnoreCase(r.param("attachment_name"))) {
                    return fail(r, "NO_SUITABLE_MEDIA_FILE", "No trailer");
                }
                return reply(r, map("url", r.base + "stream/trailer/" + video.externalId + ".m3u8"));
            }
            case "GetTimeShiftingServicesConfig":
                return reply(r, data.timeShifting);
            default:
                break;
        }
        Household h = signedIn(r);
        if (h == null) {
            return fail(r, "NOT_AUTHENTICATED", "No valid session");
        }
        switch (call) {
            case "Logout":
                rightvSessions.remove(r.cookies.get("identity"));
                return ok(r);
            case "GetHousehold":
                return reply(r, map("id", h.id, "billingMethod", h.billingMethod, "languageCode", h.languageCode,
                        "parentalPin", h.parentalPin, "isHouseHoldScope", "1", "internalPrepaidBalance", h.balance));
            case "GetClientData":
                // plain text; a household that never stored a level gets an empty 404
                return h.parentalLevel == null ? Reply.empty(404)
                        : Reply.text(200, "text/xml; charset=UTF-8", "<ClientData>" + h.parentalLevel + "</ClientData>");
            case "SetClientData": {
                Integer level = parseInt(r.param("value"));
                if (!"household_pr_level".equals(r.param("key")) || !PARENTAL_LEVELS.contains(level)) {
                    return fail(r, "INVALID_VALUE", "Unknown key or parental level");
                }
                h.parentalLevel = level;
                return ok(r);
            }
            case "GetHouseholdPackageList": {
                List<Object> packages = new ArrayList<>();
                for (String id : h.packages) {
                    packages.add(map("id", id, "externalId", pkg(id).externalId));
                }
                return reply(r, packages);
            }
            case "GetHouseholdServiceList": {
                List<Object> services = new ArrayList<>();
                for (String id : h.services) {
                    services.add(map("id", id, "externalId", service(id).externalId));
                }
                return reply(r, services);
            }
            case "GetTerminalList": {
                List<Object> terminals = new ArrayList<>();
                for (Terminal terminal : h.terminals) {
                    terminals.add(terminalJson(terminal));
                }
                return reply(r, map("terminals", terminals));
            }
            case "RegisterTerminal":
                return registerTerminal(h, r);
            case "UnregisterTerminal": {
                Terminal terminal = h.terminal(r.param("serial_number"));
                if (terminal == null) {
                    return fail(r, "INVALID_TERMINAL", "The terminal is not registered");
                }
                if (h.removals >= h.maxRemovals) {
                    return fail(r, "MAX_TERMINAL_REMOVALS_EXCEEDED", "No more terminal removals allowed");
                }
                h.terminals.remove(terminal);
                h.removals++;
                return ok(r);
            }
            case "ExtendedRecordingSearch":
                return recordingSearch(h, r);
            case "GetVideoPlayingInfo":
                return videoPlayingInfo(h, r);
            case "GetLivePlayingInfo":
                return livePlayingInfo(h, r);
            case "GetVideoTicketList": {
                List<Object> tickets = new ArrayList<>();
                for (Ticket ticket : h.tickets.values()) {
                    if (ticket.windowEnd > System.currentTimeMillis()) {
                        tickets.add(ticketJson(ticket));
                    }
                }
                return page(r, tickets);
            }
            case "OrderVideo":
                return orderVideo(h, r);
            case "MarkPosition":
                if (catalog.videoByExternalId.get(r.param("video_external_id")) == null) {
                    return fail(r, "INVALID_VIDEO_ID", "No such video");
                }
                h.resume.put(r.param("video_external_id"), r.longParam("position", 0));
                return ok(r);
            case "CloseViewingSessions":
                if (r.param("video_external_id") != null) {
                    h.resume.put(r.param("video_external_id"), r.longParam("position", 0));
                }
                h.views.remove(String.valueOf(r.param("serial_number")));
                return ok(r);
            case "GetNPVRUsedQuota": {
                long recorded = 0;
                long scheduled = 0;
                for (Recording recording : h.recordings) {
                    if (status(recording) == 1) {
                        scheduled += recording.size;
                    } else {
                        recorded += recording.size;
                    }
                }
                return reply(r, map("recordedUsedQuotaBytes", recorded, "scheduledUsedQuotaBytes", scheduled));
            }
            case "GetRecordingTicketList": {
                List<Recording> recordings = new ArrayList<>();
                for (Recording recording : h.recordings) {
                    if (r.param("series_ticket_id") == null || r.param("series_ticket_id").equals(recording.seriesTicketId)) {
                        recordings.add(recording);
                    }
                }
                recordings.sort(Comparator.comparingLong(recording -> recording.programme.start));
                if (!"asc".equalsIgnoreCase(r.param("order"))) {
                    Collections.reverse(recordings);
                }
                List<Object> tickets = new ArrayList<>();
                for (Recording recording : recordings) {
                    tickets.add(recordingJson(h, recording));
                }
                return page(r, tickets);
            }
            case "GetSeriesTicketList": {
                List<Object> series = new ArrayList<>();
                for (SeriesRecording recording : h.seriesRecordings) {
                    series.add(map("id", recording.id, "seriesName", recording.seriesName, "seasonName", recording.seasonName));
                }
                return reply(r, series);
            }
            case "OrderRecording":
                return orderRecording(h, r);
            case "DeleteRecording":
                return deleteRecording(h, r);
            case "MarkRecordingPosition": {
                String key = r.param("recording_id") != null ? "rec:" + r.param("recording_id") : "prog:" + r.param("program_id");
                h.resume.put(key, r.longParam("position", 0));
                return ok(r);
            }
            default:
                return Reply.empty(404);
        }
    }

    private static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The household comes from the headers. With a device header the device must be registered to
     * the household (else NOT_AUTHENTICATED, and the app signs in again without it and registers
     * the device); the user name and password, when sent, must be one of the household's accounts.
     */
    private Reply login(Request r) {
        String externalId = r.header("X_RTC_HH_ID") != null ? r.header("X_RTC_HH_ID") : r.header("HOUSEHOLD_EXTERNAL_ID");
        Household h = externalId == null ? null : households.get(externalId);
        if (h == null) {
            return fail(r, "HOUSEHOLD_NOT_FOUND", "Household not found");
        }
        if (!h.active) {
            return fail(r, "HOUSEHOLD_NOT_ACTIVE", "Household is not active");
        }
        if (r.param("username") != null) {
            Account account = account(r.param("username"));
            if (account == null || !account.household.equals(h.externalId) || !account.password.equals(r.param("password"))) {
                return fail(r, "INVALID_CREDENTIALS", "Invalid user name or password");
            }
        }
        String device = r.header("X_RTC_DEVICE_ID");
        if (device != null && h.terminal(device) == null) {
            return fail(r, "NOT_AUTHENTICATED", "The terminal is not registered to this household");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        rightvSessions.put(token, h);
        return ok(r).cookie("identity=" + token + "; Path=/").cookie("timestamp=" + System.currentTimeMillis() + "; Path=/");
    }

    private Reply registerTerminal(Household h, Request r) {
        String serial = r.param("serial_number");
        String model = r.param("model_external_id");
        if (serial == null || !MODELS.contains(model)) {
            return fail(r, "INVALID_TERMINAL_MODEL", "Unknown terminal model");
        }
        Terminal existing = h.terminal(serial);
        if (existing != null) {
            return model.equals(existing.model) ? ok(r) : fail(r, "DIFFERENT_TERMINAL_MODEL", "Registered with another model");
        }
        for (Terminal terminal : h.terminals) {
            if (terminal.name.equals(r.param("name"))) {
                return fail(r, "TERMINAL_NAME_ALREADY_EXISTS", "Terminal name already in use");
            }
        }
        if (h.terminals.size() >= h.maxTerminals) {
            return fail(r, "MAX_TERMINALS_EXCEEDED", "Too many terminals");
        }
        for (Household other : households.values()) {
            other.terminals.remove(other.terminal(serial));
        }
        Terminal terminal = new Terminal();
        terminal.serialNumber = serial;
        terminal.name = r.param("name") != null ? r.param("name") : serial;
        terminal.model = model;
        completeTerminal(terminal);
        h.terminals.add(terminal);
        return ok(r);
    }

    private Map<String, Object> terminalJson(Terminal terminal) {
        return map("id", terminal.id, "serialNumber", terminal.serialNumber, "name", terminal.name,
                "model", map("externalId", terminal.model, "name", terminal.model, "categoryExternalId", "OTT",
                        "highestDefinitionForVideo", "HD"),
                "registrationDate", terminal.registrationDate, "activationCode", terminal.activationCode,
                "terminalModelId", String.valueOf(MODELS.indexOf(terminal.model) + 1));
    }

    private Map<String, Object> serviceJson(Service service) {
        return map("id", service.id, "model", service.model, "price", service.price, "description", service.description,
                "name", service.name, "quotaSizeGB", service.quotaSizeGB, "simultaneousViewsLimit", service.simultaneousViewsLimit,
                "externalId", service.externalId, "extrafields", Catalog.nameValues(service.extrafields));
    }

    private Reply packageChannels(Request r) {
        ChannelPackage found = pkg(String.valueOf(r.param("package_id")));
        if (found == null) {
            return fail(r, "INVALID_PACKAGE", "No such package");
        }
        List<Object> channels = new ArrayList<>();
        for (String externalId : found.channels) {
            Channel channel = catalog.channelByExternalId(externalId);
            channels.add(map("id", channel.id, "externalId", channel.externalChannelId, "name", channel.name, "number", channel.number));
        }
        return reply(r, channels);
    }

    private boolean entitled(Household h, Channel channel) {
        for (String id : h.packages) {
            if (pkg(id).channels.contains(channel.externalChannelId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- catalogue

    /** Child pages of a page, or else the videos placed in it. */
    private Reply unifiedList(Request r) {
        String category = String.valueOf(r.param("external_category_id"));
        if (!catalog.pageByExternalId.containsKey(category)) {
            return fail(r, "INVALID_CATEGORY", "No such category");
        }
        String language = r.param("language_code");
        List<Object> items = new ArrayList<>();
        for (Page child : catalog.childPages(category)) {
            items.add(catalog.pageJson(child, language));
        }
        if (items.isEmpty()) {
            for (Video video : catalog.videosIn(category)) {
                items.add(catalog.videoJson(video, language));
            }
        }
        return page(r, items);
    }

    private static String criterion(String criteria, String field) {
        Matcher matcher = Pattern.compile("field=\"" + field + "\"[^>]*value=\"([^\"]*)\"").matcher(criteria);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : null;
    }

    /** ExtendedVideoSearch (movies) and ExtendedPageSearch (seasons) below a folder, by provider or service. */
    private Reply filter(String call, Request r) {
        String criteria = String.valueOf(r.param("criteria"));
        Matcher folder = Pattern.compile("ids=\"(\\d+)\"").matcher(criteria);
        Page root = folder.find() ? catalog.pageById(Long.parseLong(folder.group(1))) : null;
        if (root == null) {
            return fail(r, "INVALID_CATEGORY", "No such folder");
        }
        String provider = criterion(criteria, "Provider");
        String service = criterion(criteria, "service");
        List<String> folders = new ArrayList<>();
        collectFolders(root.externalId, folders);
        List<Object> hits = new ArrayList<>();
        if (call.equals("ExtendedVideoSearch")) {
            for (Video video : catalog.videos) {
                if (video.seriesId == null && !Collections.disjoint(video.categories, folders)
                        && matches(video.provider, video.template, provider, service)) {
                    hits.add(catalog.videoJson(video, r.param("language_code")));
                }
            }
        } else {
            for (Page season : catalog.pages) {
                Series series = catalog.seriesOfSeason(season.externalId);
                if (series != null && folders.contains(season.externalId) && matches(series.provider, series.template, provider, service)) {
                    hits.add(catalog.seasonHitJson(season, r.param("language_code")));
                }
            }
        }
        return page(r, hits);
    }

    private void collectFolders(String externalId, List<String> into) {
        if (!into.contains(externalId)) {
            into.add(externalId);
            for (Page child : catalog.childPages(externalId)) {
                collectFolders(child.externalId, into);
            }
        }
    }

    private static boolean matches(String provider, String template, String wantedProvider, String wantedService) {
        return (wantedProvider == null || String.valueOf(provider).toLowerCase(Locale.ROOT).contains(wantedProvider.toLowerCase(Locale.ROOT)))
                && (wantedService == null || wantedService.equalsIgnoreCase(template));
    }

    private Reply channelList(Request r) {
        String bouquet = r.param("bouquet_id");
        List<Object> channels = new ArrayList<>();
        for (Channel channel : catalog.channels) {
            if (bouquet == null || channel.bouquets.contains(bouquet)) {
                channels.add(catalog.channelJson(channel));
            }
        }
        if (bouquet != null && channels.isEmpty()) {
            return fail(r, "INVALID_BOUQUET", "No such bouquet");
        }
        return page(r, channels);
    }

    private List<Object> programmesJson(Channel channel, Request r) {
        long now = System.currentTimeMillis();
        long from = r.longParam("start_date", now);
        long to = r.longParam("end_date", from + 4 * HOUR);
        List<Object> result = new ArrayList<>();
        for (Programme programme : catalog.programmes(channel, from, to)) {
            result.add(catalog.programmeJson(programme));
        }
        return result;
    }

    // ---------------------------------------------------------------- playback and billing

    private Reply terminalProblem(Household h, Request r, String model) {
        Terminal terminal = h.terminal(r.param("serial_number"));
        if (terminal == null) {
            return fail(r, "INVALID_TERMINAL", "The terminal is not registered");
        }
        if (model != null && !model.equals(terminal.model)) {
            return fail(r, "TERMINAL_MODEL_MISMATCH", "The terminal is registered with another model");
        }
        return null;
    }

    /** Opens (or renews) the device's viewing session, within the household's limit. */
    private boolean openView(Household h, String serialNumber) {
        long now = System.currentTimeMillis();
        h.views.values().removeIf(until -> until < now);
        if (!h.views.containsKey(serialNumber) && h.views.size() >= h.maxViews) {
            return false;
        }
        h.views.put(serialNumber, now + 4 * HOUR);
        return true;
    }

    private Reply videoPlayingInfo(Household h, Request r) {
        Reply problem = terminalProblem(h, r, r.param("model_external_id"));
        if (problem != null) {
            return problem;
        }
        Video video = catalog.videoByExternalId.get(r.param("video_external_id"));
        if (video == null) {
            return fail(r, "INVALID_VIDEO_ID", "No such video");
        }
        Ticket ticket = h.tickets.get(video.externalId);
        if (ticket == null || ticket.windowEnd < System.currentTimeMillis()) {
            return fail(r, "INVALID_TICKET", "The video is not rented or subscribed");
        }
        if (!openView(h, r.param("serial_number"))) {
            return fail(r, "MAX_SIMULTANEUOS_VIEWS_REACHED", "Too many simultaneous views");
        }
        long position = "true".equals(r.param("resume")) ? h.resume.getOrDefault(video.externalId, 0L) : 0L;
        return ok(r, map("url", r.base + "stream/vod/" + video.externalId + ".m3u8", "position", String.valueOf(position)));
    }

    private Reply livePlayingInfo(Household h, Request r) {
        Reply problem = terminalProblem(h, r, null);
        if (problem != null) {
            return problem;
        }
        long now = System.currentTimeMillis();
        String url;
        String resumeKey = null;
        Channel channel;
        if (r.param("recording_id") != null) {
            Recording recording = recording(h, r.param("recording_id"));
            if (recording == null || status(recording) == 1) {
                return fail(r, "INVALID_RECORDING", "No such recording");
            }
            channel = recording.programme.channel;
            url = "stream/npvr/" + recording.id + ".m3u8";
            resumeKey = "rec:" + recording.id;
        } else if (r.param("program_id") != null) {
            Programme programme = catalog.programme(r.param("program_id"));
            if (programme == null) {
                return fail(r, "INVALID_PROGRAM", "No such program");
            }
            channel = programme.channel;
            long hours = Long.parseLong(data.timeShifting.get("catchUpAvailabilityPeriodInHours"));
            if (!channel.catchup || programme.start > now || programme.end < now - hours * HOUR) {
                return fail(r, "NO_MATCHING_SOURCE_TYPE", "Catch-up is not available for this program");
            }
            url = "stream/catchup/" + programme.id + ".m3u8";
            resumeKey = "prog:" + programme.id;
        } else {
            channel = catalog.channelByExternalId(r.param("channel_external_id"));
            if (channel == null) {
                return fail(r, "INVALID_CHANNEL", "No such channel");
            }
            url = "stream/live/" + channel.externalChannelId + ".m3u8";
        }
        if (r.param("recording_id") == null && !entitled(h, channel)) {
            return fail(r, "SERVICE_UNSUBSCRIBED", "The channel is not in the household's packages");
        }
        if (!openView(h, r.param("serial_number"))) {
            return fail(r, "MAX_SIMULTANEUOS_VIEWS_REACHED", "Too many simultaneous views");
        }
        long position = resumeKey == null ? 0 : h.resume.getOrDefault(resumeKey, 0L);
        return ok(r, map("playingUrl", r.base + url, "resumePosition", String.valueOf(position)));
    }

    /** A subscription order: allowed when one of the household's services covers the video's security group. */
    private Reply orderVideo(Household h, Request r) {
        Video video = catalog.videoByExternalId.get(r.param("external_video_id"));
        if (video == null) {
            return fail(r, "INVALID_VIDEO_ID", "No such video");
        }
        if (!"true".equals(r.param("subscription")) || !"SVOD".equals(video.template)) {
            return fail(r, "PAYMENT_REQUIRED", "This video can only be rented");
        }
        for (String id : h.services) {
            Service service = service(id);
            String allowed = service.extrafields.get("Allowed_HH_Type");
            if (video.groups.contains(service.externalId)
                    && (allowed == null || "All".equalsIgnoreCase(allowed) || allowed.equalsIgnoreCase(h.billingMethod))) {
                addTicket(h, video.externalId, "SVOD", System.currentTimeMillis() + DAY);
                return ok(r, map("message", "Ordered with " + service.name));
            }
        }
        return fail(r, "SERVICE_UNSUBSCRIBED", "No subscription of the household includes this video");
    }

    private Map<String, Object> ticketJson(Ticket ticket) {
        Video video = catalog.videoByExternalId.get(ticket.videoExternalId);
        String end = String.valueOf(ticket.windowEnd);
        return map("id", ticket.id, "externalId", video.externalId, "videoExternalId", video.externalId,
                "assetId", String.valueOf(video.id + 100000), "assetExternalId", video.externalId, "name", video.name,
                "prLevel", video.pr, "prName", Catalog.prName(video.pr), "template", ticket.kind, "type", ticket.kind,
                "status", "ACTIVE", "rentalPeriodUnit", "3", "windowEnd", end, "downloadWindowEnd", end,
                "attachment", map("name", "COVER_1", "value", "/vod/" + video.externalId + "_cover.png"));
    }

    // ---------------------------------------------------------------- network recordings

    private Service npvrService(Household h) {
        for (String id : h.services) {
            if ("NPVR".equalsIgnoreCase(service(id).model)) {
                return service(id);
            }
        }
        return null;
    }

    private int status(Recording recording) {
        long now = System.currentTimeMillis();
        long[] window = window(recording.programme);
        return now < window[0] ? 1 : now < window[1] ? 2 : 3;
    }

    /** What a ticket records: the programme widened by the lead and lag time of the time-shift configuration. */
    private long[] window(Programme programme) {
        return new long[]{programme.start - Long.parseLong(data.timeShifting.get("leadTimeInMinutes")) * Catalog.MINUTE,
                programme.end + Long.parseLong(data.timeShifting.get("lagTimeInMinutes")) * Catalog.MINUTE};
    }

    private Recording recording(Household h, String id) {
        for (Recording recording : h.recordings) {
            if (recording.id.equals(id)) {
                return recording;
            }
        }
        return null;
    }

    /** Size as the app estimates it: hours of the recorded window times the service's GB per hour. */
    private long size(Service npvr, Programme programme) {
        long[] window = window(programme);
        double hours = (window[1] - window[0]) / (double) HOUR;
        String rate = npvr.extrafields.get("HD".equals(programme.channel.definition) ? "HD_Hours_Divisor" : "SD_Hours_Divisor");
        return (long) (hours * (rate == null ? 1.0 : Double.parseDouble(rate)) * 1024 * 1024 * 1024);
    }

    private Reply orderRecording(Household h, Request r) {
        Programme programme = catalog.programme(String.valueOf(r.param("program_id")));
        if (programme == null) {
            return fail(r, "INVALID_PROGRAM", "No such program");
        }
        Service npvr = npvrService(h);
        if (npvr == null) {
            return fail(r, "SERVICE_UNSUBSCRIBED", "The household has no recording service");
        }
        if (!programme.channel.recordable) {
            return fail(r, "NOT_RECORDABLE", "The channel cannot be recorded");
        }
        long now = System.currentTimeMillis();
        if (programme.end <= now) {
            return fail(r, "PROGRAM_ENDED", "The program has already ended");
        }
        boolean series = "true".equals(r.param("recursive")) && programme.slot.seriesId != null;
        List<Programme> toRecord = new ArrayList<>();
        if (series) {
            for (Programme other : catalog.programmes(programme.channel, programme.start, Long.MAX_VALUE / 2)) {
                if (programme.slot.seriesId.equals(other.slot.seriesId)) {
                    toRecord.add(other);
                }
            }
        } else {
            toRecord.add(programme);
        }
        long used = 0;
        for (Recording recording : h.recordings) {
            used += recording.size;
            toRecord.removeIf(other -> other.id == recording.programme.id);
        }
        if (toRecord.isEmpty()) {
            return fail(r, "ALREADY_RECORDED", "The program is already recorded");
        }
        long needed = 0;
        for (Programme other : toRecord) {
            needed += size(npvr, other);
        }
        long quota = (long) (Double.parseDouble(npvr.quotaSizeGB) * 1024 * 1024 * 1024);
        if (used + needed > quota && !"true".equals(r.param("allow_scheduling_over_quota"))) {
            return fail(r, "QUOTA_EXCEEDED", QUOTA_OVERFLOW);
        }
        SeriesRecording seriesRecording = null;
        if (series) {
            seriesRecording = new SeriesRecording();
            seriesRecording.id = newId();
            seriesRecording.seriesId = programme.slot.seriesId;
            seriesRecording.seriesName = programme.slot.title;
            seriesRecording.seasonName = programme.slot.season;
            seriesRecording.channelId = programme.channel.id;
            h.seriesRecordings.add(seriesRecording);
        }
        for (Programme other : toRecord) {
            Recording recording = new Recording();
            recording.id = newId();
            recording.programme = other;
            recording.size = size(npvr, other);
            recording.seriesTicketId = seriesRecording == null ? null : seriesRecording.id;
            h.recordings.add(recording);
        }
        return ok(r, map("message", toRecord.size() + " recording(s) ordered"));
    }

    /** One recording; for a series recording (future=...) also its scheduled episodes, and with past=true its recorded ones. */
    private Reply deleteRecording(Household h, Request r) {
        Recording recording = recording(h, String.valueOf(r.param("recording_id")));
        if (recording == null) {
            return fail(r, "INVALID_RECORDING", "No such recording");
        }
        h.recordings.remove(recording);
        if (r.param("future") != null && recording.seriesTicketId != null) {
            boolean past = "true".equals(r.param("past"));
            h.recordings.removeIf(other -> recording.seriesTicketId.equals(other.seriesTicketId) && (past || status(other) == 1));
            h.seriesRecordings.removeIf(series -> series.id.equals(recording.seriesTicketId));
            for (Recording other : h.recordings) {
                if (recording.seriesTicketId.equals(other.seriesTicketId)) {
                    other.seriesTicketId = null;
                }
            }
        }
        return ok(r);
    }

    private Map<String, Object> recordingJson(Household h, Recording recording) {
        Programme programme = recording.programme;
        Map<String, Object> json = catalog.programmeJson(programme);
        List<Object> models = new ArrayList<>();
        for (String model : MODELS) {
            models.add(map("externalId", model, "name", model));
        }
        SeriesRecording series = null;
        for (SeriesRecording candidate : h.seriesRecordings) {
            if (candidate.id.equals(recording.seriesTicketId)) {
                series = candidate;
            }
        }
        long expiry = programme.end + Long.parseLong(data.timeShifting.get("npvrExpirationTime")) * DAY;
        long[] window = window(programme);
        return map("id", recording.id, "programId", String.valueOf(programme.id), "programExternalId", programme.externalId(),
                "channelId", programme.channel.id, "name", json.get("name"), "description", json.get("description"),
                "startDate", String.valueOf(window[0]), "endDate", String.valueOf(window[1]), "windowEnd", String.valueOf(expiry),
                "flags", json.get("flags"), "size", recording.size, "status", status(recording),
                "supportedTerminalModels", models, "prName", json.get("prName"), "prLevel", String.valueOf(programme.prLevel()),
                "series", series == null ? null : map("seriesId", series.seriesId, "name", series.seriesName,
                        "seasonName", series.seasonName));
    }

    /** Programmes of the household's recordings whose name contains the searched text. */
    private Reply recordingSearch(Household h, Request r) {
        String text = criterion(String.valueOf(r.param("criteria")), "name");
        List<Object> hits = new ArrayList<>();
        for (Recording recording : h.recordings) {
            if (text == null || contains(recording.programme.slot.title, text)) {
                hits.add(catalog.programmeJson(recording.programme));
            }
        }
        return page(r, hits);
    }

    private static boolean contains(String value, String text) {
        return fold(value).contains(fold(text.trim()));
    }

    /** Lower case without diacritics, so "stiri" finds "Știri". */
    private static String fold(String value) {
        return Normalizer.normalize(String.valueOf(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- Compass

    /** [household, profile or null] of the Compass session named by the compass-identity cookie. */
    private Object[] compassSession(Request r) {
        return compassSessions.get(r.cookies.get("compass-identity"));
    }

    synchronized Reply compass(String call, Request r) {
        if (call.equals("GetVideoRecommendationList")) {
            return recommendations(r);
        }
        if (call.equals("Login")) {
            Household h = rightvSessions.get(r.cookies.get("identity"));
            if (h == null || !h.externalId.equals(r.param("household_id"))) {
                return fail(r, "NOT_AUTHENTICATED", "No valid middleware session for this household");
            }
            Profile profile = null;
            if (r.param("profile_id") != null) {
                profile = h.profile(r.param("profile_id"));
                if (profile == null) {
                    return fail(r, "INVALID_PROFILE", "No such profile");
                }
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            compassSessions.put(token, new Object[] {h, profile});
            return ok(r).cookie("compass-identity=" + token + "; Path=/");
        }
        Object[] session = compassSession(r);
        if (session == null) {
            return fail(r, "NOT_AUTHENTICATED", "No valid session");
        }
        Household h = (Household) session[0];
        Profile profile = (Profile) session[1];
        switch (call) {
            case "Logout":
                compassSessions.remove(r.cookies.get("compass-identity"));
                return ok(r);
            case "GetProfileList": {
                List<Object> profiles = new ArrayList<>();
                for (Profile each : h.profiles) {
                    profiles.add(map("id", each.id, "name", each.name, "image", "", "images", new ArrayList<>(),
                            "externalId", each.externalId, "suspended", 0, "pinCodeExist", 0));
                }
                return reply(r, profiles);
            }
            case "AddProfile": {
                String externalId = r.param("external_id");
                if (externalId == null || h.profile(externalId) != null) {
                    return fail(r, "PROFILE_EXISTS", "A profile with this id exists");
                }
                Profile added = new Profile();
                added.id = newId();
                added.externalId = externalId;
                added.name = r.param("name") != null ? r.param("name") : externalId;
                h.profiles.add(added);
                return ok(r);
            }
            default:
                break;
        }
        if (profile == null) {
            return fail(r, "NO_PROFILE", "Sign in with a profile first");
        }
        switch (call) {
            case "GetProfileWishList": {
                List<Object> items = new ArrayList<>();
                for (String id : profile.wishList) {
                    items.add(compassJson(id, r.param("language_code")));
                }
                if ("desc".equalsIgnoreCase(r.param("order"))) {
                    Collections.reverse(items);
                }
                return page(r, items);
            }
            case "AddToWishList": {
                String id = r.param("external_content_id");
                if (compassJson(id, null) == null) {
                    return fail(r, "INVALID_CONTENT", "No such content");
                }
                if (!profile.wishList.contains(id)) {
                    profile.wishList.add(id);
                }
                return ok(r);
            }
            case "RemoveFromWishList":
                if (!profile.wishList.remove(r.param("external_content_id"))) {
                    return fail(r, "INVALID_CONTENT", "Not in the wish list");
                }
                return ok(r);
            case "GetProfileChannelList": {
                List<Object> channels = new ArrayList<>();
                for (String externalId : profile.channels) {
                    Channel channel = catalog.channelByExternalId(externalId);
                    channels.add(map("id", channel.externalChannelId, "name", channel.name, "externalId", channel.externalChannelId));
                }
                return reply(r, channels);
            }
            case "UpdateProfileChannelList": {
                List<String> channels = new ArrayList<>();
                for (String id : String.valueOf(r.param("channels")).split(",")) {
                    Channel channel = catalog.channelByExternalId(id.trim());
                    if (channel == null) {
                        for (Channel byName : catalog.channels) {
                            channel = byName.name.equalsIgnoreCase(id.trim()) ? byName : channel;
                        }
                    }
                    if (channel != null && !channels.contains(channel.externalChannelId)) {
                        channels.add(channel.externalChannelId);
                    }
                }
                profile.channels = channels;
                return ok(r);
            }
            default:
                return Reply.empty(404);
        }
    }

    /** Content (movie, episode, season page or programme) as a Compass result, null if unknown. */
    private Map<String, Object> compassJson(String externalId, String language) {
        if (externalId == null) {
            return null;
        }
        Video video = catalog.videoByExternalId.get(externalId);
        if (video != null) {
            Series series = video.seriesId == null ? null : catalog.seriesById.get(video.seriesId);
            return map("id", video.id, "name", Catalog.localized(video.name, video.nameEn, language),
                    "externalContentId", video.externalId, "contentType", series == null ? "Movie" : "Episode",
                    "seriesName", series == null ? null : Catalog.localized(series.name, series.nameEn, language),
                    "externalSeriesId", video.seriesId, "prLevel", video.pr, "prName", Catalog.prName(video.pr),
                    "externalRating", video.rating, "genres", genresJson(video.genres, language),
                    "availabilities", Arrays.asList(map("videoId", video.externalId, "serviceId", groupService(video.groups))),
                    "images", Arrays.asList(map("name", "VODPortraitPoster", "value", "/vod/" + video.externalId + "_poster.png")),
                    "contentSeq", String.valueOf(Math.max(video.episodeNumber, 1)));
        }
        Page page = catalog.pageByExternalId.get(externalId);
        Series series = page == null ? null : catalog.seriesOfSeason(externalId);
        if (series != null) {
            String number = page.name.replaceAll(".*\\D", "");
            return map("id", page.id, "name", number, "externalContentId", page.externalId, "contentType", "Season",
                    "seriesName", Catalog.localized(series.name, series.nameEn, language), "externalSeriesId", series.id,
                    "prLevel", series.pr, "prName", Catalog.prName(series.pr), "genres", genresJson(series.genres, language),
                    "availabilities", new ArrayList<>(),
                    "images", Arrays.asList(map("name", "SeasonHorizontalImage", "value", page.attachments.get("COVER_OTT"))),
                    "contentSeq", number);
        }
        Programme programme = catalog.programme(externalId);
        if (programme != null) {
            return map("id", programme.id, "name", programme.slot.title, "externalContentId", programme.externalId(),
                    "contentType", "Program", "prLevel", programme.prLevel(), "prName", Catalog.prName(programme.prLevel()),
                    "genres", new ArrayList<>(), "availabilities", Arrays.asList(map("videoId", programme.externalId())),
                    "images", Arrays.asList(map("name", "ProgramRecommendationImage",
                            "value", "/epg/" + programme.channel.externalChannelId + "_" + programme.slotIndex + ".png")),
                    "contentSeq", "1");
        }
        return null;
    }

    private String groupService(List<String> groups) {
        for (String group : groups) {
            Service service = service(group);
            if (service != null) {
                return service.id;
            }
        }
        return null;
    }

    /** The app shows a season's genres by their external id, so that is the genre's name too. */
    private List<Object> genresJson(List<Long> ids, String language) {
        List<Object> genres = new ArrayList<>();
        for (Long id : ids) {
            String name = catalog.genreName(id, language);
            genres.add(map("id", String.valueOf(id), "name", name, "externalId", name));
        }
        return genres;
    }

    /**
     * Blends: Movies_Blend (movies, newest first), Series_Blend (seasons); type=related_content with
     * params=video_id:X gives the movies sharing a genre with X.
     */
    private Reply recommendations(Request r) {
        String language = r.param("language_code");
        String contentType = r.param("content_type");
        String blend = String.valueOf(r.param("blend"));
        List<Object> items = new ArrayList<>();
        if ("related_content".equals(r.param("type"))) {
            Video of = catalog.videoByExternalId.get(String.valueOf(r.param("params")).replaceFirst("^video_id:", ""));
            if (of == null) {
                return fail(r, "INVALID_VIDEO_ID", "No such video");
            }
            for (Video video : catalog.videos) {
                if (video != of && video.seriesId == null && !Collections.disjoint(video.genres, of.genres)) {
                    items.add(compassJson(video.externalId, language));
                }
            }
        } else if ("season".equals(contentType) || blend.startsWith("Series")) {
            for (Page page : catalog.pages) {
                if (catalog.seriesOfSeason(page.externalId) != null) {
                    items.add(compassJson(page.externalId, language));
                }
            }
        } else if ("movie".equals(contentType) || blend.startsWith("Movies")) {
            List<Video> movies = new ArrayList<>();
            for (Video video : catalog.videos) {
                if (video.seriesId == null) {
                    movies.add(video);
                }
            }
            movies.sort((a, b) -> b.year.compareTo(a.year));
            for (Video video : movies) {
                items.add(compassJson(video.externalId, language));
            }
        } else {
            return fail(r, "INVALID_BLEND", "Unknown blend " + blend);
        }
        return page(r, items);
    }

    // ---------------------------------------------------------------- search

    /**
     * Titles containing the text (case and diacritics ignored): movies, seasons, and programmes of
     * the guide, per channel and title the next airing and, on catch-up channels, the latest one
     * already aired within the catch-up period (a catch-up hit).
     */
    synchronized Reply search(Request r) {
        String text = String.valueOf(r.param("text"));
        List<Object> hits = new ArrayList<>();
        for (Video video : catalog.videos) {
            if (video.seriesId == null && (contains(video.name, text) || contains(video.nameEn, text))) {
                hits.add(map("id", String.valueOf(video.id), "name", video.name, "externalId", video.externalId,
                        "contentType", "movie", "entityType", "video", "prLevel", String.valueOf(video.pr),
                        "availabilities", Arrays.asList(map("externalId", video.externalId)),
                        "genres", genresJson(video.genres, null), "isCatchup", 0,
                        "images", Arrays.asList(map("name", "COVER_1", "url", "/vod/" + video.externalId + "_cover.png"))));
            }
        }
        for (Page page : catalog.pages) {
            Series series = catalog.seriesOfSeason(page.externalId);
            if (series != null && (contains(page.name, text) || contains(page.nameEn, text))) {
                hits.add(map("id", String.valueOf(page.id), "name", page.name.replaceAll(".* - ", ""), "externalId", page.externalId,
                        "contentType", "season", "entityType", "page", "prLevel", String.valueOf(series.pr),
                        "seriesName", series.name, "seasonName", page.name.replaceAll(".* - ", ""),
                        "availabilities", new ArrayList<>(), "genres", genresJson(series.genres, null), "isCatchup", 0,
                        "images", Arrays.asList(map("name", "COVER_1", "url", page.attachments.get("COVER_OTT")))));
            }
        }
        long now = System.currentTimeMillis();
        long catchupFrom = now - Long.parseLong(data.timeShifting.get("catchUpAvailabilityPeriodInHours")) * HOUR;
        Map<String, Programme> chosen = new LinkedHashMap<>();
        for (Programme programme : catalog.allProgrammes()) {
            boolean upcoming = programme.end > now;
            if (!contains(programme.slot.title, text) || (!upcoming && (programme.end < catchupFrom || !programme.channel.catchup))) {
                continue;
            }
            String key = programme.channel.id + "|" + programme.slot.title + "|" + upcoming;
            Programme best = chosen.get(key);
            if (best == null || (upcoming ? programme.start < best.start : programme.start > best.start)) {
                chosen.put(key, programme);
            }
        }
        for (Programme programme : chosen.values()) {
            boolean catchup = programme.end <= now;
            hits.add(map("id", String.valueOf(programme.id), "name", programme.slot.title, "externalId", programme.externalId(),
                    "externalChannelId", programme.channel.externalChannelId, "contentType", "program", "entityType", "program",
                    "prLevel", String.valueOf(programme.prLevel()), "channelName", programme.channel.name,
                    "channelNumber", String.valueOf(programme.channel.number),
                    "broadcastStartTime", String.valueOf(programme.start), "broadcastEndTime", String.valueOf(programme.end),
                    "isCatchup", catchup ? 1 : 0, "availabilities", Arrays.asList(map("externalId", programme.externalId())),
                    "genres", new ArrayList<>(), "seriesName", programme.slot.seriesId == null ? null : programme.slot.title,
                    "images", Arrays.asList(map("name", "COVER_1",
                            "url", "/epg/" + programme.channel.externalChannelId + "_" + programme.slotIndex + ".png"))));
        }
        return page(r, hits);
    }
}
