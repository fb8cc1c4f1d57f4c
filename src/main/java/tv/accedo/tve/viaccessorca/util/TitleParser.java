package tv.accedo.tve.viaccessorca.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tv.accedo.tve.viaccessorca.model.TitleData;

/**
 * A utility class for parsing program titles.
 *
 */
public abstract class TitleParser {

    /**
     * Order matters: the season pattern would also match an episode title, e.g. "Show-S1E2" would
     * give season "1E2", so episodes are tried first. The movie parser accepts anything and must
     * stay last.
     */
    private static final List<TitleParser> parsers = Arrays.asList(new TitleParser[]{
            new EpisodeTitleParser(),
            new SeasonTitleParser(),
            new MovieTitleParser()
    });

    /**
     * Extracts the title, the season and the episode number.
     *
     * @param programTitle the program title to be parsed.
     * @return the title data holder of the first parser that accepts the title.
     * @throws IllegalArgumentException if the {@code programTitle} is not provided.
     */
    public static TitleData parse(final String programTitle) {
        if (programTitle == null) {
            throw new IllegalArgumentException("title cannot be null");
        }

        TitleData titleData = null;
        final Iterator<TitleParser> it = parsers.iterator();
        // Stops at the first parser that returns non-null. Because the movie parser never returns
        // null, a non-null title always gets a result.
        while (titleData == null && it.hasNext()) {
            titleData = it.next().parseInternal(programTitle);
        }

        return titleData;
    }

    public abstract TitleData parseInternal(final String programTitle);

    /**
     * The parser for EPISODE type titles.
     * <p/>
     * The {@code EpisodeTitleParser} matches a title in the "[Title]-S[Season]E[Episode]" format.
     *
     */
    private static class EpisodeTitleParser extends TitleParser {

        /**
         * The title is everything before the first "-S"; the season runs up to the next "E", and
         * the episode takes the rest. For "Show-S2E5" this gives "Show", "2", "5".
         */
        private static final MessageFormat format = new MessageFormat("{0}-S{1}E{2}");

        @Override
        public TitleData parseInternal(final String programTitle) {
            final Object[] result;
            try {
                result = format.parse(programTitle);
            } catch (final ParseException e) {
                // No match means the next parser in the list is tried.
                return null;
            }

            return new TitleData((String) result[0], (String) result[1], (String) result[2]);
        }
    }

    /**
     * The parser for SEASON type names.
     * <p/>
     * The {@code SeasonTitleParser} matches a title in the "[Title]-S[Season]" format.
     *
     */
    private static class SeasonTitleParser extends TitleParser {

        /**
         * The season takes everything after the first "-S", e.g. "Show-S3" gives "Show", "3".
         */
        private static final MessageFormat format = new MessageFormat("{0}-S{1}");

        @Override
        public TitleData parseInternal(final String programTitle) {
            final Object[] result;
            try {
                result = format.parse(programTitle);
            } catch (final ParseException e) {
                return null;
            }

            return new TitleData((String) result[0], (String) result[1]);
        }
    }

    /**
     * The parser for MOVIE type names. The {@code programTitle} value will not be
     * processed.
     *
     */
    private static class MovieTitleParser extends TitleParser {

        @Override
        public TitleData parseInternal(final String programTitle) {
            return new TitleData(programTitle);
        }
    }
}
