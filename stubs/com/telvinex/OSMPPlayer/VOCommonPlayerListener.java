// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

/**
 * Receives the player's events. The player calls it on the main thread. The numbers behind the
 * constants are this stand-in's own.
 */
public interface VOCommonPlayerListener {

    /**
     * Asynchronous player and source events. What param1, param2 and obj mean depends on the event.
     */
    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_PLAYSTATE_CHANGED,
        VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_VIDEO_SIZE_CHANGED,
        VO_OSMP_CB_VIDEO_ASPECT_RATIO,
        VO_OSMP_CB_DEBLOCK,
        VO_OSMP_CB_CODEC_NOT_SUPPORT,
        VO_OSMP_CB_SEI_INFO,
        VO_OSMP_CB_HW_DECODER_STATUS,
        /** param1: the position reached, in ms. */
        VO_OSMP_CB_SEEK_COMPLETE,
        VO_OSMP_CB_VIDEO_STOP_BUFFER,
        VO_OSMP_CB_AUDIO_START_BUFFER,
        VO_OSMP_CB_AUDIO_STOP_BUFFER,
        VO_OSMP_CB_PLAY_COMPLETE,
        VO_OSMP_CB_ANALYTICS_INFO,
        VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT,
        VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT,
        VO_OSMP_SRC_CB_CONNECTING,
        VO_OSMP_SRC_CB_CONNECTION_FINISHED,
        VO_OSMP_SRC_CB_DOWNLOAD_STATUS,
        VO_OSMP_SRC_CB_PROGRAM_RESET,
        VO_OSMP_SRC_CB_PROGRAM_CHANGED,
        VO_OSMP_SRC_CB_DRM_FAIL,
        VO_OSMP_SRC_CB_DRM_NOT_SECURE,
        VO_OSMP_SRC_CB_PD_DOWNLOAD_POSITION,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAM_WARNING,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_SEEK2LASTCHUNK,
        VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA,
        VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL,
        VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD,
        VO_OSMP_SRC_CB_BA_HAPPENED,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS,
        VO_OSMP_SRC_CB_PREFERRED_AUDIO_LANGUAGE,
        VO_OSMP_SRC_CB_PREFERRED_SUBTITLE_LANGUAGE,
        /** param1: the open result, a VO_OSMP_RETURN_CODE value. */
        VO_OSMP_SRC_CB_OPEN_FINISHED,
        VO_OSMP_SRC_CB_SEEK_COMPLETE
    }

    /**
     * Events that want an answer before the player goes on. This stand-in sends none.
     */
    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL(0),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR(3),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR(4),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED(5);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT event : values()) {
                if (event.value == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_PLAYLIST_DOWNLOADERROR(0),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DRMERROR(2),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_FILEFORMATUNSUPPORTED(3),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_MAX(4);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT event : values()) {
                if (event.value == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO; for a media type change param2 is a
     * VO_OSMP_AVAILABLE_TRACK_TYPE value.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE(0),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event : values()) {
                if (event.value == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * Which tracks a stream carries.
     */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_PUREAUDIO(0),
        VO_OSMP_AVAILABLE_PUREVIDEO(1),
        VO_OSMP_AVAILABLE_AUDIOVIDEO(2);

        private final int value;

        VO_OSMP_AVAILABLE_TRACK_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number no constant has.
         */
        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            for (VO_OSMP_AVAILABLE_TRACK_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);
}
