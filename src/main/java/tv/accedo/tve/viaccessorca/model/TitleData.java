package tv.accedo.tve.viaccessorca.model;

/**
 * The parts of a programme title found by {@link tv.accedo.tve.viaccessorca.util.TitleParser}.
 * Season and episode are null when the title does not carry them.
 */
public class TitleData {

    private final String title;
    private final String season;
    private final String episode;

    public TitleData(String title) {
        this(title, null, null);
    }

    public TitleData(String title, String season) {
        this(title, season, null);
    }

    public TitleData(String title, String season, String episode) {
        this.title = title;
        this.season = season;
        this.episode = episode;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisode() {
        return episode;
    }
}
