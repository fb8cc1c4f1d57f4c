package tv.accedo.tve.viaccessorca.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time arithmetic of the program guide. All values are epoch milliseconds read in the device's
 * time zone.
 */
public final class DateTools {

    /**
     * Clock format of the program times, e.g. "14:30".
     */
    private static final String ON_NOW_TIME_PATTERN = "HH:mm";

    private DateTools() {
    }

    /**
     * Returns the local midnight that starts the day {@code dayOffset} days from today. For
     * example, -1 gives the start of yesterday and 0 the start of today.
     *
     * @param dayOffset the number of days from today
     * @return the start of that day in milliseconds
     */
    public static long getStartOfTheDay(int dayOffset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * Minutes from the day start to the program start. A program that started the day before gives
     * a negative value.
     *
     * @param startTime the program start in milliseconds
     * @param dayStart the day start in milliseconds, see {@link #getStartOfTheDay(int)}
     * @return whole minutes, truncated toward zero
     */
    public static int getProgramStartMinuteFromOffset(long startTime, long dayStart) {
        return (int) TimeUnit.MILLISECONDS.toMinutes(startTime - dayStart);
    }

    /**
     * Minutes from the day start to the program end. A program that ends the day after gives more
     * than 1440.
     *
     * @param endTime the program end in milliseconds
     * @param dayStart the day start in milliseconds, see {@link #getStartOfTheDay(int)}
     * @return whole minutes, truncated toward zero
     */
    public static int getProgramEndMinutesFromOffset(long endTime, long dayStart) {
        return (int) TimeUnit.MILLISECONDS.toMinutes(endTime - dayStart);
    }

    /**
     * Minutes since the local midnight of the given time; 14:30 is minute 870.
     *
     * @param time the time in milliseconds
     * @return the minute of the day, 0 to 1439
     */
    public static int getMinutesOfTheDay(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Formats a program time as a 24-hour clock, e.g. "14:30".
     *
     * @param time the time in milliseconds
     * @return the formatted time
     */
    public static String onNowTimestampFormatter(long time) {
        return new SimpleDateFormat(ON_NOW_TIME_PATTERN).format(new Date(time));
    }
}
