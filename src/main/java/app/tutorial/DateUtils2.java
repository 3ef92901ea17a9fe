/*
 * Static helpers that convert between strings, Date and Calendar using SimpleDateFormat. They
 * return null instead of throwing when the input is empty or null, or when parsing or formatting
 * fails. Formats built from a caller's pattern use the fixed locale field. The ISO format and the
 * time-of-day format are created once, kept in static fields and reused; both of them work in UTC.
 */
package app.tutorial;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public abstract class DateUtils2 {

    /**
     * Serbian language with the Montenegro region; month and day names written by formatDate and
     * read by parseDate follow this locale.
     */
    private static final Locale locale = new Locale("sr", "ME");

    private static SimpleDateFormat isoDateFormat;

    private static SimpleDateFormat timeFormat;

    /**
     * Parses with inPattern, then formats with outPattern; returns null when the value does not
     * parse under inPattern.
     */
    public static String reformatDate(String value, String inPattern, String outPattern) {
        Date date = parseDate(value, inPattern);
        if (date != null) {
            return formatDate(date, outPattern);
        }
        return null;
    }

    /**
     * Reads the hour and minute as UTC through parseTimeOfDay, then prints them in the device's
     * default time zone. For example, "10:30" on a device at UTC+2 gives "12:30".
     */
    public static String localizeTime(String isoTimeOfDay) {
        try {
            Date date = parseTimeOfDay(isoTimeOfDay);
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return sdf.format(date);
            }
        }
        catch (Exception e) {
        }
        return null;
    }
    
    public static String formatCalendar(Calendar cal, String pattern) {
        if (cal == null) {
            return null;
        }
        return formatDate(cal.getTime(), pattern);
    }

    /**
     * Uses getTimeFormat, which is in UTC, so the calendar's own time zone is ignored and the UTC
     * hour and minute of the instant are printed.
     */
    public static String formatCalendarTime(Calendar cal) {
        if (cal == null) {
            return null;
        }
        return formatTime(cal.getTime());
    }

    public static String formatDate(Date date, String pattern) {
        if (date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                return sdf.format(date);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public static String formatTime(Date date) {
        if (date != null) {
            try {
                SimpleDateFormat sdf = getTimeFormat();
                return sdf.format(date);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public static SimpleDateFormat getIsoDateFormat() {
        if (isoDateFormat == null) {
            // The pattern expects a literal T and no zone suffix. Setting UTC makes each parsed
            // string a UTC instant. Text left after the seconds is ignored by parse.
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return isoDateFormat;
    }

    public static SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            // Set to UTC so that a Date built by parseTimeOfDay prints back with the same hour and
            // minute.
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return timeFormat;
    }

    public static Date parseDate(String value, String pattern) {
        if (!TextUtils.isEmpty(value)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                return sdf.parse(value);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    // yyyy-MM-dd'T'HH:mm:ss, UTC
    public static Date parseIsoDate(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                SimpleDateFormat sdf = getIsoDateFormat();
                return sdf.parse(value);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    // 00:00:00
    public static Date parseTimeOfDay(String isoTimeOfDay) {
        try {
            // The calendar starts at the current instant, so the result keeps today's UTC date and
            // only the hour and minute are replaced.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first two colon-separated parts are used, so seconds are ignored. Null
            // input, fewer than two parts or a non-numeric part all end in the catch and return
            // null.
            String[] arr = isoTimeOfDay.split(":");

            int h = Integer.parseInt(arr[0]);
            cal.set(Calendar.HOUR_OF_DAY, h);

            int m = Integer.parseInt(arr[1]);
            cal.set(Calendar.MINUTE, m);

            return cal.getTime();
        }
        catch (Exception e) {
        }
        return null;
    }

}
