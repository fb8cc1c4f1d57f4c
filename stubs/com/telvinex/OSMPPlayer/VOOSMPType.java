// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

/**
 * Holder of the enums the player API takes and returns. The numbers behind the constants are this
 * stand-in's own; they only have to round-trip through getValue and valueOf(int).
 */
public final class VOOSMPType {

    private VOOSMPType() {
    }

    /**
     * Result of a player call. Event parameters carry it as getValue().
     */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        /** The call cannot be carried out now: wrong player state, no source, or no such track. */
        VO_OSMP_ERR_STATUS(1),
        VO_OSMP_SRC_ERR_OPEN_SRC_FAIL(2);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Player state, as getPlayerState reports it.
     */
    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_UNINITIALIZED(0),
        VO_OSMP_STATE_INITIALIZED(1),
        VO_OSMP_STATE_OPENING(2),
        VO_OSMP_STATE_OPENED(3),
        VO_OSMP_STATE_PLAYING(4),
        VO_OSMP_STATE_PAUSED(5),
        VO_OSMP_STATE_STOPPED(6),
        VO_OSMP_STATE_SUSPENDED(7),
        VO_OSMP_STATE_DESTROYED(8),
        VO_OSMP_STATE_MAX(9);

        private final int value;

        VO_OSMP_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_STATE valueOf(int value) {
            for (VO_OSMP_STATE state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Coarse playing status: playing, paused, or neither.
     */
    public enum VO_OSMP_STATUS {
        VO_OSMP_STATUS_PLAYING,
        VO_OSMP_STATUS_PAUSED,
        VO_OSMP_STATUS_STOPPED
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_RENDER_TYPE {
        VO_OSMP_RENDER_TYPE_NATIVE_WINDOW
    }

    public enum VO_OSMP_HDCP_POLICY {
        VO_OSMP_HDCP_NO_CHECK
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }

    public enum VO_OSMP_PREFERENCE {
        VO_OSMP_PREF_BA_START_FAST,
        VO_OSMP_PREF_IFRAME_ONLY_DEFAULT_FPS,
        VO_OSMP_PREF_SEI_POST_PROCESS_LOW_RES_ENHANCEMENT_ON,
        VO_OSMP_PREF_NO_STOP_KEEP_LAST_FRAME,
        VO_OSMP_PREF_SEEK_PRECISE,
        VO_OSMP_PREF_SELECT_AUDIO_SWITCH_IMMEDIATELY,
        VO_OSMP_PREF_SELECT_SUBTITLE_SWITCH_IMMEDIATELY,
        VO_OSMP_PREF_CONNECTION_IPV4_PRIOR,
        VO_OSMP_PREF_HTTP_DOWNLOAD_FAILURE_CB_WITHOUT_PAYLOAD
    }

    /**
     * Display aspect ratio of the video, as the aspect-ratio event carries it.
     */
    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_ORIGINAL(0),
        VO_OSMP_RATIO_4_3(1),
        VO_OSMP_RATIO_16_9(2),
        VO_OSMP_RATIO_AUTO(3);

        private final int value;

        VO_OSMP_ASPECT_RATIO(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_ASPECT_RATIO valueOf(int value) {
            for (VO_OSMP_ASPECT_RATIO ratio : values()) {
                if (ratio.value == value) {
                    return ratio;
                }
            }
            return null;
        }
    }

    /**
     * Kind of output the player refused to feed, as the block-output event carries it.
     */
    public enum VO_OSMP_OUTPUT_CONTROL_TYPE {
        VO_OSMP_OUTPUT_CONTROL_EXTERNAL_DISPLAY(0),
        VO_OSMP_OUTPUT_CONTROL_SCREEN_CAPTURE(1);

        private final int value;

        VO_OSMP_OUTPUT_CONTROL_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_OUTPUT_CONTROL_TYPE valueOf(int value) {
            for (VO_OSMP_OUTPUT_CONTROL_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
