package com.alraro.lollicam.utils;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for database columns and schedules. Stored dates use "yyyy-MM-dd HH:mm:ss" in the
 * device's time zone, a form SQLite's DATETIME() reads. Timestamps are milliseconds since the
 * epoch.
 */
public class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    private static SimpleDateFormat newFormat() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US);
    }

    /**
     * A null date gives null, which is stored as SQL NULL.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return newFormat().format(date);
    }

    /**
     * Null, empty or unreadable text gives null.
     */
    public static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return newFormat().parse(text);
        } catch (ParseException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("DateUtils", "parseDate failed: " + text);
            }
            return null;
        }
    }

    public static long toTimestamp(Date date) {
        return date.getTime();
    }

    public static Date fromTimestamp(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * The same time of day, days calendar days from now; a negative count goes back.
     */
    public static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * True when both dates fall on the same calendar day in the device's time zone. A null date
     * matches only another null.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True while now is earlier than start plus the given number of days. For example a notice
     * hidden at 10:00 with 1 day stays hidden until 10:00 the next day. A null start is never
     * within.
     */
    public static boolean isWithinPeriod(Date start, int days) {
        if (start == null) {
            return false;
        }
        return System.currentTimeMillis() < start.getTime() + days * DAY_MILLIS;
    }

    /**
     * Maps a day name to Calendar.SUNDAY..Calendar.SATURDAY. The full English name or its first
     * three letters are accepted in any case ("mon", "Monday", "MON"). Anything else gives -1,
     * which matches no day.
     */
    public static int toCalendarDayOfWeek(String day) {
        if (day == null || day.trim().length() < 3) {
            return -1;
        }
        String key = day.trim().substring(0, 3).toLowerCase(Locale.US);
        switch (key) {
            case "sun":
                return Calendar.SUNDAY;
            case "mon":
                return Calendar.MONDAY;
            case "tue":
                return Calendar.TUESDAY;
            case "wed":
                return Calendar.WEDNESDAY;
            case "thu":
                return Calendar.THURSDAY;
            case "fri":
                return Calendar.FRIDAY;
            case "sat":
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }
}
