/*
 * Pins the default time zone to Europe/Bucharest for each test and restores the device's zone
 * afterwards, so that the at helper and DateTools read wall-clock times in the same zone. The
 * tests then check 24-hour programme time formatting, local day starts counted from today, and
 * programme minutes measured from a day start.
 */
package tv.accedo.tve.viaccessorca.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The guide's time arithmetic and the programme times' format, in the device's time zone. */
public class DateToolsTest {

    /**
     * Zone in force before the test, put back in restoreZone.
     */
    private TimeZone deviceZone;

    @Before
    public void inBucharest() {
        deviceZone = TimeZone.getDefault();
        // DateTools and at both use the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Without clear, the current seconds and milliseconds would stay in the result.
        calendar.clear();
        // Months are 1-based here; Calendar counts them from 0.
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void programmeTimesAreShownOnA24HourClock() {
        assertEquals("14:05", DateTools.onNowTimestampFormatter(at(2024, 3, 5, 14, 5)));
        assertEquals("00:30", DateTools.onNowTimestampFormatter(at(2024, 3, 5, 0, 30)));
    }

    @Test
    public void aDayStartsAtLocalMidnightCountedFromToday() {
        long now = System.currentTimeMillis();
        long today = DateTools.getStartOfTheDay(0);
        assertTrue(today <= now && now < DateTools.getStartOfTheDay(1));
        assertEquals(0, DateTools.getMinutesOfTheDay(today));
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(DateTools.getStartOfTheDay(-1));
        // Calendar adds a calendar day, not 24 hours, so this holds across a daylight-saving
        // change.
        yesterday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(today, yesterday.getTimeInMillis());
    }

    @Test
    public void programmeMinutesAreCountedFromTheDayStartAcrossMidnight() {
        long dayStart = at(2024, 3, 5, 0, 0);
        // 23:00 the day before is 60 minutes before the 00:00 day start.
        assertEquals(-60, DateTools.getProgramStartMinuteFromOffset(at(2024, 3, 4, 23, 0), dayStart));
        // 01:30 two days on is 24 × 60 + 90 = 1530 minutes after the day start.
        assertEquals(1530, DateTools.getProgramEndMinutesFromOffset(at(2024, 3, 6, 1, 30), dayStart));
        // 14 × 60 + 30 = 870.
        assertEquals(870, DateTools.getMinutesOfTheDay(at(2024, 3, 5, 14, 30)));
    }
}
