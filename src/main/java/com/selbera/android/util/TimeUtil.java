package com.selbera.android.util;

import android.content.Context;

import com.selbera.R;
import com.solrinia.core.BaseInfoManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * Parses a date string; a pattern ending in a quoted 'Z' (the API's ISO form) is read as UTC.
     * Null or unparsable gives 0.
     */
    public static long toLong(String date, String pattern) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // The quoted 'Z' is only a literal letter to SimpleDateFormat, not a zone, so without UTC
        // the time would be read in the device's zone and be off by its offset.
        if (pattern.endsWith("'Z'")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Local time of day or date in the given pattern.
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    /**
     * "Today", "Yesterday", or the local date (yyyy-MM-dd).
     */
    public static String humanizeDate(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        Context context = BaseInfoManager.getInstance().getContext();
        if (isSameDay(day, today)) {
            return context.getString(R.string.time_today);
        }
        // Going back one day of year also rolls the year, so on 1 January this lands on 31
        // December of the year before.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return context.getString(R.string.time_yesterday);
        }
        return formatTime(time, "yyyy-MM-dd");
    }

    /**
     * Both fields come from the calendars' default zone, so days are local days.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
