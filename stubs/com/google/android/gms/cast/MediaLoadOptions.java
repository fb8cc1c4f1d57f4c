// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast;

/**
 * How to load an item: whether it plays at once, and from which position (ms).
 */
public final class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition = 0;

    private MediaLoadOptions() {
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder() {
        }

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
