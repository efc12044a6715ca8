/*
 * Exercises DateUtils through three callers: the schedule check of a DisplayTime parsed from JSON,
 * the hidden-notice list stored in AppPreferences, and the plain parse, format and timestamp
 * helpers. Each schedule is built with a date window from yesterday to tomorrow and a time window
 * spanning the day, so the day-of-week list is what each schedule assertion varies. The
 * preferences singleton outlives a single test, so the hidden notices are cleared after each one.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.DisplayTime;
import com.alraro.lollicam.data.HideNoticeList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this the notices stored by one test would still be hidden in the next.
        AppPreferences.getInstance(context).clearHideWebNotice();
    }

    @Test
    public void geofenceScheduleMatchesTodaysDayOfWeekByNameOrShortName() {
        Date now = new Date();
        // US-locale names keep the day strings in English whatever the default locale is.
        String today = new SimpleDateFormat("EEEE", Locale.US).format(now);
        String tomorrow = new SimpleDateFormat("EEE", Locale.US).format(DateUtils.daysFromNow(1));

        // An unrelated entry comes first and today's name is upper case, so the check must scan
        // every entry and compare without case.
        assertTrue(schedule("\"holiday\", \"" + today.toUpperCase(Locale.US) + "\"").isWithinSchedule());
        // The three-letter lower-case prefix, such as "mon" for a Monday, matches as well.
        assertTrue(schedule("\"" + today.substring(0, 3).toLowerCase(Locale.US) + "\"").isWithinSchedule());
        // Tomorrow's short name can never be today's, so this schedule is outside.
        assertFalse(schedule("\"" + tomorrow + "\"").isWithinSchedule());
    }

    @Test
    public void hiddenNoticeStaysHiddenForItsPeriodThenIsDropped() {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // the notice screen hides one notice for a day and one for no time at all
        preferences.updateHideWebNotice("sale", 1);
        preferences.updateHideWebNotice("event", 0);

        // the content loader reads the list back before showing a notice
        HideNoticeList hidden = preferences.getHideWebNotice();
        // The one-day notice still counts as hidden, while the zero-day one has already run out.
        assertTrue(hidden.dismissNotices(context, "sale"));
        assertFalse(hidden.dismissNotices(context, "event"));
        // the expired one was dropped and the list saved with the other still in it
        assertTrue(preferences.getHideWebNotice().dismissNotices(context, "sale"));
    }

    @Test
    public void storedDatesReadBackAndBadTextGivesNull() {
        // The stored pattern is "yyyy-MM-dd HH:mm:ss", and formatting gives back the same text.
        Date date = DateUtils.parseDate("2019-03-05 14:03:07");
        assertEquals("2019-03-05 14:03:07", DateUtils.formatDate(date));
        // The timestamp round trip keeps the exact millisecond value, which is what Date.equals
        // compares.
        assertEquals(date, DateUtils.fromTimestamp(DateUtils.toTimestamp(date)));
        // Midnight of the same date counts as the same day, so only the calendar date is compared.
        assertTrue(DateUtils.isSameDay(date, DateUtils.parseDate("2019-03-05 00:00:00")));
        // Text in another pattern gives null rather than an exception.
        assertNull(DateUtils.parseDate("05.03.2019"));
        // A date two days back lies outside a one-day period.
        assertFalse(DateUtils.isWithinPeriod(DateUtils.daysFromNow(-2), 1));
    }

    private static DisplayTime schedule(String days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String json = "{\"start_date\": \"" + format.format(DateUtils.daysFromNow(-1)) + "\""
                + ", \"expire_date\": \"" + format.format(DateUtils.daysFromNow(1)) + "\""
                + ", \"start_time\": \"00:00\", \"end_time\": \"23:59\""
                + ", \"day_of_week\": [" + days + "]}";
        // as the geofence table reads its display_time column
        return JsonUtils.fromJson(json, DisplayTime.class);
    }
}
