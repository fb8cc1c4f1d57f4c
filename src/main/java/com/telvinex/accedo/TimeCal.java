package com.telvinex.accedo;

import android.os.SystemClock;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Measures how long player and UI steps take, for the log only.<br/>
 * printStartTime(type) records the start of a step, printUsingTime(type) logs the time elapsed
 * since then. A "_COMPLETE"-like type is measured from the start of the step it ends.
 */
public class TimeCal {
    private static final String TAG = "TimeCal";

    public enum API_TIME_TYPE {
        // Player
        INIT_TIME(null),
        OPEN_TIME(null),
        OPEN_COMPLETE_TIME(OPEN_TIME),
        OPEN_RENDER_TIME(OPEN_TIME),
        RUN_TIME(null),
        BUFFER_TIME(null),
        SEEK_TIME(null),
        SEEK_COMPLETE_TIME(SEEK_TIME),
        SEEK_TO_LATEST_TRUNK(SEEK_TIME),
        PLAY_COMPLETE(RUN_TIME),
        STOP_TIME(null),
        // UI
        BLACKOUT_CHECKER(null),
        BLACKOUT_CHECKER_COMPLETE(BLACKOUT_CHECKER),
        CHECK_CHANNEL(null),
        CHECK_CHANNEL_COMPLETE(CHECK_CHANNEL),
        PARENTAL_CHECK(null),
        PARENTAL_CHECK_COMPLETE(PARENTAL_CHECK),
        PLAYING_INFO(null),
        PLAYING_INFO_COMPLETE(PLAYING_INFO),
        ONCLICK(null);

        private final API_TIME_TYPE startType;

        API_TIME_TYPE(API_TIME_TYPE startType) {
            this.startType = startType;
        }

        /**
         * @return the type whose start time this one is measured from
         */
        private API_TIME_TYPE getStartType() {
            return startType != null ? startType : this;
        }
    }

    private static final Map<API_TIME_TYPE, Long> sStartTimes = new EnumMap<API_TIME_TYPE, Long>(API_TIME_TYPE.class);

    public static synchronized void printStartTime(API_TIME_TYPE type) {
        long now = SystemClock.elapsedRealtime();
        sStartTimes.put(type.getStartType(), now);
        Log.d(TAG, type + " start");
    }

    /**
     * Logs the milliseconds since the matching printStartTime, or only the type if none was made.
     */
    public static synchronized void printUsingTime(API_TIME_TYPE type) {
        Long start = sStartTimes.get(type.getStartType());
        if (start != null) {
            Log.d(TAG, type + " using time: " + (SystemClock.elapsedRealtime() - start) + " ms");
        } else {
            Log.d(TAG, type + " using time: no start recorded");
        }
    }
}
