/*
 * Loads catalog.json and channels.json once, in the constructor, with Gson, and keeps their
 * content in lists and lookup maps. Each season of a series becomes a Season page under
 * SeriesRoot, and each of its episode names becomes a Video whose id is the season id times 100
 * plus the episode number. The programme guide is not stored. day() builds one channel's
 * programmes for one local day from the weekly schedule slots that list that weekday, ends each at
 * the next slot's start (or at the following day's first slot), and caches the result by channel
 * and day. A programme id packs the epoch day modulo 10000, the channel's 1-based index and the
 * slot index. programme(String) unpacks it, taking the epoch day within 5000 days of today. The
 * remaining methods build the maps for the JSON replies, and map() drops every null value.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's read-only content, loaded from catalog.json and channels.json: the VOD page tree,
 * movies and series episodes, genres, channels and the programmes their weekly schedules give
 * around "now". Also turns these into the JSON shapes the app's models read.
 */
final class Catalog {

    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    /**
     * Days of programme guide kept before and after today. The app's day chooser goes back seven
     * days, further than the guide keeps, so its first day is empty.
     */
    static final int EPG_DAYS_BACK = 5;
    static final int EPG_DAYS_AHEAD = 7;

    static final class Genre {
        String id;
        String ro;
        String en;
    }

    static final class Page {
        String externalId;
        long id;
        String parent;
        String name;
        String nameEn;
        String description;
        String template;
        Map<String, String> extrafields = new LinkedHashMap<>();
        Map<String, String> attachments = new LinkedHashMap<>();
    }

    /** A movie, or an episode when seriesId is set. */
    static final class Video {
        long id;
        String externalId;
        String name;
        String nameEn;
        String description;
        String descriptionEn;
        String year;
        int minutes;
        int pr;
        List<Long> genres = new ArrayList<>();
        String template;
        List<String> groups = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        String provider;
        String rating;
        boolean trailer;
        String seriesId;
        int seasonNumber;
        int episodeNumber;
    }

    static final class Season {
        String externalId;
        long id;
        int number;
        List<String> episodes = new ArrayList<>();
    }

    static final class Series {
        String id;
        String name;
        String nameEn;
        String description;
        String descriptionEn;
        int pr;
        int minutes;
        List<Long> genres = new ArrayList<>();
        String template;
        List<String> groups = new ArrayList<>();
        String provider;
        List<Season> seasons = new ArrayList<>();
    }

    static final class Slot {
        String at;
        String title;
        String desc;
        String days;
        Integer pr;
        String seriesId;
        String season;
        boolean blackout;
    }

    static final class Channel {
        String id;
        String externalChannelId;
        String name;
        int number;
        String definition;
        boolean recordable;
        boolean catchup;
        boolean blackout;
        int pr;
        List<String> bouquets = new ArrayList<>();
        List<Slot> schedule = new ArrayList<>();
        int index;
    }

    /** One airing of a schedule slot. */
    static final class Programme {
        Channel channel;
        Slot slot;
        int slotIndex;
        long epochDay;
        long id;
        long start;
        long end;

        int prLevel() {
            return slot.pr != null ? slot.pr : channel.pr;
        }

        String externalId() {
            return "P" + id;
        }
    }

    private static final class CatalogFile {
        List<Genre> genres;
        List<Page> pages;
        List<Video> movies;
        List<Series> series;
    }

    private static final class ChannelsFile {
        String timeZone;
        List<Channel> channels;
    }

    final List<Genre> genres;
    final List<Page> pages = new ArrayList<>();
    final Map<String, Page> pageByExternalId = new HashMap<>();
    final List<Video> videos = new ArrayList<>();
    final Map<String, Video> videoByExternalId = new HashMap<>();
    final Map<String, Series> seriesById = new LinkedHashMap<>();
    final List<Channel> channels;
    final ZoneId zone;
    private final Map<String, List<Programme>> dayCache = new HashMap<>();

    Catalog(File dataDir) throws IOException {
        Gson gson = new Gson();
        CatalogFile catalog = read(gson, new File(dataDir, "catalog.json"), CatalogFile.class);
        ChannelsFile channelsFile = read(gson, new File(dataDir, "channels.json"), ChannelsFile.class);
        genres = catalog.genres;
        for (Page page : catalog.pages) {
            addPage(page);
        }
        for (Video movie : catalog.movies) {
            addVideo(movie);
        }
        for (Series series : catalog.series) {
            seriesById.put(series.id, series);
            for (Season season : series.seasons) {
                Page page = new Page();
                page.externalId = season.externalId;
                page.id = season.id;
                page.parent = "SeriesRoot";
                page.name = series.name + " - Sezonul " + season.number;
                page.nameEn = series.nameEn + " - Season " + season.number;
                page.description = series.description;
                page.template = "Season";
                page.extrafields.put("Provider", series.provider);
                page.extrafields.put("service", series.template);
                page.attachments.put("COVER_OTT", "/seasons/" + season.externalId + ".png");
                addPage(page);
                for (int i = 0; i < season.episodes.size(); i++) {
                    Video episode = new Video();
                    episode.id = season.id * 100 + i + 1;
                    episode.externalId = season.externalId + "_E" + (i + 1);
                    episode.name = season.episodes.get(i);
                    episode.description = series.description;
                    episode.descriptionEn = series.descriptionEn;
                    episode.minutes = series.minutes;
                    episode.pr = series.pr;
                    episode.genres = series.genres;
                    episode.template = series.template;
                    episode.groups = series.groups;
                    episode.categories = Arrays.asList(season.externalId);
                    episode.provider = series.provider;
                    episode.rating = "";
                    episode.seriesId = series.id;
                    episode.seasonNumber = season.number;
                    episode.episodeNumber = i + 1;
                    addVideo(episode);
                }
            }
        }
        zone = ZoneId.of(channelsFile.timeZone);
        channels = channelsFile.channels;
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).index = i + 1;
        }
    }

    static <T> T read(Gson gson, File file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }

    private void addPage(Page page) {
        pages.add(page);
        pageByExternalId.put(page.externalId, page);
    }

    private void addVideo(Video video) {
        videos.add(video);
        videoByExternalId.put(video.externalId, video);
    }

    List<Page> childPages(String parent) {
        List<Page> result = new ArrayList<>();
        for (Page page : pages) {
            if (parent.equals(page.parent)) {
                result.add(page);
            }
        }
        return result;
    }

    List<Video> videosIn(String category) {
        List<Video> result = new ArrayList<>();
        for (Video video : videos) {
            if (video.categories.contains(category)) {
                result.add(video);
            }
        }
        return result;
    }

    Page pageById(long id) {
        for (Page page : pages) {
            if (page.id == id) {
                return page;
            }
        }
        return null;
    }

    /** Seasons are pages under SeriesRoot; this finds the series one belongs to. */
    Series seriesOfSeason(String seasonExternalId) {
        for (Series series : seriesById.values()) {
            for (Season season : series.seasons) {
                if (season.externalId.equals(seasonExternalId)) {
                    return series;
                }
            }
        }
        return null;
    }

    Channel channelByExternalId(String externalId) {
        for (Channel channel : channels) {
            if (channel.externalChannelId.equalsIgnoreCase(String.valueOf(externalId))) {
                return channel;
            }
        }
        return null;
    }

    Channel channelById(String id) {
        for (Channel channel : channels) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- programme guide

    static long today(ZoneId zone) {
        return LocalDate.now(zone).toEpochDay();
    }

    /** The programmes of one channel on one local day, made from the weekly schedule. */
    synchronized List<Programme> day(Channel channel, long epochDay) {
        String key = channel.id + ":" + epochDay;
        List<Programme> cached = dayCache.get(key);
        if (cached != null) {
            return cached;
        }
        List<Programme> result = new ArrayList<>();
        List<Integer> slots = slotsOf(channel, epochDay);
        for (int i = 0; i < slots.size(); i++) {
            Programme programme = new Programme();
            programme.channel = channel;
            programme.slotIndex = slots.get(i);
            programme.slot = channel.schedule.get(programme.slotIndex);
            programme.epochDay = epochDay;
            programme.id = (epochDay % 10000) * 10000 + channel.index * 100 + programme.slotIndex;
            programme.start = startOf(channel, epochDay, programme.slotIndex);
            programme.end = i + 1 < slots.size() ? startOf(channel, epochDay, slots.get(i + 1))
                    : startOf(channel, epochDay + 1, slotsOf(channel, epochDay + 1).get(0));
            result.add(programme);
        }
        dayCache.put(key, result);
        return result;
    }

    private List<Integer> slotsOf(Channel channel, long epochDay) {
        int weekday = LocalDate.ofEpochDay(epochDay).getDayOfWeek().getValue();
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < channel.schedule.size(); i++) {
            String days = channel.schedule.get(i).days;
            if (days == null || days.indexOf('0' + weekday) >= 0) {
                result.add(i);
            }
        }
        result.sort((a, b) -> channel.schedule.get(a).at.compareTo(channel.schedule.get(b).at));
        return result;
    }

    private long startOf(Channel channel, long epochDay, int slotIndex) {
        return LocalDate.ofEpochDay(epochDay).atTime(LocalTime.parse(channel.schedule.get(slotIndex).at))
                .atZone(zone).toInstant().toEpochMilli();
    }

    /** Programmes of a channel overlapping [from, to), within the guide's window, by start time. */
    List<Programme> programmes(Channel channel, long from, long to) {
        long today = today(zone);
        long firstDay = Math.max(today - EPG_DAYS_BACK, from / DAY - 1);
        long lastDay = Math.min(today + EPG_DAYS_AHEAD, to / DAY + 1);
        List<Programme> result = new ArrayList<>();
        for (long day = firstDay; day <= lastDay; day++) {
            for (Programme programme : day(channel, day)) {
                if (programme.end > from && programme.start < to) {
                    result.add(programme);
                }
            }
        }
        return result;
    }

    /** All programmes of the guide's window. */
    List<Programme> allProgrammes() {
        long today = today(zone);
        List<Programme> result = new ArrayList<>();
        for (Channel channel : channels) {
            for (long day = today - EPG_DAYS_BACK; day <= today + EPG_DAYS_AHEAD; day++) {
                result.addAll(day(channel, day));
            }
        }
        return result;
    }

    /** Finds a programme by its numeric id (or "P" + id), reading back day, channel and slot. */
    Programme programme(String id) {
        long value;
        try {
            value = Long.parseLong(id.startsWith("P") ? id.substring(1) : id);
        } catch (NumberFormatException e) {
            return null;
        }
        int channelIndex = (int) (value / 100 % 100);
        int slotIndex = (int) (value % 100);
        long residue = value / 10000;
        long today = today(zone);
        long epochDay = today - today % 10000 + residue;
        if (epochDay - today > 5000) {
            epochDay -= 10000;
        } else if (today - epochDay > 5000) {
            epochDay += 10000;
        }
        if (channelIndex < 1 || channelIndex > channels.size()) {
            return null;
        }
        for (Programme programme : day(channels.get(channelIndex - 1), epochDay)) {
            if (programme.slotIndex == slotIndex) {
                return programme;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }

    static List<Map<String, Object>> nameValues(Map<String, String> values) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            list.add(map("name", entry.getKey(), "value", entry.getValue()));
        }
        return list;
    }

    static String prName(int level) {
        return level <= 1 ? "AG" : level + "+";
    }

    static String localized(String value, String english, String language) {
        return "en".equalsIgnoreCase(language) && english != null ? english : value;
    }

    String genreName(long id, String language) {
        for (Genre genre : genres) {
            if (genre.id.equals(String.valueOf(id))) {
                return localized(genre.ro, genre.en, language);
            }
        }
        return null;
    }

    Map<String, Object> pageJson(Page page, String language) {
        Page parent = page.parent == null ? null : pageByExternalId.get(page.parent);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Map.Entry<String, String> entry : page.attachments.entrySet()) {
            attachments.add(map("name", entry.getKey(), "value", entry.getValue(), "assetName", entry.getKey()));
        }
        return map("template", page.template, "id", page.id, "name", localized(page.name, page.nameEn, language),
                "description", page.description == null ? "" : page.description, "externalId", page.externalId,
                "extrafields", nameValues(page.extrafields), "attachments", attachments,
                "parentId", parent == null ? null : parent.id);
    }

    /**
     * One video in the shape shared by the app's AssetResult (GetVideo, movie lists) and
     * RightstvResult (episode lists, filters): both read the same keys.
     */
    Map<String, Object> videoJson(Video video, String language) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        String image = "/vod/" + video.externalId;
        attachments.add(map("name", "COVER_1", "value", image + "_cover.png"));
        attachments.add(map("name", "VODPortraitPoster", "value", image + "_poster.png"));
        attachments.add(map("name", "COVER_OTT", "value", image + "_wide.png"));
        if (video.trailer) {
            attachments.add(map("name", "Trailer", "value", "/trailers/" + video.externalId + ".m3u8",
                    "assetId", String.valueOf(video.id + 900000), "assetName", "Trailer"));
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (String group : video.groups) {
            groups.add(map("type", video.template, "externalId", group));
        }
        Page category = video.categories.isEmpty() ? null : pageByExternalId.get(video.categories.get(0));
        Series series = video.seriesId == null ? null : seriesById.get(video.seriesId);
        String windowEnd = String.valueOf(System.currentTimeMillis() + 365 * DAY);
        return map("id", video.id, "assetId", video.id + 100000, "externalId", video.externalId,
                "videoExternalId", video.externalId, "name", localized(video.name, video.nameEn, language),
                "description", localized(video.description, video.descriptionEn, language),
                "type", series == null ? "Movie" : "Episode", "template", video.template,
                "duration", video.minutes * (int) MINUTE, "prLevel", video.pr, "prName", prName(video.pr),
                "genres", video.genres, "categoryId", category == null ? null : category.id,
                "attachments", attachments, "contentProvider", video.provider, "year", video.year,
                "reviewerRating", video.rating == null ? "" : video.rating, "securityGroups", groups,
                "episodeId", series == null ? null : "E" + video.episodeNumber,
                "seriesName", series == null ? null : localized(series.name, series.nameEn, language),
                "seriesSeason", series == null ? null : String.valueOf(video.seasonNumber),
                "status", "ACTIVE", "windowEnd", windowEnd, "downloadWindowEnd", windowEnd);
    }

    /** A season page as a search/filter hit (RightstvResult shape). */
    Map<String, Object> seasonHitJson(Page season, String language) {
        Series series = seriesOfSeason(season.externalId);
        return map("id", String.valueOf(season.id), "externalId", season.externalId,
                "name", localized(season.name, season.nameEn, language), "type", "Season", "template", "Season",
                "prLevel", series == null ? 0 : series.pr, "windowEnd", "",
                "attachments", nameValues(season.attachments));
    }

    static int channelFlags(Channel channel) {
        return (channel.recordable ? 0x10 : 0) | (channel.catchup ? 0x80 : 0);
    }

    Map<String, Object> channelJson(Channel channel) {
        String logo = "/logos/" + channel.externalChannelId;
        return map("id", channel.id, "externalChannelId", channel.externalChannelId, "name", channel.name,
                "longName", channel.name, "description", channel.name, "number", String.valueOf(channel.number),
                "sourceType", "HLS", "encoding", "HLS", "flags", String.valueOf(channelFlags(channel)),
                "contentDefinition", channel.definition, "prLevel", String.valueOf(channel.pr),
                "prName", prName(channel.pr), "simultaneousViewsLimit", "2",
                "attachments", Arrays.asList(map("name", "Logo_OTT", "value", logo + ".png"),
                        map("name", "Logo_FB", "value", logo + "_fb.png")),
                "extrafields", Arrays.asList(map("name", "OTT_Blackout", "value", channel.blackout ? "True" : "False")));
    }

    Map<String, Object> programmeJson(Programme programme) {
        Slot slot = programme.slot;
        int flags = (slot.seriesId != null ? 0x01 : 0) | (programme.channel.recordable ? 0x02 : 0)
                | (programme.channel.catchup ? 0x04 : 0);
        Map<String, Object> series = slot.seriesId == null ? null : map("seriesId", slot.seriesId, "name", slot.title,
                "seasonName", slot.season, "numberOfEpisodes", "0", "shortName", slot.title, "description", slot.desc);
        return map("id", String.valueOf(programme.id), "externalId", programme.externalId(), "name", slot.title,
                "description", slot.desc, "shortName", slot.title, "shortDescription", slot.desc,
                "channelId", programme.channel.id, "channelExternalId", programme.channel.externalChannelId,
                "startDate", String.valueOf(programme.start), "endDate", String.valueOf(programme.end),
                "flags", String.valueOf(flags), "prLevel", programme.prLevel(), "prName", prName(programme.prLevel()),
                "attachments", Arrays.asList(map("name", "ProgramImage",
                        "value", "/epg/" + programme.channel.externalChannelId + "_" + programme.slotIndex + ".png")),
                "extrafields", Arrays.asList(map("name", "Mobile_Blackout", "value", String.valueOf(slot.blackout))),
                "series", series, "seriesName", slot.seriesId == null ? null : slot.title,
                "seriesSeason", slot.season, "episodeId", slot.seriesId == null ? null : String.valueOf(programme.epochDay));
    }
}
