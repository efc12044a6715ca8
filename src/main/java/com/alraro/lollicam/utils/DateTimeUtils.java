/*
 * Formats epoch milliseconds with a date pattern, returns a Calendar for the current time, and
 * renders a millisecond duration as minutes and zero-padded seconds.
 */
package com.alraro.lollicam.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    public static String formatDate(long date, String pattern)
    {
        SimpleDateFormat outSDF = new SimpleDateFormat();
        outSDF.applyPattern(pattern);
        return outSDF.format(new Date(date));
    }

    synchronized public static Calendar getCalendar(){

        return Calendar.getInstance();
    }

    /**
     * Whole hours are subtracted before minutes are taken; e.g. 65000 ms gives dTime 65, hour 0,
     * min 1, sec 5, so "1:05"; zero or negative input gives "00:00".
     */
    public static String formatDuration(long time)
    {
        String retString = "00:00";
        if ( time > 0)
        {
            Long dTime = time/1000;
            Long hour = dTime / 3600 * 3600;
            Long min= ((dTime - hour) / 60);
            Long sec = (dTime - (hour+min*60));
            retString = String.format("%d", min) + ":" + String.format("%02d", sec);
        }
        return retString;
    }
}
